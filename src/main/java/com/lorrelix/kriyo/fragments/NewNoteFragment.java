/*
 * Builds a parent's note to the child's school and sends it. The user picks one note type from
 * tags fetched from the server, at least one program, and enters text; leave-type notes also need
 * From and To dates. Photos, PDFs and audio clips can be attached, and audio can be recorded in
 * place. On send, each attachment is turned into a local file and uploaded to S3 through
 * TransferUtility. The shared counter isPostData tracks the uploads still open, and whichever step
 * brings it to zero dismisses the upload dialog, deletes the compressed copies and calls postNote,
 * which posts the note JSON with the collected S3 URLs. Server replies return through
 * notifySuccess and notifyError, keyed by the tags "10" for the tag list and "102" for the posted
 * note.
 */
package com.lorrelix.kriyo.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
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
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3Client;
import com.android.volley.NetworkError;
import com.android.volley.Request;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lorrelix.kriyo.R;
import com.lorrelix.kriyo.activities.MainActivity;
import com.lorrelix.kriyo.adapters.NewSelectPhotosDisplayAdapter;
import com.lorrelix.kriyo.adapters.NewSelectedPdfDisplayAdapter;
import com.lorrelix.kriyo.adapters.NoteTypeSelAdapter;
import com.lorrelix.kriyo.adapters.PdfNativeDisplayAdapter;
import com.lorrelix.kriyo.adapters.TagSelectionAdapter;
import com.lorrelix.kriyo.interfaces.AttachmentsDeleteListener;
import com.lorrelix.kriyo.interfaces.AudioRecordListener;
import com.lorrelix.kriyo.interfaces.IResult;
import com.lorrelix.kriyo.interfaces.SelectAttachmentsType;
import com.lorrelix.kriyo.models.AttachModel;
import com.lorrelix.kriyo.models.CustomGallery;
import com.lorrelix.kriyo.models.Details;
import com.lorrelix.kriyo.models.PreviousNoteModel;
import com.lorrelix.kriyo.network.AppController;
import com.lorrelix.kriyo.services.VolleyService;
import com.lorrelix.kriyo.shardpreferences.Shared;
import com.lorrelix.kriyo.utils.AWSUtility;
import com.lorrelix.kriyo.utils.FileUtils;
import com.lorrelix.kriyo.utils.MyProgressDialog;
import com.lorrelix.kriyo.utils.RecyclerTouchListener;
import com.lorrelix.kriyo.utils.SelectAttachmentsClass;
import com.lorrelix.kriyo.views.AudioRecordFloatingView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IResult so VolleyService can hand back responses. Implements SelectAttachmentsType so
 * the attachment menu can call the pickFrom* and recordAudio methods. The host activity is cast to
 * MainActivity throughout and must also implement newNoteAddedListener (see onAttach).
 */
public  class NewNoteFragment  extends Fragment implements IResult, SelectAttachmentsType{
    /**
     * Index 0 to 11 matches the zero-based month of Calendar and DatePicker. Dates are shown as
     * "day Mon year" and are parsed back by looking up the abbreviation here, so the text format
     * and this list must stay in step.
     */
    ArrayList<String> monthNames=new ArrayList<>();
    AWSUtility awsUtility=new AWSUtility();
    /**
     * Photos waiting to be sent, each holding a local file path. The pickers cap this list at five
     * entries.
     */
    ArrayList<AttachModel> attachPhotosList=new ArrayList<>();
    /**
     * PDF and audio entries, typed "pdf" or "audio", whose path is a URI string. The per-type
     * limits are counted from this list.
     */
    private ArrayList<AttachModel> otherAttachList=new ArrayList<>();
    ArrayList<PreviousNoteModel.Attachments> attachPdfList=new ArrayList<>();
    Shared sp = new Shared();
    /**
     * Number of attachments not yet finished. Every completed upload, failed upload or unreadable
     * input subtracts one, and the step that reaches zero is the one that posts the note.
     */
    private int isPostData;
    /**
     * URL and type of each object that finished uploading. postNote turns this list into the
     * note's attachment array.
     */
    ArrayList<AttachModel> s3UriList=new ArrayList<>();
    private newNoteAddedListener mListner;
    /**
     * The request codes below tell apart the results that arrive in onActivityResult.
     */
    private static final int CAMERA_REQUEST = 1888;
    private static final int GALLERY_REQUEST = 2;
    private final int DOCUMENT = 10;
    private final int AUDIO = 3;
    private Dialog attach;
    private CheckBox allPrgCheckBox;
    ArrayList<CustomGallery> alreaySelList = new ArrayList<>();
    private LinearLayout prgCheckLay,leaveTimesL;
    private RecyclerView prgmsView;
    private ArrayList<String> programsList = new ArrayList<>();
    /**
     * Shared by reference with TagSelectionAdapter, which shows these programs as selected. It
     * must hold at least one entry before a note can be sent.
     */
    private ArrayList<String> selPrgmsList = new ArrayList<>();
    private TagSelectionAdapter prgSelectionAdapter;
    private AttachModel attachModel;
    /**
     * Compressed image copies made for upload. They are deleted once all uploads are settled.
     */
    private ArrayList<File> compressfilesList = new ArrayList<>();
    private ProgressDialog downloadProgress;
    /**
     * Maps a gallery bucket to the image paths chosen from it. It is handed to the multi-pick
     * screen so that screen can show what is already chosen. Camera shots are added under one
     * fixed key.
     */
    private HashMap<String,ArrayList<String>> selGalleryMap = new HashMap<>();
    private TextInputEditText etMsg;
    private TextInputEditText etTo;
    private TextInputEditText etFrom;
    private ImageView attachIcon;
    private RecyclerView attachOthersView;
    private RecyclerView attachPhotosView;
    private Button btnSend;
    private NewSelectPhotosDisplayAdapter attachAdapter;
    TransferUtility transferUtility;
    AmazonS3Client s3;
    private NewSelectedPdfDisplayAdapter otherAttachDisplayAdapter;
    String studentid;
    String schoolid;
    Details currentChild;
    FragmentManager fm;
    /**
     * The three bucket paths are built per school in sendDataToS3. The upload listener also
     * compares against them to decide the attachment type.
     */
    private String bNameImages;
    private String bNamePdfs;
    private String bNameAudios;
    Uri mCapturedImageURI;
    String image ;
    private Dialog dateDialog;
    private TextView schoolName;
    private PdfNativeDisplayAdapter pdfNativeDisplayAdapter;
    /**
     * Last values confirmed in the date dialog.
     */
    int sYear,sMonth,sDay;
    private ArrayList<String> tagsModelList = new ArrayList<>();
    /**
     * Holds at most one tag, because a tap replaces the selection. Index 0 is the note type that
     * gets sent.
     */
    private ArrayList<String> selTagsList = new ArrayList<>();
    private NoteTypeSelAdapter noteTypeAdapter;
    private RecyclerView noteTypesView;
    private TextView defaulText;

    private AudioRecordFloatingView audioRecordFloatingView;
    /**
     * The live recorder and its elapsed-time ticker. Both are released in the recording panel's
     * Stop callback or in onPause.
     */
    private MediaRecorder mRecorder;
    private CountDownTimer timer;

    int statuscode;
    Uri myUri;
    private String cameraOutputPath;
    /**
     * Divisor for the upload progress percentage. It starts at the attachment count and drops by
     * one for each input that cannot be read.
     */
    private int finalImages;
    /**
     * Object key of the most recently started upload. Each listener receives its own key as a
     * parameter, so overwriting this field does not affect uploads already running.
     */
    String imageKey;

    /**
     * Reads the current child from Shared and builds the month table. It creates the S3 client and
     * the upload utility, then fills the program names from the child's programs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentChild = sp.getCurrentChiled(getActivity());
        schoolid = currentChild.getSchoolid();
        studentid = currentChild.get_id();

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

        // One client and one TransferUtility per fragment instance; every upload in sendDataToS3
        // goes through them.
        s3 = awsUtility.credentialsProvider(getActivity());
        transferUtility = new TransferUtility(s3, getActivity().getApplicationContext());
        programsList.clear();
        if (currentChild !=null){
            if (currentChild.getPrograms()!=null){
                if (currentChild.getPrograms().size()>0){
                    for (Details.Programs programs:currentChild.getPrograms()){
                        programsList.add(programs.getProgramname());
                    }
                }
            }
        }
        // With exactly one program it is selected up front. The "all programs" row stays hidden in
        // that case, so the note can be sent without tapping a program.
        if (programsList.size()==1) selPrgmsList.add(programsList.get(0));
        // Sorts case-insensitively, so "art", "Music" and "science" keep that order instead of
        // putting capitals first.
        if (programsList.size()>1){
            Collections.sort(programsList, new Comparator<String>() {
                @Override
                public int compare(String text1, String text2) {
                    return text1.compareToIgnoreCase(text2);
                }
            });
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.parent_new_note,container,false);
    }
    /**
     * Sets up the host activity's toolbar and drawer, binds the views, and requests tags only if
     * none are cached. It then wires the attachment lists, the program and note-type grids, the
     * date fields and the send button.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getActivity()!= null) {
            // Locks the screen to portrait and hides the host's bottom navigation, child selector
            // and notification icon while the note is being composed.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            ((MainActivity) getActivity()).lockDrawer();
            ((MainActivity) getActivity()).bnve.setVisibility(View.GONE);
            ((MainActivity) getActivity()).centerTitle.setText("New Note");
            ((MainActivity) getActivity()).childImage.setVisibility(View.VISIBLE);
            ((MainActivity) getActivity()).centerTitle.setVisibility(View.VISIBLE);
            ((MainActivity) getActivity()).childSelLay.setVisibility(View.GONE);
            ((MainActivity) getActivity()).imgNoti.setVisibility(View.GONE);
        }
        initView(view);
        // tagsModelList is a fragment field, so it survives view recreation; returning to this
        // screen does not fetch the tags again.
        if (tagsModelList.size()==0) callTagsApi();
        schoolName.setText(currentChild.getSchoolname());
        attachPhotosView = view.findViewById(R.id.attach_list_photos);
        // Deleting a photo only removes it from attachPhotosList. selGalleryMap is brought back in
        // line later, in pickFromGallery.
        this.attachAdapter = new NewSelectPhotosDisplayAdapter(getActivity(), attachPhotosList, new AttachmentsDeleteListener() {
            @Override
            public void onDelete(AttachModel attachModel) {
                    attachPhotosList.remove(attachModel);
                    attachAdapter.notifyDataSetChanged();
            }
        });
        attachPhotosView.setVisibility(View.VISIBLE);
        attachPhotosView.setHasFixedSize(true);
        // Photo thumbnails are laid out four per row.
        attachPhotosView.setLayoutManager(new GridLayoutManager(getActivity(),4));
        attachPhotosView.setAdapter(this.attachAdapter);

        attachOthersView =  view.findViewById(R.id.attach_list_others);
        attachOthersView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        attachOthersView.setLayoutManager(layoutManager);


        this.otherAttachDisplayAdapter = new NewSelectedPdfDisplayAdapter(getActivity(), this.otherAttachList, new AttachmentsDeleteListener() {
            @Override
            public void onDelete(AttachModel attachModel) {
                if (attachModel!=null){
                    otherAttachList.remove(attachModel);
                    otherAttachDisplayAdapter.notifyDataSetChanged();
                }
            }
        });
        attachOthersView.setAdapter(this.otherAttachDisplayAdapter);

        // Both lists can already hold items when the view is recreated, so each list is shown or
        // hidden according to its current contents.
        attachAdapter.notifyDataSetChanged();
        otherAttachDisplayAdapter.notifyDataSetChanged();

        if (attachPhotosList.size()>0){
            attachPhotosView.setVisibility(View.VISIBLE);
        }
        else {
            attachPhotosView.setVisibility(View.GONE);
        }
        if (otherAttachList.size()>0){
            attachOthersView.setVisibility(View.VISIBLE);
        }
        else {
            attachOthersView.setVisibility(View.GONE);
        }
        // The "select all" row only matters when there is more than one program to choose from.
        if (programsList.size()>1)
            prgCheckLay.setVisibility(View.VISIBLE);
        else
            prgCheckLay.setVisibility(View.GONE);
        prgmsView.setNestedScrollingEnabled(false);
        prgmsView.setLayoutManager(new GridLayoutManager(getActivity(),2));
        prgSelectionAdapter = new TagSelectionAdapter(getContext(),programsList,selPrgmsList,0);
        prgmsView.setAdapter(prgSelectionAdapter);
        prgSelectionAdapter.notifyDataSetChanged();

        noteTypesView.setNestedScrollingEnabled(false);
        noteTypesView.setLayoutManager(new GridLayoutManager(getActivity(),2));
        noteTypeAdapter = new NoteTypeSelAdapter(getContext(),tagsModelList,selTagsList);
        noteTypesView.setAdapter(noteTypeAdapter);
        noteTypeAdapter.notifyDataSetChanged();

        // A tap replaces the chosen note type. Any tag whose text contains "Leave" or "leave",
        // such as "Sick Leave", shows the From and To fields; "LEAVE" would not match.
        noteTypesView.addOnItemTouchListener(new RecyclerTouchListener(getActivity(),noteTypesView, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, int position) {
                // A position of -1 means the touch did not land on an item.
                if (position!=-1){
                    selTagsList.clear();
                    selTagsList.add(tagsModelList.get(position));
                    noteTypeAdapter.setSelectedData(selTagsList);
                    if (selTagsList.get(0).contains("Leave")|| selTagsList.get(0).contains("leave"))
                        leaveTimesL.setVisibility(View.VISIBLE);
                    else
                        leaveTimesL.setVisibility(View.GONE);
                }
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));

        // A tap toggles one program. The "all" checkbox is kept in sync: with three programs,
        // adding the third to two already chosen ticks it, and removing any one unticks it.
        prgmsView.addOnItemTouchListener(new RecyclerTouchListener(getActivity(), prgmsView, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, int position) {
                if (position != -1) {
                    if (!selPrgmsList.contains(programsList.get(position))){
                        selPrgmsList.add(programsList.get(position));
                    }
                    else {
                        selPrgmsList.remove(programsList.get(position));
                    }
                    prgSelectionAdapter.setSelectedData(selPrgmsList);
                    if (selPrgmsList.size() == programsList.size()) {
                        allPrgCheckBox.setChecked(true);
                    } else {
                        allPrgCheckBox.setChecked(false);
                    }
                }

            }

            @Override
            public void onLongClick(View view, int position) {
            }
        }));

        // The row switches between selecting every program and selecting none, based on the
        // checkbox state before the tap.
        prgCheckLay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (allPrgCheckBox.isChecked()){
                    selPrgmsList.clear();
                    allPrgCheckBox.setChecked(false);
                }
                else {
                    selPrgmsList.clear();
                    selPrgmsList.addAll(programsList);
                    allPrgCheckBox.setChecked(true);
                }
                prgSelectionAdapter.setSelectedData(selPrgmsList);
            }
        });

        // SelectAttachmentsClass shows the attachment menu. The chosen option comes back through
        // the SelectAttachmentsType methods of this fragment.
        attachIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity()!=null) {
                    new SelectAttachmentsClass().setViewAt(getActivity(), view, 1, NewNoteFragment.this);
                }
            }
        });

        // Reacting only to ACTION_UP opens the dialog once per tap. Returning false leaves normal
        // touch handling to the field.
        etFrom.setOnTouchListener( (v, event)-> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                setDate(etFrom,0);
            }
            return false;
        });

        etTo.setOnTouchListener( (v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                setDate(etTo,1);
            }
            return false;
        });

        // The checks run in order: note type, program, message, then leave dates. Only the first
        // check that fails shows its toast, and the upload starts only when all of them pass.
        btnSend.setOnClickListener(v -> {
            if (selTagsList.size()>0){
                if (selPrgmsList.size()>0){
                    if (etMsg.getText().toString().trim().length()!=0){

                        if (selTagsList.get(0).contains("Leave")|| selTagsList.get(0).contains("leave")) {
                            if (etFrom.getText().toString().trim().length() != 0 && etTo.getText().toString().trim().length() != 0) {
                                AppController.getInstance().trackEvent("Post New Note");
                                // This blocking dialog stays up through the upload and post. It is
                                // dismissed in notifySuccess, in notifyError, or in postNote's
                                // offline branch.
                                MyProgressDialog.show(getActivity(),R.string.wait_message);
                                sendDataToS3();
                            } else {
                                if (etFrom.getText().toString().trim().length() == 0 && etTo.getText().toString().trim().length() == 0)
                                    AppController.getInstance().setToast("Enter 'From' and 'To' dates");
                                else if (etFrom.getText().toString().trim().length() == 0)
                                    AppController.getInstance().setToast("Enter 'From' date");
                                else
                                    AppController.getInstance().setToast("Enter 'To' date");
                            }
                        }
                        else {
                            AppController.getInstance().trackEvent("Post New Note");
                            MyProgressDialog.show(getActivity(),R.string.wait_message);
                            sendDataToS3();
                        }
                    }
                    else  AppController.getInstance().setToast("Enter details");
                }
                else  AppController.getInstance().setToast("Select atleast one Program");
            }
            else AppController.getInstance().setToast("Select a Note Type");
        });

    }

    /**
     * Posts the school id and the tag group name with the user token. The reply comes back to
     * notifySuccess or notifyError under tag "10". Without a network connection the host's
     * snackbar is shown instead.
     */
    private void callTagsApi() {
        JSONObject paramsObject = new JSONObject();
        currentChild = sp.getCurrentChiled(getActivity());
        String token=sp.getUserToken(getActivity());
        try {
            paramsObject.put("schoolid",currentChild.getSchoolid());
            paramsObject.put("tagName","ParentNotes");
            if (((MainActivity) getActivity()).haveNetworkConnection()) {
                VolleyService mVolleyService = new VolleyService(this);
                mVolleyService.tokenBase(Request.Method.POST, "https://api.notes-backend.example/Prod/api/Add_tags", paramsObject, "10", token); // tag "10" for getting tags list for note
            } else {
                ((MainActivity) getActivity()).showSnack();
            }
        }catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts one upload per attachment, or posts the note at once when there are none. Both
     * counters begin at the total number of attachments. Any attachment that cannot be turned into
     * a file is subtracted right away. For example, with two photos and one PDF, isPostData starts
     * at 3; if one photo fails to compress it drops to 2, and the two remaining COMPLETED
     * callbacks bring it to zero and post the note.
     */
    private void sendDataToS3() {
        compressfilesList.clear();
        s3UriList.clear();
        isPostData=attachPhotosList.size()+otherAttachList.size();
        finalImages = attachPhotosList.size()+otherAttachList.size();


        if (attachPhotosList.size()>0 || otherAttachList.size()>0 ) {
            // Counts uploads actually started across all three kinds, so only the first one opens
            // the progress dialog.
            int index=0;

            if (attachPhotosList.size()>0) {
                // Bucket path is a fixed prefix, then the school id, then "/Notes/Images".
                bNameImages = "lssplprod/" + schoolid + "/Notes/Images";
                for (int i = 0; i < attachPhotosList.size(); i++) {
                    attachModel = attachPhotosList.get(i);
                    FileUtils fileUtils = new FileUtils(getActivity());
                    if (attachModel.getPath() != null) {
                        // Uploads a compressed copy rather than the original. A null result means
                        // the photo is skipped.
                        String filePath = fileUtils.compressImage(attachModel.getPath());
                        if (filePath != null) {
                            Uri uri = Uri.parse(attachModel.getPath());
                            String imageName = uri.getLastPathSegment();
                            // The random UUID keeps keys distinct when two photos share a file
                            // name. The name is URL-encoded before being appended.
                            imageKey = "and_" + UUID.randomUUID().toString() + URLEncoder.encode(imageName);
                            File file = new File(filePath);
                            TransferObserver observer = transferUtility.upload(bNameImages, imageKey, file);
                            // Opens the shared progress dialog at 1% for the first upload only.
                            if (index == 0) {
                                showDialog();
                                onProgressUpdate(1);
                            }
                            index++;
                            // Only these compressed image copies are queued for deletion when
                            // uploads finish.
                            compressfilesList.add(file);
                            transferObserverListener(observer,bNameImages,imageKey);
                        }
                        else {
                            // An unreadable photo drops out of both counters, so progress is
                            // divided among the files that remain.
                            finalImages=finalImages-1;
                            isPostData=isPostData-1;
                            // If this skipped item was the last one outstanding, no upload
                            // callback will come, so the finishing steps run here.
                            if (isPostData==0) {
                                if (getActivity() != null) {
                                    if (downloadProgress != null)
                                        if (downloadProgress.isShowing())
                                            downloadProgress.dismiss();
                                    for (int j = 0; j < compressfilesList.size(); j++) {
                                        File file = compressfilesList.get(j);
                                        file.delete();
                                    }
                                    // Reports how many files reached S3 so far, which can be fewer
                                    // than were attached.
                                    AppController.getInstance().setToast(s3UriList.size() + " file(s) uploaded");
                                    postNote();
                                }
                            }
                        }
                    }
                    else {
                        // A photo with no path is handled like one that failed to compress.
                        finalImages=finalImages-1;
                        isPostData=isPostData-1;
                        if (isPostData==0) {
                            if (getActivity() != null) {
                                if (downloadProgress != null)
                                    if (downloadProgress.isShowing())
                                        downloadProgress.dismiss();
                                for (int j = 0; j < compressfilesList.size(); j++) {
                                    File file = compressfilesList.get(j);
                                    file.delete();
                                }
                                AppController.getInstance().setToast(s3UriList.size() + " file(s) uploaded");
                                postNote();
                            }
                        }
                    }
                }
            }

            // Splits the other attachments by type. Entries typed neither "pdf" nor "audio" are
            // not uploaded.
            if (otherAttachList.size()>0) {
                ArrayList<AttachModel> pdfList = new ArrayList<>();
                ArrayList<AttachModel> audiosList = new ArrayList<>();
                for (AttachModel otherModel : otherAttachList) {
                    if (otherModel.getType().equals("pdf")) {
                        pdfList.add(otherModel);
                    }
                    else if (otherModel.getType().equals("audio")) {
                        audiosList.add(otherModel);
                    }
                }
                if (pdfList.size()>0){
                    bNamePdfs = "lssplprod/" + schoolid + "/Notes/Pdfs";
                    for (int i=0;i<pdfList.size();i++){
                        attachModel =pdfList.get(i);
                        // Resolves the picked URI to a local File; null means it could not be
                        // read, and the item is subtracted.
                        File file = FileUtils.getTempFile(getContext(), attachModel.getPath());
                        if (file == null) {
                            isPostData=isPostData-1;
                            finalImages=finalImages-1;
                            if (isPostData==0) {
                                if (getActivity() != null) {
                                    if (downloadProgress != null)
                                        if (downloadProgress.isShowing())
                                            downloadProgress.dismiss();
                                    for (int j = 0; j < compressfilesList.size(); j++) {
                                        File file1 = compressfilesList.get(j);
                                        file1.delete();
                                    }
                                    AppController.getInstance().setToast(s3UriList.size() + " file(s) uploaded");
                                    postNote();
                                }
                            }
                        }
                        else {
                            // The key holds the UUID, a "CHECK" marker and the file name.
                            imageKey = "and_"+UUID.randomUUID().toString()+ "CHECK"  +file.getName();
                            TransferObserver observer = transferUtility.upload(bNamePdfs, imageKey, file);
                            if (index==0) {
                                showDialog();
                                onProgressUpdate(1);
                            }
                            index++;
                            transferObserverListener(observer,bNamePdfs,imageKey);
                        }
                    }
                }
                if (audiosList.size()>0){
                    bNameAudios = "lssplprod/" + schoolid + "/Notes/Audios";
                    for (int i=0;i<audiosList.size();i++){
                        AttachModel model =audiosList.get(i);
                        FileUtils fileUtils=new FileUtils(getActivity());
                        // Converts the stored URI string into a file path. A null path means the
                        // clip is skipped.
                        String newPath=fileUtils.getAudioRealPathFromURI(model.getPath());
                        if (newPath==null){
                            isPostData=isPostData-1;
                            if (isPostData==0) {
                                finalImages=finalImages-1;
                                if (getActivity() != null) {
                                    if (downloadProgress != null)
                                        if (downloadProgress.isShowing())
                                            downloadProgress.dismiss();
                                    for (int j = 0; j < compressfilesList.size(); j++) {
                                        File file = compressfilesList.get(j);
                                        file.delete();
                                    }
                                    AppController.getInstance().setToast(s3UriList.size() + " file(s) uploaded");
                                    postNote();
                                }
                            }
                        }
                        else {
                            File file=new File(newPath);
                            Uri uri = Uri.parse(newPath);
                            // Commas are stripped from the file name before it goes into the
                            // object key.
                            String fileName = uri.getLastPathSegment().replace(",","");

                            imageKey = "and_" + UUID.randomUUID().toString() + "CHECK" + fileName;
                            TransferObserver observer = transferUtility.upload(bNameAudios, imageKey, file);

                            if (index==0) {
                                showDialog();
                                onProgressUpdate(1);
                            }
                            index++;
                            transferObserverListener(observer,bNameAudios,imageKey);
                        }
                    }
                }
            }
        }
        else {
            // With no attachments, the note is posted straight away with an empty attachment
            // array.
            postNote();
        }
    }

    /**
     * Builds the note request. It has type, schoolid, studentid, a programs array, and a
     * one-element note array. That element carries the user id, the text, the uploaded
     * attachments, the role and, for leave notes, the from and to dates. It posts under tag "102"
     * with the user token.
     */
    private void postNote() {
        JSONObject jsonObject = new JSONObject();
        try {
            // selTagsList.get(0) is the note type; send is only enabled once a tag is chosen.
            jsonObject.put("type", selTagsList.get(0));
            jsonObject.put("schoolid", schoolid);
            jsonObject.put("studentid", studentid);

            JSONArray pgmArray=new JSONArray();
            for (String pgmName:selPrgmsList){
                pgmArray.put(pgmName);
            }
            jsonObject.put("programs",pgmArray);

            JSONArray jsonArray = new JSONArray();
            JSONObject noteObj = new JSONObject();
            // The note author is the stored user profile, not the child.
            noteObj.put("id",sp.getuserProfile(getActivity()).get_id());
            // The text is sent as typed. Trimming was used only to check that it was not blank.
            noteObj.put("noteText",etMsg.getText().toString());

            JSONArray jsonArray1 = new JSONArray();
            if (s3UriList.size()>0) {
                for (AttachModel model : s3UriList) {
                    JSONObject jsonObject1 = new JSONObject();
                    // Each entry is the S3 URL and its type ("image", "pdf" or "audio").
                    jsonObject1.put("path",model.getPath());
                    jsonObject1.put("type",model.getType());
                    jsonArray1.put(jsonObject1);
                }
            }
            noteObj.put("attachment",jsonArray1);
            noteObj.put("role","Parent");
            if (selTagsList.get(0).contains("Leave")|| selTagsList.get(0).contains("leave")) {
                // Dates go out in the displayed form, such as "7 Mar" followed by the year.
                noteObj.put("from", etFrom.getText().toString());
                noteObj.put("to", etTo.getText().toString());
            }
            jsonArray.put(noteObj);
            jsonObject.put("note",jsonArray);
            if (getActivity()!=null) {
                if (((MainActivity) getActivity()).haveNetworkConnection()) {

                    String token=sp.getUserToken(getContext());
                    VolleyService mVolleyService = new VolleyService(this);
                    mVolleyService.tokenBase(Request.Method.POST, "https://api.notes-backend.example/Prod/api/parentnote_To_School", jsonObject, "102",token);
                } else {
                    // Offline, no callback will come, so the wait dialog is closed here.
                    MyProgressDialog.dismiss();
                    ((MainActivity) getActivity()).showSnack();
                }
            }
        }catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a date picker for From (type 0) or To (type 1). Before accepting the picked date it
     * checks it against the other field. Accepted dates are written into the field as "day Mon
     * year".
     */
    @SuppressLint("ClickableViewAccessibility")
    private void date_dialog(int year, int monthOfYear, int dayOfMonth, int type) {
        if (getActivity()!=null) {
            dateDialog = new Dialog(getActivity());
            if (dateDialog.getWindow() != null)
                dateDialog.getWindow().setBackgroundDrawable(new
                        ColorDrawable(Color.TRANSPARENT));
            dateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dateDialog.setCanceledOnTouchOutside(true);
            dateDialog.setContentView(R.layout.date_dialog);
            Button done = dateDialog.findViewById(R.id.done_textView);
            Button cancel = dateDialog.findViewById(R.id.cancel_textview);
            DatePicker datePicker = dateDialog.findViewById(R.id.dialog_date_datePicker);
            // The minimum is one second before now, so today can be picked but earlier days
            // cannot.
            datePicker.setMinDate(System.currentTimeMillis() - 1000);
            datePicker.updateDate(year, monthOfYear, dayOfMonth);

            // Reads the picker on the first touch event the button receives, then dismisses the
            // dialog.
            done.setOnTouchListener((v, event) -> {
                int day = datePicker.getDayOfMonth();
                int month = datePicker.getMonth();
                int pickedYear = datePicker.getYear();

                sDay = day;
                sMonth = month;
                sYear = pickedYear;

                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
                // For example, day 7 with month index 2 is displayed as "7 Mar" followed by the
                // year.
                String actualDate = (String.valueOf(day)) + " " + monthNames.get(month) + " " + (String.valueOf(pickedYear));
                if (type==0){
                    if (etTo.getText().toString().trim().length()!=0){
                        // Rebuilds the other field's date as d/M/yyyy from the month's index in
                        // monthNames. For example, "5 Mar" gives "5/3/" plus the year, which sdf
                        // can compare with the newly picked date.
                        String s[]=etTo.getText().toString().split(" ");
                        String date = s[0]; // in string 04
                        String monthSel = s[1]; // current month selected in textView
                        String yearSel = s[2]; // current year selected in textView
                        String defStr = date + "/" + (monthNames.indexOf(monthSel) + 1) + "/" + yearSel;
                        // DatePicker months are zero-based, so one is added to match the month
                        // index lookup above.
                        String finalStr = day + "/" + (month +1) + "/" + pickedYear;
                        Date date1,date2;
                        try {
                            date1 = sdf.parse(defStr);
                            date2 = sdf.parse(finalStr);
                            // A From date after the existing To date is rejected, and equal dates
                            // are accepted. With To on the 10th, picking the 12th shows the toast,
                            // while the 10th is written.
                            if (date2.after(date1))
                                AppController.getInstance().setToast("'To' date should not be less than 'From' date");
                            else
                                etFrom.setText(actualDate);
                        } catch (ParseException e1) {
                            e1.printStackTrace();
                        }
                    }
                    else etFrom.setText(actualDate);
                }
                else {
                    // Mirror case for the To field, compared against the existing From date.
                    if (etFrom.getText().toString().trim().length()!=0){
                        String s[]=etFrom.getText().toString().split(" ");
                        String date = s[0]; // in string 04
                        String monthSel = s[1]; // current month selected in textView
                        String yearSel = s[2]; // current year selected in textView
                        String defStr = date + "/" + (monthNames.indexOf(monthSel) + 1) + "/" + yearSel;
                        String finalStr = day + "/" + (month +1) + "/" + pickedYear;
                        Date date1,date2;
                        try {
                            date1 = sdf.parse(defStr);
                            date2 = sdf.parse(finalStr);
                            // Rejected when the existing From date falls after the new To date.
                            // The same day is allowed.
                            if (date1.after(date2))
                                AppController.getInstance().setToast("'To' date should not be less than 'From' date");
                            else
                                etTo.setText(actualDate);
                        } catch (ParseException e1) {
                            e1.printStackTrace();
                        }
                    }
                    else etTo.setText(actualDate);
                }

                dateDialog.dismiss();
                return false;
            });

            cancel.setOnTouchListener( (v, event) -> {
                dateDialog.dismiss();
                return false;
            });
            // Skips showing when the activity is finishing, since the dialog would have no live
            // window.
            if (getActivity()!=null){
                if (!getActivity().isFinishing()) {
                    dateDialog.show();
                }
            }
        }
    }

    /**
     * Binds the views used by the form. The recording panel stays hidden until recordAudio shows
     * it.
     */
    private void initView(View view) {
        schoolName = view.findViewById(R.id.school_name);
        leaveTimesL = view.findViewById(R.id.leave_times_layout);
        etFrom = view.findViewById(R.id.et_from);
        etTo = view.findViewById(R.id.et_to);
        prgCheckLay = view.findViewById(R.id.prg_all_check_lay);
        allPrgCheckBox = view.findViewById(R.id.prg_all_check);
        prgmsView = view.findViewById(R.id.prg_view);
        etMsg = view.findViewById(R.id.message_txt);
        attachIcon = view.findViewById(R.id.attach_icon);
        attachOthersView = view.findViewById(R.id.attach_list_others);
        attachPhotosView = view.findViewById(R.id.attach_list_photos);
        audioRecordFloatingView = view.findViewById(R.id.audio_record_view);
        audioRecordFloatingView.setVisibility(View.GONE);
        btnSend = view.findViewById(R.id.done_btn);
        noteTypesView = view.findViewById(R.id.note_types_view);
        defaulText = view.findViewById(R.id.default_text);
        defaulText.setText("No tags are added by school yet");
    }

    /**
     * Launches the camera while fewer than five photos are attached. On Android Q and later, the
     * output is a new MediaStore Downloads row, and its real path is resolved in onActivityResult.
     * On older versions, the image file is created directly under the public Downloads folder, and
     * cameraOutputPath is set here.
     */
    @Override
    public void pickFromCamera() {
        if (getActivity()!= null) {
            if (attachPhotosList.size() < 5) {
                Intent cameraIntent;
                if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q) {
                    cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    ContentResolver resolver = getActivity().getContentResolver();
                    ContentValues values = new ContentValues();
                    // A millisecond timestamp keeps each capture's file name distinct.
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME,"K_Img_"+new Date().getTime()+".jpg");
                    values.put(MediaStore.MediaColumns.MIME_TYPE,"image/jpeg");
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH,Environment.DIRECTORY_DOWNLOADS + File.separator+"LittleBees"+File.separator+"LittleBeesImages");
                    mCapturedImageURI = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI,values);
                    // EXTRA_OUTPUT together with the write grant lets the camera app write the
                    // full-size image to this URI.
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,mCapturedImageURI);
                    cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    try {
                        startActivityForResult(cameraIntent, CAMERA_REQUEST);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
                else {
                    cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                    // Create a media folder if it does not exist.
                    File mediaStorageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                    mediaStorageDir = new File(mediaStorageDir.getAbsolutePath(), "LittleBees");
                    mediaStorageDir.mkdirs();

                    // Create a media file name/ path.
                    File file = new File(mediaStorageDir.getAbsolutePath(), "LittleBeesImages");
                    if (!file.exists())
                        file.mkdirs();
                    File image = new File(file, "K_Img_" + new Date().getTime() + ".jpg");
                    cameraOutputPath = image.getAbsolutePath();
                    // The authority string must match a FileProvider declared in the manifest, or
                    // getUriForFile throws.
                    mCapturedImageURI = FileProvider.getUriForFile(getActivity(), "com.lorrelix.littlebees.fileprovider", image);
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);
                    cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    try {
                        startActivityForResult(cameraIntent, CAMERA_REQUEST);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }

            } else {
                AppController.getInstance().setToast("Maximum limit is 5 photos");
            }
        }
    }


    /**
     * Before opening the multi-picker, prunes selGalleryMap to the paths still in
     * attachPhotosList, because deleting from the grid does not touch the map. If bucket A holds
     * paths a and b and b was deleted, A keeps only a. A bucket left empty is removed altogether.
     */
    @Override
    public void pickFromGallery() {
        if (attachPhotosList.size() < 5) {
            if (attachPhotosList.size()!=0){
                ArrayList<String> toCheckList = new ArrayList<>();
                for (Map.Entry<String, ArrayList<String>> entry : selGalleryMap.entrySet()) { // for each key (bucket) i
                    // Iterates over a copy so that removing from the entry's own list does not
                    // skip elements.
                    ArrayList<String> imagesList = new ArrayList<>();
                    imagesList.addAll(entry.getValue());
                    for (int i = 0; i < imagesList.size(); i++) {
                        boolean isFound = false;
                        for (int j = 0; j < attachPhotosList.size(); j++) {
                            if (imagesList.get(i).equals(attachPhotosList.get(j).getPath())) {
                                isFound = true;
                                break;
                            }
                        }
                        if (!isFound) {
                            entry.getValue().remove(imagesList.get(i));
                            if (entry.getValue().size()==0) {
                                toCheckList.add(entry.getKey());
                            }
                        }
                    }
                }
                // Keys are removed after the loop, because removing them while iterating entrySet
                // would throw ConcurrentModificationException.
                if (toCheckList.size()>0){
                    for (String key : toCheckList) {
                        selGalleryMap.remove(key);
                    }
                }
            }
            else {
                // No photos attached means nothing should be shown as preselected.
                if (!selGalleryMap.isEmpty())
                    selGalleryMap.clear();
            }
            // The activity handling this action gets the current selection and a cap of five. It
            // returns the full new selection under "selMap".
            Intent intent = new Intent("kriyo.ACTION_IMAGE_MULTIPLE_PICK");
            intent.putExtra("selMap",selGalleryMap);
            intent.putExtra("maxLimit", 5);
            try {
                startActivityForResult(intent, GALLERY_REQUEST);
            }catch (Exception e){
                e.printStackTrace();
            }
        } else {
            AppController.getInstance().setToast("Maximum limit is 5 photos");
        }
    }

    /**
     * Opens the system document picker for one local PDF while fewer than two PDFs are attached.
     */
    @Override
    public void pickFromPdf() {
        if (getPdfsCount()< 2){
            Intent pdfIntent;
            try {
                pdfIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                pdfIntent.setType("application/pdf");
                pdfIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                pdfIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(pdfIntent, DOCUMENT);
            } catch (ActivityNotFoundException activityNotFoundException) {
                AppController.getInstance().setToast("No activity found");
            }
        }
        else AppController.getInstance().setToast("Maximum limit is 2 PDFs");
    }

    /**
     * Opens an audio picker over external media while fewer than two audio clips are attached.
     */
    @Override
    public void pickFromAudio() {
        if (getAudiosCount()< 2){
            try {
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
                intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                startActivityForResult(intent, AUDIO);
            } catch (ActivityNotFoundException activityNotFoundException) {
                AppController.getInstance().setToast("No activity found");
            }
        }
        else AppController.getInstance().setToast("Maximum limit is 2 Audios");
    }

    /**
     * Prepares a recording destination, shows the floating recorder panel, and lets the panel's
     * Start and Stop callbacks drive MediaRecorder. On Android Q and later the output is a
     * writable descriptor on a new MediaStore Downloads row; on older versions it is a file under
     * the public Downloads folder. A finished clip is added as an "audio" attachment if it is
     * under 10 MiB.
     */
    @SuppressLint({"WrongConstant", "SetTextI18n"})
    @Override
    public void recordAudio() {
        if (getAudiosCount()< 2){
            File audioFile = null;
            ParcelFileDescriptor outFileDisc = null;
            Uri audioUri;
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q) {
                ContentResolver resolver  = getActivity().getContentResolver();
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, "K_Audio_" + new Date().getTime() + ".M4A");
                values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/M4A");
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + File.separator + "LittleBees" + File.separator + "LittleBeesAudios");
                audioUri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);

                try {
                    if (audioUri != null)
                        outFileDisc = getActivity().getContentResolver().openFileDescriptor(audioUri, "w");
                }catch (FileNotFoundException e){
                    e.printStackTrace();
                }
                // Without a row to write to there is nothing to record into.
                if (outFileDisc == null) {
                    AppController.getInstance().setToast("Error Occurred");
                    return;
                }
            }
            else {
                // Create a media folder if it does not exist.
                File mediaStorageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                mediaStorageDir = new File(mediaStorageDir.getAbsolutePath(), "LittleBees");
                mediaStorageDir.mkdirs();

                // Create a media file name/ path.
                File file = new File(mediaStorageDir.getAbsolutePath(), "LittleBeesAudios");
                if (!file.exists())
                    file.mkdirs();
                audioFile = new File(file.getAbsolutePath(), "K_Audio_" + new Date().getTime() + ".M4A");
                audioUri =  Uri.fromFile(audioFile);
            }
            audioRecordFloatingView.setVisibility(View.VISIBLE);
            // Effectively final copies so the anonymous listener can use them.
            ParcelFileDescriptor finalOutFileDisc = outFileDisc;
            File finalAudioOutFile = audioFile;
            Uri finalAudioUri = audioUri;
            audioRecordFloatingView.setListener(new AudioRecordListener() {
                @Override
                public void cancel() {
                    audioRecordFloatingView.setVisibility(View.GONE);
                }

                @Override
                public void Start() {
                    // A one-element array gives the inner timer a counter it can increment.
                    int[] i = {0};
                    mRecorder = new MediaRecorder();
                    mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                    mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                    mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                    // On Android Q and later, the file descriptor is written; on older versions,
                    // the file path is.
                    if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q)
                        mRecorder.setOutputFile(finalOutFileDisc.getFileDescriptor());
                    else
                        mRecorder.setOutputFile(finalAudioOutFile.getAbsolutePath());
                    // Caps the recording at 10 MiB, which is 10485760 bytes.
                    mRecorder.setMaxFileSize(10 * 1024 * 1024);
                    try {
                        mRecorder.prepare();
                        // A duration of Long.MAX_VALUE keeps the timer ticking until it is
                        // cancelled. Each tick adds one second: 3725 ticks give 62 minutes and 1
                        // hour, which is shown as "1:02:05".
                        timer = new CountDownTimer(Long.MAX_VALUE, 1000) {
                            public void onTick(long millisUntilFinished) {
                                long seconds = ++i[0];
                                int minutes = (int) (seconds / 60);
                                int hours = minutes / 60;
                                audioRecordFloatingView.updateText(String.format("%d:%02d:%02d", hours, minutes % 60, seconds % 60));
                            }

                            public void onFinish() {
                            }
                        };
                        timer.start();
                        mRecorder.start();
                    } catch (IOException | IllegalStateException e) {
                        e.printStackTrace();
                        AppController.getInstance().setToast("Error Occurred");
                    }
                }

                @Override
                public void Stop() {
                    if (timer!=null){
                        timer.cancel();
                    }

                    // stop() throws a RuntimeException when no valid audio was captured. The
                    // recorder is released in both cases.
                    if (mRecorder != null) {
                        try {
                            mRecorder.stop();
                            mRecorder.release();
                        } catch (RuntimeException e) {
                            e.printStackTrace();
                            mRecorder.release();
                            AppController.getInstance().setToast("Error Occurred");
                        }
                    }
                    mRecorder = null;
                    timer = null;
                    audioRecordFloatingView.setVisibility(View.GONE);
                    // Size in whole MiB by integer division, so a 9.9 MiB clip counts as 9 and is
                    // accepted.
                    int count = 0;
                    if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q)
                        count = Integer.parseInt(String.valueOf((finalOutFileDisc.getStatSize()/1024/1024)));
                    else
                        count = Integer.parseInt(String.valueOf((finalAudioOutFile.length()/1024/1024)));
                    // Stores the URI string: a content URI on Android Q and later, a file URI
                    // before that.
                    String Path = String.valueOf(finalAudioUri);
                    if (count < 10) {
                        AttachModel model = new AttachModel();
                        model.setType("audio");
                        model.setPath(Path);
                        otherAttachList.add(model);

                        otherAttachDisplayAdapter.notifyDataSetChanged();
                        if (otherAttachList.size() > 0) {
                            attachOthersView.setVisibility(View.VISIBLE);
                        } else {
                            attachOthersView.setVisibility(View.GONE);
                        }
                    } else {
                        AppController.getInstance().setToast("You can upload audios smaller than 10MB");
                    }
                }
            });

        }
        else AppController.getInstance().setToast("Maximum limit is 2 Audios");
    }

    @Override
    public void pickVideoFromGallery() {

    }

    /**
     * Counts "pdf" entries for the two-PDF limit.
     */
    private int getPdfsCount(){
        int count=0;
        for (AttachModel model:otherAttachList){
            if (model.getType().equals("pdf"))
                count=count+1;
        }
        return count;
    }

    /**
     * Counts "audio" entries. Picked and recorded clips share the two-clip limit.
     */
    private int getAudiosCount(){
        int count=0;
        for (AttachModel model:otherAttachList){
            if (model.getType().equals("audio"))
                count=count+1;
        }
        return count;
    }

    /**
     * For "102", clears the form, raises NoteFragment.isNoteChanged and pops this screen through
     * the host. For "10", reads details[0].tags as a list of strings, sorts it, and shows either
     * the tag grid or the "no tags" text.
     */
    @Override
    public void notifySuccess(String requestType, Object response) {
        if (requestType.equals("102")){
            MyProgressDialog.dismiss();
            etMsg.setText("");
            etFrom.setText("");
            etTo.setText("");
            attachPdfList.clear();
            attachPhotosList.clear();
            NoteFragment.isNoteChanged = true;
            AppController.getInstance().setToast("Note sent to school");
            if (getActivity()!=null) {
                ((MainActivity) getActivity()).safelyPopUpTransact("New note");
            }
        }
        else if (requestType.equals("10")){

            try {
                JSONObject respOuterObj = new JSONObject(response.toString());
                if (respOuterObj.getBoolean("status")){
                    JSONArray detailsArray = respOuterObj.getJSONArray("details");
                    // Only the first element of details is read.
                    JSONObject detailObj = detailsArray.getJSONObject(0);
                    tagsModelList.clear();
                    JSONArray tagsArray = detailObj.getJSONArray("tags");
                    if (tagsArray.length()>0) {
                        defaulText.setVisibility(View.GONE);
                        noteTypesView.setVisibility(View.VISIBLE);
                        Gson gson=new Gson();
                        Type type = new TypeToken<List<String>>(){}.getType();
                        // Gson maps the JSON array onto a list of plain strings.
                        ArrayList<String> list=gson.fromJson(tagsArray.toString(), type);
                        tagsModelList.addAll(list);
                        // Sorts case-sensitively, so "Zoo" comes before "absent", unlike the
                        // program list.
                        sort();
                        noteTypeAdapter.notifyDataSetChanged();
                    }
                    else {
                        noteTypesView.setVisibility(View.GONE);
                        defaulText.setVisibility(View.VISIBLE);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Always closes the wait dialog. A NetworkError shows the host's snackbar. A ServerError reads
     * the body's message: status 498 goes to the host's logout call, and any other status shows
     * the message as a toast. For "10", the tag grid is also shown again.
     */
    @Override
    public void notifyError(String requestType, VolleyError error) {
        MyProgressDialog.dismiss();
        if (error instanceof NetworkError) {

            if (getActivity() != null) {
                ((MainActivity) getActivity()).showSnack();
            }
       }
        else if (error instanceof ServerError) {
            String errorMsg = null;
            try {
                String responseBody = new String(error.networkResponse.data, "utf-8");
                // If the body is not JSON, errorMsg stays null and no toast is shown.
                statuscode = error.networkResponse.statusCode;
                JSONObject data = new JSONObject(responseBody);
                errorMsg = data.getString("message");
            } catch (JSONException | UnsupportedEncodingException ignored) {

            }
            if (getActivity() != null) {
                if (statuscode == 498) {
                    ((MainActivity) getActivity()).calAPILogout(this);
                } else {
                    if (errorMsg != null) {
                        AppController.getInstance().setToast(errorMsg);
                    }

                    if (requestType.equals("10")) {
                        noteTypesView.setVisibility(View.VISIBLE);
                        defaulText.setVisibility(View.GONE);
                    }
                }
            }
        }

    }

    /**
     * Ignores cancelled results, then handles the pick by request code. Each branch updates the
     * matching list and shows or hides its view by size.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (getActivity()!= null) {
            if (Activity.RESULT_CANCELED== resultCode) {
                return;
            }
            if (requestCode == DOCUMENT) {
                Uri SelectedPDFUri = data.getData();
                if (SelectedPDFUri != null) {
                    attachModel =new AttachModel();
                    attachModel.setType("pdf");
                    attachModel.setPath(SelectedPDFUri.toString());
                    otherAttachList.add(attachModel);
                    otherAttachDisplayAdapter.notifyDataSetChanged();
                }
                if (otherAttachList.size()>0){
                    attachOthersView.setVisibility(View.VISIBLE);
                }
                else {
                    attachOthersView.setVisibility(View.GONE);
                }
            }
            else if (requestCode == GALLERY_REQUEST) {
                // A gallery result replaces every photo with the returned selection. Camera shots
                // survive because they are filed in selGalleryMap, which the picker receives and
                // returns.
                attachPhotosList.clear();
                selGalleryMap.clear();
                HashMap<String,ArrayList<String>> map = (HashMap<String, ArrayList<String>>) data.getSerializableExtra("selMap");
                selGalleryMap.putAll(map);
                if(!selGalleryMap.isEmpty()) {
                    for (Map.Entry<String, ArrayList<String>> entry : selGalleryMap.entrySet()) {
                        ArrayList<String> list = entry.getValue();
                        for (int i = 0; i < list.size(); i++) {
                            attachModel = new AttachModel();
                            attachModel.setType("image");
                            attachModel.setPath(list.get(i));
                            attachPhotosList.add(attachModel);
                        }
                    }
                }
                if (attachPhotosList.size()>0){
                    attachPhotosView.setVisibility(View.VISIBLE);
                }
                else {
                    attachPhotosView.setVisibility(View.GONE);
                }
                attachAdapter.notifyDataSetChanged(); //notify the adapter
            }
            else if (requestCode == CAMERA_REQUEST) {
                // On Android Q and later, the camera wrote to a content URI, so its file path is
                // resolved here; older versions set the path before launch.
                if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q){
                    FileUtils fileUtils = new FileUtils(getActivity());
                    cameraOutputPath = fileUtils.getRealPathFromURI(String.valueOf(mCapturedImageURI));
                }
                if (cameraOutputPath != null) {
                    // Adds the new photo to the media index so other apps can see it.
                    scanFile(cameraOutputPath);
                    // Files the camera shot under one fixed bucket key, creating that bucket if it
                    // is missing, so later gallery picks keep it.
                    if (selGalleryMap.isEmpty()) {
                        ArrayList<String> list = new ArrayList<>();
                        list.add(cameraOutputPath);
                        selGalleryMap.put("LittleBeesImages", list);
                    }
                    else {
                        if (selGalleryMap.containsKey("LittleBeesImages"))
                            selGalleryMap.get("LittleBeesImages").add(cameraOutputPath);
                        else {
                            ArrayList<String> list = new ArrayList<>();
                            list.add(cameraOutputPath);
                            selGalleryMap.put("LittleBeesImages", list);
                        }
                    }
                    attachModel = new AttachModel();
                    attachModel.setType("image");
                    attachModel.setPath(cameraOutputPath);
                    attachPhotosList.add(attachModel);
                    attachAdapter.notifyDataSetChanged();
                }
                if (attachPhotosList.size()>0){
                    attachPhotosView.setVisibility(View.VISIBLE);
                }
                else {
                    attachPhotosView.setVisibility(View.GONE);
                }
            }
            else if (requestCode == AUDIO) {
                // A picked clip must resolve to a readable temporary file under 10 MiB, counted in
                // whole MiB as in recordAudio.
                Uri audiouri = data.getData();
                if (audiouri != null) {
                    File file = FileUtils.getTempFile(getContext(), audiouri.toString());
                    if (file!=null) {
                        int count = Integer.parseInt(String.valueOf((file.length()/1024/1024)));
                        String Path = String.valueOf(audiouri);
                        if (count< 10) {
                            AttachModel model = new AttachModel();
                            model.setType("audio");
                            model.setPath(Path);
                            otherAttachList.add(model);
                            otherAttachDisplayAdapter.notifyDataSetChanged();
                        } else {
                            AppController.getInstance().setToast("You can upload audios smaller than 10MB");
                        }
                    }
                    else
                        AppController.getInstance().setToast("Some error occurred!");
                }
                if (otherAttachList.size()>0){
                    attachOthersView.setVisibility(View.VISIBLE);
                }
                else {
                    attachOthersView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Asks the media scanner to index the path; the completion callback does nothing.
     */
    private void scanFile(final String path) {
        MediaScannerConnection.scanFile(getContext().getApplicationContext(), new String[]{path}, null, new MediaScannerConnection.OnScanCompletedListener() {
            public void onScanCompleted(String path, Uri uri) {
            }
        });
    }

    /**
     * Attaches one listener per upload. `bucketName` is the bucket path the file went to, and it is
     * compared against bNameImages, bNamePdfs and bNameAudios to decide the attachment type
     * recorded in s3UriList.
     */
    public void transferObserverListener(TransferObserver transferObserver,String bucketName, String objectKey){
        // Each upload gets its own listener, so bucketName and objectKey belong to that upload.
        // The fields it updates (s3UriList, isPostData, attachModel) are shared across all
        // uploads.
        transferObserver.setTransferListener(new TransferListener() {

            @SuppressLint("Range")
            @Override
            public void onStateChanged(int id, TransferState state) {
                 // Only COMPLETED is acted on; every other state leaves the counters untouched.
                 if (state.name().equals("COMPLETED")){
                     if (bucketName.equals(bNameImages)) {
                         // Builds the object's URL from the bucket path and key. This URL is what
                         // the note stores.
                         image = s3.getResourceUrl(bNameImages, objectKey);
                         if (image !=null) {
                             myUri = Uri.parse(image);

                             attachModel = new AttachModel();
                             attachModel.setPath(image);
                             attachModel.setType("image");
                             s3UriList.add(attachModel);
                             // With finalImages at 4, 100 / 4 is 25, so three finished uploads
                             // show 75.
                             onProgressUpdate(100 / finalImages * s3UriList.size());
                             isPostData = isPostData - 1;
                             // The upload that brings the count to zero dismisses the dialog,
                             // deletes the compressed copies and posts the note.
                             if (isPostData == 0) {
                                 if (getActivity() != null) {
                                     if (downloadProgress != null)
                                         if (downloadProgress.isShowing())
                                             downloadProgress.dismiss();
                                     for (int j = 0; j < compressfilesList.size(); j++) {
                                         File file = compressfilesList.get(j);
                                         file.delete();
                                     }
                                     AppController.getInstance().setToast(s3UriList.size() + " file(s) uploaded");
                                     postNote();
                                 }
                             }
                         }
                     }
                     else if (bucketName.equals(bNamePdfs)) {
                         // Same flow as for images, recorded with type "pdf".
                         image = s3.getResourceUrl(bNamePdfs, objectKey);
                         if (image !=null) {
                             myUri = Uri.parse(image);

                             attachModel = new AttachModel();
                             attachModel.setPath(image);
                             attachModel.setType("pdf");

                             s3UriList.add(attachModel);
                             onProgressUpdate(100 / finalImages * s3UriList.size());
                             isPostData = isPostData - 1;
                             if (isPostData == 0) {
                                 if (getActivity() != null) {
                                     if (downloadProgress != null)
                                         if (downloadProgress.isShowing())
                                             downloadProgress.dismiss();
                                     for (int j = 0; j < compressfilesList.size(); j++) {
                                         File file = compressfilesList.get(j);
                                         file.delete();
                                     }
                                     AppController.getInstance().setToast(s3UriList.size() + " file(s) uploaded");
                                     postNote();
                                 }
                             }
                         }
                     }
                     else if (bucketName.equals(bNameAudios)) {
                         // Same flow, recorded with type "audio". The cleanup runs before the
                         // activity check here.
                         image = s3.getResourceUrl(bNameAudios, objectKey);
                         if (image !=null) {
                             myUri = Uri.parse(image);
                             attachModel = new AttachModel();
                             attachModel.setPath(image);
                             attachModel.setType("audio");

                             s3UriList.add(attachModel);
                             onProgressUpdate(100 / finalImages * s3UriList.size());
                             isPostData = isPostData - 1;
                             if (isPostData == 0) {
                                 if (downloadProgress != null)
                                     if (downloadProgress.isShowing())
                                         downloadProgress.dismiss();
                                 for (int j = 0; j < compressfilesList.size(); j++) {
                                     File file = compressfilesList.get(j);
                                     file.delete();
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



            // Adds the live file's share to the finished part. With finalImages at 2 and one file
            // done, progress is 50; halfway through the second file adds 0.5 × 50 = 25, giving 75.
            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                if (bytesTotal != 0) {
                    int progress = (100 / finalImages) * (s3UriList.size());
                    int perc = (int) (((float) bytesCurrent / (float) bytesTotal) * (100 - progress));
                    if (perc != 100) {
                        perc = progress + perc;
                        onProgressUpdate(perc);
                    }
                }
            }

            // A failed upload still counts as settled, so the note is posted with whatever did
            // upload.
            @Override
            public void onError(int id, Exception ex) {
                isPostData = isPostData - 1;
                if (isPostData==0) {
                    if (getActivity() != null) {
                        if (downloadProgress != null)
                            if (downloadProgress.isShowing())
                                downloadProgress.dismiss();
                        for (int i = 0; i < compressfilesList.size(); i++) {
                            File file = compressfilesList.get(i);
                            file.delete();
                        }
                        AppController.getInstance().setToast(s3UriList.size() + " file(s) uploaded");
                        postNote();
                    }
                }
            }
        });
    }



    /**
     * Fails fast with a RuntimeException when the host does not implement newNoteAddedListener.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof newNoteAddedListener) {
            mListner = (newNoteAddedListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference so the detached activity is not kept.
        mListner = null;

    }

    /**
     * Host callback carrying a list position and a note model.
     */
    public interface newNoteAddedListener {
        void onNewNoteAdded(int pos, PreviousNoteModel model);
    }

    /**
     * Opens the picker at the field's current date, parsed from "day Mon year", or at today when
     * the field is empty. For example, "7 Mar" opens with month index 2.
     */
    private void setDate(EditText editText, int type){
        if (editText.getText().toString().trim().length()!=0){
            String s[]=editText.getText().toString().split(" ");
            String date = s[0]; // in string 04
            String monthSel = s[1]; // current month selected in textView
            String yearSel = s[2]; // current year selected in textView
            int year = Integer.parseInt(yearSel);
            int monthOfYear = monthNames.indexOf(monthSel);
            int dayOfMonth = Integer.parseInt(date);
            date_dialog(year, monthOfYear, dayOfMonth,type);
        }
        else {
            Calendar cal = Calendar.getInstance();
            int year = cal.get(Calendar.YEAR);
            int monthIndex = cal.get(Calendar.MONTH);
            int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
            date_dialog(year, monthIndex, dayOfMonth,type);
        }
    }

    /**
     * True when any text, date or attachment has been entered. The note type and program
     * selections are not counted.
     */
    public boolean checkData(){
        boolean  isDataThere = false;
        if (etMsg.getText().toString().trim().length()>0
                || etFrom.getText().toString().trim().length()>0
                || etTo.getText().toString().trim().length()>0
                || attachPhotosList.size()>0 || otherAttachList.size()>0){
            isDataThere = true;
        }

        return isDataThere;
    }

    /**
     * Reports this screen to Firebase Analytics under the name "New Note".
     */
    @Override
    public void onResume() {
        super.onResume();
        if (getActivity()!= null)
        FirebaseAnalytics.getInstance(getActivity()).setCurrentScreen(getActivity(),"New Note",getActivity().getClass().getSimpleName());
    }

    /**
     * Stops an in-progress recording when the fragment pauses. stop() may throw, so the recorder
     * is released either way. No attachment is added, because that happens only in the panel's
     * Stop callback.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mRecorder != null) {
            try {
                mRecorder.stop();
                mRecorder.release();
            }catch (RuntimeException e){
                e.printStackTrace();
                mRecorder.release();
            }
            mRecorder= null;
        }
        if (timer!=null) {
            timer.cancel();
            timer=null;
        }
    }

    /**
     * Dismisses every dialog this screen may have opened, so none stays attached to a window whose
     * view is gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        MyProgressDialog.dismiss();
        if (downloadProgress != null)
            if (downloadProgress.isShowing())
                downloadProgress.dismiss();
        if (attach != null) {
            if (attach.isShowing())
                attach.dismiss();
        }

        if (dateDialog != null)
            if (dateDialog.isShowing())
                dateDialog.dismiss();
    }


    /**
     * Horizontal 0–100 progress dialog that the user cannot cancel. onProgressUpdate drives it.
     */
    private void showDialog() {
        if (getActivity()!=null) {
            downloadProgress = new ProgressDialog(getActivity());
            downloadProgress.setMessage("Uploading");
            downloadProgress.setIndeterminate(false);
            downloadProgress.setMax(100);
            downloadProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            downloadProgress.setCancelable(false);
            if (!getActivity().isFinishing()) {
                downloadProgress.show();
            }
        }
    }

    /**
     * Does nothing until showDialog has created the dialog.
     */
    private void onProgressUpdate(int percentage) {
        if (downloadProgress != null)
            downloadProgress.setProgress(percentage);
    }

    /**
     * Plain String order, so capitals sort before lowercase letters.
     */
    private void sort() {
        Collections.sort(tagsModelList, new Comparator<String>() {
            @Override
            public int compare(String obj1, String obj2) {
                return obj1.compareTo(obj2);

            }
        });
    }
}
