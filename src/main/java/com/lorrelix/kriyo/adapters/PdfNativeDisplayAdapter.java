package com.lorrelix.kriyo.adapters;

/**
 * Declared by NewNoteFragment as a field it never sets; a note's PDFs are listed by
 * NewSelectedPdfDisplayAdapter.
 */
public class PdfNativeDisplayAdapter {
}
