package com.lorrelix.kriyo.utils;

import android.app.Activity;
import android.view.View;

import com.lorrelix.kriyo.R;
import com.lorrelix.kriyo.interfaces.SelectAttachmentsType;

/**
 * The attachment menu that drops down from the attach icon: camera, gallery, PDF, audio file or a
 * new recording. The choice goes to the screen's SelectAttachmentsType. Type 1 is the notes' menu,
 * which offers no video.
 */
public class SelectAttachmentsClass {

    public void setViewAt(Activity activity, View anchor, int type, final SelectAttachmentsType listener) {
        final CustomPopupWindow popupWindow = new CustomPopupWindow(activity);
        popupWindow.initLayout(R.layout.select_attachments_popup);
        View layout = popupWindow.getLayout();
        layout.findViewById(R.id.attach_camera).setOnClickListener(v -> {
            popupWindow.dismiss();
            listener.pickFromCamera();
        });
        layout.findViewById(R.id.attach_gallery).setOnClickListener(v -> {
            popupWindow.dismiss();
            listener.pickFromGallery();
        });
        layout.findViewById(R.id.attach_pdf).setOnClickListener(v -> {
            popupWindow.dismiss();
            listener.pickFromPdf();
        });
        layout.findViewById(R.id.attach_audio).setOnClickListener(v -> {
            popupWindow.dismiss();
            listener.pickFromAudio();
        });
        layout.findViewById(R.id.attach_record).setOnClickListener(v -> {
            popupWindow.dismiss();
            listener.recordAudio();
        });
        popupWindow.showPopupWindow(anchor);
    }
}
