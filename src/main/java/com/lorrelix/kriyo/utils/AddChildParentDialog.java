/*
 * Edits a Details.Parents object in place. The relation popup sets its relation at once, while
 * name, mobile, e-mail and country are copied from the form only when Add is tapped. Cancel closes
 * without copying those fields, though a relation already picked stays on the object. For the
 * photo, the camera area passes the same object to the listener, and updatePic redraws the picture
 * from it.
 */
package com.lorrelix.kriyo.utils;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.hbb20.CountryCodePicker;
import com.lorrelix.kriyo.R;
import com.lorrelix.kriyo.adapters.SelectItemsDialogAdapter;
import com.lorrelix.kriyo.models.Details;
import com.lorrelix.kriyo.network.AppController;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A form for one more parent of the child: photo, name, relation, country, mobile and e-mail. "Add"
 * hands the filled-in parent to the listener; the camera icon asks the listener for a photo, which
 * comes back through updatePic.
 */
public class AddChildParentDialog extends Dialog {

    /**
     * Callbacks to the screen that opened the dialog.
     */
    public interface ChildParentChangeListener {
        void OnChildParentChange(Details.Parents parents);

        /**
         * Receives the very object this dialog edits, so a picture set on it shows once updatePic
         * is called.
         */
        void OnCamViewClicked(Details.Parents parents);
    }

    private final Activity activity;
    /**
     * Changed in place; the caller's reference sees every change, even before OnChildParentChange.
     */
    private final Details.Parents parents;
    private final ChildParentChangeListener listener;
    /**
     * A tapped row's position indexes this list directly, so it must stay in the same order as the
     * adapter's items.
     */
    private final ArrayList<String> relationOptions = new ArrayList<>(Arrays.asList("Father", "Mother", "Guardian"));
    private ImageView imgPic;
    private MaterialButton btnRelation;

    public AddChildParentDialog(Activity activity, Details.Parents parents, ChildParentChangeListener listener) {
        super(activity);
        this.activity = activity;
        this.parents = parents;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.add_child_parent_dialog_lay);
        imgPic = findViewById(R.id.imgPic);
        btnRelation = findViewById(R.id.relation_btn);
        EditText etFirstName = findViewById(R.id.first_name_et);
        EditText etLastName = findViewById(R.id.last_name_et);
        EditText etMobile = findViewById(R.id.phone_number_et);
        EditText etEmail = findViewById(R.id.email_et);
        CountryCodePicker ccp = findViewById(R.id.ccp);
        // Draws any photo already set on the object before the user does anything.
        updatePic(parents);
        findViewById(R.id.pic_sel_lay).setOnClickListener(v -> listener.OnCamViewClicked(parents));
        btnRelation.setOnClickListener(v -> openRelationPopup());
        findViewById(R.id.btn_cancel).setOnClickListener(v -> dismiss());
        // The fields are not pre-filled from parents, so Add replaces any earlier names, mobile
        // and e-mail with the form's contents, blank fields becoming null.
        findViewById(R.id.btn_add).setOnClickListener(v -> {
            parents.setFirstname(textOrNull(etFirstName));
            parents.setLastname(textOrNull(etLastName));
            parents.setMobile(textOrNull(etMobile));
            parents.setEmail(textOrNull(etEmail));
            parents.setCountryCode(ccp.getSelectedCountryCodeWithPlus());
            parents.setCountry_name_code(ccp.getSelectedCountryNameCode());
            parents.setCountry(ccp.getSelectedCountryName());
            // The dialog is closed before the listener runs.
            dismiss();
            listener.OnChildParentChange(parents);
        });
    }

    /** Shows the parent's picked photo, or the placeholder. */
    public void updatePic(Details.Parents parents) {
        // imgPic is null until onCreate runs; a call before the dialog is shown does nothing, and
        // onCreate then draws the picture itself.
        if (imgPic != null) {
            AppController.getInstance().setImageCircle(parents.getNativePic(), R.drawable.parent, imgPic, 70, 70);
        }
    }

    private static String textOrNull(EditText editText) {
        String text = editText.getText().toString();
        // Whitespace-only input becomes null; any other text is kept untrimmed, e.g. "  x " is
        // stored with its spaces.
        return text.trim().isEmpty() ? null : text;
    }

    private void openRelationPopup() {
        // A second dialog opened over this one; each tap on the relation button builds a fresh
        // one.
        Dialog relationDialog = new Dialog(activity);
        relationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        relationDialog.setContentView(R.layout.dialog);
        ((TextView) relationDialog.findViewById(R.id.select)).setText("Select Relation");
        RecyclerView list = relationDialog.findViewById(R.id.dialoglist);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.addItemDecoration(new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL));
        list.setAdapter(new SelectItemsDialogAdapter(activity, relationOptions, "relationOptions"));
        list.addOnItemTouchListener(new RecyclerTouchListener(activity, list, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, int position) {
                relationDialog.dismiss();
                // The relation is set on the object immediately, so it survives even if the form
                // is then cancelled.
                parents.setRelation(relationOptions.get(position));
                btnRelation.setText(relationOptions.get(position));
            }

            @Override
            public void onLongClick(View view, int position) {
            }
        }));
        relationDialog.show();
    }
}
