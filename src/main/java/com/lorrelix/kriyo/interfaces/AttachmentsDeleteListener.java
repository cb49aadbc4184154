package com.lorrelix.kriyo.interfaces;

import com.lorrelix.kriyo.models.AttachModel;

/**
 * Told when the user removes an attachment that is waiting to be sent.
 */
public interface AttachmentsDeleteListener {
    void onDelete(AttachModel attachModel);
}
