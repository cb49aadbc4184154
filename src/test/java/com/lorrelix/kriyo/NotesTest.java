/*
 * Robolectric tests of the Notes tab. Each test drives MainActivity from login() through the
 * thread list, the new-note form or a thread's details screen, then checks the screens and what
 * reached the backend's parentNotes records and file store. openNotes and openThread wait until
 * the list has rows and the static NoteFragment.isNoteChanged flag is false before any row is
 * touched. settle() calls follow UI steps so queued work runs before assertions. Attachments come
 * in through the picker intents the app starts: each started intent is taken with nextStarted and
 * answered with receiveResult. Some tests first change backend or device state (a locked child, an
 * unreachable file store, offline(), unmounted storage) to reach the app's failure paths.
 */
package com.lorrelix.kriyo;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferService;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorrelix.kriyo.activities.CustomGalleryActivity;
import com.lorrelix.kriyo.activities.MainActivity;
import com.lorrelix.kriyo.adapters.AudioDisplayAdapter;
import com.lorrelix.kriyo.fragments.NewNoteFragment;
import com.lorrelix.kriyo.fragments.NoteDetailsFragment;
import com.lorrelix.kriyo.fragments.NoteFragment;
import com.lorrelix.kriyo.models.AttachModel;
import com.lorrelix.kriyo.services.VolleyService;
import com.lorrelix.kriyo.utils.AudioPlayDialog;
import com.lorrelix.kriyo.utils.TextWithSingleButtonPopup;

import device.MediaStoreStandIn;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The Notes tab: the thread list (O1), a new note with attachments (O2), a thread's reply and delete (O3). */
public class NotesTest extends AppTestBase {

    /**
     * _id of the Leave thread in the backend's parentNotes data. openThread taps row 0 of the
     * list, which the first test shows is this Leave thread.
     */
    private static final String LEAVE_THREAD = "6c2d3e4f5a6b700012a2a101";
    /**
     * Image bytes placed on the device by attachPhoto through devicePhoto, decoded once when the
     * class loads.
     */
    private static final byte[] PHOTO = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAIAAAAmkwkpAAAAEElEQVR4nGNwXuAORwzEcQDkQxKhqD4UcgAAAABJRU5ErkJggg==");

    @Test
    public void theNotesTabListsTheChildsThreadsMostRecentFirst() {
        MainActivity main = login();
        NoteFragment notes = openNotes(main);
        RecyclerView list = notes.getView().findViewById(R.id.pre_notes_view);
        // The child has exactly two threads. Row 0 is the Leave thread, which comes first as the
        // more recent of the two.
        assertEquals(2, list.getAdapter().getItemCount());
        View leave = row(list, 0);
        assertEquals("Leave", text(leave, R.id.pre_note_type));
        assertEquals("Playgroup", text(leave, R.id.pre_note_programs));
        assertEquals("Noted, thank you. Enjoy the wedding!", text(leave, R.id.pre_note_text));
        assertEquals("Health", text(row(list, 1), R.id.pre_note_type));
        // With no newNote flag on the child record, the create button shows and the lock overlay
        // stays hidden.
        assertEquals(View.VISIBLE, notes.getView().findViewById(R.id.create_new_note).getVisibility());
        assertEquals(View.GONE, notes.getView().findViewById(R.id.lock).getVisibility());
    }

    @Test
    public void aChildWhoseSchoolLockedNotesCannotStartOne() {
        // Setting newNote to "1" on the child record before login is what makes Notes locked. The
        // lock then shows, and the create button only answers with a toast.
        backend.find("children", "firstname", "Aarav").addProperty("newNote", "1");
        MainActivity main = login();
        View screen = openNotes(main).getView();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.lock).getVisibility());
        screen.findViewById(R.id.create_new_note).performClick();
        assertEquals("You can request school admin to enable this feature", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aNewNoteGoesToTheSchoolWithAPhotoAndAPdf() throws Exception {
        MainActivity main = login();
        runTransferService();
        openNotes(main).getView().findViewById(R.id.create_new_note).performClick();
        settle();
        View form = ((NewNoteFragment) top(main)).getView();
        assertEquals("New Note", main.centerTitle.getText().toString());
        RecyclerView types = form.findViewById(R.id.note_types_view);
        // The note types load asynchronously. The list must hold all four before row 0 can be read
        // and tapped.
        waitUntil(() -> types.getAdapter().getItemCount() == 4);
        settle();

        // Done with no type chosen is rejected with a toast, so validation runs before any upload.
        form.findViewById(R.id.done_btn).performClick();
        assertEquals("Select a Note Type", ShadowToast.getTextOfLatestToast());

        assertEquals("General", text(row(types, 0), R.id.tag_name));
        // A type and a program are both picked by touching row 0 of their lists, and the form
        // needs both before it sends.
        touch(types, 0);
        RecyclerView programs = form.findViewById(R.id.prg_view);
        assertEquals("Nursery", text(row(programs, 0), R.id.tag_name));
        touch(programs, 0);
        ((EditText) form.findViewById(R.id.message_txt)).setText("Please send his drawing book home.");
        attachPhoto(main, form);
        byte[] pdf = "%PDF-1.4 drawing list".getBytes();
        attachPdf(main, form, pdf);
        // The photo goes to the photo strip and the PDF to the other-files list. That list shows
        // drawing_list.pdf, the same name as the last segment of the document URI in attachPdf.
        assertEquals(1, ((RecyclerView) form.findViewById(R.id.attach_list_photos)).getAdapter().getItemCount());
        assertEquals("drawing_list.pdf", text(row(form.findViewById(R.id.attach_list_others), 0), R.id.pdftext));

        send(form.findViewById(R.id.done_btn));
        // The only sign of success is this toast, so the wait polls until the uploads and the note
        // request have finished.
        waitUntil(() -> "Note sent to school".equals(ShadowToast.getTextOfLatestToast()));
        // The sent note is read by position, index 3, so this depends on the backend adding it
        // after the entries it already held.
        JsonObject sent = backend.list("parentNotes").get(3).getAsJsonObject();
        assertEquals("General", sent.get("type").getAsString());
        // programs is stored as a JSON array of names and is compared as its exact serialized
        // text.
        assertEquals("[\"Nursery\"]", sent.get("programs").toString());
        JsonObject note = sent.getAsJsonArray("note").get(0).getAsJsonObject();
        assertEquals("Please send his drawing book home.", note.get("noteText").getAsString());
        JsonArray attachments = note.getAsJsonArray("attachment");
        assertEquals(2, attachments.size());
        // Both attachments must lie in this school's Notes folder under the backend's base URL and
        // must be fetchable. Type is checked per entry, so their order does not matter, and only
        // the PDF's bytes are compared with what the picker returned.
        for (int i = 0; i < 2; i++) {
            JsonObject a = attachments.get(i).getAsJsonObject();
            String url = a.get("path").getAsString();
            assertTrue(url, url.startsWith(backend.baseUrl() + "/lssplprod/5f3c1a9e2b7d4c0012a1b001/Notes/"));
            byte[] stored;
            try (InputStream in = new URL(url).openStream()) {
                stored = in.readAllBytes();
            }
            if (a.get("type").getAsString().equals("pdf")) assertArrayEquals(pdf, stored);
            else assertEquals("image", a.get("type").getAsString());
        }

        // After sending, the screen returns to NoteFragment and reloads. Once isNoteChanged
        // clears, the new General note, now the most recent, must sit in row 0.
        settle();
        NoteFragment notes = (NoteFragment) top(main);
        waitUntil(() -> !NoteFragment.isNoteChanged);
        settle();
        assertEquals("General", text(row(notes.getView().findViewById(R.id.pre_notes_view), 0), R.id.pre_note_type));
    }

    @Test
    public void aReplyWithAPhotoIsSentAndThenDeletedAsTheNewestOwnMessage() throws Exception {
        MainActivity main = login();
        runTransferService();
        View thread = openThread(main);
        RecyclerView messages = thread.findViewById(R.id.note_details_view);
        assertEquals("Leave", text(thread, R.id.note_type));
        assertEquals(" - From 8 Jul 2024 To 10 Jul 2024", text(thread, R.id.leave_dates));
        // Messages are listed oldest first: the parent's opening message, then the teacher's
        // reply.
        assertEquals("Priya", text(row(messages, 0), R.id.updated_by1));
        assertEquals("Anita Rao", text(row(messages, 1), R.id.updated_by1));

        // The newest message is the teacher's, so there is nothing of the parent's to delete yet.
        main.toolbar.getMenu().findItem(R.id.menu_delete).getActionView().performClick();
        // The single-button popup must be closed with its button before the reply is written.
        TextWithSingleButtonPopup popup = (TextWithSingleButtonPopup) ShadowDialog.getLatestDialog();
        assertEquals("You can delete only your last message if that is the last one for this note.", text(popup.getWindow().getDecorView(), R.id.popup_text));
        popup.findViewById(R.id.popup_btn).performClick();

        attachPhoto(main, thread);
        ((EditText) thread.findViewById(R.id.message_txt)).setText("Thank you! Back on Thursday.");
        // On the thread screen, chat_icon is the send control for a reply.
        send(thread.findViewById(R.id.chat_icon));
        waitUntil(() -> "Your note is updated".equals(ShadowToast.getTextOfLatestToast()));
        JsonArray stored = backend.find("parentNotes", "_id", LEAVE_THREAD).getAsJsonArray("note");
        // The reply is appended to the thread's note array, taking it from two messages to three.
        assertEquals(3, stored.size());
        JsonObject reply = stored.get(2).getAsJsonObject();
        assertEquals("Thank you! Back on Thursday.", reply.get("noteText").getAsString());
        // This checks that appending the reply left the earlier teacher entry's lastname field in
        // place.
        assertEquals("Rao", stored.get(1).getAsJsonObject().get("lastname").getAsString());
        // The object key is the URL path without its leading slash, so a path /lssplprod/a/b.png
        // gives the key lssplprod/a/b.png.
        String photoKey = new URL(reply.getAsJsonArray("attachment").get(0).getAsJsonObject().get("path").getAsString()).getPath().substring(1);
        assertTrue(backend.hasObject(photoKey));

        // Reopening reloads the thread. The reply now shows as row 2 and is the parent's own
        // newest message, so delete is allowed this time.
        thread = openThread(main);
        messages = thread.findViewById(R.id.note_details_view);
        assertEquals(3, messages.getAdapter().getItemCount());
        assertEquals("Thank you! Back on Thursday.", text(row(messages, 2), R.id.note_msg));
        main.toolbar.getMenu().findItem(R.id.menu_delete).getActionView().performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonok).performClick();
        waitUntil(() -> "The message is deleted".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, backend.find("parentNotes", "_id", LEAVE_THREAD).getAsJsonArray("note").size());
        // Removal of the photo object is polled rather than asserted at once, because it need not
        // be done when the toast shows.
        waitUntil(() -> !backend.hasObject(photoKey));
    }

    @Test
    public void aRecordingWithNowhereToSaveItIsRefused() {
        MainActivity main = login();
        View thread = openThread(main);
        // Registers ChildSchoolTest.UnmountedStorage under MediaStore's authority, so the recorder
        // has nowhere to save. The app answers with a generic error toast and keeps the record
        // view hidden.
        Robolectric.buildContentProvider(ChildSchoolTest.UnmountedStorage.class).create(MediaStore.AUTHORITY);
        chooseAttachment(thread, R.id.attach_record);
        settle();
        assertEquals("Error Occurred", ShadowToast.getTextOfLatestToast());
        assertFalse(thread.findViewById(R.id.audio_record_view).isShown());
    }

    @Test
    public void aNoteSentWithoutANetworkLeavesTheFormUsable() {
        MainActivity main = login();
        openNotes(main).getView().findViewById(R.id.create_new_note).performClick();
        settle();
        View form = top(main).getView();
        RecyclerView types = form.findViewById(R.id.note_types_view);
        waitUntil(() -> types.getAdapter().getItemCount() == 4);
        settle();
        touch(types, 0);
        touch(form.findViewById(R.id.prg_view), 0);
        ((EditText) form.findViewById(R.id.message_txt)).setText("Please send his drawing book home.");
        // Going offline only after the form is filled lets the types and programs load normally.
        offline();
        form.findViewById(R.id.done_btn).performClick();
        settle();
        // The dialog shown while sending must be gone after the failed request, or the form would
        // stay covered.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aReplySentWithoutANetworkLeavesTheThreadUsable() {
        View thread = openThread(login());
        ((EditText) thread.findViewById(R.id.message_txt)).setText("Thank you! Back on Thursday.");
        offline();
        thread.findViewById(R.id.chat_icon).performClick();
        settle();
        // As with a new note, the failed reply must not leave the sending dialog up over the
        // thread.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aMessageIsDeletedEvenWhenItsPhotoCannotBeReachedToRemove() {
        // Adds a third message: the parent's own, with an image in the backend's file store. Being
        // newest and the parent's, it may be deleted.
        backend.find("parentNotes", "_id", LEAVE_THREAD).getAsJsonArray("note").add(JsonParser.parseString("{\"_id\": \"6c2d3e4f5a6b700012a2b103\", "
                + "\"id\": \"5f3c1a9e2b7d4c0012a1c101\", \"role\": \"Parent\", \"noteText\": \"His doctor's note.\", \"acknowledgedTime\": \"1720007200000\", "
                + "\"statuscode\": false, \"attachment\": [{\"type\": \"image\", \"path\": \"" + backend.baseUrl() + "/lssplprod/5f3c1a9e2b7d4c0012a1b001/Notes/Images/and_note.png\"}]}"));
        MainActivity main = login();
        openNotes(main);
        // The thread's screen meets a file store that does not answer; the notes server still does.
        System.setProperty(VolleyService.BACKEND_SETTING, "http://127.0.0.1:1");
        openThread(main);
        // The setting is restored right after the thread opens, so only what the details screen
        // starts there meets the dead address, and the delete request itself reaches the backend.
        System.setProperty(VolleyService.BACKEND_SETTING, backend.baseUrl());
        main.toolbar.getMenu().findItem(R.id.menu_delete).getActionView().performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonok).performClick();
        waitUntil(() -> "The message is deleted".equals(ShadowToast.getTextOfLatestToast()));
        // The note array is back to its two seeded messages even though the photo could not be
        // reached.
        assertEquals(2, backend.find("parentNotes", "_id", LEAVE_THREAD).getAsJsonArray("note").size());
    }

    @Test
    public void anAudioThatCannotBeCopiedIsNotAttachedToAReply() {
        MainActivity main = login();
        View thread = openThread(main);
        chooseAttachment(thread, R.id.attach_audio);
        Intent pick = nextStarted(main);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Returns an audio content URI that nothing in this test supplies data for. Copying it
        // fails, and the app shows its error toast instead of attaching it.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/audio/media/41")));
        settle();
        assertEquals("Some error occurred!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aNotesAudioPlaysFromTheDeviceOrTellsWhenItCannotBeFetched() throws Exception {
        MainActivity main = login();
        // Every data source gets empty media info, so ShadowMediaPlayer accepts any path it is
        // asked to prepare.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        // Installed before the insert below, which writes a Downloads row through the content
        // resolver.
        MediaStoreStandIn.install();
        // A voice note recorded on the device, saved where the app's recorder saves it.
        ContentValues saved = new ContentValues();
        saved.put(MediaStore.MediaColumns.DISPLAY_NAME, "K_Audio_1720000000000.M4A");
        saved.put(MediaStore.MediaColumns.RELATIVE_PATH, "Download/LittleBees/LittleBeesAudios");
        Uri recorded = main.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, saved);
        try (OutputStream out = main.getContentResolver().openOutputStream(recorded)) {
            // Sixty-four zero bytes give the saved file some content.
            out.write(new byte[64]);
        }
        ArrayList<AttachModel> audios = new ArrayList<>();
        // The second is a note's audio that the server no longer has.
        for (String path : new String[]{recorded.toString(), backend.baseUrl() + "/lssplprod/5f3c1a9e2b7d4c0012a1b001/Notes/Audios/and_1CHECKvoice.m4a"}) {
            AttachModel audio = new AttachModel();
            audio.setType("audio");
            audio.setPath(path);
            audios.add(audio);
        }
        // The adapter sits in a bare RecyclerView added to the activity, so its rows can be laid
        // out and clicked without any note screen.
        RecyclerView list = new RecyclerView(main);
        list.setLayoutManager(new LinearLayoutManager(main));
        list.setAdapter(new AudioDisplayAdapter(main, audios));
        main.addContentView(list, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        settle();

        // Row 0's name opens AudioPlayDialog for the local file, titled with the DISPLAY_NAME
        // inserted above. It is dismissed so the next dialog lookup cannot find it.
        row(list, 0).findViewById(R.id.pdftext).performClick();
        AudioPlayDialog player = (AudioPlayDialog) ShadowDialog.getLatestDialog();
        assertEquals("K_Audio_1720000000000.M4A", text(player.getWindow().getDecorView(), R.id.audio_name));
        player.dismiss();

        row(list, 1).findViewById(R.id.pdftext).performClick();
        // Row 1 must be fetched from the backend, which lacks it, so the app gives up with its
        // retry toast.
        waitUntil(() -> "Sorry, some problem was occurred .Please try again!".equals(ShadowToast.getTextOfLatestToast()));
    }

    // ---- helpers ----

    /**
     * AppController asks Android at launch to start the S3 TransferService, which uploads need
     * (its onCreate makes the SDK's network-loss handler); Robolectric only records the request, so
     * the test runs the service it names.
     */

    /**
     * Taps send while the uploads are on their way: the app starts each upload and then attaches
     * its listener, which a real network's upload outlasts but the local stand-in's would not.
     */
    private void send(View button) {
        backend.holdUploads();
        button.performClick();
        backend.releaseUploads();
    }

    /**
     * Switches the bottom navigation to Notes and returns only once the list has rows and
     * isNoteChanged is cleared. Only then is the list's content treated as final.
     */
    private NoteFragment openNotes(MainActivity main) {
        main.bnve.setSelectedItemId(R.id.tab_notes);
        settle();
        NoteFragment notes = (NoteFragment) top(main);
        RecyclerView list = notes.getView().findViewById(R.id.pre_notes_view);
        waitUntil(() -> list.getAdapter().getItemCount() > 0 && !NoteFragment.isNoteChanged);
        settle();
        return notes;
    }

    /** Opens the Leave thread from the Notes tab, as a parent taps it, once the list is fresh. */
    private View openThread(MainActivity main) {
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.main_container);
        // Reuses the Notes screen when it is already visible, otherwise switches to it. From a
        // details screen, for example after a reply, this goes back through the tab.
        NoteFragment notes = shown instanceof NoteFragment && shown.isVisible() ? (NoteFragment) shown : openNotes(main);
        waitUntil(() -> !NoteFragment.isNoteChanged);
        settle();
        row(notes.getView().findViewById(R.id.pre_notes_view), 0).performClick();
        settle();
        assertEquals("Note Details", main.centerTitle.getText().toString());
        return ((NoteDetailsFragment) top(main)).getView();
    }

    /** Attach, Gallery: picks the device's one photo in the app's picker and hands the choice back. */
    private void attachPhoto(MainActivity main, View screen) throws Exception {
        // devicePhoto returns the path of the placed image, which the picker's result must later
        // hold.
        String photo = devicePhoto(PHOTO);
        chooseAttachment(screen, R.id.attach_gallery);
        Intent pick = nextStarted(main);
        assertEquals(CustomGalleryActivity.ACTION_MULTIPLE_PICK, pick.getAction());
        // The app asks its picker for at most five photos.
        assertEquals(5, pick.getIntExtra("maxLimit", 0));
        // Robolectric only records started activities, so the picker is launched by hand from a
        // copy of the recorded intent.
        CustomGalleryActivity picker = launch(CustomGalleryActivity.class, new Intent(pick));
        allow(picker);
        ((GridView) picker.findViewById(R.id.gallery_grid)).performItemClick(null, 0, 0);
        assertEquals("1 of 5 photos selected", text(picker.getWindow().getDecorView(), R.id.gallery_title));
        picker.findViewById(R.id.gallery_done).performClick();
        // The picker returns its choice as a serializable HashMap under selMap. The one photo's
        // path is listed under Pictures.
        HashMap<?, ?> selMap = (HashMap<?, ?>) shadowOf(picker).getResultIntent().getSerializableExtra("selMap");
        assertEquals(List.of(photo), selMap.get("Pictures"));
        // The picker's code and intent are delivered to main against the original request, as the
        // app's result handling expects.
        shadowOf(main).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        settle();
    }

    /** Attach, PDF: the device's document picker returns one file. */
    private void attachPdf(MainActivity main, View screen, byte[] pdf) {
        Uri doc = Uri.parse("content://com.android.providers.downloads.documents/document/drawing_list.pdf");
        // The shadow resolver serves the given bytes for this documents URI, which is how the app
        // reads the file's content.
        shadowOf(main.getContentResolver()).registerInputStreamSupplier(doc, () -> new ByteArrayInputStream(pdf));
        chooseAttachment(screen, R.id.attach_pdf);
        Intent open = nextStarted(main);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
        shadowOf(main).receiveResult(open, Activity.RESULT_OK, new Intent().setData(doc));
        settle();
    }

    private void chooseAttachment(View screen, int option) {
        // Opens the attach popup, then taps the option inside the latest PopupWindow, so the id
        // must belong to that popup's content.
        screen.findViewById(R.id.attach_icon).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(option).performClick();
    }
}
