/*
 * Displays one note conversation passed in as the "selNote" argument and lets the user append a
 * reply with attachments or delete the newest message. onViewCreated sorts the notes, fills the
 * header, program chips and thread list, and wires the attach and send buttons. The
 * SelectAttachmentsType callbacks and onActivityResult collect photos, PDFs and audio into
 * attachPhotosList and otherAttachList. Sending runs sendDataToS3, which uploads each attachment
 * through TransferUtility and counts completions down in isPostData until postNote sends the whole
 * thread plus the new note in one PUT. Deletion runs from the options menu through showDeleteAlert
 * and deleteReply, and notifySuccess then removes that message's S3 objects and calls
 * MainActivity.safelyPopUpTransact.
 */
package com.lorrelix.kriyo.fragments;

import static android.app.Activity.RESULT_CANCELED;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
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
import com.google.firebase.analytics.FirebaseAnalytics;
import com.lorrelix.kriyo.R;
import com.lorrelix.kriyo.activities.MainActivity;
import com.lorrelix.kriyo.adapters.NewParentNoteDetailsAdapter;
import com.lorrelix.kriyo.adapters.NewSelectPhotosDisplayAdapter;
import com.lorrelix.kriyo.adapters.NewSelectedPdfDisplayAdapter;
import com.lorrelix.kriyo.adapters.SelectItemsDialogAdapter;
import com.lorrelix.kriyo.adapters.SelectedProgramAdapter;
import com.lorrelix.kriyo.interfaces.AttachmentsDeleteListener;
import com.lorrelix.kriyo.interfaces.AudioRecordListener;
import com.lorrelix.kriyo.interfaces.IResult;
import com.lorrelix.kriyo.interfaces.SelectAttachmentsType;
import com.lorrelix.kriyo.models.AttachModel;
import com.lorrelix.kriyo.models.Details;
import com.lorrelix.kriyo.models.PreviousNoteModel;
import com.lorrelix.kriyo.network.AppController;
import com.lorrelix.kriyo.services.VolleyService;
import com.lorrelix.kriyo.shardpreferences.Shared;
import com.lorrelix.kriyo.utils.AWSUtility;
import com.lorrelix.kriyo.utils.CustomPopupWindow;
import com.lorrelix.kriyo.utils.FileUtils;
import com.lorrelix.kriyo.utils.MyProgressDialog;
import com.lorrelix.kriyo.utils.RecyclerTouchListener;
import com.lorrelix.kriyo.utils.SelectAttachmentsClass;
import com.lorrelix.kriyo.utils.TextWithSingleButtonPopup;
import com.lorrelix.kriyo.utils.Utility;
import com.lorrelix.kriyo.views.AudioRecordFloatingView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IResult to receive Volley responses keyed by a request tag, and SelectAttachmentsType
 * to receive the choice made in the attachment menu opened through SelectAttachmentsClass.
 */
public class NoteDetailsFragment extends Fragment implements IResult, SelectAttachmentsType {

    private RecyclerView noteDetailsView, attachPhotosView, attachOthersView, prgmsView;
    private TextView txNoteType, txResolvedLabel, txLeaveDates, txSchoolName;
    private RelativeLayout bottomLay;
    private ImageView attachIcon, chatIcon, lockIcon;
    private EditText details;
    /**
     * The three bucket paths are built in sendDataToS3 from the school id and compared against in
     * the transfer listener to tell uploads apart. cameraOutputPath holds the file path of the
     * last camera capture: set before launch on releases below Q, resolved after return on Q and
     * later.
     */
    private String bNameImages, bNamePdfs, bNameAudios, cameraOutputPath;
    /**
     * The S3 client and the transfer utility are built once in onCreate; every upload, resource
     * URL lookup and object deletion in this fragment goes through them.
     */
    AmazonS3Client s3;
    TransferUtility transferUtility;
    private Shared sp = new Shared();
    ArrayList<String> programsList = new ArrayList<>();
    private NewParentNoteDetailsAdapter noteDetailsAdapter;
    private NewSelectPhotosDisplayAdapter attachAdapter;
    private NewSelectedPdfDisplayAdapter otherAttachDisplayAdapter;
    /**
     * Scratch model shared by onActivityResult, sendDataToS3 and the transfer listener; each
     * writer assigns a fresh or current instance before using it, so its value between calls
     * carries no meaning.
     */
    private AttachModel attachModel;
    /**
     * Child read from shared preferences in onViewCreated; its programs and its newNote flag
     * decide whether replying and deleting are offered.
     */
    private Details currentChild;
    private PreviousNoteModel preNoteModel;
    /**
     * Working copy of preNoteModel's notes, sorted by acknowledgedTime so the last element is the
     * newest; the resolved label, the delete checks and deleteReply all read that last element.
     */
    private ArrayList<PreviousNoteModel.Note> notesList = new ArrayList<>();
    /**
     * Pending PDFs and audio clips, at most 2 of each, shown by otherAttachDisplayAdapter; its
     * delete callback removes entries from this list.
     */
    private ArrayList<AttachModel> otherAttachList = new ArrayList<>();
    /**
     * Pending photos, at most 5, shown as thumbnails; this list and selGalleryMap are kept in step
     * by pickFromGallery and the camera branch of onActivityResult.
     */
    private ArrayList<AttachModel> attachPhotosList = new ArrayList<>();
    /**
     * Request codes matched in onActivityResult; together with CAMERA_REQUEST and GALLERY_REQUEST
     * they must stay distinct, since the result handler branches on the code alone.
     */
    private final int DOCUMENT = 10;
    private final int AUDIO = 3;
    private Dialog dialog;
    private CustomPopupWindow customPopupWindow;
    SelectedProgramAdapter selectedProgramAdapter;
    private NestedScrollView nestedScrollView;
    /**
     * isPostData counts attachments still pending in the current send, and reaching zero triggers
     * postNote; finalImages is the number expected to succeed and serves as the divisor for
     * progress percentages.
     */
    private int isPostData, finalImages;
    int statuscode;
    AWSUtility awsUtility = new AWSUtility();
    /**
     * Attachments whose upload completed, holding their S3 resource URLs and types; postNote
     * writes exactly these into the new note.
     */
    ArrayList<AttachModel> s3UriList = new ArrayList<>();
    /**
     * Compressed image copies created for upload; they are deleted once the send reaches zero
     * pending.
     */
    private ArrayList<File> compressfilesList = new ArrayList<>();
    /**
     * URIs of attachments belonging to the message being deleted, queued by showDeleteAlert and
     * removed from S3 by deleteDataFromS3 only after the server confirms the delete.
     */
    public ArrayList<Uri> deleteFilesList = new ArrayList<>();
    String image, imageKey;
    Uri mCapturedImageURI, myUri;
    private MediaRecorder mRecorder;
    private AudioRecordFloatingView audioRecordFloatingView;
    private CountDownTimer timer;
    private TextWithSingleButtonPopup textWithSingleButtonPopup;
    private ProgressDialog downloadProgress;
    /**
     * Selection state exchanged with the multiple-pick gallery screen: each key groups a list of
     * file paths, and camera shots go under one fixed key. A gallery result rebuilds
     * attachPhotosList from this map alone, so the map must contain every attached photo.
     */
    private HashMap<String, ArrayList<String>> selGalleryMap = new HashMap<>();

    /**
     * Request codes for the camera and gallery launches, matched in onActivityResult.
     */
    private final static int CAMERA_REQUEST = 1888;
    private final static int GALLERY_REQUEST = 2;

    /*
    * Text of the last note that marks the conversation as resolved
    * */
    private String resolvedText = "This conversation is marked as resolved";

    /**
     * Reads the note from the "selNote" argument, so the fragment must be created with that
     * argument, builds the S3 client and transfer utility, and seeds programsList with the note's
     * programs.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        preNoteModel = getArguments().getParcelable("selNote");

        s3 = awsUtility.credentialsProvider(getActivity());
        // TransferUtility is given the application context rather than the activity itself.
        transferUtility = new TransferUtility(s3, getActivity().getApplicationContext());

        // When the argument holds no note, programsList stays empty and the later program checks
        // for the reply bar and delete menu loop over nothing.
        programsList.clear();
        if (preNoteModel != null)
            programsList.addAll(preNoteModel.getPrograms());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.note_details_item_new, container, false);
    }

    /**
     * Sets up the host activity's chrome, then fills every view from preNoteModel and
     * currentChild. preNoteModel must be non-null here because its notes are read without a check.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        currentChild = sp.getCurrentChiled(getContext());
        // The casts assume the host is MainActivity; the screen is locked to portrait, the drawer
        // locked, and the bottom navigation, child picker and notification icon hidden.
        if (getActivity() != null) {
            ((MainActivity) getActivity()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            ((MainActivity) getActivity()).lockDrawer();
            ((MainActivity) getActivity()).bnve.setVisibility(View.GONE);
            ((MainActivity) getActivity()).centerTitle.setText("Note Details");
            ((MainActivity) getActivity()).childImage.setVisibility(View.GONE);
            ((MainActivity) getActivity()).centerTitle.setVisibility(View.VISIBLE);
            ((MainActivity) getActivity()).childSelLay.setVisibility(View.GONE);
            ((MainActivity) getActivity()).imgNoti.setVisibility(View.GONE);

        }
        initView(view);
        notesList.clear();
        // Sorting runs only for two or more notes, since zero or one note has nothing to order.
        if (preNoteModel.getNote() != null && preNoteModel.getNote().size() > 0) {
            notesList.addAll(preNoteModel.getNote());
            if (notesList.size() > 1)
                Collections.sort(notesList, new AcknowledgedTimeComparator());
        }

        // The resolved label appears only when there are at least two notes and the newest note's
        // text equals resolvedText exactly; a single-note thread never shows it, even if that note
        // matches.
        if (notesList.size() > 1) {
            if (notesList.get(notesList.size() - 1).getNoteText().equals(resolvedText))
                txResolvedLabel.setVisibility(View.VISIBLE);
            else
                txResolvedLabel.setVisibility(View.GONE);
        } else {
            txResolvedLabel.setVisibility(View.GONE);
        }
        txSchoolName.setText(currentChild.getSchoolname());
        txNoteType.setText(preNoteModel.getType());
        // Leave dates come from the first note of the unsorted list in preNoteModel, not from
        // notesList. Both from and to must be present, otherwise the label is cleared; from "A"
        // and to "B" give " - From A To B".
        if (preNoteModel.getNote() != null && preNoteModel.getNote().size() > 0) {
            PreviousNoteModel.Note note = preNoteModel.getNote().get(0);
            if (note.getFrom() != null && note.getTo() != null) {
                String txDate = " - From " + note.getFrom() + " To " + note.getTo();
                txLeaveDates.setText(txDate);
            } else {
                txLeaveDates.setText("");
            }
        } else {
            txLeaveDates.setText("");
        }

        // Program chips are ordered alphabetically ignoring case, so "art", "Music", "science"
        // stay in that order.
        Collections.sort(programsList, new Comparator<String>() {
            @Override
            public int compare(String s1, String s2) {
                return s1.compareToIgnoreCase(s2);
            }
        });
        // Flexbox lays the chips out in rows starting at the left edge, wrapping to a new row when
        // they run out of width.
        FlexboxLayoutManager flexLayoutManager = new FlexboxLayoutManager(getActivity());
        flexLayoutManager.setFlexDirection(FlexDirection.ROW);
        flexLayoutManager.setJustifyContent(JustifyContent.FLEX_START);
        flexLayoutManager.setAlignItems(AlignItems.STRETCH);

        prgmsView.setLayoutManager(flexLayoutManager);
        selectedProgramAdapter = new SelectedProgramAdapter(programsList);
        prgmsView.setAdapter(selectedProgramAdapter);
        selectedProgramAdapter.notifyDataSetChanged();

        // The lock icon is hidden when newNote is null or "0" and shown for any other value; the
        // send button applies the same test before uploading.
        if (currentChild.getNewNote() == null) {
            lockIcon.setVisibility(View.GONE);
        } else {
            if (currentChild.getNewNote().equals("0")) {
                lockIcon.setVisibility(View.GONE);
            } else {
                lockIcon.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Hides the reply bar if any of the note's programs is no longer attached to the child
         */

        for (int i = 0; i < programsList.size(); i++) {
            // Names are compared exactly, case included, and one missing program is enough, hence
            // the break; note programs [A, B] with child programs [A] hide the bar when B is
            // checked.
            boolean isChildProgExists = false;
            for (int j = 0; j < currentChild.getPrograms().size(); j++) {
                if (currentChild.getPrograms().get(j).getProgramname().equals(programsList.get(i))) {
                    isChildProgExists = true;
                }
            }
            if (!isChildProgExists) {
                bottomLay.setVisibility(View.GONE);
                break;
            }
        }

        // The thread uses a vertical LinearLayoutManager inside the NestedScrollView;
        // scrollToBottom then moves the outer scroll view rather than the list.
        noteDetailsView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        noteDetailsView.setLayoutManager(linearLayoutManager);
        noteDetailsAdapter = new NewParentNoteDetailsAdapter(getActivity(), notesList);
        noteDetailsView.setAdapter(noteDetailsAdapter);
        noteDetailsAdapter.notifyDataSetChanged();

        scrollToBottom();

        attachPhotosView.setHasFixedSize(true);
        int mNoOfColumns = Utility.calculateNoOfColumns(getActivity(), 91, 52);
        attachPhotosView.setLayoutManager(new GridLayoutManager(getActivity(), mNoOfColumns));
        // Removing a thumbnail here changes only attachPhotosList; selGalleryMap is pruned to
        // match later, when pickFromGallery runs.
        attachAdapter = new NewSelectPhotosDisplayAdapter(getActivity(), attachPhotosList, new AttachmentsDeleteListener() {
            @Override
            public void onDelete(AttachModel attachModel) {
                attachPhotosList.remove(attachModel);
                attachAdapter.notifyDataSetChanged();
            }
        });
        attachPhotosView.setAdapter(attachAdapter);

        attachOthersView.setHasFixedSize(true);
        attachOthersView.setLayoutManager(new LinearLayoutManager(getActivity()));
        otherAttachDisplayAdapter = new NewSelectedPdfDisplayAdapter(getActivity(), otherAttachList, new AttachmentsDeleteListener() {
            @Override
            public void onDelete(AttachModel attachModel) {
                // A null model from the adapter is ignored.
                if (attachModel != null) {
                    otherAttachList.remove(attachModel);
                    otherAttachDisplayAdapter.notifyDataSetChanged();
                }
            }
        });
        attachOthersView.setAdapter(otherAttachDisplayAdapter);

        // Opens the attachment chooser anchored at the tapped icon; the user's choice comes back
        // through this fragment's pickFrom and recordAudio callbacks.
        attachIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    SelectAttachmentsClass attachmentsClass = new SelectAttachmentsClass();
                    attachmentsClass.setViewAt(getActivity(), v, 1, NoteDetailsFragment.this);
                }
            }
        });


        // Each attachment strip is shown only when its list has entries, which also covers lists
        // kept on the fragment instance when the view is recreated.
        if (otherAttachList.size() > 0)
            attachOthersView.setVisibility(View.VISIBLE);
        else
            attachOthersView.setVisibility(View.GONE);

        if (attachPhotosList.size() > 0)
            attachPhotosView.setVisibility(View.VISIBLE);
        else
            attachPhotosView.setVisibility(View.GONE);

        // Sending is allowed only when newNote is null or "0" and the trimmed text is non-empty,
        // so whitespace alone counts as empty. The progress dialog shown here is closed later by
        // notifySuccess or notifyError.
        chatIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (currentChild.getNewNote() == null) {
                    if (details.getText().toString().trim().length() != 0) {
                        MyProgressDialog.show(getActivity(), R.string.wait_message);
                        sendDataToS3();
                    } else {
                        AppController.getInstance().setToast("Enter details");
                    }
                } else {
                    if (currentChild.getNewNote().equals("0")) {
                        if (details.getText().toString().trim().length() != 0) {
                            MyProgressDialog.show(getActivity(), R.string.wait_message);
                            sendDataToS3();
                        } else {
                            AppController.getInstance().setToast("Enter details");
                        }
                    } else {
                        AppController.getInstance().setToast("You can request school admin to enable this feature");
                    }
                }

            }
        });

    }

    /**
     * Posted to the view's queue so it runs after layout, when the rows exist. It takes the child
     * at the last note's index and scrolls the outer NestedScrollView to that row's top, offset by
     * the list's own Y inside the scroll content. With no notes the index is -1, getChildAt
     * returns null and nothing scrolls.
     */
    private void scrollToBottom() {
        noteDetailsView.post(() -> {
            if (noteDetailsView != null && noteDetailsView.getChildAt(notesList.size() - 1) != null) {
                float lastRowY = noteDetailsView.getY() + noteDetailsView.getChildAt(notesList.size() - 1).getY();
                nestedScrollView.smoothScrollTo(0, (int) lastRowY);
            }
        });
    }

    /**
     * Binds the views of note_details_item_new and must run before any other code touches these
     * fields; the recording overlay starts hidden and only recordAudio shows it.
     */
    private void initView(View view) {
        txSchoolName = view.findViewById(R.id.tx_school_name);
        txNoteType = view.findViewById(R.id.note_type);
        txResolvedLabel = view.findViewById(R.id.resolved_label);
        noteDetailsView = view.findViewById(R.id.note_details_view);
        prgmsView = view.findViewById(R.id.prg_view);
        attachIcon = view.findViewById(R.id.attach_icon);
        chatIcon = view.findViewById(R.id.chat_icon);
        lockIcon = view.findViewById(R.id.lock_icon);
        details = view.findViewById(R.id.message_txt);
        attachPhotosView = view.findViewById(R.id.attach_list_photos);
        attachOthersView = view.findViewById(R.id.attach_list_others);
        audioRecordFloatingView = view.findViewById(R.id.audio_record_view);
        audioRecordFloatingView.setVisibility(View.GONE);
        bottomLay = view.findViewById(R.id.bottom_lay);
        txLeaveDates = view.findViewById(R.id.leave_dates);
        nestedScrollView = view.findViewById(R.id.nested_scroll);
    }

    /**
     * Reports the screen name to Firebase Analytics each time the fragment resumes, not only on
     * first display.
     */
    @Override
    public void onResume() {
        super.onResume();
        FirebaseAnalytics.getInstance(getActivity()).setCurrentScreen(getActivity(), "View Note Details", getActivity().getClass().getSimpleName());
    }

    /**
     * Dispatches on the tag given to VolleyService: "111" comes from postNote, "deleteLR" and
     * "deleteNote" from deleteReply. Each sets the static NoteFragment.isNoteChanged flag, shows a
     * toast and leaves through safelyPopUpTransact; any other tag does nothing here.
     */
    @Override
    public void notifySuccess(String requestType, Object response) {
        if (requestType.equals("111")) {
            MyProgressDialog.dismiss();
            NoteFragment.isNoteChanged = true;
            AppController.getInstance().setToast("Your note is updated");
            if (getActivity() != null) {
                ((MainActivity) getActivity()).safelyPopUpTransact("Note Update");
            }
        } else if (requestType.equals("deleteLR")) {
            // The deleted message's S3 objects are removed only after the server confirms, so a
            // failed delete request leaves them in place.
            deleteDataFromS3();
            MyProgressDialog.dismiss();
            NoteFragment.isNoteChanged = true;
            AppController.getInstance().setToast("The message is deleted");
            if (getActivity() != null) {
                ((MainActivity) getActivity()).safelyPopUpTransact("Note Update");
            }
        } else if (requestType.equals("deleteNote")) {
            deleteDataFromS3();
            MyProgressDialog.dismiss();
            NoteFragment.isNoteChanged = true;
            AppController.getInstance().setToast("Your note is deleted");
            if (getActivity() != null) {
                ((MainActivity) getActivity()).safelyPopUpTransact("Note Update");
            }
        }
    }

    /**
     * Always closes MyProgressDialog first. Network errors show the activity's snackbar; server
     * errors try to read a JSON body with a "message" field; other VolleyError kinds only close
     * the dialog.
     */
    @Override
    public void notifyError(String requestType, VolleyError error) {
        MyProgressDialog.dismiss();
        if (error instanceof NetworkError) {
            if (getActivity() != null)
                ((MainActivity) getActivity()).showSnack();
        } else if (error instanceof ServerError) {
            // If the body is not valid JSON or has no "message" field, message stays null and no
            // toast appears.
            String json = null;
            String message = null;
            try {
                json = new String(error.networkResponse.data, "utf-8");
                statuscode = error.networkResponse.statusCode;
                JSONObject jsonObject = new JSONObject(json);
                message = jsonObject.getString("message");
            } catch (JSONException | UnsupportedEncodingException e) {
            }
            if (getActivity() != null) {
                // One specific status code routes to MainActivity.calAPILogout with this fragment
                // as the result target; any other status shows the server message when one was
                // parsed.
                if (statuscode == 498) {
                    ((MainActivity) getActivity()).calAPILogout(this);
                } else {
                    if (message != null)
                        AppController.getInstance().setToast(message);
                }
            }
        }
    }

    /**
     * Allows a capture only while fewer than 5 photos are attached. On Q and later the camera
     * writes into a new MediaStore Downloads row and the file path is resolved after return; on
     * older releases a file under public Downloads is created first, shared through FileProvider,
     * and its path kept in cameraOutputPath.
     */
    @Override
    public void pickFromCamera() {
        if (attachPhotosList.size() < 5) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                ContentResolver resolver = getActivity().getContentResolver();
                ContentValues contentValues = new ContentValues();
                // The millisecond timestamp gives each capture its own name, for example
                // K_Img_1700000000000.jpg.
                Date d = new Date();
                long time = d.getTime();

                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, "K_Img_" + time + ".jpg");
                contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
                contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH,
                        Environment.DIRECTORY_DOWNLOADS + File.separator
                                + "LittleBees" + File.separator + "LittleBeesImages");

                // mCapturedImageURI keeps the new row so onActivityResult can look up the file
                // path of the saved photo.
                Uri imageUri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues);
                mCapturedImageURI = imageUri;
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                // Write permission on the URI lets the camera app store the photo at that
                // location.
                cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                try {
                    startActivityForResult(cameraIntent, CAMERA_REQUEST);
                } catch (Exception e) {
                    e.printStackTrace();
                }


            } else {

                Intent cameraIntent = new Intent(
                        MediaStore.ACTION_IMAGE_CAPTURE);
                File parent_directory = Environment
                        .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                File childDir = new File(parent_directory.getAbsolutePath(), "LittleBees");
                // Both folder levels are created before the path is handed to the camera; mkdirs
                // leaves existing folders as they are.
                childDir.mkdirs();
                File innerDir = new File(childDir.getAbsolutePath(), "LittleBeesImages");
                if (!innerDir.exists()) {
                    innerDir.mkdirs();
                }
                Date d = new Date();
                long time = d.getTime();
                File image = new File(innerDir, "K_Img_" + time + ".jpg");
                cameraOutputPath = image.getAbsolutePath();
                // A FileProvider content URI is used because handing a file URI to another app
                // fails on Android N and later; the authority must match a provider declared for
                // the app or getUriForFile throws.
                Uri uriSavedImage = FileProvider.getUriForFile(getActivity(), "com.lorrelix.littlebees.fileprovider", image);
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uriSavedImage);
                mCapturedImageURI = uriSavedImage;
                cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                try {
                    startActivityForResult(cameraIntent, CAMERA_REQUEST);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        } else {
            AppController.getInstance().setToast("Maximum limit is 5 photos");
        }
    }

    /**
     * Before launching the picker, trims selGalleryMap to the paths still present in
     * attachPhotosList, since thumbnails removed on this screen leave the map untouched. The
     * pruned map goes out as "selMap" so the picker can show current selections, with a limit of
     * 5.
     */
    @Override
    public void pickFromGallery() {
        if (attachPhotosList.size() < 5) {

            if (attachPhotosList.size() != 0) {
                ArrayList<String> removeKeysList = new ArrayList<>();
                for (Map.Entry<String, ArrayList<String>> entry : selGalleryMap.entrySet()) {
                    // Loops over a copy since paths are removed from entry.getValue() during the
                    // scan.
                    ArrayList<String> selItems = new ArrayList<>();
                    // Each path in the copy is kept only if some attached photo has the same path.
                    selItems.addAll(entry.getValue());
                    for (int i = 0; i < selItems.size(); i++) {
                        boolean isFound = false;
                        for (int j = 0; j < attachPhotosList.size(); j++) {
                            // Example: map {folderA: [p1, p2]} with attached photos [p2] removes
                            // p1; with neither attached, folderA ends up empty and is queued for
                            // removal.
                            if (selItems.get(i).equals(attachPhotosList.get(j).getPath())) {
                                isFound = true;
                                break;
                            }
                        }
                        if (!isFound) {
                            entry.getValue().remove(selItems.get(i));
                            if (entry.getValue().size() == 0) {
                                removeKeysList.add(entry.getKey());
                            }
                        }
                    }
                }
                // Keys are removed after the scan because removing from the map while iterating
                // its entrySet throws ConcurrentModificationException.
                if (removeKeysList.size() > 0) {
                    for (String removeItem : removeKeysList) {
                        selGalleryMap.remove(removeItem);
                    }
                }
            } else {
                // No attached photos means nothing can stay selected, so the whole map is cleared.
                if (!selGalleryMap.isEmpty()) {
                    selGalleryMap.clear();
                }
            }

            /*Implicit*/
            Intent intent = new Intent("kriyo.ACTION_IMAGE_MULTIPLE_PICK");
            // The picker is reached by a custom action string; when no activity handles it,
            // startActivityForResult throws and the exception is only printed.
            intent.putExtra("selMap", selGalleryMap);
            intent.putExtra("maxLimit", 5);
            try {
                startActivityForResult(intent, GALLERY_REQUEST);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            AppController.getInstance().setToast("Maximum limit is 5 photos");
        }
    }

    /**
     * Permits a PDF only while getPdfsCount is under 2. The document picker's content URI is
     * stored as the path, and the file itself is copied out only at send time.
     */
    @Override
    public void pickFromPdf() {
        if (getPdfsCount() < 2) {
            try {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.setType("application/pdf");
                intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(intent, DOCUMENT);
            } catch (ActivityNotFoundException e) {
                AppController.getInstance().setToast("No activity found");
            }
        } else {
            AppController.getInstance().setToast("Maximum limit is 2 PDFs");
        }
    }

    /**
     * Shares the limit of 2 with recording, since both add "audio" entries to otherAttachList; the
     * size check happens after the pick, in onActivityResult.
     */
    @Override
    public void pickFromAudio() {
        if (getAudiosCount() < 2) {
            try {
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
                intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                startActivityForResult(intent, AUDIO);
            } catch (ActivityNotFoundException e) {
                AppController.getInstance().setToast("No activity found");
            }
        } else {
            AppController.getInstance().setToast("Maximum limit is 2 Audios");
        }
    }

    /**
     * Prepares an output target, shows the recording overlay and registers its listener; the
     * recorder is created only when the overlay calls Start, and Stop adds the result as an audio
     * attachment. On Q and later the target is a MediaStore row opened for writing; older releases
     * write a file under public Downloads.
     */
    @Override
    public void recordAudio() {
        if (getAudiosCount() < 2) {
            Uri audioUri = null;
            File audioOutFile = null;
            ParcelFileDescriptor outFileDisc = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentResolver resolver = getActivity().getContentResolver();
                ContentValues contentValues = new ContentValues();
                Date d = new Date();
                long time = d.getTime();
                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, "K_Audio_" + time + ".M4A");
                contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "audio/M4A");
                contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH,
                        Environment.DIRECTORY_DOWNLOADS + File.separator
                                + "LittleBees" + File.separator + "LittleBeesAudios");

                // Inserting the row reserves the content URI that later becomes the attachment
                // path.
                audioUri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues);
                try {
                    if (audioUri != null)
                        outFileDisc = getActivity().getContentResolver().openFileDescriptor(audioUri, "w");
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                // Without a row to write to there is nothing to record into.
                if (outFileDisc == null) {
                    AppController.getInstance().setToast("Error Occurred");
                    return;
                }
            } else {
                File parent_directory = Environment
                        .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                File childDir = new File(parent_directory.getAbsolutePath(), "LittleBees");
                childDir.mkdirs();
                File innerDir = new File(childDir.getAbsolutePath(), "LittleBeesAudios");
                if (!innerDir.exists()) {
                    innerDir.mkdirs();
                }
                Date d = new Date();
                long time = d.getTime();
                audioOutFile = new File(innerDir.getAbsolutePath(), "K_Audio_" + time + ".M4A");
                audioUri = Uri.fromFile(audioOutFile);
            }


            audioRecordFloatingView.setVisibility(View.VISIBLE);

            // Copied into effectively final locals so the listener's anonymous class can read
            // them; on Q and later the descriptor is set and the file is null, on older releases
            // the reverse.
            ParcelFileDescriptor finalOutFileDisc = outFileDisc;
            File finalAudioOutFile = audioOutFile;
            Uri finalAudioUri = audioUri;
            audioRecordFloatingView.setListener(new AudioRecordListener() {
                @Override
                public void cancel() {
                    audioRecordFloatingView.setVisibility(View.GONE);
                }

                @Override
                public void Start() {
                    // A one-element array lets the timer's anonymous class increment the second
                    // counter, which a plain local int would not allow.
                    final int[] count = {0};
                    mRecorder = new MediaRecorder();
                    mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                    mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                    mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        mRecorder.setOutputFile(finalOutFileDisc.getFileDescriptor());
                    } else {
                        mRecorder.setOutputFile(finalAudioOutFile.getAbsolutePath());
                    }
                    // 10485760 bytes is 10 × 1024 × 1024, so the recorder stops writing at 10 MB,
                    // matching the under-10 check in Stop.
                    mRecorder.setMaxFileSize(10485760);
                    try {
                        mRecorder.prepare();
                        // A length of Long.MAX_VALUE keeps the timer ticking once per second until
                        // Stop or onPause cancels it, so onFinish is in practice never reached.
                        timer = new CountDownTimer(Long.MAX_VALUE, 1000) {
                            @Override
                            public void onTick(long l) {
                                // Example: after 3725 ticks, hours = 1, minutes = 62 % 60 = 2 and
                                // seconds = 5, shown as 1:02:05.
                                ++count[0];
                                long seconds = count[0];
                                int hours = (int) (seconds / 3600);
                                int minutes = (int) ((seconds / 60) % 60);
                                audioRecordFloatingView.updateText(String.format("%d:%02d:%02d", hours, minutes, seconds % 60));
                            }

                            @Override
                            public void onFinish() {

                            }
                        };
                        timer.start();
                        // prepare must succeed before either the timer or the recorder starts; a
                        // failure there starts neither and shows a toast.
                        mRecorder.start();

                    } catch (IOException | IllegalStateException e) {
                        e.printStackTrace();
                        AppController.getInstance().setToast("Error Occurred");
                    }
                }

                @Override
                public void Stop() {
                    // stop throws a RuntimeException when no valid audio was captured, so release
                    // is repeated in the catch to free the recorder either way.
                    if (timer != null)
                        timer.cancel();
                    if (mRecorder != null) {
                        try {
                            mRecorder.stop();
                            mRecorder.release();
                        } catch (RuntimeException e) {
                            e.printStackTrace();
                            mRecorder.release();
                        }
                    }

                    // Both fields are nulled so onPause does not try to stop them a second time.
                    mRecorder = null;
                    timer = null;
                    audioRecordFloatingView.setVisibility(View.GONE);

                    int fileSize = 0;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // Size is counted in whole megabytes by integer division: 9,961,472 bytes
                        // gives 9 and is accepted, while exactly 10,485,760 gives 10 and is
                        // refused.
                        fileSize = Integer.parseInt(String.valueOf(finalOutFileDisc.getStatSize() / 1024 / 1024));
                    } else {
                        fileSize = Integer.parseInt(String.valueOf(finalAudioOutFile.length() / 1024 / 1024));
                    }

                    // The URI string, content on Q and later or file otherwise, becomes the
                    // attachment path; sendDataToS3 turns it back into a file path with
                    // getAudioRealPathFromURI.
                    String selectedPath = String.valueOf(finalAudioUri);

                    if (fileSize < 10) {
                        AttachModel audioModel = new AttachModel();
                        audioModel.setType("audio");
                        audioModel.setPath(selectedPath);
                        otherAttachList.add(audioModel);
                        otherAttachDisplayAdapter.notifyDataSetChanged();
                        if (otherAttachList.size() > 0)
                            attachOthersView.setVisibility(View.VISIBLE);
                        else
                            attachOthersView.setVisibility(View.GONE);
                    } else {
                        AppController.getInstance().setToast("You can upload audios smaller than 10MB");
                    }
                }
            });

        } else {
            AppController.getInstance().setToast("Maximum limit is 2 Audios");
        }
    }

    /**
     * A cancelled result returns before any branch, so data is read only for other result codes;
     * each branch then handles one request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_CANCELED) {
            return;
        }
        if (requestCode == DOCUMENT) {
            // The PDF's content URI is stored as its path; a result without data is ignored.
            Uri selectedUri = data.getData();
            if (selectedUri != null) {
                attachModel = new AttachModel();
                attachModel.setType("pdf");
                attachModel.setPath(selectedUri.toString());
                otherAttachList.add(attachModel);
                otherAttachDisplayAdapter.notifyDataSetChanged();
                if (otherAttachList.size() > 0)
                    attachOthersView.setVisibility(View.VISIBLE);
                else
                    attachOthersView.setVisibility(View.GONE);
            }
        } else if (requestCode == GALLERY_REQUEST) {
            // A gallery result replaces all photos by rebuilding attachPhotosList from the
            // returned map; camera shots survive only because the camera branch also records them
            // in selGalleryMap.
            attachPhotosList.clear();
            selGalleryMap.clear();

            // The picker hands back its updated selection under "selMap", which replaces the local
            // map entirely.
            selGalleryMap.putAll((HashMap<String, ArrayList<String>>) data.getSerializableExtra("selMap"));

            if (!selGalleryMap.isEmpty()) {
                for (Map.Entry<String, ArrayList<String>> entry : selGalleryMap.entrySet()) {
                    ArrayList<String> items = entry.getValue();
                    for (int i = 0; i < items.size(); i++) {
                        attachModel = new AttachModel();
                        attachModel.setType("image");
                        attachModel.setPath(items.get(i));
                        attachPhotosList.add(attachModel);
                    }
                }
            }
            if (attachPhotosList.size() > 0)
                attachPhotosView.setVisibility(View.VISIBLE);
            else
                attachPhotosView.setVisibility(View.GONE);
            attachAdapter.notifyDataSetChanged();
        } else if (requestCode == CAMERA_REQUEST) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // On Q and later the photo went into a MediaStore row, so its file path is looked
                // up from mCapturedImageURI; older releases set cameraOutputPath before launching
                // the camera.
                cameraOutputPath = new FileUtils(getActivity()).getRealPathFromURI(String.valueOf(mCapturedImageURI));
            }
            if (cameraOutputPath != null) {
                // Indexes the new photo so it appears in the media store and can show up in the
                // gallery picker.
                scanFile();

                // The camera path goes under the fixed camera key, creating its list if missing,
                // so the next gallery pick keeps the shot selected.
                if (selGalleryMap.isEmpty()) {
                    ArrayList<String> filesList = new ArrayList<>();
                    filesList.add(cameraOutputPath);
                    selGalleryMap.put("LittleBeesImages", filesList);
                } else {
                    if (selGalleryMap.containsKey("LittleBeesImages")) {
                        selGalleryMap.get("LittleBeesImages").add(cameraOutputPath);
                    } else {
                        ArrayList<String> filesList = new ArrayList<>();
                        filesList.add(cameraOutputPath);
                        selGalleryMap.put("LittleBeesImages", filesList);
                    }
                }

                attachModel = new AttachModel();
                attachModel.setType("image");
                attachModel.setPath(cameraOutputPath);
                attachPhotosList.add(attachModel);
                attachAdapter.notifyDataSetChanged();
                if (attachPhotosList.size() > 0)
                    attachPhotosView.setVisibility(View.VISIBLE);
                else
                    attachPhotosView.setVisibility(View.GONE);
            }
        } else if (requestCode == AUDIO) {
            Uri selectedUri = data.getData();
            if (selectedUri != null) {
                // The picked audio is copied to a temp file only to measure its size; the content
                // URI, not the copy, is what gets stored as the path.
                File file = FileUtils.getTempFile(getContext(), selectedUri.toString());
                if (file == null) {
                    AppController.getInstance().setToast("Some error occurred!");
                    return;
                }
                // Same whole-megabyte rule as recording: a value under 10 after integer division
                // is accepted.
                int fileSize = Integer.parseInt(String.valueOf(file.length() / 1024 / 1024));

                if (fileSize < 10) {
                    AttachModel audioModel = new AttachModel();
                    audioModel.setType("audio");
                    audioModel.setPath(selectedUri.toString());
                    otherAttachList.add(audioModel);
                    otherAttachDisplayAdapter.notifyDataSetChanged();
                    if (otherAttachList.size() > 0)
                        attachOthersView.setVisibility(View.VISIBLE);
                    else
                        attachOthersView.setVisibility(View.GONE);
                } else {
                    AppController.getInstance().setToast("You can upload audios smaller than 10MB");
                }
            }
        }
    }

    /**
     * Asks MediaScannerConnection to index cameraOutputPath; no MIME type is given and the
     * completion callback does nothing.
     */
    private void scanFile() {
        MediaScannerConnection.scanFile(getContext().getApplicationContext(), new String[]
                {cameraOutputPath}, null, new MediaScannerConnection.OnScanCompletedListener() {
            public void onScanCompleted(String path, Uri uri) {

            }
        });
    }

    /**
     * Starts one upload per attachment and lets the transfer listener count them down. isPostData
     * and finalImages start at the total number of attachments; image and PDF attachments that
     * cannot be prepared lower both. Whichever path brings isPostData to zero closes the progress
     * dialog, deletes compressed copies and calls postNote; with no attachments postNote runs at
     * once.
     */
    private void sendDataToS3() {
        // Lists from any earlier send are cleared so a new attempt starts with no stale files or
        // URLs.
        compressfilesList.clear();
        s3UriList.clear();
        isPostData = attachPhotosList.size() + otherAttachList.size();
        finalImages = attachPhotosList.size() + otherAttachList.size();

        if (attachPhotosList.size() > 0 || otherAttachList.size() > 0) {


            // selImages counts uploads started in this send; the horizontal progress dialog opens
            // at the first one, at 1%.
            int selImages = 0;

            if (attachPhotosList.size() > 0) {
                selImages = 0;
                // All photos go to one bucket path per school; the same string identifies image
                // completions in the transfer listener.
                bNameImages = "lssplprod/" + currentChild.getSchoolid() + "/Notes/Images";
                for (int i = 0; i < attachPhotosList.size(); i++) {
                    attachModel = attachPhotosList.get(i);
                    FileUtils utils = new FileUtils(getActivity());
                    if (attachModel.getPath() != null) {
                        // Each photo is compressed and the compressed file is uploaded;
                        // compressImage returning null drops the photo from both counters.
                        String partFilename = utils.compressImage(attachModel.getPath());
                        if (partFilename != null) {
                            File file = new File(partFilename);
                            Uri myUri = Uri.parse(attachModel.getPath());
                            String fileName = myUri.getLastPathSegment();
                            // Key = "and_" + random UUID + URL-encoded last path segment, so equal
                            // file names never collide; a path ending in "my photo.jpg" gives
                            // and_<uuid>my+photo.jpg.
                            imageKey = "and_" + UUID.randomUUID().toString() + URLEncoder.encode(fileName);
                            TransferObserver observer = transferUtility.upload(bNameImages, imageKey, file);
                            if (selImages == 0) {
                                showDialog();
                                onProgressUpdate(1);
                            }
                            selImages = selImages + 1;
                            compressfilesList.add(file);
                            // The listener is attached right after upload returns; all completion
                            // handling lives in transferObserverListener.
                            transferObserverListener(observer, bNameImages, imageKey);

                        } else {
                            // A photo that failed to compress counts as finished and as not
                            // expected, so the remaining uploads can still reach zero and post the
                            // note.
                            finalImages = finalImages - 1;
                            isPostData = isPostData - 1;
                            if (isPostData == 0) {
                                if (getActivity() != null) {
                                    if (downloadProgress != null) {
                                        if (downloadProgress.isShowing()) {
                                            downloadProgress.dismiss();
                                        }
                                    }
                                    for (int j = 0; j < compressfilesList.size(); j++) {
                                        compressfilesList.get(j).delete();
                                    }
                                    AppController.getInstance().setToast(s3UriList.size() + " file(s) uploaded");
                                    postNote();
                                }
                            }
                        }
                    } else {
                        finalImages = finalImages - 1;
                        isPostData = isPostData - 1;
                        if (isPostData == 0) {
                            if (getActivity() != null) {
                                if (downloadProgress != null) {
                                    if (downloadProgress.isShowing()) {
                                        downloadProgress.dismiss();
                                    }
                                }
                                for (int j = 0; j < compressfilesList.size(); j++) {
                                    compressfilesList.get(j).delete();
                                }
                                AppController.getInstance().setToast(s3UriList.size() + " file(s) uploaded");
                                postNote();
                            }
                        }
                    }
                }
            }

            if (otherAttachList.size() > 0) {

                ArrayList<AttachModel> pdfList = new ArrayList<>();
                ArrayList<AttachModel> audioList = new ArrayList<>();
                // Other attachments are split by their type string into PDFs and audio clips, each
                // with its own bucket path.
                for (AttachModel at : otherAttachList) {
                    if (at.getType().equals("pdf")) {
                        pdfList.add(at);
                    } else if (at.getType().equals("audio")) {
                        audioList.add(at);
                    }
                }

                if (pdfList.size() > 0) {
                    bNamePdfs = "lssplprod/" + currentChild.getSchoolid() + "/Notes/Pdfs";
                    for (int p = 0; p < pdfList.size(); p++) {
                        attachModel = pdfList.get(p);
                        // Each PDF is copied from its content URI to a temp file before upload,
                        // and the temp file's name follows a "CHECK" marker in the key.
                        File file = FileUtils.getTempFile(getContext(), attachModel.getPath());
                        if (file != null) {
                            imageKey = "and_" + UUID.randomUUID().toString() + "CHECK" + file.getName();
                            TransferObserver observer = transferUtility.upload(bNamePdfs, imageKey, file);
                            if (selImages == 0) {
                                showDialog();
                                onProgressUpdate(1);
                            }
                            selImages = selImages + 1;
                            transferObserverListener(observer, bNamePdfs, imageKey);

                        } else {
                            // A PDF that cannot be copied is reported by name and dropped from
                            // both counters.
                            AppController.getInstance().setToast("Unable to upload " + FileUtils.getFileName(Uri.parse(attachModel.getPath()), getContext()) + " file");
                            finalImages = finalImages - 1;
                            isPostData = isPostData - 1;
                            if (isPostData == 0) {
                                if (getActivity() != null) {
                                    if (downloadProgress != null) {
                                        if (downloadProgress.isShowing()) {
                                            downloadProgress.dismiss();
                                        }
                                    }
                                    for (int j = 0; j < compressfilesList.size(); j++) {
                                        compressfilesList.get(j).delete();
                                    }
                                    AppController.getInstance().setToast(s3UriList.size() + " file(s) uploaded");
                                    postNote();
                                }
                            }
                        }
                    }
                }

                if (audioList.size() > 0) {
                    bNameAudios = "lssplprod/" + currentChild.getSchoolid() + "/Notes/Audios";
                    for (int a = 0; a < audioList.size(); a++) {
                        AttachModel audioModel = audioList.get(a);
                        FileUtils fileUtils = new FileUtils(getActivity());
                        // The stored audio URI is turned back into a file path, and commas are
                        // removed from its name before it goes into the key.
                        String realPath = fileUtils.getAudioRealPathFromURI(audioModel.getPath());
                        if (realPath != null) {
                            File file = new File(realPath);
                            Uri uri = Uri.parse(realPath);
                            String fileName = uri.getLastPathSegment();
                            fileName = fileName.replace(",", "");

                            imageKey = "and_" + UUID.randomUUID().toString() + "CHECK" + fileName;
                            TransferObserver observer = transferUtility.upload(bNameAudios, imageKey, file);
                            // The dialog opens with the first started upload of this send,
                            // whatever its type.
                            if (selImages == 0) {
                                selImages = selImages + 1;
                                showDialog();
                                onProgressUpdate(1);
                            }
                            transferObserverListener(observer, bNameAudios, imageKey);
                        } else {
                            // A missing audio path lowers isPostData, so postNote still runs once
                            // the count reaches zero.
                            isPostData = isPostData - 1;
                            if (isPostData == 0) {
                                finalImages = finalImages - 1;
                                if (getActivity() != null) {
                                    if (downloadProgress != null) {
                                        if (downloadProgress.isShowing()) {
                                            downloadProgress.dismiss();
                                        }
                                    }
                                    for (int j = 0; j < compressfilesList.size(); j++) {
                                        compressfilesList.get(j).delete();
                                    }
                                    AppController.getInstance().setToast(s3UriList.size() + " file(s) uploaded");
                                    postNote();
                                }
                            }
                        }
                    }
                }
            }

        } else {
            // A text-only reply is posted immediately, with an empty attachment list.
            postNote();
        }
    }


    /**
     * bucketName is the bucket path and objectKey the object key. The bucket path alone
     * decides whether the result is stored as image, pdf or audio, so bNameImages, bNamePdfs and
     * bNameAudios must stay distinct.
     */
    public void transferObserverListener(TransferObserver transferObserver, String bucketName, String objectKey) {

        // Only the COMPLETED state does work: it looks up the object's resource URL, adds it to
        // s3UriList with its type and lowers isPostData. The upload that brings the count to zero
        // runs the same close, delete and post steps as the failure paths in sendDataToS3.
        transferObserver.setTransferListener(new TransferListener() {

            @Override
            public void onStateChanged(int id, TransferState state) {

                // Comparing the state's name string gives the same result as comparing against
                // TransferState.COMPLETED.
                if (state.name().equals("COMPLETED")) {

                    if (bucketName.equals(bNameImages)) {
                        image = s3.getResourceUrl(bNameImages, objectKey);
                        if (image != null) {
                            myUri = Uri.parse(image);
                            attachModel = new AttachModel();
                            attachModel.setPath(image);
                            attachModel.setType("image");
                            s3UriList.add(attachModel);
                            // Example: with 3 attachments and the second one done, 100 / 3 = 33
                            // and 33 × 2 = 66; integer division floors the step first, so three
                            // uploads end at 99.
                            onProgressUpdate(100 / finalImages * s3UriList.size());
                            isPostData = isPostData - 1;
                            if (isPostData == 0) {
                                if (getActivity() != null) {
                                    if (downloadProgress != null) {
                                        if (downloadProgress.isShowing()) {
                                            downloadProgress.dismiss();
                                        }
                                    }
                                    for (int j = 0; j < compressfilesList.size(); j++) {
                                        compressfilesList.get(j).delete();
                                    }
                                    AppController.getInstance().setToast(s3UriList.size() + " file(s) uploaded");
                                    postNote();
                                }
                            }
                        }
                    } else if (bucketName.equals(bNamePdfs)) {
                        // The PDF's resource URL becomes the attachment path, and the upload
                        // counts toward isPostData like the other types.
                        image = s3.getResourceUrl(bNamePdfs, objectKey);

                        if (image != null) {
                            myUri = Uri.parse(image);
                            attachModel = new AttachModel();
                            attachModel.setPath(image);
                            attachModel.setType("pdf");
                            s3UriList.add(attachModel);
                            isPostData = isPostData - 1;
                            if (isPostData == 0) {
                                if (getActivity() != null) {
                                    if (downloadProgress != null) {
                                        if (downloadProgress.isShowing()) {
                                            downloadProgress.dismiss();
                                        }
                                    }
                                    for (int j = 0; j < compressfilesList.size(); j++) {
                                        compressfilesList.get(j).delete();
                                    }
                                    AppController.getInstance().setToast(s3UriList.size() + " file(s) uploaded");
                                    postNote();
                                }
                            }

                        }
                    } else if (bucketName.equals(bNameAudios)) {
                        image = s3.getResourceUrl(bNameAudios, objectKey);

                        if (image != null) {
                            myUri = Uri.parse(image);
                            attachModel = new AttachModel();
                            attachModel.setPath(image);
                            attachModel.setType("audio");
                            s3UriList.add(attachModel);
                            onProgressUpdate(100 / finalImages * s3UriList.size());
                            isPostData = isPostData - 1;
                            if (isPostData == 0) {
                                // In the audio branch the compressed copies are deleted even when
                                // the activity is gone; only the toast and postNote require it.
                                if (downloadProgress != null) {
                                    if (downloadProgress.isShowing()) {
                                        downloadProgress.dismiss();
                                    }
                                }
                                for (int j = 0; j < compressfilesList.size(); j++) {
                                    compressfilesList.get(j).delete();
                                }
                                if (getActivity() != null) {
                                    AppController.getInstance().setToast(s3UriList.size() + " files uploaded");
                                    postNote();
                                }
                            }
                        }
                    }
                }

            }

            // Maps the current file's byte progress onto the share of the bar not yet covered by
            // finished uploads. Example: finalImages 3 with one done gives currentProgress 33;
            // half the bytes sent gives 0.5 × 67 = 33, so the bar shows 66.
            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                if (bytesTotal != 0) {
                    int currentProgress = 100 / finalImages * s3UriList.size();
                    int overallPercentage = (int) (bytesCurrent / (float) bytesTotal * (100 - currentProgress));
                    // A value of exactly 100 is left for the completion handler to report.
                    if (overallPercentage != 100)
                        onProgressUpdate(currentProgress + overallPercentage);
                }
            }

            // A failed upload still counts down, so the note is posted with whatever did upload
            // and the failed file is simply absent from s3UriList.
            @Override
            public void onError(int id, Exception ex) {
                isPostData = isPostData - 1;
                if (isPostData == 0) {
                    if (getActivity() != null) {
                        if (downloadProgress != null) {
                            if (downloadProgress.isShowing()) {
                                downloadProgress.dismiss();
                            }
                        }
                        for (int j = 0; j < compressfilesList.size(); j++) {
                            compressfilesList.get(j).delete();
                        }
                        AppController.getInstance().setToast(s3UriList.size() + " file(s) uploaded");
                        postNote();
                    }
                }
            }

        });
    }

    /**
     * Sends the whole thread back: every existing note of preNoteModel is copied with its
     * attachments, the new Parent note with the uploaded attachments is appended, and the array
     * goes out by PUT with tag "111". Without a stored user profile it only shows a toast.
     */
    private void postNote() {
        JSONObject dataSet = new JSONObject();
        JSONArray noteList = new JSONArray();
        try {
            JSONObject noteObj;

            for (PreviousNoteModel.Note note : preNoteModel.getNote()) {
                noteObj = new JSONObject();
                noteObj.put("_id", note.get_id());
                noteObj.put("noteText", note.getNoteText());
                noteObj.put("id", note.getId());
                noteObj.put("role", note.getRole());
                noteObj.put("acknowledgedTime", note.getAcknowledgedTime());
                // Only Parent notes carry statuscode and the optional from and to dates; notes of
                // other roles are sent without them.
                if (note.getRole().equals("Parent")){
                    noteObj.put("statuscode", note.isStatuscode());
                    if (note.getFrom() != null){
                        noteObj.put("from", note.getFrom());
                    }
                    if (note.getTo() != null){
                        noteObj.put("to", note.getTo());
                    }
                }
                JSONArray attachArray = new JSONArray();
                // Every existing note must have a non-null attachment list, since it is iterated
                // without a check.
                for (PreviousNoteModel.Attachments atch : note.getAttachment()) {
                    JSONObject atcObj = new JSONObject();
                    atcObj.put("type", atch.getType());
                    atcObj.put("path", atch.getPath());
                    attachArray.put(atcObj);
                }
                noteObj.put("attachment", attachArray);
                noteList.put(noteObj);
            }

            if (sp.getuserProfile(getActivity()) != null) {

                JSONObject noteObj1 = new JSONObject();
                noteObj1.put("id", sp.getuserProfile(getActivity()).get_id());
                noteObj1.put("noteText", details.getText().toString());
                noteObj1.put("role", "Parent");
                // acknowledgedTime is epoch milliseconds at send time, the same field the thread
                // is sorted on when shown.
                noteObj1.put("acknowledgedTime", new Date().getTime());
                noteObj1.put("statuscode", false);

                JSONArray attachArray = new JSONArray();
                for (AttachModel atc : s3UriList) {
                    JSONObject atcObj = new JSONObject();
                    atcObj.put("type", atc.getType());
                    atcObj.put("path", atc.getPath());
                    attachArray.put(atcObj);
                }

                noteObj1.put("attachment", attachArray);
                noteList.put(noteObj1);

                dataSet.put("note", noteList);

                // MyProgressDialog is shown again before the request, and notifySuccess or
                // notifyError closes it.
                if (((MainActivity) getActivity()).haveNetworkConnection()) {
                    MyProgressDialog.show(getActivity(), R.string.wait_message);
                    String token = sp.getUserToken(getContext());
                    VolleyService mVolleyService = new VolleyService(this);
                    // The request path carries the student id and note id from preNoteModel, and
                    // the token comes from shared preferences.
                    mVolleyService.tokenBase(Request.Method.PUT, "https://api.notes-service.example/Prod/api/Parentnotes_Edit_Status/" + preNoteModel.getStudentid() + "/" + preNoteModel.get_id(), dataSet, "111", token);
                } else {
                    MyProgressDialog.dismiss();
                    ((MainActivity) getActivity()).showSnack();
                }
            } else {
                MyProgressDialog.dismiss();
                AppController.getInstance().setToast("Something went wrong! Refresh &  Post the Note again");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Closes every dialog this fragment may have open so none outlives its view; upload callbacks
     * that arrive later check getActivity before posting.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        MyProgressDialog.dismiss();
        if (downloadProgress != null) {
            if (downloadProgress.isShowing()) {
                downloadProgress.dismiss();
            }
        }
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
        if (textWithSingleButtonPopup != null) {
            if (textWithSingleButtonPopup.isShowing()) {
                textWithSingleButtonPopup.dismiss();
            }
        }
    }

    /**
     * Creates a new horizontal progress dialog ranging 0 to 100 each time it is called; back can
     * cancel it but an outside touch cannot, and cancelling only hides it while uploads continue.
     */
    private void showDialog() {
        if (getActivity() != null) {
            downloadProgress = new ProgressDialog(getActivity());
            downloadProgress.setMessage("Uploading");
            downloadProgress.setIndeterminate(false);
            downloadProgress.setMax(100);
            downloadProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            downloadProgress.setCancelable(true);
            downloadProgress.setCanceledOnTouchOutside(false);
            downloadProgress.show();
        }
    }

    /**
     * Calls before showDialog has created the dialog are ignored.
     */
    private void onProgressUpdate(int values) {
        if (downloadProgress != null) {
            downloadProgress.setProgress(values);
        }
    }

    /**
     * Explains why deleting is refused when the newest message is not the user's own; the button
     * callback is empty and the popup cannot be cancelled by touch or back.
     */
    private void alertPopup() {
        if (getActivity() != null) {
            String msg = "You can delete only your last message if that is the last one for this note.";
            textWithSingleButtonPopup = new TextWithSingleButtonPopup(getActivity(),msg,  new TextWithSingleButtonPopup.btnClickListener() {
                @Override
                public void onClickBtn() {

                }
            });
            textWithSingleButtonPopup.setCanceledOnTouchOutside(false);
            textWithSingleButtonPopup.setCancelable(false);
            // Showing a dialog on a finishing activity would fail, so the popup is skipped then.
            if (!getActivity().isFinishing()) {
                if (textWithSingleButtonPopup != null) {
                    if (!textWithSingleButtonPopup.isShowing()) {
                        textWithSingleButtonPopup.show();
                    }
                }
            }
        }
    }

    /**
     * Turns each queued URI path into a bucket path and key: the leading slash is dropped,
     * everything before the last slash is the bucket, the rest the key. Example:
     * /root/123/Notes/Images/and_x.jpg gives bucket root/123/Notes/Images and key and_x.jpg. Each
     * delete runs on its own thread, and the list is cleared right after starting them.
     */
    private void deleteDataFromS3() {
        if (deleteFilesList != null && deleteFilesList.size() > 0) {
            for (int j = 0; j < deleteFilesList.size(); j++) {
                if (deleteFilesList.get(j).getPath() != null && !deleteFilesList.get(j).getPath().isEmpty()) {
                    String imagePath = deleteFilesList.get(j).getPath().substring(1, deleteFilesList.get(j).getPath().length());
                    String bucketName = imagePath.substring(0, imagePath.lastIndexOf('/'));
                    String fileName = imagePath.substring(imagePath.lastIndexOf('/') + 1);
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
                        // deleteObject blocks on the network, so it runs off the UI thread.
                        new Thread(() -> {
                            try {
                                s3.deleteObject(bucketName, fileName);
                            } catch (AmazonClientException e) {
                                System.err.println(e.getMessage());
                            }
                        }).start();
                    }
                }
            }
            deleteFilesList.clear();
        }
    }

    /**
     * With more than one note, asks the server to remove only the newest reply by its _id (tag
     * "deleteLR"); with a single note the whole note is deleted (tag "deleteNote"), sending parent
     * and child names and the parent id.
     */
    private void deleteReply() {
        if (getActivity() != null) {
            String token = sp.getUserToken(getContext());
            JSONObject dataSet = new JSONObject();
            if (notesList.size() > 1) {
                try {
                    dataSet.put("schoolid", currentChild.getSchoolid());
                    dataSet.put("_id", preNoteModel.get_id());
                    dataSet.put("noteid", notesList.get(notesList.size() - 1).get_id());
                    if (((MainActivity) getActivity()).haveNetworkConnection()) {
                        MyProgressDialog.show(getActivity(), R.string.wait_message);
                        VolleyService mVolleyService = new VolleyService(this);
                        mVolleyService.tokenBase(Request.Method.PUT, "https://api.notes-service.example/Prod/api/deleteReply", dataSet, "deleteLR", token);
                    } else {
                        ((MainActivity) getActivity()).showSnack();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {

                try {
                    dataSet.put("schoolid", currentChild.getSchoolid());
                    dataSet.put("parentname", sp.getuserProfile(getActivity()).getFirstname());
                    dataSet.put("childname", currentChild.getFirstname());
                    dataSet.put("parentid", sp.getuserProfile(getActivity()).get_id());
                    if (((MainActivity) getActivity()).haveNetworkConnection()) {
                        MyProgressDialog.show(getActivity(), R.string.wait_message);
                        VolleyService mVolleyService = new VolleyService(this);
                        mVolleyService.tokenBase(Request.Method.PUT, "https://api.notes-service.example/Prod/api/Delete_parentnote/" + preNoteModel.get_id(), dataSet, "deleteNote", token);
                    } else {
                        ((MainActivity) getActivity()).showSnack();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Confirmation dialog for deleting the newest message. On Yes, every attachment path of that
     * message is queued in deleteFilesList before deleteReply runs, so the cleanup after
     * notifySuccess knows what to remove.
     */
    private void showDeleteAlert() {
        dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.alert_delete_program);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogTheme;

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        Button dialogButton = dialog.findViewById(R.id.buttonok);
        Button buttonexit = dialog.findViewById(R.id.buttonexit);
        TextView txViewDes = dialog.findViewById(R.id.txview);
        txViewDes.setText("Are you sure, you want to delete the message?");
        dialogButton.setText("Yes");
        dialogButton.setTextColor(getActivity().getResources().getColor(R.color.link_color));
        buttonexit.setText("No");
        buttonexit.setTextColor(getActivity().getResources().getColor(R.color.not_in));
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // notesList is non-empty here because the menu handler opens this dialog only when
                // it has entries.
                PreviousNoteModel.Note note = notesList.get(notesList.size() - 1);
                if (note.getAttachment().size() > 0) {
                    for (PreviousNoteModel.Attachments atch : note.getAttachment()) {
                        deleteFilesList.add(Uri.parse(atch.getPath()));
                    }
                }
                deleteReply();
                dialog.dismiss();
            }
        });

        buttonexit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // The dialog is shown only while the activity is attached and not finishing.
        if (getActivity() != null) {
            if (!getActivity().isFinishing()) {
                dialog.show();
            }
        }
    }


    @Override
    public void onPause() {
        super.onPause();

        // Recording does not continue once the fragment pauses, so the recorder and timer are
        // stopped here. stop() throws IllegalStateException if the recorder never started, and a
        // RuntimeException if no audio was captured yet.
        if (mRecorder != null) {
            try {
                mRecorder.stop();
                mRecorder.release();
            } catch (RuntimeException e) {
                e.printStackTrace();
                mRecorder.release();
                AppController.getInstance().setToast("Error Occurred");
            }
            // Nulling the field lets a later Stop from the overlay skip the recorder.
            mRecorder = null;
        }

        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Counts "pdf" entries in otherAttachList; pickFromPdf accepts a new one while the count is
     * under 2.
     */
    private int getPdfsCount() {
        int pdfsCount = 0;
        for (AttachModel attachModel : otherAttachList) {
            if (attachModel.getType().equals("pdf")) {
                pdfsCount = pdfsCount + 1;
            }
        }
        return pdfsCount;
    }

    /**
     * Counts "audio" entries in otherAttachList; picking or recording accepts a new one while the
     * count is under 2.
     */
    private int getAudiosCount() {
        int audiosCount = 0;
        for (AttachModel attachModel : otherAttachList) {
            if (attachModel.getType().equals("audio")) {
                audiosCount = audiosCount + 1;
            }
        }
        return audiosCount;
    }

    /**
     * Shows the delete action unless one of the note's programs is missing from the child's
     * programs, then binds the click on its action view. The menu must contain menu_delete with an
     * action view.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem mItem = menu.findItem(R.id.menu_delete);
        mItem.setVisible(true);
        ArrayList<String> selItems = new ArrayList<>();

        /**
         * Hides the delete option if any of the note's programs is no longer attached to the child
         */

        for (int i = 0; i < programsList.size(); i++) {
            // Same exact-name check as for the reply bar in onViewCreated, applied to the delete
            // action instead.
            boolean isChildProgExists = false;
            for (int j = 0; j < currentChild.getPrograms().size(); j++) {
                if (currentChild.getPrograms().get(j).getProgramname().equals(programsList.get(i))) {
                    isChildProgExists = true;
                }
            }
            if (!isChildProgExists) {
                mItem.setVisible(false);
                break;
            }
        }
        // An item with an action view receives taps through that view, so the listener is set
        // there rather than on the item.
        mItem.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (notesList.size() > 0) {
                    // Deleting is offered only when the newest note's id equals the signed-in
                    // profile's _id; otherwise alertPopup explains the rule.
                    if (sp.getuserProfile(getActivity()).get_id().equals(notesList.get(notesList.size() - 1).getId())) {
                        showDeleteAlert();
                    } else {
                        alertPopup();
                    }
                }
            }
        });
    }

    /**
     * Shows selItems in a popup list anchored at view, using SelectItemsDialogAdapter in
     * "noteOptions" mode; tapping any row only closes the popup.
     */
    private void setlabelpopup(View view, ArrayList<String> selItems) {
        customPopupWindow = new CustomPopupWindow(getActivity());
        customPopupWindow.initLayout(R.layout.select_items_popup_lay);
        RecyclerView select_items_view = customPopupWindow.getLayout().findViewById(R.id.select_items_view);
        select_items_view.setLayoutManager(new LinearLayoutManager(getActivity()));
        select_items_view.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        SelectItemsDialogAdapter categoryAdapter = new SelectItemsDialogAdapter(getActivity(), selItems,"noteOptions");
        select_items_view.setAdapter(categoryAdapter);
        categoryAdapter.notifyDataSetChanged();


        select_items_view.addOnItemTouchListener(new RecyclerTouchListener(getActivity(), select_items_view, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, int position) {
                customPopupWindow.dismiss();
            }

            @Override
            public void onLongClick(View view, int position) {
            }
        }));
        customPopupWindow.showPopupWindow(view);
    }

    /**
     * This screen does nothing when the video option is chosen.
     */
    @Override
    public void pickVideoFromGallery()
    {

    }

    /**
     * Orders notes by acknowledgedTime compared as text, ignoring case. This follows time order
     * when values have the same length, e.g. "1700000000000" before "1700000005000"; a shorter
     * value such as "999" sorts after "1000".
     */
    public class AcknowledgedTimeComparator implements Comparator<PreviousNoteModel.Note> {
        @Override
        public int compare(PreviousNoteModel.Note o1, PreviousNoteModel.Note o2) {
            return o1.getAcknowledgedTime().compareToIgnoreCase(o2.getAcknowledgedTime());
        }
    }

}
