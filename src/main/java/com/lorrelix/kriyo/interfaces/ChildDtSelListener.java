package com.lorrelix.kriyo.interfaces;

import com.lorrelix.kriyo.models.Details;

/** A child was picked in the child list. */
public interface ChildDtSelListener {
    void onChildSel(Details childDetails);
}
