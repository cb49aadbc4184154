/*
 * Lets a parent edit a stored child's profile, parents and pictures, then saves everything with
 * one update request. The form is filled from the child held in Shared and from choice fields set
 * in onCreate. Those fields outlive view recreation, so edits survive a trip to the crop screen. A
 * Save tap runs a fixed chain. Validation leads to goTosend, the child picture is uploaded to S3,
 * then each new parent picture, and only when every upload has ended does postEditChildDetails
 * send the PUT. A successful PUT leads to follow-up GETs, a request to drop notification settings
 * of removed parents, background deletion of replaced S3 pictures, and a pop back.
 */
package com.lorrelix.kriyo.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.amazonaws.AmazonClientException;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3Client;
import com.android.volley.NetworkError;
import com.android.volley.Request;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.google.android.flexbox.AlignItems;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.lorrelix.kriyo.R;
import com.lorrelix.kriyo.activities.MainActivity;
import com.lorrelix.kriyo.adapters.EditChildParentAdapter;
import com.lorrelix.kriyo.adapters.SelectItemsDialogAdapter;
import com.lorrelix.kriyo.adapters.SelectedProgramAdapter;
import com.lorrelix.kriyo.imagecrop.CropImageFragment;
import com.lorrelix.kriyo.imagecrop.croop.CropImage;
import com.lorrelix.kriyo.interfaces.IResult;
import com.lorrelix.kriyo.models.Details;
import com.lorrelix.kriyo.models.Prog;
import com.lorrelix.kriyo.network.AppController;
import com.lorrelix.kriyo.services.VolleyService;
import com.lorrelix.kriyo.shardpreferences.Shared;
import com.lorrelix.kriyo.utils.AWSUtility;
import com.lorrelix.kriyo.utils.AddChildParentDialog;
import com.lorrelix.kriyo.utils.CryptLib;
import com.lorrelix.kriyo.utils.CustomPopupWindow;
import com.lorrelix.kriyo.utils.EmailAlertPopUp;
import com.lorrelix.kriyo.utils.FileUtils;
import com.lorrelix.kriyo.utils.ImageInputHelper;
import com.lorrelix.kriyo.utils.MyProgressDialog;
import com.lorrelix.kriyo.utils.PasswordGenerator;
import com.lorrelix.kriyo.utils.PermissionListener;
import com.lorrelix.kriyo.utils.RecyclerTouchListener;
import com.lorrelix.kriyo.utils.TextUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * update child details
 * */
public class EditChildFragment extends Fragment implements IResult, ImageInputHelper.ImageActionListener {

    /**
     * Read in onCreate and again in onViewCreated for the current child, and later for the user
     * token and for the user profile id written into the update history.
     */
    Shared sp;
    /**
     * Child as stored before this edit. Removed and already-existing parents are matched against
     * it by mobile and country code. It also supplies the fields the form cannot change, such as
     * joining date, programs, school and notes.
     */
    Details currentChild;

    private ArrayList<String> bloodGroupOptions;
    private ArrayList<String> genderOptions;

    private LinearLayout selPicLay,parentHeaderLay;
    private Button btnSave;
    private ImageView imgChildPic,imgPrgArrow,imgParentArrow,imgPrgIcon;

    private EditText etFirstName, etLastName,etUniqueID, etAddress, etAllergies;
    private MaterialButton btnBday, btnGender, btnBloodgroup,btnDateJoin;

    private Dialog optionsDilaog,gendialog, blooddialog, birthdaydialog;
    private EmailAlertPopUp emailAlertPopUp;
    /**
     * Absolute path of the photo file the camera writes. Below Q it is set before the camera is
     * launched; on Q and above onActivityResult resolves it from mCapturedImageURI after the photo
     * is taken.
     */
    private String cameraOutputPath;

    /**
     * Choices made in the dialogs, seeded once in onCreate from non-empty stored values. Because
     * they are fields, they are kept when the view is rebuilt. A null value is sent to the server
     * as an empty string.
     */
    private String stGender, stBloodGroup,stBirthDate;
    /**
     * Uri the camera app is told to write into: a new MediaStore Downloads row on Q and above,
     * otherwise a FileProvider uri for a file created beforehand.
     */
    private Uri mCapturedImageURI;
    /**
     * Child picture URL sent as profilepic, where null means no picture. It starts as the stored
     * URL and is cleared when a new crop replaces it or the picture is removed. After a new upload
     * completes it holds the S3 URL.
     */
    Uri myUri;

    private AddChildParentDialog addChildParentDialog;
    private TextView txFirstNameHeader,txGenderHeader,txParentsHeader,txprgHeader,txNoPrg;
    String stColoredStar;
    private Drawable addDrawableGreen;

    /**
     * Request codes for the child's own picture. onActivityResult, openPhotoSelPopup and
     * setImageData compare against these values to tell the child flow from the parent flow.
     */
    private static final int CAMERA_REQUEST = 1888,
            GALLERY_REQUEST = 2;

    ImageInputHelper imageInputHelper;
    /**
     * imageKey is overwritten by every upload. The child listener reads this field when its upload
     * completes, while each parent listener receives its own key as a parameter.
     */
    String image,device,deviceId,imageKey;
    TransferUtility transferUtility;
    AmazonS3Client s3;
    /**
     * Horizontal bar from 0 to 100 for S3 uploads. showDialog creates it; it is dismissed when the
     * child upload ends or when every parent upload has ended.
     */
    private ProgressDialog downloadProgress;
    private ArrayList<String> programsList = new ArrayList<>();;
    private RecyclerView prgView,parentsView;

    private SelectedProgramAdapter selectedProgramAdapter;
    private EditChildParentAdapter editChildParentAdapter;
    /**
     * Working list of parents shown and edited by the parents RecyclerView. Its indexes become the
     * keys of childParentMap and newChildParentMap, and postEditChildDetails reads it in this
     * order.
     */
    private ArrayList<Details.Parents> childParentsArray = new ArrayList<>();
    /**
     * Only the first displayData call with data fills the text fields. Later calls, when the view
     * is created again, leave the text that the recreated view already holds.
     */
    private int displayCount=0;
    CropImage.ActivityResult result;
    /**
     * Short month names at indexes 0 to 11, the same numbering as Calendar.MONTH and DatePicker
     * months. Birthdays are written and parsed with this list, so its order must stay as it is.
     */
    ArrayList<String> monthNames = new ArrayList<>();
    /**
     * Request codes for a parent picture. The same two numbers also serve as the permission
     * request codes that onGranted checks, in both the child and the parent flow.
     */
    private final int PARENT_CAMERA_REQUEST = 100, PARENT_GALLERY_REQUEST = 101;
    /**
     * Parent whose picture is being picked. selParentPosition is its list index when the pick
     * began from a card, or -1 when it began from the add-parent dialog. It is reset to -1 after
     * each update.
     */
    private Details.Parents selParentModel;
    private int selParentPosition = -1;
    private CustomPopupWindow customPopupWindow;
    /**
     * Built in goTosend and keyed by list index. childParentMap holds every parent;
     * newChildParentMap holds only parents with a local picture still to upload. Both hold the
     * same objects as childParentsArray, so a URL set on a map entry is what the update request
     * later reads.
     */
    private Map<Integer, Details.Parents> childParentMap,newChildParentMap;
    private final Pattern EMAIL_ADDRESS_PATTERN = Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");
    /**
     * Request code of the last picker or camera result. setImageData receives only the crop
     * intent, so it uses this value to decide whether the crop belongs to the child or to
     * selParentModel.
     */
    private int selectedReqType;
    /**
     * S3 URLs of pictures that were replaced or removed during the edit. They are deleted only
     * after the update succeeds, by deleteDataFromS3, which then clears the list.
     */
    ArrayList<Uri> deleteFiles = new ArrayList<>();
    /**
     * Parent upload bookkeeping. finalImages counts uploads started, sendedImages counts uploads
     * completed, and sendingImages counts parents finished whether uploaded, failed or not
     * compressible. The batch ends when sendingImages equals the size of newChildParentMap.
     */
    private int finalImages,sendingImages,sendedImages;
    /**
     * compressfilesList holds the compressed copies made for upload and is deleted when the parent
     * batch ends. croppedFilesList holds crop outputs, deleted after the update succeeds.
     */
    private ArrayList<File> compressfilesList = new ArrayList<>(),croppedFilesList = new ArrayList<>();

    public EditChildFragment() {
    }

    /**
     * Runs once per instance and seeds state that must outlive view recreation: the stored child,
     * the dialog choices, option lists, program names and the working parent list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        imageInputHelper = new ImageInputHelper(this);
        imageInputHelper.setImageActionListener(this);
        device = Settings.Secure.getString(getActivity().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // Keeps the last three characters of ANDROID_ID; for example an id ending in "a9c" gives
        // "a9c". substring throws if the id is shorter than three characters.
        deviceId = device.substring(device.length() - 3);
        monthNames.add("Jan");
        monthNames.add("Feb");
        monthNames.add("Mar");
        monthNames.add("Apr");
        monthNames.add("May");
        monthNames.add("Jun");
        monthNames.add("Jul");
        monthNames.add("Aug");
        monthNames.add("Sep");
        monthNames.add("Oct");
        monthNames.add("Nov");
        monthNames.add("Dec");
        sp = new Shared();
        currentChild = sp.getCurrentChiled(getContext());
        if (currentChild.getProfilepic() != null && !currentChild.getProfilepic().isEmpty()) {
            myUri = Uri.parse(currentChild.getProfilepic());
        }
        // Only non-empty stored values replace the nulls. An empty stored gender therefore stays
        // null, shows as "Select", and blocks Save until one is picked.
        if (currentChild != null && currentChild.getGender() != null && !currentChild.getGender().isEmpty()){
            stGender = currentChild.getGender();
        }
        if (currentChild != null&& currentChild.getBloodgroup() != null && !currentChild.getBloodgroup().isEmpty()){
            stBloodGroup = currentChild.getBloodgroup();
        }
        if (currentChild != null&& currentChild.getBirthday() != null && !currentChild.getBirthday().isEmpty()){
            stBirthDate = currentChild.getBirthday();
        }

        // mutate() gives this drawable its own state, so the green filter does not tint other
        // users of the same icon resource.
        addDrawableGreen = getResources().getDrawable(R.drawable.ic_add_black_24dp).mutate();
        addDrawableGreen.setColorFilter(getResources().getColor(R.color.new_green_color), PorterDuff.Mode.SRC_ATOP);
        bloodGroupOptions = new ArrayList<>();

        bloodGroupOptions.add("A+");
        bloodGroupOptions.add("A-");
        bloodGroupOptions.add("B+");
        bloodGroupOptions.add("B-");
        bloodGroupOptions.add("AB+");
        bloodGroupOptions.add("AB-");
        bloodGroupOptions.add("O+");
        bloodGroupOptions.add("O-");
        bloodGroupOptions.add("Other");

        genderOptions = new ArrayList<>();

        genderOptions.add("Male");
        genderOptions.add("Female");
        genderOptions.add("Other");
        // Cleared before filling so both lists hold only this child's data.
        programsList.clear();
        for (int i=0;i<currentChild.getPrograms().size();i++){
            programsList.add(currentChild.getPrograms().get(i).getProgramname());
        }
        childParentsArray.clear();
        // addAll copies references, so edits to an entry made through the adapter change the
        // parent object itself, not a copy.
        childParentsArray.addAll(currentChild.getParents());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.edit_child_frag_lay_new, container, false);
    }

    /**
     * Binds the views, prepares the host activity and the S3 client, fills the form, and then
     * wires the listeners.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init(view);
        if (getActivity()!= null){
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            ((MainActivity)getActivity()).centerTitle.setText("Edit Child");
            // The S3 client and the transfer utility must exist before Save, since uploads,
            // resource URLs and deletions all go through them.
            s3 = new AWSUtility().credentialsProvider(getActivity());
            transferUtility = new TransferUtility(s3, getActivity().getApplicationContext());
            // The child is read again here. The choice fields from onCreate are not reset, so
            // displayData shows the user's picks in preference to the stored record.
            currentChild = sp.getCurrentChiled(getActivity());
            ((MainActivity)getActivity()).centerTitle.setVisibility(View.VISIBLE);
            ((MainActivity)getActivity()).childSelLay.setVisibility(View.GONE);
            ((MainActivity)getActivity()).imgNoti.setVisibility(View.GONE);
            displayData(currentChild);
        }

        etFirstName.setCursorVisible(true);
        etFirstName.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                etFirstName.setCursorVisible(true);
                return false;
            }
        });
        etFirstName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent event) {
                // Masking with IME_MASK_ACTION keeps only the action bits of the id, so extra flag
                // bits do not stop the match.
                switch (id & EditorInfo.IME_MASK_ACTION) {
                    case EditorInfo.IME_ACTION_NEXT:
                        etLastName.setCursorVisible(true);
                        break;
                }
                return false;
            }
        });

        etLastName.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                etLastName.setCursorVisible(true);
                return false;
            }
        });

        etLastName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent event) {
                switch (id & EditorInfo.IME_MASK_ACTION) {
                    case EditorInfo.IME_ACTION_DONE:
                        // Finishing the last name moves straight on to the birthday picker.
                        popupbirthday(btnBday);
                        break;
                }
                return false;
            }
        });

        btnBday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupbirthday(btnBday);
            }
        });

        btnGender.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gender_dialog();
            }
        });

        btnBloodgroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                blood_group();
            }
        });

        // Joining date and unique id can only be changed by the school, so tapping them just shows
        // a notice.
        btnDateJoin.setOnClickListener(v -> toast());
        etUniqueID.setOnClickListener(v -> toast());
        etAddress.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                etAddress.setCursorVisible(true);
                return false;
            }
        });

        etAddress.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent event) {
                switch (id & EditorInfo.IME_MASK_ACTION) {
                    case EditorInfo.IME_ACTION_NEXT:
                        etAddress.setCursorVisible(true);
                        break;
                }
                return false;
            }
        });

        etAllergies.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                etAllergies.setCursorVisible(true);
                return false;
            }
        });

        etAllergies.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent event) {
                switch (id & EditorInfo.IME_MASK_ACTION) {
                    case EditorInfo.IME_ACTION_NEXT:
                        // NEXT on allergies, the last field, closes the keyboard and hides the
                        // cursor instead of moving focus.
                        MainActivity.hideKeyboard(getActivity());
                        etAllergies.setCursorVisible(false);
                }
                return false;
            }
        });

        selPicLay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A picture can be picked only while the child has no stored picture. displayData
                // uses the same test to hide selPicLay.
                if (getActivity() != null && (currentChild.getProfilepic() == null || currentChild.getProfilepic().isEmpty())){
                    openPhotoSelPopup(GALLERY_REQUEST,CAMERA_REQUEST);
                }
            }
        });

        imgPrgArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                expandOrCollapsePrgView();
            }
        });

        imgPrgIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                expandOrCollapsePrgView();
            }
        });

        txprgHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                expandOrCollapsePrgView();
            }
        });

        parentHeaderLay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                expandOrCollapseParentView();
            }
        });

        btnSave.setOnClickListener(v -> {
            // Form checks run in order and stop at the first failure. They are first name not
            // blank, a gender picked instead of "Select", and at least one parent; then the
            // per-parent checks run.
            if (etFirstName.getText().toString().trim().length() == 0) {
                AppController.getInstance().setToast("Enter First Name");
            }else if (btnGender.getText().toString().trim().equals("Select")) {
                AppController.getInstance().setToast("Select Gender");
            } else if (childParentsArray.size() == 0) {
                AppController.getInstance().setToast("Add a Parent");
            } else {
                checkParentvalidations();
            }
        });
    }


    /**
     * Checks each parent in list order. The first failing rule shows a toast, outlines that card
     * and stops. Parents without an e-mail are only collected, and every country code plus mobile
     * pair is gathered for the uniqueness test that follows.
     */
    private void checkParentvalidations() {
        ArrayList<Integer> emailAlertPositions = new ArrayList<>();
        ArrayList<String> strMobileArrayList = new ArrayList<>();
        for (int i = 0; i < childParentsArray.size(); i++) {
            Details.Parents childParnetModel = childParentsArray.get(i);
            if (childParnetModel.getFirstname() == null || childParnetModel.getFirstname().isEmpty()) {
                AppController.getInstance().setToast("Enter First Name");
                showErrorAtTemplate(i);
                return;
            } else if (childParnetModel.getRelation() == null || childParnetModel.getRelation().isEmpty()) {
                AppController.getInstance().setToast("Select Relation");
                showErrorAtTemplate(i);
                return;
            } else if (childParnetModel.getMobile() == null || childParnetModel.getMobile().isEmpty()) {
                AppController.getInstance().setToast("Enter Mobile Number");
                showErrorAtTemplate(i);
                return;
            } else if ((childParnetModel.getCountry_name_code().equals("IN")||childParnetModel.getCountry_name_code().equals("US")) &&
                    (childParnetModel.getMobile().trim().length() != 10 ||
                    childParnetModel.getMobile().trim().startsWith("0"))) {
                AppController.getInstance().setToast("Enter a valid Mobile Number");
                showErrorAtTemplate(i);
                return;
            } else {
                if (childParnetModel.getEmail() == null || childParnetModel.getEmail().isEmpty()) {
                    emailAlertPositions.add(i);
                } else if (!checkEmail(childParnetModel.getEmail())) {
                    AppController.getInstance().setToast("Enter a valid E-mail Address ");
                    showErrorAtTemplate(i);
                    return;
                }
                // The key is the raw country code joined to the mobile, e.g. "+91" and
                // "9876543210". A second parent with the same pair is not added, which leaves the
                // list shorter than the parent count.
                if (!strMobileArrayList.contains(childParnetModel.getCountryCode() + childParnetModel.getMobile()))
                    strMobileArrayList.add(childParnetModel.getCountryCode() + childParnetModel.getMobile());
            }
        }
        // A shorter list means two parents share a number. That error wins over the e-mail prompt,
        // and nothing is sent.
        if (strMobileArrayList.size() != childParentsArray.size()) {
            AppController.getInstance().setToast("Mobile Number must be unique for each parent");
            return;
        }else if (emailAlertPositions.size() > 0) {
            // highlight the parents without an e-mail
            for (int i = 0; i < emailAlertPositions.size(); i++) {
                RecyclerView.ViewHolder viewHolder = parentsView.findViewHolderForAdapterPosition(emailAlertPositions.get(i));
                // no holder while the list is collapsed and not laid out since its data changed
                if (viewHolder == null) continue;
                MaterialCardView cardView = viewHolder.itemView.findViewById(R.id.material_card);
                cardView.setStrokeColor(ColorStateList.valueOf(getActivity().getResources().getColor(R.color.home_txt_red)));
                cardView.setStrokeWidth((int) convertDpToPx(2));
            }
            // The save continues only from the dialog's proceed choice; otherwise, with no missing
            // e-mail, it continues directly below.
            setEmailAlertDialog(emailAlertPositions);
        } else {
            goTosend();
        }
    }

    /**
     * Asks whether to add the missing e-mails or save anyway. Both choices first remove the red
     * outlines drawn for positions. Adding focuses the e-mail field of the first listed parent;
     * proceeding starts goTosend.
     */
    private void setEmailAlertDialog(ArrayList<Integer> positions) {
        if (getActivity() != null) {
            emailAlertPopUp = new EmailAlertPopUp(getActivity(), new EmailAlertPopUp.OnOptionsClick() {
                @Override
                public void addEmailClick() {
                    if (emailAlertPopUp != null) {
                        emailAlertPopUp.dismissDilog();
                    }
                    deleteCardBorders(positions);
                    focusEditText(positions.get(0));
                }

                @Override
                public void proceedClick() {
                    if (emailAlertPopUp != null) {
                        emailAlertPopUp.dismissDilog();
                    }
                    deleteCardBorders(positions);
                    goTosend();
                }
            });
            emailAlertPopUp.setCanceledOnTouchOutside(false);
            if (getActivity() != null && !getActivity().isFinishing()) {
                if (emailAlertPopUp != null)
                    emailAlertPopUp.show();
            }
        }
    }

    /**
     * Focuses the e-mail field of the card at index if that card is laid out, then forces the soft
     * keyboard open. With no bound holder only the keyboard is toggled.
     */
    private void focusEditText(Integer index) {
        RecyclerView.ViewHolder viewHolder = parentsView.findViewHolderForAdapterPosition(index);
        if (viewHolder != null) {
            TextInputEditText etEmail = viewHolder.itemView.findViewById(R.id.email_et);
            etEmail.setCursorVisible(true);
            etEmail.requestFocus();
            etEmail.setFocusable(true);
        }
        if (getActivity() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }


    /**
     * Resets each listed card's outline to width 0 and colour 0. Positions without a bound holder
     * are skipped.
     */
    private void deleteCardBorders(ArrayList<Integer> positions) {
        for (int i = 0; i < positions.size(); i++) {
            RecyclerView.ViewHolder viewHolder = parentsView.findViewHolderForAdapterPosition(positions.get(i));
            if (viewHolder == null) continue;
            MaterialCardView cardView = viewHolder.itemView.findViewById(R.id.material_card);
            cardView.setStrokeColor(0);
            cardView.setStrokeWidth(0);
        }
    }


    /**
     * Outlines the invalid parent card in red, 2dp wide. If that card has no bound view holder,
     * only the toast reports the error.
     */
    private void showErrorAtTemplate(int position) {
        RecyclerView.ViewHolder viewHolder = parentsView.findViewHolderForAdapterPosition(position);
        if (viewHolder == null) return;
        MaterialCardView cardView = viewHolder.itemView.findViewById(R.id.material_card);
        cardView.setStrokeColor(ColorStateList.valueOf(getActivity().getResources().getColor(R.color.home_txt_red)));
        cardView.setStrokeWidth((int) convertDpToPx(2));
    }

    /**
     * dp times the display density; for example 2dp at density 2.75 gives 5.5, which callers cast
     * down to 5 px.
     */
    private float convertDpToPx(float dp) {
        return dp * getActivity().getResources().getDisplayMetrics().density;
    }

    private boolean checkEmail(String email) {
        return EMAIL_ADDRESS_PATTERN.matcher(email).matches();
    }


    /**
     * Shows gallery, camera and remove choices. galleryRequest equal to GALLERY_REQUEST means the
     * child; any other value means selParentModel. Both codes are passed unchanged to the picker
     * or the camera, so the result comes back tagged with the right flow.
     */
    private void openPhotoSelPopup(int galleryRequest,int cameraRequest) {
        if (getActivity() != null) {
            optionsDilaog = new Dialog(getActivity());
            if (optionsDilaog.getWindow() != null) {
                optionsDilaog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            optionsDilaog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            optionsDilaog.setCanceledOnTouchOutside(true);
            optionsDilaog.setContentView(R.layout.profile_pic_photo_sel_dialog_lay);
            optionsDilaog.setCancelable(true);
            optionsDilaog.setCanceledOnTouchOutside(true);
            LinearLayout attachGallery = optionsDilaog.findViewById(R.id.attach_gallery_lay);
            LinearLayout attachCamera = optionsDilaog.findViewById(R.id.attach_camera_lay);
            LinearLayout attachRemove = optionsDilaog.findViewById(R.id.attach_remove_lay);

            if (galleryRequest == GALLERY_REQUEST){
                // Remove is offered for the child when there is a pending crop or a stored URL.
                if (result != null || myUri!= null){
                    attachRemove.setVisibility(View.VISIBLE);
                }else {
                    attachRemove.setVisibility(View.GONE);
                }
            }else {
                // Remove is offered for a parent when it has a stored URL or a local picture
                // waiting for upload.
                if ((selParentModel.getProfilepic() != null && !selParentModel.getProfilepic().isEmpty())
                        || (selParentModel.getNativePic() != null) && !selParentModel.getNativePic().isEmpty()){
                    attachRemove.setVisibility(View.VISIBLE);
                }else {
                    attachRemove.setVisibility(View.GONE);
                }
            }

            attachGallery.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    optionsDilaog.dismiss();
                    goToPickImageFromGallery(galleryRequest);
                }
            });
            attachCamera.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    optionsDilaog.dismiss();
                    goToCaptureImageFromCamera(cameraRequest);
                }
            });
            attachRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    optionsDilaog.dismiss();
                    if (galleryRequest == GALLERY_REQUEST){
                        // Clearing both means no child picture URL is sent, because putting null
                        // into a JSONObject removes the key.
                        result = null;
                        myUri = null;
                        imgChildPic.setImageResource(R.drawable.child_face_green);
                    }else {
                        // A stored parent URL is queued for S3 deletion before it is cleared. The
                        // change then goes back to the card, or, when the pick began in the
                        // add-parent dialog, into that dialog, which is shown again.
                        selParentModel.setNativePic(null);
                        if (selParentModel.getProfilepic() != null ) {
                            deleteFiles.add(Uri.parse(selParentModel.getProfilepic()));
                            selParentModel.setProfilepic(null);
                        }
                        selParentModel.setProfilepic(null);
                        if (selParentPosition != -1) {
                            childParentsArray.set(selParentPosition,selParentModel);
                            editChildParentAdapter.notifyItemChanged(selParentPosition);
                            selParentPosition = -1;
                        } else {
                            if (addChildParentDialog != null) {
                                addChildParentDialog.updatePic(selParentModel);
                                if (!addChildParentDialog.isShowing()) {
                                    addChildParentDialog.show();
                                }
                            }
                        }
                    }
                }
            });
            if (getActivity() != null && !getActivity().isFinishing()) {
                optionsDilaog.show();
            }
        }
    }

    /**
     * Opens the app's image picker through its custom intent action, after storage read permission
     * is granted on M and above. reqType is the code the result returns with, while
     * PARENT_GALLERY_REQUEST only tags the permission request. A denial does nothing.
     */
    private void goToPickImageFromGallery(int reqType) {
        if (getActivity() != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ((MainActivity) getActivity()).requestPermissions(getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE}, PARENT_GALLERY_REQUEST, new PermissionListener() {
                    @Override
                    public void onGranted(int requestCode) {
                        if (requestCode == PARENT_GALLERY_REQUEST) {
                            // The picker returns the chosen file path in the "selImage" extra,
                            // which onActivityResult reads.
                            Intent openGalleryIntent = new Intent("kriyo.ACTION_IMAGE_PICK");
                            startActivityForResult(openGalleryIntent, reqType);
                        }
                    }

                    @Override
                    public void onDenied(List<String> deniedPermissions) {

                    }
                });
            } else {
                Intent openGalleryIntent = new Intent("kriyo.ACTION_IMAGE_PICK");
                startActivityForResult(openGalleryIntent, reqType);
            }
        }
    }

    /**
     * Launches the camera with an output location picked per OS level. Q and above needs only
     * CAMERA and read permission, M to P also asks for write permission, and older devices need no
     * runtime request. In every branch mCapturedImageURI receives the photo, and a failed launch
     * is only printed.
     */
    private void goToCaptureImageFromCamera(final int reqType) {
        if (getActivity() != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ((MainActivity) getActivity()).requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE}, PARENT_CAMERA_REQUEST, new PermissionListener() {
                    @Override
                    public void onGranted(int requestCode) {
                        if (requestCode == PARENT_CAMERA_REQUEST) {

                            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            ContentResolver resolver = getActivity().getContentResolver();
                            ContentValues contentValues = new ContentValues();
                            // Names the photo "K_Img_<millis>.jpg" so each capture gets a new
                            // name, and files it under a fixed subfolder of Downloads.
                            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, "K_Img" + "_" + new Date().getTime() + ".jpg");
                            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
                            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + File.separator + "LittleBees" + File.separator + "LittleBeesImages");
                            Uri collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
                            // On Q and above no file path exists yet. onActivityResult turns this
                            // uri back into a path through FileUtils.
                            mCapturedImageURI = resolver.insert(collection, contentValues);
                            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);
                            // Lets the camera app write to the output uri.
                            cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            try {
                                startActivityForResult(cameraIntent, reqType);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onDenied(List<String> deniedPermissions) {
                    }
                });
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ((MainActivity) getActivity()).requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, PARENT_CAMERA_REQUEST, new PermissionListener() {
                    @Override
                    public void onGranted(int requestCode) {
                        if (requestCode == PARENT_CAMERA_REQUEST) {
                            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                            File dir2 = new File(dir.getAbsolutePath(), "LittleBees");
                            // Creates the Downloads subfolders if needed, then the photo's path is
                            // stored now for onActivityResult.
                            dir2.mkdirs();
                            File dir3 = new File(dir2.getAbsolutePath(), "LittleBeesImages");
                            if (!dir3.exists()) {
                                dir3.mkdirs();
                            }
                            File cameraOutputFile = new File(dir3, "K_Img" + "_" + new Date().getTime() + ".jpg");
                            cameraOutputPath = cameraOutputFile.getAbsolutePath();
                            // The file is shared through the FileProvider authority, because the
                            // camera app cannot be given a raw file path.
                            mCapturedImageURI = FileProvider.getUriForFile(getActivity(),
                                    "com.lorrelix.littlebees.fileprovider", cameraOutputFile);
                            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);
                            cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            try {
                                startActivityForResult(cameraIntent, reqType);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onDenied(List<String> deniedPermissions) {
                    }
                });
            }
            // no runtime permissions needed below Android M
            else {
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                File dir2 = new File(dir.getAbsolutePath(), "LittleBees");
                dir2.mkdirs();
                File dir3 = new File(dir2.getAbsolutePath(), "LittleBeesImages");
                if (!dir3.exists()) {
                    dir3.mkdirs();
                }
                File cameraOutputFile = new File(dir3, "K_Img" + "_" + new Date().getTime() + ".jpg");
                cameraOutputPath = cameraOutputFile.getAbsolutePath();
                mCapturedImageURI = FileProvider.getUriForFile(getActivity(),
                        "com.lorrelix.littlebees.fileprovider", cameraOutputFile);
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);
                cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                try {
                    startActivityForResult(cameraIntent, reqType);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void popupbirthday(MaterialButton materialButton) {
        // Opens the picker at the current birthday if one is set, otherwise at today.
        String birthday = stBirthDate;
        if(birthday!=null) {
            // stored as "day month year", e.g. "5 Jan 2015"
            String[] birthArray = birthday.split(" ");
            // The stored format is split on spaces. For example "5 Jan 2015" gives
            // birthday_dialog(2015, 0, 5), since indexOf("Jan") is 0.
            String birthdate = birthArray[0];
            String birthmonth = birthArray[1];
            String birthyear = birthArray[2];
            birthday_dialog(Integer.parseInt(birthyear), monthNames.indexOf(birthmonth), Integer.parseInt(birthdate),materialButton );
        }else {
            Calendar cal = Calendar.getInstance();
            int year = cal .get(Calendar.YEAR);
            int month = cal.get(Calendar.MONTH);
            int day = cal.get(Calendar.DAY_OF_MONTH);
            birthday_dialog(year,month,day,materialButton);
        }
    }

    /**
     * Shows a date picker set to the given date. Done writes the result back in the same "day
     * month year" form that popupbirthday parses. Cancel changes nothing.
     */
    private void birthday_dialog(int requestYear, int requestMonth, int requestDay,MaterialButton btnBday) {
        if (getActivity() != null) {
            birthdaydialog = new Dialog(getActivity());
            birthdaydialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            birthdaydialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            birthdaydialog.setCanceledOnTouchOutside(true);
            birthdaydialog.setContentView(R.layout.birthday);
            Button btnDone = birthdaydialog.findViewById(R.id.done_textView);
            Button btnCancel = birthdaydialog.findViewById(R.id.cancel_textview);
            TextView selectTimeText = birthdaydialog.findViewById(R.id.selectTime);
            DatePicker dialog_date_DatePicker = birthdaydialog.findViewById(R.id.dialog_date_datePicker);
            Calendar calendar = Calendar.getInstance();
            dialog_date_DatePicker.updateDate(requestYear, requestMonth, requestDay);
            selectTimeText.setText("Select Birthday");
            btnDone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int day = dialog_date_DatePicker.getDayOfMonth();
                    int month = dialog_date_DatePicker.getMonth();
                    int year = dialog_date_DatePicker.getYear();
                    // Month 0 maps to "Jan", so picking 2015, month 0, day 5 produces "5 Jan
                    // 2015".
                    String date = String.valueOf(day) + " " + monthNames.get(month) + " " + String.valueOf(year);
                    stBirthDate = date;
                    btnBday.setText(date);
                    // Removing the plus icon and using black text marks the field as filled,
                    // matching what setButtonsText does on display.
                    btnBday.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    btnBday.setTextColor(getResources().getColor(R.color.black));
                    if (birthdaydialog != null) {
                        birthdaydialog.dismiss();
                    }
                }
            });

            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (birthdaydialog != null) {
                        birthdaydialog.dismiss();
                    }
                }
            });
            if (getActivity() != null && !getActivity().isFinishing()) {
                if (birthdaydialog != null) {
                    birthdaydialog.show();
                }
            }
        }
    }

    /**
     * Lists bloodGroupOptions in a dialog. Tapping a row stores it in stBloodGroup, shows it in
     * black and closes the dialog. The position maps straight into the same list the adapter
     * shows.
     */
    private void blood_group() {
        if (getActivity() != null) {
            blooddialog = new Dialog(getActivity());
            blooddialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            blooddialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            blooddialog.setCanceledOnTouchOutside(true);
            blooddialog.setContentView(R.layout.dialog);
            RecyclerView dialoglist = blooddialog.findViewById(R.id.dialoglist);
            dialoglist.setLayoutManager(new LinearLayoutManager (getActivity()));
            dialoglist.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
            SelectItemsDialogAdapter selectItemsDialogAdapter = new SelectItemsDialogAdapter(getActivity(), bloodGroupOptions, "bloodOptions");
            dialoglist.setAdapter(selectItemsDialogAdapter);
            selectItemsDialogAdapter.notifyDataSetChanged();
            dialoglist.addOnItemTouchListener(new RecyclerTouchListener(getActivity(), dialoglist, new RecyclerTouchListener.ClickListener() {
                @Override
                public void onClick(View view, int position) {
                    blooddialog.dismiss();
                    String bloodGroup = bloodGroupOptions.get(position);
                    stBloodGroup = bloodGroup;
                    btnBloodgroup.setText(bloodGroup);
                    btnBloodgroup.setTextColor(getResources().getColor(R.color.black));
                }

                @Override
                public void onLongClick(View view, int position) {

                }
            }));
            if (!getActivity().isFinishing()) {
                if (blooddialog != null)
                    blooddialog.show();
            }
        }
    }

    /**
     * Same flow as blood_group for genderOptions. Once a gender is picked the button no longer
     * reads "Select", which Save requires.
     */
    private void gender_dialog() {
        if (getActivity() != null) {
            gendialog = new Dialog(getActivity());
            gendialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            gendialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            gendialog.setCanceledOnTouchOutside(true);
            gendialog.setContentView(R.layout.dialog);
            RecyclerView dialoglist = gendialog.findViewById(R.id.dialoglist);
            TextView select = gendialog.findViewById(R.id.select);
            select.setText("Select gender");
            dialoglist.setLayoutManager(new LinearLayoutManager(getActivity()));
            dialoglist.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
            SelectItemsDialogAdapter selectItemsDialogAdapter = new SelectItemsDialogAdapter(getActivity(), genderOptions, "genderOptions");
            dialoglist.setAdapter(selectItemsDialogAdapter);
            selectItemsDialogAdapter.notifyDataSetChanged();
            dialoglist.addOnItemTouchListener(new RecyclerTouchListener(getActivity(), dialoglist, new RecyclerTouchListener.ClickListener() {
                @Override
                public void onClick(View view, int position) {
                    gendialog.dismiss();
                    String strGender = genderOptions.get(position);
                    stGender = strGender;
                    btnGender.setText(strGender);
                    btnGender.setTextColor(getResources().getColor(R.color.black));
                }

                @Override
                public void onLongClick(View view, int position) {

                }
            }));
            if (!getActivity().isFinishing()) {
                if (gendialog != null)
                    gendialog.show();
            }
        }
    }

    /**
     * Toggles the program list and turns the arrow to 270 degrees when open and back to 0 when
     * closed. With no programs nothing happens.
     */
    private void expandOrCollapsePrgView() {
        if (programsList.size() > 0) {
            if (prgView.getVisibility() == View.VISIBLE) {
                prgView.setVisibility(View.GONE);
                imgPrgArrow.setRotation(0);
            } else {
                prgView.setVisibility(View.VISIBLE);
                imgPrgArrow.setRotation(270);
            }
        }
    }

    /**
     * Same toggle for the parent cards. While they are hidden, their view holders may be missing,
     * so validation can show toasts without outlines.
     */
    private void expandOrCollapseParentView() {
        if (childParentsArray.size() > 0) {
            if (parentsView.getVisibility() == View.VISIBLE) {
                parentsView.setVisibility(View.GONE);
                imgParentArrow.setRotation(0);
            } else {
                parentsView.setVisibility(View.VISIBLE);
                imgParentArrow.setRotation(270);
            }
        }
    }

    /**
     * Finds the views, locks the drawer and hides bnve. Required headers get a star in the
     * secondary colour.
     */
    private void init(View view) {
        if (getActivity() != null) {
            ((MainActivity) getActivity()).lockDrawer();
            ((MainActivity) getActivity()).bnve.setVisibility(View.GONE);
        }
        txFirstNameHeader = view.findViewById(R.id.txFirstNameHeader);
        txGenderHeader = view.findViewById(R.id.tx_gender_header);
        txParentsHeader = view.findViewById(R.id.tx_parents_header);
        // toHexString of the colour int keeps the alpha byte, so a colour with hex ff112233
        // becomes "#ff112233".
        String deviceColorSelected = "#" + Integer.toHexString(ContextCompat.getColor(getActivity(), R.color.color_secondary));
        stColoredStar = "<font color='" + deviceColorSelected + "'>*</font>";
        txFirstNameHeader.setText(Html.fromHtml("First Name" + stColoredStar));
        txGenderHeader.setText(Html.fromHtml("Gender" + stColoredStar));
        txParentsHeader.setText(Html.fromHtml("Parents" + stColoredStar));


        imgChildPic = view.findViewById(R.id.profile_image);
        selPicLay = view.findViewById(R.id.pic_sel_lay);
        etFirstName = view.findViewById(R.id.first_name_et);
        etLastName = view.findViewById(R.id.last_name_et);
        btnBday = view.findViewById(R.id.birth_date_btn);
        btnGender = view.findViewById(R.id.gender_btn);
        btnBloodgroup = view.findViewById(R.id.blood_group_btn);
        btnDateJoin = view.findViewById(R.id.date_joining_btn);
        etUniqueID = view.findViewById(R.id.unique_id_et);
        etAddress = view.findViewById(R.id.address_et);
        etAllergies = view.findViewById(R.id.allergy_et);
        imgPrgArrow = view.findViewById(R.id.ic_arrow);
        imgPrgIcon = view.findViewById(R.id.prg_icon);
        txprgHeader = view.findViewById(R.id.prg_header);
        prgView = view.findViewById(R.id.prg_view);
        txNoPrg = view.findViewById(R.id.no_prg_text);
        imgParentArrow = view.findViewById(R.id.ic_arrow2);
        parentHeaderLay = view.findViewById(R.id.parent_header_lay);
        parentsView = view.findViewById(R.id.parents_view);
        btnSave = view.findViewById(R.id.done_btn);
    }

    /**
     * Hands the image uri to CropImageFragment, which replaces this screen through MainActivity.
     * Shape 0 is passed as given. The crop result is later read by setImageData.
     */
    private void startCropImageFragment(Uri imageUri) {
        Bundle args = new Bundle();
        args.putParcelable("CROP_IMAGE_EXTRA_SOURCE", imageUri);
        args.putInt("shape", 0);
        Fragment fragment = new CropImageFragment();
        fragment.setArguments(args);
        if (getActivity() != null) {
            ((MainActivity) getActivity()).replaceFragment(fragment);
        }
    }


    /**
     * A cancelled result is ignored. Otherwise the request code is saved in selectedReqType and
     * the image goes to the crop screen. Gallery results carry a file path; camera results use
     * cameraOutputPath, which on Q and above is first resolved from the MediaStore uri. With a
     * null path nothing is cropped.
     */
    @Override
    public void onActivityResult(final int requestType, int resultCode, final Intent data) {
        super.onActivityResult(requestType, resultCode, data);
        if (resultCode == Activity.RESULT_CANCELED) {
            return;
        }
        switch (requestType) {
            case GALLERY_REQUEST:
            case PARENT_GALLERY_REQUEST:
                selectedReqType = requestType;
                String imagePath = data.getStringExtra("selImage");
                File file = new File(imagePath);
                startCropImageFragment(Uri.fromFile(file));
                break;
            case CAMERA_REQUEST:
            case PARENT_CAMERA_REQUEST:
                selectedReqType = requestType;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    FileUtils utils = new FileUtils(getActivity());
                    cameraOutputPath = utils.getRealPathFromURI(String.valueOf(mCapturedImageURI));
                }
                if (cameraOutputPath != null){
                    // Registers the new photo with the media scanner before cropping, so it
                    // appears in other apps' galleries.
                    scanFile();
                    startCropImageFragment(Uri.fromFile(new File(cameraOutputPath)));
                }
                break;
        }
    }

    private void scanFile() {
        MediaScannerConnection.scanFile(getContext().getApplicationContext(), new String[]{cameraOutputPath}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                    }
                });
    }

    /**
     * Handles only request "5551", the child update, and ignores responses to other request types.
     * It closes the wait dialog, deletes crop outputs, sends one GET tagged "126" per entry of the
     * response's "url" array, and then runs stopnotificationsettings.
     */
    @Override
    public void notifySuccess(String requestType, Object response) {
        if (requestType.equals("5551")) {
            MyProgressDialog.dismiss();
            deleteCroppedFiles();
            try {
                if (((JSONObject) response).has("url")) {
                    JSONArray jsonArray = ((JSONObject) response).getJSONArray("url");
                    if (jsonArray != null && jsonArray.length() > 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            // Spaces are escaped by hand, so "a b" becomes "a%20b"; other
                            // characters are sent as they are.
                            String pushUrl = jsonArray.getString(i).replaceAll(" ", "%20");
                            new VolleyService(EditChildFragment.this).tokenBaseS(Request.Method.GET, pushUrl, "126", null);
                        }
                    }
                }
                // Runs only if parsing succeeded. A JSONException above skips it, which leaves
                // this screen open with no success toast.
                stopnotificationsettings(currentChild, childParentsArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Collects parents of the stored child that are missing from the edited list, matching on
     * mobile plus country code, and sends them in one PUT tagged "10". For example, stored A and B
     * with edited A and C sends only B. It then starts the S3 deletions, reports success and pops
     * this screen.
     */
    private void stopnotificationsettings(Details currentChild, ArrayList<Details.Parents> arrayList) {
        JSONObject removedParentsBody = new JSONObject();
        JSONArray removedParents = new JSONArray();
        // collect the parents that were removed from the child
        for (int i = 0; i < currentChild.getParents().size(); i++) {
            boolean isKept = false;
            for (int childParentPosition = 0; childParentPosition < arrayList.size(); childParentPosition++) {
                if (currentChild.getParents().get(i).getMobile().equals(arrayList.get(childParentPosition).getMobile()) &&
                        currentChild.getParents().get(i).getCountryCode().equals(arrayList.get(childParentPosition).getCountryCode())) {
                    isKept = true;
                    break;
                }
            }
            if (!isKept) {
                try {
                    JSONObject removedParent = new JSONObject();
                    removedParent.put("id", currentChild.get_id());
                    removedParent.put("mobile", currentChild.getParents().get(i).getMobile());
                    removedParent.put("countryCode", currentChild.getParents().get(i).getCountryCode());
                    removedParents.put(removedParent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        try {
            if (removedParents.length() > 0) {
                removedParentsBody.put("std", removedParents);
                // Without a network the removed parents are not sent, but the screen still closes
                // below.
                if (getActivity() != null) {
                    if (((MainActivity) getActivity()).haveNetworkConnection()) {
                        String jsonWebToken = sp.getUserToken(getContext());
                        new VolleyService(this).tokenBase(Request.Method.PUT, "https://api.example/Prod/api/Delete_notification_settings_of_child", removedParentsBody, "10", jsonWebToken);
                    } else if (getActivity()!= null) {
                        ((MainActivity) getActivity()).showSnack();
                    }else{
                        AppController.getInstance().setToast("Check your Internet Connection");
                    }
                }
            }
            MyProgressDialog.dismiss();
            // the S3 deletes block on the network, and their thread policy stays on that thread
            new Thread(this::deleteDataFromS3).start();
            AppController.getInstance().setToast("Child details Updated");
            if (getActivity() != null){
                ((MainActivity)getActivity()).safelyPopUpTransact("Edit Child");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Any failure dismisses the wait dialog. Network errors show the activity snackbar. Server
     * errors read "message" from the JSON body: status 498 logs out, "126" shows an SMS notice,
     * and other messages are shown except for "10". A body that fails to parse or lacks "message"
     * is dropped before these branches.
     */
    @Override
    public void notifyError(String requestType, VolleyError error) {
        MyProgressDialog.dismiss();
        if (error instanceof NetworkError) {
            if (getActivity() != null) {
                ((MainActivity) getActivity()).showSnack();
            }
        } else if (error instanceof ServerError) {
            try {
                String res = new String(error.networkResponse.data, "utf-8");
                int errorCodeReturned = error.networkResponse.statusCode;
                JSONObject obj = new JSONObject(res);
                String message = obj.getString("message");
                if (errorCodeReturned == 498) {
                    if (getActivity() != null) {
                        ((MainActivity) getActivity()).calAPILogout(EditChildFragment.this);
                    }
                } else if (requestType.equals("126")) {
                    AppController.getInstance().setToast("Sms service currently unavailable");
                } else if (message != null && !requestType.equals("10")) {
                    AppController.getInstance().setToast(message);
                }
            } catch (JSONException | UnsupportedEncodingException e1) {

            }

        }
    }


    /**
     * Fills the form. Text fields are set only on the first call; buttons come from the choice
     * fields; the picture comes from a pending crop or else myUri; then the program and parent
     * lists are built.
     */
    private void displayData(Details details) {
        if (getActivity() != null) {
            if (displayCount == 0 && details != null) {
                displayCount++;
                etFirstName.setText(((MainActivity)getActivity()).captilizeFirstLetter(details.getFirstname()));
                if (details.getLastname() != null) {
                    etLastName.setText(((MainActivity)getActivity()).captilizeFirstLetter(details.getLastname()));
                }
                if (details.getAddress() != null)
                    etAddress.setText(details.getAddress());
                if (details.getAllergies() != null)
                    etAllergies.setText(details.getAllergies());
            }
            // These school-controlled values are set on every call, since the user cannot edit
            // them here.
            if (details.getAadhaarId() != null)
                etUniqueID.setText(details.getAadhaarId());
            if (details.getJoiningDate() != null && !details.getJoiningDate().isEmpty()) {
                btnDateJoin.setText(details.getJoiningDate());
            }
            if (stBirthDate != null && !stBirthDate.isEmpty()){
                btnBday.setText(stBirthDate);
            }else {
                btnBday.setText("Select date");
            }
            if (stBloodGroup != null && !stBloodGroup.isEmpty()){
                btnBloodgroup.setText(stBloodGroup);
            }else {
                btnBloodgroup.setText("Select");
            }
            if (stGender != null && !stGender.isEmpty()){
                btnGender.setText(stGender);
            }else {
                btnGender.setText("Select");
            }
            // A pending crop wins over the stored picture, so the preview survives coming back
            // from the crop screen.
            if (result != null){
                AppController.getInstance().setImageCircle(String.valueOf(result.getUri()), R.drawable.child_face_green, imgChildPic,100,100);
            }else {
                AppController.getInstance().setImageCircle(String.valueOf(myUri), R.drawable.child_face_green, imgChildPic,100,100);
            }
            if (currentChild.getProfilepic() != null && !currentChild.getProfilepic().isEmpty()){
                selPicLay.setVisibility(View.INVISIBLE);
            }else {
                selPicLay.setVisibility(View.VISIBLE);
            }
            setButtonsText();
            setProgramsView();
            setParentsView();
        }
    }


    /**
     * Lays program chips out in wrapping rows. Names are sorted case-insensitively, e.g. "art",
     * "Music", "science", before the adapter is refreshed. The empty-state text replaces the list
     * when there are no programs.
     */
    private void setProgramsView() {
        prgView.setNestedScrollingEnabled(false);
        prgView.setHasFixedSize(true);
        FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(getActivity());
        layoutManager.setFlexDirection(FlexDirection.ROW);
        layoutManager.setJustifyContent(JustifyContent.FLEX_START);
        layoutManager.setAlignItems(AlignItems.STRETCH);
        prgView.setLayoutManager(layoutManager);
        selectedProgramAdapter = new SelectedProgramAdapter(programsList);
        prgView.setAdapter(selectedProgramAdapter);
        Collections.sort(programsList, new Comparator<String>() {
            @Override
            public int compare(String lhs,
                               String rhs) {
                return lhs.compareToIgnoreCase(rhs);
            }
        });
        selectedProgramAdapter.notifyDataSetChanged();
        if (programsList.size() > 0) {
            txNoPrg.setVisibility(View.GONE);
            prgView.setVisibility(View.VISIBLE);
        } else {
            txNoPrg.setVisibility(View.VISIBLE);
            prgView.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a fresh parent adapter on childParentsArray. A camera tap on a card records that
     * parent and its index for the picture flow; a removed picture is queued for S3 deletion; the
     * add row opens the add-parent dialog.
     */
    private void setParentsView() {
        parentsView.setHasFixedSize(true);
        LinearLayoutManager headerLayoutManager = new LinearLayoutManager(getActivity());
        parentsView.setLayoutManager(headerLayoutManager);
        editChildParentAdapter = new EditChildParentAdapter(getActivity(), childParentsArray, new EditChildParentAdapter.ChildParentCamPicListener() {
            @Override
            public void OnCamClicked(Details.Parents parents, int position) {
                selParentModel = parents;
                selParentPosition = position;
                openPhotoSelPopup(PARENT_GALLERY_REQUEST,PARENT_CAMERA_REQUEST);
            }

            @Override
            public void OnPicDeleted(String imageUri) {
                deleteFiles.add(Uri.parse(imageUri));

            }


            @Override
            public void OnAddNewParent() {
                openAddParentPopUp();
            }
        });
        parentsView.setAdapter(editChildParentAdapter);
        // The add-parent row is offered only when the child's addAnotherParent flag is "0" and at
        // most two parents are listed, so three is the most reachable through it.
        if (currentChild.getAddAnotherParent() != null && currentChild.getAddAnotherParent().equals("0")) {
            if (childParentsArray.size() > 2) {
                editChildParentAdapter.removeFooter();
            } else {
                editChildParentAdapter.addFooter();
            }
        } else {
            editChildParentAdapter.removeFooter();
        }
        editChildParentAdapter.notifyDataSetChanged();
    }

    /**
     * Opens a dialog for a new parent. On confirm it is appended to the list and the add row is
     * kept only while fewer than three parents exist. A picture tap inside the dialog leaves
     * selParentPosition at -1, so the result goes back into this dialog.
     */
    private void openAddParentPopUp() {
        if (getActivity() != null) {
            Details.Parents parents = new Details.Parents();
            addChildParentDialog = new AddChildParentDialog(getActivity(), parents, new AddChildParentDialog.ChildParentChangeListener() {
                @Override
                public void OnChildParentChange(Details.Parents parents) {
                    childParentsArray.add(parents);
                    if (childParentsArray.size() < 3) {
                        editChildParentAdapter.addFooter();
                    } else {
                        editChildParentAdapter.removeFooter();
                    }
                    editChildParentAdapter.notifyDataSetChanged();
                }

                @Override
                public void OnCamViewClicked(Details.Parents parents) {
                    selParentModel = parents;
                    openPhotoSelPopup(PARENT_GALLERY_REQUEST,PARENT_CAMERA_REQUEST);
                }
            });
            if (getActivity() != null && !getActivity().isFinishing()) {
                addChildParentDialog.show();
            }
        }
    }


    /**
     * Black text marks a filled field and grey an empty one. The birthday button also shows the
     * green plus only while empty.
     */
    private void setButtonsText() {
        if (stBirthDate != null && !stBirthDate.isEmpty()){
            btnBday.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            btnBday.setTextColor(getResources().getColor(R.color.black));
        }else {
            btnBday.setCompoundDrawablesWithIntrinsicBounds(addDrawableGreen, null, null, null);
            btnBday.setTextColor(getResources().getColor(R.color.txt_color_grey_2));
        }
        if (stBloodGroup != null && !stBloodGroup.isEmpty()){
            btnBloodgroup.setTextColor(getResources().getColor(R.color.black));
        }else {
            btnBloodgroup.setTextColor(getResources().getColor(R.color.txt_color_grey_2));
        }
        if (stGender != null && !stGender.isEmpty()){
            btnGender.setTextColor(getResources().getColor(R.color.black));
        }else {
            btnGender.setTextColor(getResources().getColor(R.color.txt_color_grey_2));
        }
    }

    /**
     * First step of the upload chain. With a pending crop it compresses the crop and uploads it
     * under the school's Students folder, then continues in the transfer listener. Without a crop,
     * or if compression fails, it goes straight to sendParentPicsToS3.
     */
    public void sendImagedataToS3() {
        compressfilesList.clear();
        croppedFilesList.clear();
        if (result != null){
            FileUtils utils = new FileUtils(getActivity());
            String compressImage = utils.compressImage(String.valueOf(result.getUri()));
            String realPath = utils.getRealPathFromURI(String.valueOf(result.getUri()));
            File imageFiles = new File(realPath);
            if (imageFiles.exists()) {
                // The crop output is kept for deletion after a successful update; the compressed
                // copy joins compressfilesList.
                croppedFilesList.add(imageFiles);
            }
            if (compressImage != null){
                Uri fileUri = Uri.parse(compressImage);
                String name = fileUri.getLastPathSegment();
                // URLEncoder turns spaces into '+', so a file "IMG 1.jpg" gets a key like
                // "and_<millis>IMG+1.jpg". The timestamp keeps each key unique.
                imageKey = "and_" + new Date().getTime() + URLEncoder.encode(name);
                File file = new File(compressImage);
                TransferObserver observer = transferUtility.upload("lssplprod" + "/" + currentChild.getSchoolid() + "/Students", imageKey, file);
                showDialog();
                // Starts the bar at 1 so it visibly begins before the first progress callback.
                onProgressUpdate(1);
                compressfilesList.add(file);
                transferObserverListener(observer);
            }else {
                AppController.getInstance().setToast("Unable to upload child profile pic");
                if (getActivity() != null) {
                    sendParentPicsToS3();
                }
            }

        }else if (getActivity() != null) {
            sendParentPicsToS3();
        }
    }

    /**
     * Reads the crop result and routes it by selectedReqType. For the child it keeps the result as
     * the pending picture, queues the old URL for deletion and previews the crop. For a parent it
     * sets the local picture, queues the old URL, and updates the card or the add-parent dialog. A
     * null intent changes nothing.
     */
    public void setImageData(Intent data) {
        if (data != null) {
            if (selectedReqType == GALLERY_REQUEST || selectedReqType == CAMERA_REQUEST) {
                result = CropImage.getActivityResult(data);
                Uri resultUri = result.getUri();
                if (resultUri != null) {
                    if (myUri != null) {
                        // Clearing myUri keeps the old URL from being sent if the new upload never
                        // sets a replacement.
                        deleteFiles.add(myUri);
                        myUri = null;
                    }
                    AppController.getInstance().setImageCircle(String.valueOf(result.getUri()), R.drawable.child_face_green, imgChildPic,118,118);
                }
            } else {
                CropImage.ActivityResult parentResult = CropImage.getActivityResult(data);
                Uri parentResultUri = parentResult.getUri();
                if (parentResultUri != null) {
                    // The local crop uri waits in the parent's native picture until goTosend picks
                    // it up for upload.
                    selParentModel.setNativePic(String.valueOf(parentResult.getUri()));
                    if (selParentModel.getProfilepic() != null) {
                        deleteFiles.add(Uri.parse(selParentModel.getProfilepic()));
                        selParentModel.setProfilepic(null);
                    }
                    if (selParentPosition != -1) {
                        childParentsArray.set(selParentPosition,selParentModel);
                        editChildParentAdapter.notifyItemChanged(selParentPosition);
                        selParentPosition = -1;
                    } else {
                        if (addChildParentDialog != null) {
                            addChildParentDialog.updatePic(selParentModel);
                            if (!addChildParentDialog.isShowing()) {
                                addChildParentDialog.show();
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onImageSelectedFromGallery(Uri uri, File imageFile) {
        // Images delivered by ImageInputHelper go straight to cropping. onImageCropped is left
        // empty, since cropping is done by CropImageFragment.
        if (uri != null) {
            displayImage(uri);
        }
    }

    @Override
    public void onImageTakenFromCamera(Uri uri, File imageFile) {
        if (uri != null) {
            displayImage(uri);
        }
    }

    @Override
    public void onImageCropped(Uri uri, File imageFile) {
    }


    private void displayImage(Uri imageUri) {
        startCropImageFragment(imageUri);
    }


    /**
     * Listens to the child picture upload. On completion it stores the S3 URL in myUri and moves
     * on to the parent pictures. Progress is the byte share times 100. On error it toasts and
     * still moves on, so a failed child picture never stops the save.
     */
    public void transferObserverListener(TransferObserver transferObserver) {

        transferObserver.setTransferListener(new TransferListener() {

            @Override
            public void onStateChanged(int id, TransferState state) {
                if (state.name().equals("COMPLETED")) {
                    image = s3.getResourceUrl("lssplprod" + "/" + currentChild.getSchoolid() + "/Students", imageKey);
                    if (image != null) {
                        myUri = Uri.parse(image);
                        if (downloadProgress != null && downloadProgress.isShowing()) {
                            downloadProgress.dismiss();
                        }
                        AppController.getInstance().setToast(" Child profile pic uploaded");
                        sendParentPicsToS3();
                    }
                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                if (bytesTotal != 0) {
                    // For example 512 of 2048 bytes gives 0.25 times 100, which is 25. A zero
                    // total is skipped to avoid dividing by zero.
                    int percentage = (int) (((float) bytesCurrent / (float) bytesTotal) * 100);
                    onProgressUpdate(percentage);
                }
            }

            @Override
            public void onError(int id, Exception ex) {
                AppController.getInstance().setToast("Unable to upload child profile pic");
                if (getActivity() != null) {
                    if (downloadProgress != null && downloadProgress.isShowing()) {
                        downloadProgress.dismiss();
                    }
                    sendParentPicsToS3();
                }
            }

        });

    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
            mFirebaseAnalytics.setCurrentScreen(getActivity(), "Edit child ", getActivity().getClass().getSimpleName());
        }
    }


    @Override
    public void onPause() {
        super.onPause();
    }


    /**
     * Dismisses every dialog and progress bar this screen may have open, so none stays on screen
     * once its view is gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        MyProgressDialog.dismiss();
        if (downloadProgress != null && downloadProgress.isShowing()) {
            downloadProgress.dismiss();
        }
        if (birthdaydialog != null && birthdaydialog.isShowing()) {
            birthdaydialog.dismiss();
        }
        if (blooddialog != null && blooddialog.isShowing()) {
            blooddialog.dismiss();
        }
        if (gendialog != null && gendialog.isShowing()) {
            gendialog.dismiss();
        }
        if (addChildParentDialog != null && addChildParentDialog.isShowing()) {
            addChildParentDialog.dismiss();
        }
        if (optionsDilaog != null && optionsDilaog.isShowing()) {
            optionsDilaog.dismiss();
        }
        if (emailAlertPopUp != null && emailAlertPopUp.isShowing()) {
            emailAlertPopUp.dismiss();
        }
    }

    /**
     * Deletes each queued S3 picture, splitting the URL path at its last slash. For example
     * "/a/b/c.jpg" gives bucket "a/b" and key "c.jpg". A failed delete is printed and the loop
     * continues; the queue is cleared afterwards.
     */
    private void deleteDataFromS3() {
        if (deleteFiles != null && deleteFiles.size() > 0) {
            for (int i = 0; i < deleteFiles.size(); i++) {
                if (deleteFiles.get(i).getPath() != null && !deleteFiles.get(i).getPath().isEmpty()) {
                    // path is "/bucket/.../key": split into bucket path and object key
                    String s3UrlKey = deleteFiles.get(i).getPath().substring(1, deleteFiles.get(i).getPath().length());
                    String bucket = s3UrlKey.substring(0, s3UrlKey.lastIndexOf('/'));
                    String imageKey = s3UrlKey.substring(s3UrlKey.lastIndexOf('/') + 1);
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
                        StrictMode.ThreadPolicy threadPolicy = new StrictMode.ThreadPolicy.Builder()
                                .permitAll()
                                .build();
                        StrictMode.setThreadPolicy(threadPolicy);
                        try {
                            s3.deleteObject(bucket, imageKey);
                        } catch (AmazonClientException e) {
                            System.err.println(e.getMessage());
                        }
                    }
                }
            }
            deleteFiles.clear();
        }
    }

    /**
     * Uploads every new parent picture under the school's Parents folder, or posts the update at
     * once when there are none. The progress bar opens only with the first upload. A picture that
     * cannot be compressed counts as finished without an upload. The last parent to finish, by
     * whichever path, triggers postEditChildDetails.
     */
    public void sendParentPicsToS3() {
        if (!newChildParentMap.isEmpty()) {
            finalImages = 0;
            sendedImages = 0;
            sendingImages = 0;
            for (Map.Entry<Integer, Details.Parents> pair : newChildParentMap.entrySet()) {
                int key = pair.getKey();
                FileUtils utils = new FileUtils(getActivity());
                if (pair.getValue() != null){
                    // Each entry here has a local picture, since goTosend only puts parents with
                    // one into newChildParentMap.
                    Uri imageUri = Uri.parse(pair.getValue().getNativePic());
                    String cropImagePath = String.valueOf(imageUri);
                    String compressImage = utils.compressImage(cropImagePath);
                    String realPath = utils.getRealPathFromURI(String.valueOf(imageUri));
                    File imageFiles = new File(realPath);
                    if (imageFiles.exists()) {
                        croppedFilesList.add(imageFiles);
                    }
                    if (compressImage != null){
                        Uri fileUri = Uri.parse(compressImage);
                        String name = fileUri.getLastPathSegment();
                        imageKey = "and_" + new Date().getTime() + URLEncoder.encode(name);
                        File file = new File(compressImage);
                        TransferObserver observer = transferUtility.upload("lssplprod" + "/" + currentChild.getSchoolid() + "/Parents", imageKey, file);
                        if (finalImages == 0) {
                            showDialog();
                            onProgressUpdate(1);
                        }
                        finalImages++;
                        compressfilesList.add(file);
                        transferObserverListener(observer, imageKey, key);
                    }else {
                        sendingImages++;
                        // This check covers the case where the final parent failed compression;
                        // finished uploads reach the same check in their own listener.
                        if (sendingImages == newChildParentMap.size()) {
                            if (sendedImages == 1) {
                                AppController.getInstance().setToast("1 file is uploaded");
                            } else {
                                AppController.getInstance().setToast(sendedImages + " files are uploaded");
                            }
                            if (downloadProgress != null && downloadProgress.isShowing()) {
                                downloadProgress.dismiss();
                            }
                            for (int i = 0; i < compressfilesList.size(); i++) {
                                compressfilesList.get(i).delete();
                            }
                            postEditChildDetails();
                        }
                    }
                }

            }
        }else {
            postEditChildDetails();
        }
    }


    /**
     * Listens to one parent upload. parentPosition is the list index used as the map key, and
     * apiImageKey is that upload's own key. Completion writes the S3 URL onto the shared parent
     * object, so the update request sends it.
     */
    public void transferObserverListener(TransferObserver apiImageObserver, String apiImageKey, int parentPosition) {
        apiImageObserver.setTransferListener(new TransferListener() {

            @Override
            public void onStateChanged(int id, TransferState state) {
                if (state.name().equals("COMPLETED")) {
                    String image = s3.getResourceUrl("lssplprod" + "/" + currentChild.getSchoolid() + "/Parents", apiImageKey);
                    Details.Parents parents = newChildParentMap.get(parentPosition);
                    parents.setProfilepic(image);
                    childParentMap.put(parentPosition,parents);
                    sendedImages++;
                    sendingImages++;

                    // Each upload owns an equal share of the bar. With 3 uploads each share is 33,
                    // so 2 completed uploads show 66.
                    int individualProgress = 100 / finalImages;
                    int totalPercentage = individualProgress * sendedImages;
                    onProgressUpdate(totalPercentage);
                    if (sendingImages == newChildParentMap.size()) {
                        if (downloadProgress != null && downloadProgress.isShowing()) {
                            downloadProgress.dismiss();
                        }
                        for (int i = 0; i < compressfilesList.size(); i++) {
                            compressfilesList.get(i).delete();
                        }
                        if (sendedImages == 1) {
                            AppController.getInstance().setToast("1 file is uploaded");
                        } else {
                            AppController.getInstance().setToast(sendedImages + " files are uploaded");
                        }
                        postEditChildDetails();
                    }
                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                if (bytesTotal != 0) {
                    int individualProgress = 100 / finalImages;
                    // Progress inside the current upload is added to the finished shares; half of
                    // the third of three uploads shows 66 + 16 = 82.
                    int startPoint = individualProgress * sendedImages;
                    // this file's share of the bar
                    int percentage = (int) (((float) bytesCurrent / (float) bytesTotal) * individualProgress);
                    if (percentage != 100) {
                        int totalPercentage = percentage + startPoint;
                        onProgressUpdate(totalPercentage);
                    }
                }
            }

            @Override
            public void onError(int id, Exception ex) {
                // A failed upload counts as finished. The parent keeps its old picture state and
                // the save still goes ahead once all parents are done.
                sendingImages++;
                if (sendingImages == newChildParentMap.size()) {
                    if (downloadProgress != null && downloadProgress.isShowing()) {
                        downloadProgress.dismiss();
                    }
                    for (int i = 0; i < compressfilesList.size(); i++) {
                        compressfilesList.get(i).delete();
                    }
                    if (sendedImages == 1) {
                        AppController.getInstance().setToast("1 file is uploaded");
                    } else {
                        AppController.getInstance().setToast(sendedImages + " files are uploaded");
                    }
                    postEditChildDetails();
                }
            }
        });
    }

    /**
     * Creates a new non-cancelable horizontal bar from 0 to 100 with no number text, and shows it
     * only while the activity is not finishing.
     */
    private void showDialog() {
        if (getActivity() != null) {
            downloadProgress = new ProgressDialog(getActivity());
            downloadProgress.setMessage("Uploading");
            downloadProgress.setIndeterminate(false);
            downloadProgress.setMax(100);
            downloadProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            downloadProgress.setProgressNumberFormat(null);
            downloadProgress.setCancelable(false);
            if (!getActivity().isFinishing()) {
                downloadProgress.show();
            }
        }
    }

    /**
     * Ignored until showDialog has created the bar.
     */
    private void onProgressUpdate(int progress) {
        if (downloadProgress != null) {
            downloadProgress.setProgress(progress);
        }
    }

    /**
     * Turns a field read-only: no cursor, focus, long press or key input, grey ash text and a
     * light font.
     */
    public void editTextDisableMode(EditText status) {
        status.setCursorVisible(false);
        status.setLongClickable(false);
        status.setClickable(false);
        status.setFocusable(false);
        status.setFocusableInTouchMode(false);
        status.setSelected(false);
        status.setKeyListener(null);
        if (getActivity() != null) {
            status.setTextColor(getActivity().getResources().getColor(R.color.ash));
        }
        TextUtils.textFontLight(getActivity(), status);
    }

    private void toast(){
        AppController.getInstance().setToast("Contact School to update this");
    }

    /**
     * Deletes the crop outputs collected during the uploads through FileUtils, once the update has
     * succeeded.
     */
    private void deleteCroppedFiles() {
        if (getActivity() != null && croppedFilesList.size() > 0) {
            FileUtils fileUtils = new FileUtils(getActivity());
            for (int i = 0; i < croppedFilesList.size(); i++) {
                if (getActivity() != null) {
                    fileUtils.deleteImage(croppedFilesList.get(i), getActivity());
                }
            }
        }
    }


    /**
     * Starts the save chain after validation. It shows the wait dialog and snapshots the parents
     * into the two maps by index, keeping only parents with a local picture in newChildParentMap,
     * then uploads the child picture.
     */
    private void goTosend() {
        AppController.getInstance().trackEvent("Post New Child");
        MyProgressDialog.show(getActivity(), R.string.wait_message);
        childParentMap = new HashMap<>();
        newChildParentMap = new HashMap<>();
        for (int i = 0; i< childParentsArray.size();i++){
            Details.Parents parentsModal = childParentsArray.get(i);
            childParentMap.put(i,parentsModal);
            if (parentsModal.getNativePic() != null){
                newChildParentMap.put(i,parentsModal);
            }
        }
        sendImagedataToS3();
    }

    /**
     * Builds the full child record and sends it as a PUT tagged "5551". Editable fields come from
     * the form and choice fields; joining date, programs, school and notes come from the stored
     * child. The update history gets one new entry.
     */
    private void postEditChildDetails() {
        if (getActivity() != null) {
            JSONObject editChildJsonObject = new JSONObject();
            try {
                // The first character is upper-cased and the rest kept, e.g. "riya" becomes
                // "Riya". Save already ensured the trimmed name is not empty.
                editChildJsonObject.put("firstname", etFirstName.getText().toString().substring(0, 1).toUpperCase() + etFirstName.getText().toString().substring(1));
                if (etLastName.getText().toString().trim().length() > 0){
                    editChildJsonObject.put("lastname", etLastName.getText().toString().substring(0, 1).toUpperCase() + etLastName.getText().toString().substring(1));
                }else {
                    editChildJsonObject.put("lastname","");
                }
                if (stBirthDate == null){
                    editChildJsonObject.put("birthday", "");
                }else {
                    editChildJsonObject.put("birthday", stBirthDate);
                }
                if (stBloodGroup == null){
                    editChildJsonObject.put("bloodgroup", "");
                }else {
                    editChildJsonObject.put("bloodgroup", stBloodGroup);
                }
                if (stGender == null){
                    editChildJsonObject.put("gender", "");
                }else {
                    editChildJsonObject.put("gender", stGender);
                }
                editChildJsonObject.put("joiningDate", currentChild.getJoiningDate());
                editChildJsonObject.put("address", etAddress.getText().toString().trim());
                editChildJsonObject.put("allergies", etAllergies.getText().toString().trim());
                editChildJsonObject.put("profilepic", myUri);
                editChildJsonObject.put("schoolname", currentChild.getSchoolname());
                editChildJsonObject.put("schoolid", currentChild.getSchoolid());
                editChildJsonObject.put("transport",false);
                editChildJsonObject.put("food", false);
                editChildJsonObject.put("aadhaarId", etUniqueID.getText().toString().trim());
                editChildJsonObject.put("aditionalNotes",currentChild.getAditionalNotes());

                JSONArray programsJsonArray = new JSONArray();

                // A child with no programs is sent with a single "untagged" program with empty
                // times.
                if (currentChild.getPrograms().size() == 0){
                    JSONObject pObject = new JSONObject();
                    pObject.put("programname", "untagged");
                    pObject.put("starttime", "");
                    pObject.put("endtime", "");
                    programsJsonArray.put(pObject);
                }else {
                    for (int i = 0; i < currentChild.getPrograms().size(); i++) {
                        JSONObject pObject = new JSONObject();
                        pObject.put("programname", currentChild.getPrograms().get(i).getProgramname());
                        if (currentChild.getPrograms().get(i).getStarttime() != null){
                            pObject.put("starttime", currentChild.getPrograms().get(i).getStarttime());
                        }
                        if (currentChild.getPrograms().get(i).getEndtime() != null){
                            pObject.put("endtime", currentChild.getPrograms().get(i).getEndtime());
                        }
                        pObject.put("status", currentChild.getPrograms().get(i).getStatus());
                        pObject.put("updatedOn", currentChild.getPrograms().get(i).getUpdatedOn());
                        programsJsonArray.put(pObject);
                    }
                }
                editChildJsonObject.put("programs", programsJsonArray);
                JSONArray parentsJsonArray = new JSONArray();
                for (int childPos = 0; childPos < childParentsArray.size(); childPos++) {
                    JSONObject pObject = new JSONObject();
                    // A parent missing its id or password reuses the stored parent's id and
                    // password when mobile and country code match. Only a parent that is truly new
                    // gets a generated password and no id.
                    if (childParentsArray.get(childPos).get_id() == null || childParentsArray.get(childPos).getPassword() == null) {
                        boolean isAlreadyExisted = false;
                        for (Details.Parents parents : currentChild.getParents()) {
                            if (childParentsArray.get(childPos).getMobile().equals(parents.getMobile()) &&
                                    childParentsArray.get(childPos).getCountryCode().equals(parents.getCountryCode())) {
                                isAlreadyExisted = true;
                                pObject.put("_id", parents.get_id());
                                pObject.put("password", parents.getPassword());
                                break;
                            }
                        }
                        if (!isAlreadyExisted) {
                            char[] pswd = PasswordGenerator.generatePswd(6, 6, 1, 1, 1);
                            String strPswd = new String(pswd);
                            String encryptedString = null;
                            try {
                                CryptLib cryptLib = new CryptLib();
                                try {
                                    // The encrypted password has its line breaks stripped so it is
                                    // sent as one line. If encryption throws, encryptedString
                                    // stays null and put leaves the password key out for this
                                    // parent.
                                    encryptedString = cryptLib.encryptSimple(strPswd, "CRYPT_KEY_PLACEHOLDER", "1234123412341234");
                                    encryptedString = encryptedString.replaceAll("\n", "");
                                } catch (InvalidKeyException e) {
                                    e.printStackTrace();
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                } catch (InvalidAlgorithmParameterException e) {
                                    e.printStackTrace();
                                } catch (IllegalBlockSizeException e) {
                                    e.printStackTrace();
                                } catch (BadPaddingException e) {
                                    e.printStackTrace();
                                }
                            } catch (NoSuchAlgorithmException e) {
                                e.printStackTrace();
                            } catch (NoSuchPaddingException e) {
                                e.printStackTrace();
                            }
                            pObject.put("password", encryptedString);
                        }
                    }else {
                        pObject.put("_id", childParentsArray.get(childPos).get_id());
                        pObject.put("password", childParentsArray.get(childPos).getPassword());
                    }
                    // profilepic is the S3 URL set by a completed upload, the stored URL, or null
                    // when the picture was removed or never uploaded, which leaves the key out.
                    pObject.put("profilepic", childParentsArray.get(childPos).getProfilepic());
                    pObject.put("relation", childParentsArray.get(childPos).getRelation());
                    pObject.put("email", childParentsArray.get(childPos).getEmail());
                    pObject.put("mobile", childParentsArray.get(childPos).getMobile());
                    pObject.put("firstname", childParentsArray.get(childPos).getFirstname());
                    pObject.put("lastname", childParentsArray.get(childPos).getLastname());
                    pObject.put("country", childParentsArray.get(childPos).getCountry());
                    pObject.put("countryCode", childParentsArray.get(childPos).getCountryCode());
                    pObject.put("country_name_code", childParentsArray.get(childPos).getCountry_name_code());
                    parentsJsonArray.put(pObject);
                }
                editChildJsonObject.put("parents", parentsJsonArray);
                // Earlier history entries are copied in order, then this edit is appended as "p_"
                // plus the user's id with the current time in milliseconds.
                JSONArray updatedArray = new JSONArray();
                if (currentChild.getUpdated() != null && !currentChild.getUpdated().isEmpty()) {
                    for (Prog.Updated updatedObj : currentChild.getUpdated()) {
                        JSONObject updatedObject = new JSONObject();
                        updatedObject.put("updatedBy", updatedObj.getUpdatedBy());
                        updatedObject.put("updatedTime", updatedObj.getUpdatedTime());
                        updatedArray.put(updatedObject);
                    }
                }
                JSONObject updatedObject1 = new JSONObject();
                updatedObject1.put("updatedBy", "p_" + sp.getuserProfile(getActivity()).get_id());
                updatedObject1.put("updatedTime", new Date().getTime());
                updatedArray.put(updatedObject1);
                editChildJsonObject.put("updated", updatedArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                if (getActivity() != null) {
                    // Without a network nothing is sent and the activity's snackbar is shown,
                    // leaving the form as it is.
                    if (((MainActivity) getActivity()).haveNetworkConnection()) {
                        MyProgressDialog.show(getActivity(), R.string.wait_message);
                        String jsonWebToken = sp.getUserToken(getActivity());
                        new VolleyService(this).tokenBase(Request.Method.PUT, "https://api.example/Prod/api/EditStudent_From_Parent/" + currentChild.get_id(), editChildJsonObject, "5551", jsonWebToken);
                    } else if (getActivity()!= null) {
                        ((MainActivity) getActivity()).showSnack();
                    }
                    else{
                        AppController.getInstance().setToast("Check your Internet Connection");
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

}
