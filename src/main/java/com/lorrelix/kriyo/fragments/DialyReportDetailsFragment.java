/*
 * Shows one diary post for the selected child (title, message, author, time, photos and other
 * attachments) together with its likes, comments and reply threads, and lets the signed-in parent
 * like, unlike, comment, reply, edit and delete. The post arrives as the "actData" argument in
 * onCreate; setData renders it and calls setLikeCommentData, which rebuilds the comment and like
 * lists and the permission flags from the post's action and sub-action strings. Each user action
 * builds a JSON body and sends a PUT through VolleyService. The fragment receives the result as
 * its IResult callback. On success, notifySuccess swaps in the returned post, renders everything
 * again and hands the new post to the target fragment. The fields selCommentObj, selReplyPos and
 * actionType carry an edit or reply choice from the popup menu to the send button.
 */
package com.lorrelix.kriyo.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.NetworkError;
import com.android.volley.Request;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lorrelix.kriyo.R;
import com.lorrelix.kriyo.activities.MainActivity;
import com.lorrelix.kriyo.adapters.AttachPhotosAdapter;
import com.lorrelix.kriyo.adapters.LikesAdapter;
import com.lorrelix.kriyo.adapters.NewSelectedPdfDisplayAdapter;
import com.lorrelix.kriyo.interfaces.IResult;
import com.lorrelix.kriyo.models.ActivityData;
import com.lorrelix.kriyo.models.AttachModel;
import com.lorrelix.kriyo.models.Details;
import com.lorrelix.kriyo.models.UserProfile;
import com.lorrelix.kriyo.network.AppController;
import com.lorrelix.kriyo.services.VolleyService;
import com.lorrelix.kriyo.shardpreferences.Shared;
import com.lorrelix.kriyo.utils.DataLostPop;
import com.lorrelix.kriyo.utils.MyProgressDialog;
import com.lorrelix.kriyo.views.CustomFontTextView;
import com.lorrelix.kriyo.views.sectionRecyclerView.Section;
import com.lorrelix.kriyo.views.sectionRecyclerView.SectionParameters;
import com.lorrelix.kriyo.views.sectionRecyclerView.SectionedRecyclerViewAdapter;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IResult so that every VolleyService request created here reports back to
 * notifySuccess or notifyError with the request-type tag it was sent with.
 */
public class DialyReportDetailsFragment extends Fragment implements IResult {

    private TextView txFirstLineText, txDetailsText, txUpdateBy, txUpdatedTime, txLikeCount, txCommentCount;
    private GridView photosView;
    private RecyclerView rvCommentsView, rvLikesView, attachAudioView, rvOtherAttachView;
    private CustomFontTextView emptyText;
    private LinearLayout llLikeCommentLay, llLikeLay, llCommentLay, sendCommentLayout;
    private ImageView imgSend, likeIcon, commentIcon;
    private TextInputLayout txInputLayCR;
    private View commentSelHint, likeSelHint;
    private SectionedRecyclerViewAdapter sectionAdapter;
    private AttachPhotosAdapter attachPhotosAdapter;
    private NewSelectedPdfDisplayAdapter otherAttachAdapter;
    private LikesAdapter mLikesAdapter;
    private EditText etReplyText;
    private DataLostPop dataLostPop;
    /**
     * The post being shown. It is read from the arguments in onCreate and replaced by the server's
     * copy after every successful request, so every render after that uses the updated likes and
     * comments.
     */
    public ActivityData diaryActData;
    private Details selChildData;
    /**
     * Comments the user may see, rebuilt from diaryActData on each call to setLikeCommentData and
     * sorted in place before the comment sections are drawn.
     */
    private ArrayList<ActivityData.DiaryResponse> diaryCommentsList = new ArrayList<>();
    /**
     * Like responses. Every response whose type is not "Comment" lands here, so its size is the
     * like count shown.
     */
    private ArrayList<ActivityData.DiaryResponse> diaryLikesList = new ArrayList<>();
    /**
     * isCommentSelected chooses which tab opens after a render and is also set by tab clicks, so a
     * re-render after a request keeps the tab the user last picked. The other two flags are
     * recomputed on every render.
     */
    private boolean isCommentSelected = true, isUserCommented = false, isUserLiked = false;
    /**
     * Used by the request methods to read the stored user token and, for likes, a fresh user
     * profile.
     */
    Shared sp = new Shared();
    /**
     * Comment picked from the popup menu. While it is non-null the send button edits or replies to
     * it; when it is null the send button posts a new comment.
     */
    private ActivityData.DiaryResponse selCommentObj = null;
    /**
     * -1 in selReplyPos means the choice targets the comment itself rather than one of its
     * replies. actionType is 1 for edit and 2 for reply, as passed to setCommentText.
     */
    private int selReplyPos = -1, actionType = -1;
    /**
     * Signed-in user, loaded once in onCreate. Its id is compared with the ids of comments and
     * replies to decide ownership throughout the file.
     */
    private UserProfile userProfile;

    /**
     * Empty public constructor, which the fragment framework needs to recreate the fragment. Data
     * comes through setArguments instead.
     */
    public DialyReportDetailsFragment() {

    }

    /**
     * Picks the tab to open first from the post's action. "Like" opens likes and "Comment" opens
     * comments. Any other action falls through to the comma-separated sub-action. With two parts,
     * "…,CV" opens comments, "LV,…" opens likes, and any other pair opens comments. With a single
     * part it opens likes. For example "LV,C" gives likes and "L,C" gives comments. The user
     * profile and current child are read from shared preferences because setData and every request
     * body use them.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            diaryActData = bundle.getParcelable("actData");
            // When the action is null or empty, isCommentSelected keeps its default of true;
            // setLikeCommentData will then hide the whole like and comment area anyway.
            if (diaryActData.getDiaryAction() != null && !diaryActData.getDiaryAction().isEmpty()) {
                if (diaryActData.getDiaryAction().equals("Like")) {
                    isCommentSelected = false;
                } else if (diaryActData.getDiaryAction().equals("Comment")) {
                    isCommentSelected = true;
                } else {
                    // The sub-action is expected to hold the like part first and the comment part
                    // second, which is the same layout that setLikeCommentData reads.
                    String[] tempSubAct = diaryActData.getDiarySubAction().split(",");
                    if (tempSubAct.length > 0) {
                        if (tempSubAct.length > 1) {
                            if (tempSubAct[1].equals("CV")) {
                                isCommentSelected = true;
                            } else if (tempSubAct[0].equals("LV")) {
                                isCommentSelected = false;
                            } else {
                                isCommentSelected = true;
                            }
                        } else {
                            isCommentSelected = false;
                        }
                    }
                }
            }
        }
        Shared sharedPreferences = new Shared();
        userProfile = sharedPreferences.getuserProfile(getActivity());
        selChildData = sharedPreferences.getCurrentChiled(getActivity());
    }

    /**
     * Only inflates the layout. Views are looked up and filled in onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialy_report_details_frag, container, false);
    }

    /**
     * Sets up the host screen, binds the views, renders the post and wires the like, comment and
     * send controls. initView must run before setData, because setData writes into the views that
     * initView looks up.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The host is cast to MainActivity to lock portrait mode and the drawer, hide the bottom
        // navigation, child selector and notification icon, and set the title.
        if (getActivity() != null) {
            ((MainActivity) getActivity()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            ((MainActivity) getActivity()).lockDrawer();
            ((MainActivity) getActivity()).bnve.setVisibility(View.GONE);
            ((MainActivity) getActivity()).centerTitle.setText("Diary Details");
            ((MainActivity) getActivity()).childImage.setVisibility(View.VISIBLE);
            ((MainActivity) getActivity()).centerTitle.setVisibility(View.VISIBLE);
            ((MainActivity) getActivity()).childSelLay.setVisibility(View.GONE);
            ((MainActivity) getActivity()).imgNoti.setVisibility(View.GONE);
        }

        initView(view);
        setData();

        // Tapping the comment icon resets the input to plain new-comment mode and drops any
        // pending edit or reply target.
        commentIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setNewComment();
            }
        });

        // Tapping the like icon either adds a like or removes the user's existing one.
        // calLikeUnlikeApi decides which.
        likeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                calLikeUnlikeApi();
            }
        });

        // Keeps the send button in step with the text. Non-blank text makes it clickable and fully
        // opaque, with alpha 255. Blank or whitespace-only text makes it unclickable and nearly
        // transparent, with alpha 4 out of 255.
        etReplyText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().trim().length() > 0) {
                    imgSend.setClickable(true);
                    imgSend.setImageAlpha(255);
                } else if (s.toString().trim().length() == 0) {
                    imgSend.setClickable(false);
                    imgSend.setImageAlpha(4);
                }
            }
        });

        // Routes the trimmed text. With no selected comment it posts a new comment. Otherwise it
        // edits or replies using the stored position and type, then clears selCommentObj so the
        // next send posts a new comment unless the menu is used again.
        imgSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String mCommentText = etReplyText.getText().toString().trim();
                if (mCommentText.length() > 0) {
                    if (selCommentObj == null) {
                        calNewCommentAPi(mCommentText);
                    } else {
                        calEditOrReplyApi(mCommentText, selCommentObj, selReplyPos, actionType);
                        selCommentObj = null;
                    }
                }
            }
        });
        // Runs after the watcher is attached, so clearing the text also starts the send button in
        // its disabled state.
        etReplyText.setText("");
        txInputLayCR.setHint("Comment/Reply here");
    }

    /**
     * Resets the input to new-comment mode. Clearing selCommentObj, selReplyPos and actionType
     * means the next send goes to calNewCommentAPi.
     */
    private void setNewComment() {
        etReplyText.setText("");
        etReplyText.setFocusable(true);
        etReplyText.setCursorVisible(true);
        selCommentObj = null;
        selReplyPos = -1;
        actionType = -1;
        txInputLayCR.setHint("Commenting");
    }

    /**
     * Fills the post header and attachments, then finishes with setLikeCommentData. It runs again
     * after every successful request, so it rebuilds adapters rather than adding to them.
     */
    private void setData() {
        // Header reads "<child first name> | <post title>".
        txFirstLineText.setText(selChildData.getFirstname() + " | " + diaryActData.getTitle());
        txDetailsText.setText(diaryActData.getMsg());
        // Linkify turns web addresses, emails, phone numbers and map addresses in the message into
        // links. Any failure is only logged to Crashlytics, so the plain message still shows.
        try {
            Linkify.addLinks(txDetailsText, Linkify.ALL);
            txDetailsText.setLinksClickable(true);
            txDetailsText.setLinkTextColor(getActivity().getResources().getColor(R.color.link_color));
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().log(e.getMessage());
        }
        if (diaryActData.getTeachername() != null) {
            // Upper-cases only the first letter of the teacher name. For example "teacher" becomes
            // "Teacher" and the rest is left as is. When there is no name, "Staff" is shown.
            String modString = diaryActData.getTeachername().substring(0, 1).toUpperCase() + diaryActData.getTeachername().substring(1);
            txUpdateBy.setText(modString);
        } else {
            txUpdateBy.setText("Staff");
        }
        // The post time is stored as a string of epoch milliseconds and is parsed to a long before
        // formatting.
        txUpdatedTime.setText(formatDate(Long.parseLong(diaryActData.getTime())));
        ArrayList<String> photosList;
        ArrayList<AttachModel> otherFilesList;
        if (diaryActData.getAttachments() != null && diaryActData.getAttachments().size() > 0) {
            photosList = new ArrayList<>();
            otherFilesList = new ArrayList<>();
            // Splits attachments by type. Entries whose type is exactly "image" go to the photo
            // grid as paths. Every other type becomes an AttachModel in the file list. For example
            // [image, pdf, image] gives two photos and one file.
            for (int i = 0; i < diaryActData.getAttachments().size(); i++) {
                if ("image".equals(diaryActData.getAttachments().get(i).getType())) {
                    photosList.add(diaryActData.getAttachments().get(i).getPath());
                } else {
                    AttachModel model = new AttachModel();
                    model.setPath(diaryActData.getAttachments().get(i).getPath());
                    model.setType(diaryActData.getAttachments().get(i).getType());
                    otherFilesList.add(model);
                }
            }
            // photo attachments
            attachPhotosAdapter = new AttachPhotosAdapter(getActivity(), photosList);
            photosView.setAdapter(attachPhotosAdapter);
            attachPhotosAdapter.notifyDataSetChanged();
            // The grid is only shown when at least one image exists, even though its adapter is
            // always set.
            if (photosList.size() > 0) {
                photosView.setVisibility(View.VISIBLE);
            } else {
                photosView.setVisibility(View.GONE);
            }

            // other attachment types
            if (otherFilesList.size() > 0) {
                rvOtherAttachView.setVisibility(View.VISIBLE);
                rvOtherAttachView.setHasFixedSize(true);
                LinearLayoutManager pLM = new LinearLayoutManager(getActivity());
                rvOtherAttachView.setLayoutManager(pLM);
                otherAttachAdapter = new NewSelectedPdfDisplayAdapter(getActivity(), otherFilesList, null);
                rvOtherAttachView.setAdapter(otherAttachAdapter);
                otherAttachAdapter.notifyDataSetChanged();
            } else {
                rvOtherAttachView.setVisibility(View.GONE);
            }

            // Any tap on a photo opens ImageExtractFragment with the whole photo list, not the
            // tapped position. One photo is passed as the "image" string and two or more as the
            // "images" list.
            photosView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (position != -1) {
                        if (getActivity() != null) {
                            Bundle bundle = new Bundle();
                            if (photosList.size() == 1) {
                                bundle.putString("image", photosList.get(0));
                            } else {
                                bundle.putStringArrayList("images", photosList);
                            }

                            ImageExtractFragment imageExtractFragment = new ImageExtractFragment();
                            imageExtractFragment.setArguments(bundle);
                            ((MainActivity) getActivity()).replaceFragment(imageExtractFragment);
                        }
                    }
                }
            });
        } else {
            // When there are no attachments, both the photo grid and the file list are hidden.
            photosView.setVisibility(View.GONE);
            rvOtherAttachView.setVisibility(View.GONE);
        }
        // Called last because it depends on diaryActData, which a successful request may just have
        // replaced.
        setLikeCommentData();
    }

    /**
     * Rebuilds the comment and like lists, the counts and the permission flags from the current
     * post, then sets the icons, counters and tab panels. When the post has no action, the whole
     * like and comment area is hidden.
     */
    private void setLikeCommentData() {
        diaryCommentsList.clear();
        diaryLikesList.clear();
        isUserCommented = false;
        isUserLiked = false;
        if (diaryActData.getDiaryAction() != null && !diaryActData.getDiaryAction().isEmpty()) {
            int likeCount = 0, commentCount = 0;
            boolean canLike = false, canComment = false, canViewComment = false, canViewLikeCount = false,
                    canViewCommentCount = false, canViewLike = false;
            llLikeCommentLay.setVisibility(View.VISIBLE);
            if (diaryActData.getDiaryResponse() != null && !diaryActData.getDiaryResponse().isEmpty()) {
                // A comment is kept when its status is "0", or when its status is "1" and the user
                // wrote it. For example, another parent's comment with status "1" is dropped and
                // not counted. Every response that is not a comment is treated as a like.
                for (ActivityData.DiaryResponse diaryResponse : diaryActData.getDiaryResponse()) {
                    if (diaryResponse.getType().equals("Comment")) {
                        if (diaryResponse.getStatus().equals("0") ||
                                (diaryResponse.getStatus().equals("1") && diaryResponse.getParentId().equals(userProfile.get_id()))) {
                            if (diaryResponse.getParentId().equals(userProfile.get_id()))
                                isUserCommented = true;
                            commentCount++;
                            diaryCommentsList.add(diaryResponse);
                        }
                    } else {
                        // This reads the parentId field directly where comments use its getter.
                        if (diaryResponse.parentId.equals(userProfile.get_id()))
                            isUserLiked = true;
                        likeCount++;
                        diaryLikesList.add(diaryResponse);
                    }
                }
            }
            // Turns the sub-action codes into permissions. "L" allows liking only. "LV" also shows
            // the like count and the list of likers. Any other like code allows liking and shows
            // the count. "C" allows commenting only. "CV" also shows all comments and their count.
            // Any other comment code allows commenting and shows the count. For example "Like &
            // Comment" with "LV,C" allows both and shows the likers, but lists only the user's own
            // comments.
            switch (diaryActData.getDiaryAction()) {
                case "Like & Comment":
                    // For the combined action both parts are read by index, with the like code at
                    // index 0 and the comment code at index 1.
                    String[] tempSubAct = diaryActData.getDiarySubAction().split(",");
                    if (tempSubAct[0].equals("L")) {
                        canLike = true;
                    } else if (tempSubAct[0].equals("LV")) {
                        canLike = true;
                        canViewLikeCount = true;
                        canViewLike = true;
                    } else {
                        canLike = true;
                        canViewLikeCount = true;
                    }
                    if (tempSubAct[1].equals("C")) {
                        canComment = true;
                    } else if (tempSubAct[1].equals("CV")) {
                        canComment = true;
                        canViewComment = true;
                        canViewCommentCount = true;
                    } else {
                        canComment = true;
                        canViewCommentCount = true;
                    }
                    break;
                case "Like":
                    if (diaryActData.getDiarySubAction().equals("L")) {
                        canLike = true;
                    } else if (diaryActData.getDiarySubAction().equals("LV")) {
                        canLike = true;
                        canViewLikeCount = true;
                        canViewLike = true;
                    } else {
                        canLike = true;
                        canViewLikeCount = true;
                    }
                    break;
                case "Comment":
                    if (diaryActData.getDiarySubAction().equals("C")) {
                        canComment = true;
                    } else if (diaryActData.getDiarySubAction().equals("CV")) {
                        canComment = true;
                        canViewComment = true;
                        canViewCommentCount = true;
                    } else {
                        canComment = true;
                        canViewCommentCount = true;
                    }
                    break;
            }

            // The like icon is filled when the user already liked. The counter text uses the
            // singular for exactly one, so 1 gives "1 like" and 0 or 3 gives "0 likes" or "3
            // likes".
            if (canLike) {
                if (isUserLiked) {
                    likeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_like_filled));
                } else {
                    likeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_like));
                }
                if (canViewLikeCount) {
                    if (likeCount == 1) {
                        txLikeCount.setText("1 like");
                    } else {
                        String mLikeCount = String.valueOf(likeCount) + " likes";
                        txLikeCount.setText(mLikeCount);
                    }
                    llLikeLay.setVisibility(View.VISIBLE);
                    // Only with the "LV" permission can the like counter be tapped to open the
                    // list of likers. Otherwise its selection hint is hidden.
                    if (canViewLike) {
                        likeSelHint.setVisibility(View.VISIBLE);
                        llLikeLay.setClickable(true);
                    } else {
                        llLikeLay.setClickable(false);
                        likeSelHint.setVisibility(View.INVISIBLE);
                    }
                } else {
                    llLikeLay.setVisibility(View.GONE);
                }
                likeIcon.setVisibility(View.VISIBLE);
            } else {
                llLikeLay.setVisibility(View.GONE);
                likeIcon.setVisibility(View.GONE);
            }

            // Commenting is allowed in every comment mode. When the count is hidden, the counter
            // instead reads "Your comments" and stays tappable to show the user's own comments.
            if (canComment) {
                commentSelHint.setVisibility(View.VISIBLE);
                llCommentLay.setClickable(true);
                if (isUserCommented) {
                    commentIcon.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_comment_filled));
                } else {
                    commentIcon.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_comment));
                }
                if (canViewCommentCount) {
                    if (commentCount == 1) {
                        txCommentCount.setText("1 comment");
                    } else {
                        String mCommentCount = String.valueOf(commentCount) + " comments";
                        txCommentCount.setText(mCommentCount);
                    }
                    llCommentLay.setVisibility(View.VISIBLE);
                } else {
                    txCommentCount.setText("Your comments");
                    llCommentLay.setVisibility(View.VISIBLE);
                    commentSelHint.setVisibility(View.VISIBLE);
                    llCommentLay.setClickable(true);
                }
                commentIcon.setVisibility(View.VISIBLE);
                sendCommentLayout.setVisibility(View.VISIBLE);
            } else {
                llCommentLay.setVisibility(View.GONE);
                commentIcon.setVisibility(View.GONE);
                sendCommentLayout.setVisibility(View.GONE);
            }

            // The click handler chooses at tap time between all visible comments and only the
            // user's own. The permission is copied into a final local so the anonymous listener
            // can capture it.
            if (canViewComment || isUserCommented || canComment) {
                boolean finalCanViewComment = canViewComment;
                llCommentLay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        isCommentSelected = true;
                        if (finalCanViewComment) {
                            setFinalSections();
                        } else {
                            setFinalSectionOFUserComments();
                        }
                    }
                });
            }

            // The likes tab only gets a click handler when the list of likers may be viewed.
            if (canViewLike) {
                llLikeLay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        isCommentSelected = false;
                        setLikesData();
                    }
                });
            }

            // Chooses the first panel. If comments are selected or the user has commented, it
            // shows all comments when allowed, otherwise only the user's own. If comments are
            // selected but the user has none and may not view others, no comment panel is drawn.
            // Likes are shown only if the user may view them.
            if (isCommentSelected || isUserCommented) {
                if (canViewComment) {
                    setFinalSections();
                } else if (isUserCommented) {
                    setFinalSectionOFUserComments();
                }
            } else if (canViewLike) {
                setLikesData();
            }
        } else {
            llLikeCommentLay.setVisibility(View.GONE);
            rvCommentsView.setVisibility(View.GONE);
            commentSelHint.setVisibility(View.INVISIBLE);
            rvLikesView.setVisibility(View.GONE);
            likeSelHint.setVisibility(View.INVISIBLE);
            likeIcon.setVisibility(View.GONE);
            commentIcon.setVisibility(View.GONE);
            sendCommentLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Builds comment sections from only the user's own comments. It sorts them by update time and
     * trims each reply list before adding one expandable section per comment. With no visible
     * comments at all it shows "No comments yet!" instead.
     */
    private void setFinalSectionOFUserComments() {
        commentSelHint.setVisibility(View.VISIBLE);
        likeSelHint.setVisibility(View.INVISIBLE);
        sendCommentLayout.setVisibility(View.VISIBLE);
        // The likes list is cleared and hidden so only the comment list occupies the panel.
        rvLikesView.removeAllViews();
        rvLikesView.setVisibility(View.GONE);
        ArrayList<ActivityData.DiaryResponse> selTUserList = new ArrayList<>();
        if (sectionAdapter != null) {
            sectionAdapter.removeAllSections();
            if (diaryCommentsList.size() > 0) {
                emptyText.setVisibility(View.GONE);
                Collections.sort(diaryCommentsList, new CommentTimeComparator());
                for (int i = 0; i < diaryCommentsList.size(); i++) {
                    if (diaryCommentsList.get(i).getParentId().equals(userProfile.get_id())) {
                        selTUserList.add(diaryCommentsList.get(i));
                    }
                }
                Collections.sort(selTUserList, new CommentTimeComparator());
                for (int j = 0; j < selTUserList.size(); j++) {
                    // Replies are filtered by iterating over a copy while removing from the list
                    // getReplies returns, which avoids changing the list being looped over.
                    // Replies with status "2" are dropped. Replies with status "1" are kept only
                    // if the user wrote them.
                    if (selTUserList.get(j).getReplies().size() > 0) {
                        ArrayList<ActivityData.Replies> replyList = new ArrayList<>();
                        replyList.addAll(selTUserList.get(j).getReplies());
                        for (int i = 0; i < replyList.size(); i++) {
                            if (replyList.get(i).getStatus().equals("2")) {
                                selTUserList.get(j).getReplies().remove(replyList.get(i));
                            } else if (replyList.get(i).getStatus().equals("1")) {
                                if (!replyList.get(i).getId().equals(userProfile.get_id())) {
                                    selTUserList.get(j).getReplies().remove(replyList.get(i));
                                }
                            }
                        }
                        // Replies are ordered by update time within each comment. Only the comment
                        // list is sorted; the order of the sections follows it.
                        Collections.sort(selTUserList.get(j).getReplies(), new ReplyTimeComparator());
                    }
                    sectionAdapter.addSection(new ExpandableSection(selTUserList.get(j)));
                }
                rvCommentsView.setVisibility(View.VISIBLE);
            } else {
                rvCommentsView.setVisibility(View.GONE);
                emptyText.setText("No comments yet!");
                emptyText.setVisibility(View.VISIBLE);
            }
            sectionAdapter.notifyDataSetChanged();
        } else {
            rvCommentsView.setVisibility(View.GONE);
            emptyText.setText("No comments yet!");
            emptyText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Switches the panel to likes. It hides comments and the input row and clears the comment
     * sections. It then hands diaryLikesList to the likes adapter, or shows "No likes yet!" when
     * there are none.
     */
    private void setLikesData() {
        rvCommentsView.setVisibility(View.GONE);
        likeSelHint.setVisibility(View.VISIBLE);
        commentSelHint.setVisibility(View.INVISIBLE);
        sendCommentLayout.setVisibility(View.GONE);
        if (sectionAdapter != null) {
            sectionAdapter.removeAllSections();
        }
        if (mLikesAdapter != null && diaryLikesList.size() > 0) {
            rvLikesView.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.GONE);
            mLikesAdapter.setData(getActivity(), diaryLikesList);
        } else {
            rvLikesView.setVisibility(View.GONE);
            emptyText.setText("No likes yet!");
            emptyText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same flow as setFinalSectionOFUserComments, but every comment that survived filtering in
     * setLikeCommentData gets a section, not just the user's own. Reply filtering is identical:
     * status "2" is removed and status "1" is kept only for the user's own replies.
     */
    private void setFinalSections() {
        commentSelHint.setVisibility(View.VISIBLE);
        likeSelHint.setVisibility(View.INVISIBLE);
        sendCommentLayout.setVisibility(View.VISIBLE);
        rvLikesView.removeAllViews();
        rvLikesView.setVisibility(View.GONE);
        if (sectionAdapter != null) {
            sectionAdapter.removeAllSections();
            if (diaryCommentsList.size() > 0) {
                emptyText.setVisibility(View.GONE);
                Collections.sort(diaryCommentsList, new CommentTimeComparator());
                for (int i = 0; i < diaryCommentsList.size(); i++) {
                    if (diaryCommentsList.get(i).getReplies().size() > 0) {
                        ArrayList<ActivityData.Replies> replyList = new ArrayList<>();
                        replyList.addAll(diaryCommentsList.get(i).getReplies());
                        for (int j = 0; j < replyList.size(); j++) {
                            if (replyList.get(j).getStatus().equals("2")) {
                                diaryCommentsList.get(i).getReplies().remove(replyList.get(j));
                            } else if (replyList.get(j).getStatus().equals("1")) {
                                if (!replyList.get(j).getId().equals(userProfile.get_id())) {
                                    diaryCommentsList.get(i).getReplies().remove(replyList.get(j));
                                }
                            }
                        }
                        Collections.sort(diaryCommentsList.get(i).getReplies(), new ReplyTimeComparator());
                    }
                    sectionAdapter.addSection(new ExpandableSection(diaryCommentsList.get(i)));
                }
                rvCommentsView.setVisibility(View.VISIBLE);
            } else {
                rvCommentsView.setVisibility(View.GONE);
                emptyText.setText("No comments yet!");
                emptyText.setVisibility(View.VISIBLE);
            }
            sectionAdapter.notifyDataSetChanged();
        } else {
            rvCommentsView.setVisibility(View.GONE);
            emptyText.setText("No comments yet!");
            emptyText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up the views and attaches the two list adapters once. Because sectionAdapter and
     * mLikesAdapter are created here, the null checks in the panel methods only fail before the
     * view exists.
     */
    private void initView(View view) {
        txFirstLineText = view.findViewById(R.id.first_line_text);
        txDetailsText = view.findViewById(R.id.details_text);
        txUpdateBy = view.findViewById(R.id.updated_by);
        txUpdatedTime = view.findViewById(R.id.updated_time);
        photosView = view.findViewById(R.id.photos_view);
        attachAudioView = view.findViewById(R.id.attach_list_audio);
        llLikeCommentLay = view.findViewById(R.id.like_comment_lay);
        llLikeLay = view.findViewById(R.id.like_layout);
        llCommentLay = view.findViewById(R.id.comment_lay);
        txLikeCount = view.findViewById(R.id.like_count);
        txCommentCount = view.findViewById(R.id.comment_count);
        rvOtherAttachView = view.findViewById(R.id.attach_other_view);
        rvCommentsView = view.findViewById(R.id.comments_view);
        LinearLayoutManager mLM = new LinearLayoutManager(getActivity());
        mLM.setOrientation(RecyclerView.VERTICAL);
        rvCommentsView.setLayoutManager(mLM);
        // One SectionedRecyclerViewAdapter serves every comment render. The panel methods remove
        // all sections and add them again instead of replacing the adapter.
        sectionAdapter = new SectionedRecyclerViewAdapter();
        rvCommentsView.setAdapter(sectionAdapter);
        rvLikesView = view.findViewById(R.id.likes_view);
        LinearLayoutManager mLikesLM = new LinearLayoutManager(getActivity());
        mLikesLM.setOrientation(RecyclerView.VERTICAL);
        rvLikesView.setLayoutManager(mLikesLM);
        mLikesAdapter = new LikesAdapter();
        rvLikesView.setAdapter(mLikesAdapter);
        emptyText = view.findViewById(R.id.default_text);
        commentSelHint = view.findViewById(R.id.comment_sel_hint);
        likeSelHint = view.findViewById(R.id.like_sel_hint);
        sendCommentLayout = view.findViewById(R.id.reply_lay);
        etReplyText = view.findViewById(R.id.comment);
        imgSend = view.findViewById(R.id.img_send);
        likeIcon = view.findViewById(R.id.like_icon);
        commentIcon = view.findViewById(R.id.comment_icon);
        txInputLayCR = view.findViewById(R.id.tx_input_lay_cr);
    }

    /**
     * Handles every successful request. When the body's "status" is true, its "details" object is
     * parsed with Gson into a new ActivityData. The screen is rendered again and the target
     * fragment gets RESULT_OK with the post as the "item" extra, so the previous screen can update
     * its copy. Malformed JSON is only printed.
     */
    @Override
    public void notifySuccess(String requestType, Object response) {
        JSONObject object = (JSONObject) response;
        try {
            if (object.getBoolean("status")) {
                JSONObject res = object.getJSONObject("details");
                Type type = new TypeToken<ActivityData>() {
                }.getType();
                Gson gson = new Gson();
                diaryActData = gson.fromJson(res.toString(), type);
                setData();
                if (getTargetFragment() != null)
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, new Intent().putExtra("item", diaryActData));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Only comment and reply sends, tagged "AorE" and "AECL", clear the input and restore the
        // default hint. Like removal ("URS") and delete ("delete") leave the input as it is.
        if (requestType.equals("AorE") || requestType.equals("AECL")) {
            etReplyText.setText("");
            txInputLayCR.setHint("Comment/Reply here");
        }
        // The progress dialog is dismissed last, after any re-render, whatever the status.
        MyProgressDialog.dismiss();
    }

    /**
     * Handles request failures. A NetworkError shows the host's snackbar. A ServerError has its
     * body decoded as UTF-8 JSON. Status 498 makes the host run its logout call. Any other status
     * shows the body's "message" as a toast. A body that cannot be parsed is ignored, and other
     * error types only close the dialog.
     */
    @Override
    public void notifyError(String requestType, VolleyError error) {
        MyProgressDialog.dismiss();
        if (error instanceof NetworkError) {
            if (getActivity() != null)
                ((MainActivity) getActivity()).showSnack();
        } else if (error instanceof ServerError) {
            try {
                String responseBody = new String(error.networkResponse.data, "utf-8");
                int status = error.networkResponse.statusCode;
                JSONObject data = new JSONObject(responseBody);
                String message = data.getString("message");
                if (status == 498) {
                    if (getActivity() != null)
                        ((MainActivity) getActivity()).calAPILogout(this);
                } else {
                    if (message != null)
                        AppController.getInstance().setToast(message);
                }
            } catch (JSONException | UnsupportedEncodingException error1) {

            }
        }
    }

    /**
     * Formats epoch milliseconds as a 12-hour time with an AM/PM marker, then the day, short month
     * name and four-digit year, in the device's default time zone. Locale.US keeps month names and
     * markers in English.
     */
    private String formatDate(long date) {
        @SuppressLint("SimpleDateFormat") SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm aa, dd MMM yyyy", Locale.US);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(date);
        return timeFormat.format(calendar.getTime());
    }

    /**
     * Opens the comment menu next to the dots icon. replyPos -1 means the comment itself,
     * otherwise the index of a reply in the comment's reply list. Items are hidden by ownership
     * and status before showing. Delete, edit and reply go to setAlertPopUp, and to setCommentText
     * with type 1 or 2.
     */
    private void setOptionsPopUp(ActivityData.DiaryResponse diaryResponse, int replyPos, ImageView menuIcon) {
        //Creating the instance of PopupMenu
        PopupMenu popup = new PopupMenu(getActivity(), menuIcon);
        //Inflating the Popup using xml file
        popup.getMenuInflater().inflate(R.menu.comment_menu, popup.getMenu());
        // On a comment, any status other than "0" leaves only delete.
        if (replyPos == -1) {
            if (!diaryResponse.getStatus().equals("0")) {
                popup.getMenu().findItem(R.id.action_edit).setVisible(false);
                popup.getMenu().findItem(R.id.action_reply).setVisible(false);
            }
        } else {
            ActivityData.Replies replies = diaryResponse.getReplies().get(replyPos);
            // On the user's own reply, delete always stays. Edit and reply are hidden when either
            // the comment or the reply has a status other than "0".
            if (userProfile.get_id().equals(replies.getId())) {
                if (!diaryResponse.getStatus().equals("0")) {
                    popup.getMenu().findItem(R.id.action_edit).setVisible(false);
                    popup.getMenu().findItem(R.id.action_reply).setVisible(false);
                } else if (!replies.getStatus().equals("0")) {
                    popup.getMenu().findItem(R.id.action_edit).setVisible(false);
                    popup.getMenu().findItem(R.id.action_reply).setVisible(false);
                }
            } else {
                // On someone else's reply, edit and delete are always hidden. Reply also goes when
                // either status is not "0", which can leave the menu empty.
                if (!diaryResponse.getStatus().equals("0")) {
                    popup.getMenu().findItem(R.id.action_edit).setVisible(false);
                    popup.getMenu().findItem(R.id.action_delete).setVisible(false);
                    popup.getMenu().findItem(R.id.action_reply).setVisible(false);
                } else if (!replies.getStatus().equals("0")) {
                    popup.getMenu().findItem(R.id.action_edit).setVisible(false);
                    popup.getMenu().findItem(R.id.action_delete).setVisible(false);
                    popup.getMenu().findItem(R.id.action_reply).setVisible(false);
                } else {
                    popup.getMenu().findItem(R.id.action_edit).setVisible(false);
                    popup.getMenu().findItem(R.id.action_delete).setVisible(false);
                }
            }
        }
        // force the popup to show item icons
        try {
            // Reaches PopupMenu's private "mPopup" helper by reflection and calls its
            // setForceShowIcon(true) so item icons appear. Any exception is swallowed.
            Field field = PopupMenu.class.getDeclaredField("mPopup");
            field.setAccessible(true);
            Object menuPopupHelper = field.get(popup);
            Method setForceShowIcon =
                    menuPopupHelper.getClass().getDeclaredMethod("setForceShowIcon", boolean.class);
            setForceShowIcon.invoke(menuPopupHelper, true);
        } catch (Exception e) {
            // Without the icons the popup still shows, below, with its click listener.
        }
        // The popup is not shown over a finishing activity.
        if (!getActivity().isFinishing())
            popup.show();
        //Registering the menu item click event
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                popup.dismiss();
                int itemId = menuItem.getItemId();
                if (itemId == R.id.action_delete) {
                    setAlertPopUp(diaryResponse, replyPos);
                } else if (itemId == R.id.action_edit) {
                    setCommentText(diaryResponse, replyPos, 1);
                } else if (itemId == R.id.action_reply) {
                    setCommentText(diaryResponse, replyPos, 2);
                }
                return true;
            }
        });
    }

    /**
     * Sends the delete request for a comment or one reply. The body holds the comment id, school
     * id, post id, the reply id ("" for the comment itself) and status "2". It is tagged "delete",
     * so on success notifySuccess renders the returned post without clearing the input.
     */
    private void updateRorCStatus(ActivityData.DiaryResponse diaryResponse, int replyPos) {
        JSONObject jsonObject = new JSONObject();
        String mToken = sp.getUserToken(getActivity());
        try {
            jsonObject.put("commentId", diaryResponse.get_id());
            jsonObject.put("schoolid", selChildData.getSchoolid());
            jsonObject.put("ObjectId", diaryActData.get_id());
            if (replyPos == -1) {
                jsonObject.put("replyId", "");
            } else {
                jsonObject.put("replyId", diaryResponse.getReplies().get(replyPos).get_id());
            }
            jsonObject.put("status", "2");

            // The connectivity check goes through MainActivity before the progress dialog is
            // shown. Without a connection the host snackbar is shown when there is an activity,
            // and a toast otherwise.
            if (((MainActivity) getActivity()).haveNetworkConnection()) {
                MyProgressDialog.show(getActivity(), R.string.wait_message);
                VolleyService mVolleyService = new VolleyService(DialyReportDetailsFragment.this);
                String mUrl = "https://diary-api.example/Prod/api/Update_ReactionStatus";
                mVolleyService.tokenBase(Request.Method.PUT, mUrl, jsonObject, "delete", mToken);
            } else if (getActivity() != null) {
                ((MainActivity) getActivity()).showSnack();
            } else {
                AppController.getInstance().setToast("Check your Internet Connection");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for confirmation before deleting. The message depends on whether the target is a whole
     * comment (replyPos -1, which also mentions its replies) or a single reply. Only the dialog's
     * OK button calls updateRorCStatus.
     */
    private void setAlertPopUp(ActivityData.DiaryResponse diaryResponse, int replyPos) {
        String message;
        if (replyPos == -1) {
            message = "You are about to delete the comment" + " and replies to it";
        } else {
            message = "You are about to delete the reply";
        }
        if (getActivity() != null) {
            dataLostPop = new DataLostPop(getActivity(), new DataLostPop.OnClick() {
                @Override
                public void onClickOk() {
                    dataLostPop.dismissDilog();
                    updateRorCStatus(diaryResponse, replyPos);
                }
            });
            // The header and message are set after show; they are applied to the DataLostPop
            // instance either way.
            if (getActivity() != null && !getActivity().isFinishing())
                dataLostPop.show();
            dataLostPop.setHeadeandMsg("Alert", message);
        }
    }

    private void setCommentText(ActivityData.DiaryResponse diaryResponse, int replyPos, int replytype) {
        selCommentObj = diaryResponse;
        selReplyPos = replyPos;
        actionType = replytype;
        etReplyText.setText("");
        etReplyText.setFocusable(true);
        etReplyText.setCursorVisible(true);
        if (replytype == 2) {
            if (replyPos != -1) {
                txInputLayCR.setHint("Replying to " + diaryResponse.getReplies().get(replyPos).getName());
                etReplyText.setText("@" + diaryResponse.getReplies().get(replyPos).getName() + " ");
            } else {
                txInputLayCR.setHint("Replying to " + diaryResponse.getParentName());
                etReplyText.setText("@" + diaryResponse.getParentName() + " ");
            }
        } else {
            if (replyPos != -1) {
                txInputLayCR.setHint("Editing your reply");
                etReplyText.setText(diaryResponse.getReplies().get(replyPos).getComment());
            } else {
                txInputLayCR.setHint("Editing your comment");
                etReplyText.setText(diaryResponse.getComment());
            }
        }
    }

    /**
     * Sends the edit or reply chosen in the menu. Type 1 with a reply index edits that reply and
     * keeps its replyingTo. Type 1 with index -1 edits the comment through the same endpoint that
     * creates comments, passing the comment's id. Any other type posts a new reply: replyId is ""
     * and replyingTo is the target reply's id, or "" when answering the comment itself.
     */
    private void calEditOrReplyApi(String commentText, ActivityData.DiaryResponse diaryResponse, int replyPos, int replytype) {
        String mToken = sp.getUserToken(getActivity());
        if (replytype == 1) {
            try {
                JSONObject jsonObject = new JSONObject();
                if (replyPos != -1) {
                    ActivityData.Replies replies = diaryResponse.getReplies().get(replyPos);
                    jsonObject.put("schoolid", selChildData.getSchoolid());
                    jsonObject.put("ObjectId", diaryActData.get_id());
                    jsonObject.put("commentId", diaryResponse.get_id());
                    jsonObject.put("replyId", replies.get_id());
                    jsonObject.put("comment", commentText);
                    jsonObject.put("role", "Parent");
                    jsonObject.put("name", userProfile.getFirstname());
                    jsonObject.put("id", userProfile.get_id());
                    jsonObject.put("replyingTo", replies.getReplyingTo());
                    jsonObject.put("childName", selChildData.getFirstname());
                    jsonObject.put("relation", userProfile.getRelation());
                    jsonObject.put("colorcode", userProfile.getColorcode());

                    if (((MainActivity) getActivity()).haveNetworkConnection()) {
                        MyProgressDialog.show(getActivity(), R.string.wait_message);
                        VolleyService mVolleyService = new VolleyService(DialyReportDetailsFragment.this);
                        String mUrl = "https://diary-api.example/Prod/api/Add_Edit_CommentReply";
                        mVolleyService.tokenBase(Request.Method.PUT, mUrl, jsonObject, "AorE", mToken);
                    } else if (getActivity() != null) {
                        ((MainActivity) getActivity()).showSnack();
                    } else {
                        AppController.getInstance().setToast("Check your Internet Connection");
                    }
                } else {
                    // A comment edit resends the full comment record. programs comes from the
                    // first student entry on the post, so a post without student details cannot
                    // build this body.
                    JSONObject object = new JSONObject();
                    try {
                        object.put("commentId", diaryResponse.get_id());
                        object.put("schoolid", selChildData.getSchoolid());
                        object.put("ObjectId", diaryActData.get_id());
                        object.put("type", "Comment");
                        object.put("parentId", userProfile.get_id());
                        object.put("parentName", userProfile.getFirstname());
                        object.put("parentRelation", userProfile.getRelation());
                        object.put("childId", selChildData.get_id());
                        object.put("childName", selChildData.getFirstname());
                        object.put("comment", commentText);
                        object.put("programs", diaryActData.getStudentDetails().get(0).getProgramname());
                        object.put("colorcode", userProfile.getColorcode());

                        if (((MainActivity) getActivity()).haveNetworkConnection()) {
                            MyProgressDialog.show(getActivity(), R.string.wait_message);
                            VolleyService mVolleyService = new VolleyService(DialyReportDetailsFragment.this);
                            String mUrl = "https://diary-api.example/Prod/api/Add_Edit_diaryResponse";
                            mVolleyService.tokenBase(Request.Method.PUT, mUrl, object, "AECL", mToken);
                        } else if (getActivity() != null) {
                            ((MainActivity) getActivity()).showSnack();
                        } else {
                            AppController.getInstance().setToast("Check your Internet Connection");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // Replies go out with role "Parent" and the user's name, id, relation and colour. They
            // are tagged "AorE", which clears the input on success.
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("schoolid", selChildData.getSchoolid());
                jsonObject.put("ObjectId", diaryActData.get_id());
                jsonObject.put("commentId", diaryResponse.get_id());
                jsonObject.put("replyId", "");
                jsonObject.put("comment", commentText);
                jsonObject.put("role", "Parent");
                jsonObject.put("name", userProfile.getFirstname());
                jsonObject.put("id", userProfile.get_id());

                if (replyPos != -1) {
                    jsonObject.put("replyingTo", diaryResponse.getReplies().get(replyPos).get_id());
                } else {
                    jsonObject.put("replyingTo", "");
                }
                jsonObject.put("childName", selChildData.getFirstname());
                jsonObject.put("relation", userProfile.getRelation());
                jsonObject.put("colorcode", userProfile.getColorcode());

                if (((MainActivity) getActivity()).haveNetworkConnection()) {
                    MyProgressDialog.show(getActivity(), R.string.wait_message);
                    VolleyService mVolleyService = new VolleyService(DialyReportDetailsFragment.this);
                    String mUrl = "https://diary-api.example/Prod/api/Add_Edit_CommentReply";
                    mVolleyService.tokenBase(Request.Method.PUT, mUrl, jsonObject, "AorE", mToken);
                } else if (getActivity() != null) {
                    ((MainActivity) getActivity()).showSnack();
                } else {
                    AppController.getInstance().setToast("Check your Internet Connection");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * One section per comment. The comment is the header (comment_item_lay) and each remaining
     * reply is an item row (reply_item_lay). It reads the live reply list of its DiaryResponse, so
     * filtering and sorting done before addSection decide which replies show and in what order.
     */
    private class ExpandableSection extends Section {

        /**
         * While true, every reply is listed. When false, getContentItemsTotal reports zero and
         * only the comment header shows.
         */
        boolean expanded = true;
        private ActivityData.DiaryResponse diaryResponse;

        public ExpandableSection(ActivityData.DiaryResponse diaryResponse) {
            super(SectionParameters.builder()
                    .itemResourceId(R.layout.reply_item_lay)
                    .headerResourceId(R.layout.comment_item_lay)
                    .build());
            this.diaryResponse = diaryResponse;
        }

        @Override
        public int getContentItemsTotal() {
            return expanded ? diaryResponse.getReplies().size() : 0;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view) {
            return new ItemViewHolder(view);
        }

        /**
         * Binds one reply row. The name is coloured with the reply's colour code or grey when
         * missing. Staff replies show the plain name. Others read "<child>'s <relation> <name>"
         * with fallbacks, so all three missing gives "Child's Parent " with a trailing space.
         * Color.parseColor throws on a code it cannot parse.
         */
        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            final ItemViewHolder itemHolder = (ItemViewHolder) holder;
            final ActivityData.Replies curReply = diaryResponse.getReplies().get(position);
            String color_code = curReply.getColorcode();
            if (color_code != null)
                itemHolder.txPersonName.setTextColor(Color.parseColor(color_code));
            else
                itemHolder.txPersonName.setTextColor(Color.parseColor("#555555"));
            if (curReply.getRole().equals("Staff")) {
                itemHolder.txPersonName.setText(curReply.getName());
            } else {
                String childName = (curReply.getChildName() != null) ? curReply.getChildName() : "Child";
                String relationName = (curReply.getRelation() != null) ? curReply.getRelation() : "Parent";
                String parentName = ((curReply.getName() != null) ? curReply.getName() : "");
                itemHolder.txPersonName.setText(childName + "'s " + relationName + " " + parentName);
            }
            // a leading "@name" is highlighted as the person being replied to
            String curValue = curReply.getComment().trim();
            if (curValue.charAt(0) == '@') {
                if (curValue.contains(" ")) {
                    String replyingTo = curValue.substring(0, curValue.indexOf(' '));
                    String msgText = curValue.substring(curValue.indexOf(' ') + 1);
                    itemHolder.txMsg.setText(Html.fromHtml("<font color=#48CFAE>" + TextUtils.htmlEncode(replyingTo) + " </font>" + "<font color=#555555>" + TextUtils.htmlEncode(msgText) + "</font>"));
                } else {
                    itemHolder.txMsg.setText(Html.fromHtml("<font color=#48CFAE>" + TextUtils.htmlEncode(curValue) + "</font>"));
                }
            } else {
                itemHolder.txMsg.setText(Html.fromHtml("<font color=#555555>" + TextUtils.htmlEncode(curValue) + "</font>"));
            }
            // Reply time is epoch milliseconds in a string, formatted the same way as the post
            // time.
            itemHolder.txTime.setText(formatDate(Long.parseLong(curReply.getReplyUpdatedOn())));

            // The menu dots appear only on the user's own comment thread. There they show for the
            // user's own replies, and for other replies only while both the comment and the reply
            // have status "0".
            if (userProfile.get_id().equals(diaryResponse.getParentId())) {
                if (userProfile.get_id().equals(curReply.getId())) {
                    itemHolder.imgMenu.setVisibility(View.VISIBLE);
                } else if (!diaryResponse.getStatus().equals("0")) {
                    itemHolder.imgMenu.setVisibility(View.GONE);
                } else {
                    if (!curReply.getStatus().equals("0"))
                        itemHolder.imgMenu.setVisibility(View.GONE);
                    else
                        itemHolder.imgMenu.setVisibility(View.VISIBLE);
                }
            } else {
                itemHolder.imgMenu.setVisibility(View.GONE);
            }

            // The hide hint shows on any reply in the user's own thread when that comment's status
            // is not "0". Otherwise it shows only on the user's own replies whose status is not
            // "0".
            if (userProfile.get_id().equals(diaryResponse.getParentId())) {
                if (!diaryResponse.getStatus().equals("0")) {
                    itemHolder.hideHint.setVisibility(View.VISIBLE);
                } else if (userProfile.get_id().equals(curReply.getId())) {
                    if (!curReply.getStatus().equals("0")) {
                        itemHolder.hideHint.setVisibility(View.VISIBLE);
                    } else {
                        itemHolder.hideHint.setVisibility(View.GONE);
                    }
                } else {
                    itemHolder.hideHint.setVisibility(View.GONE);
                }
            } else {
                if (userProfile.get_id().equals(curReply.getId())) {
                    if (!curReply.getStatus().equals("0")) {
                        itemHolder.hideHint.setVisibility(View.VISIBLE);
                    } else {
                        itemHolder.hideHint.setVisibility(View.GONE);
                    }
                } else {
                    itemHolder.hideHint.setVisibility(View.GONE);
                }
            }

            // Tapping a row follows the same rules as the dots. Where the dots would be hidden, a
            // toast points the user to the chat icon instead. The row's adapter position is passed
            // as replyPos, which matches the index in the reply list because the section lists
            // every reply in order.
            itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (userProfile.get_id().equals(diaryResponse.getParentId())) {
                        if (userProfile.get_id().equals(curReply.getId())) {
                            setOptionsPopUp(diaryResponse, position, itemHolder.imgMenu);
                        } else if (!diaryResponse.getStatus().equals("0")) {
                            AppController.getInstance().setToast("Click on the chat icon above to post your comment");
                        } else {
                            if (!curReply.getStatus().equals("0"))
                                AppController.getInstance().setToast("Click on the chat icon above to post your comment");
                            else
                                setOptionsPopUp(diaryResponse, position, itemHolder.imgMenu);
                        }
                    } else {
                        AppController.getInstance().setToast("Click on the chat icon above to post your comment");
                    }
                }
            });
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        /**
         * Binds the comment header with the same name format and colour fallback as replies. The
         * comment text is shown as plain text, without the @-highlighting used for replies.
         */
        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            final HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            String childName = (diaryResponse.getChildName() != null) ? diaryResponse.getChildName() : "Child";
            String relationName = (diaryResponse.getParentRelation() != null) ? diaryResponse.getParentRelation() : "Parent";
            String parentName = (diaryResponse.getParentName() != null) ? diaryResponse.getParentName() : "";
            String color_code = diaryResponse.getColorcode();
            if (color_code != null)
                headerHolder.txPersonName.setTextColor(Color.parseColor(color_code));
            else
                headerHolder.txPersonName.setTextColor(Color.parseColor("#555555"));
            headerHolder.txPersonName.setText(childName + "'s " + relationName + " " + parentName);
            headerHolder.txMsg.setText(diaryResponse.getComment());
            headerHolder.txTime.setText(formatDate(Long.parseLong(diaryResponse.getCommentUpdatedOn())));
            // Only the author sees the dots and can open the menu. The hide hint marks the
            // author's own comment when its status is not "0".
            if (userProfile.get_id().equals(diaryResponse.getParentId())) {
                headerHolder.imgMenu.setVisibility(View.VISIBLE);
            } else {
                headerHolder.imgMenu.setVisibility(View.GONE);
            }
            if (userProfile.get_id().equals(diaryResponse.getParentId())) {
                if (!diaryResponse.getStatus().equals("0")) {
                    headerHolder.hideHint.setVisibility(View.VISIBLE);
                } else {
                    headerHolder.hideHint.setVisibility(View.GONE);
                }
            } else {
                headerHolder.hideHint.setVisibility(View.GONE);
            }

            // A tap from the author opens the comment menu with replyPos -1. Anyone else gets the
            // chat-icon toast.
            headerHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (userProfile.get_id().equals(diaryResponse.getParentId()))
                        setOptionsPopUp(diaryResponse, -1, headerHolder.imgMenu);
                    else
                        AppController.getInstance().setToast("Click on the chat icon above to post your comment");
                }
            });
        }

        /**
         * Caches the reply row views. The layout must provide every id looked up here.
         */
        class ItemViewHolder extends RecyclerView.ViewHolder {

            private TextView txPersonName, txMsg, txTime;
            private ImageView imgMenu;
            private LinearLayout hideHint;

            ItemViewHolder(View itemView) {
                super(itemView);
                txPersonName = itemView.findViewById(R.id.person_name);
                txMsg = itemView.findViewById(R.id.msg);
                txTime = itemView.findViewById(R.id.time);
                imgMenu = itemView.findViewById(R.id.dots_menu);
                hideHint = itemView.findViewById(R.id.hide_lay);
            }
        }

        /**
         * Same ids as the reply row, looked up in the comment header layout.
         */
        class HeaderViewHolder extends RecyclerView.ViewHolder {

            private TextView txPersonName, txMsg, txTime;
            private ImageView imgMenu;
            private LinearLayout hideHint;

            HeaderViewHolder(View itemView) {
                super(itemView);
                txPersonName = itemView.findViewById(R.id.person_name);
                txMsg = itemView.findViewById(R.id.msg);
                txTime = itemView.findViewById(R.id.time);
                imgMenu = itemView.findViewById(R.id.dots_menu);
                hideHint = itemView.findViewById(R.id.hide_lay);
            }
        }
    }

    /**
     * Orders replies by the text of their update times, ignoring case. For digit strings of equal
     * length such as epoch milliseconds, text order matches time order, oldest first. Multiplying
     * by 1 leaves the result unchanged.
     */
    private class ReplyTimeComparator implements Comparator<ActivityData.Replies> {
        @Override
        public int compare(ActivityData.Replies o1, ActivityData.Replies o2) {
            return o1.getReplyUpdatedOn().compareToIgnoreCase(o2.getReplyUpdatedOn()) * 1;
        }
    }

    /**
     * Orders comments the same way, by the text of their update times, oldest first.
     */
    private class CommentTimeComparator implements Comparator<ActivityData.DiaryResponse> {

        @Override
        public int compare(ActivityData.DiaryResponse o1, ActivityData.DiaryResponse o2) {
            return o1.getCommentUpdatedOn().compareToIgnoreCase(o2.getCommentUpdatedOn()) * 1;
        }
    }

    /**
     * Posts a new comment. An empty commentId marks it as new, and the type is "Comment". The body
     * carries the user's and child's identity, the first student's program and the user's colour.
     * It is tagged "AECL", so success clears the input and renders the returned post.
     */
    private void calNewCommentAPi(String commentText) {
        String mToken = sp.getUserToken(getActivity());
        JSONObject object = new JSONObject();
        try {
            object.put("commentId", "");
            object.put("schoolid", selChildData.getSchoolid());
            object.put("ObjectId", diaryActData.get_id());
            object.put("type", "Comment");
            object.put("parentId", userProfile.get_id());
            object.put("parentName", userProfile.getFirstname());
            object.put("parentRelation", userProfile.getRelation());
            object.put("childId", selChildData.get_id());
            object.put("childName", selChildData.getFirstname());
            object.put("comment", commentText);
            object.put("programs", diaryActData.getStudentDetails().get(0).getProgramname());
            object.put("colorcode", userProfile.getColorcode());

            if (((MainActivity) getActivity()).haveNetworkConnection()) {
                MyProgressDialog.show(getActivity(), R.string.wait_message);
                VolleyService mVolleyService = new VolleyService(DialyReportDetailsFragment.this);
                String mUrl = "https://diary-api.example/Prod/api/Add_Edit_diaryResponse";
                mVolleyService.tokenBase(Request.Method.PUT, mUrl, object, "AECL", mToken);
            } else if (getActivity() != null) {
                ((MainActivity) getActivity()).showSnack();
            } else {
                AppController.getInstance().setToast("Check your Internet Connection");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Toggles the user's like. It looks for a "Like" response whose parentId is the user's id,
     * with the profile read fresh from shared preferences. If none is found, a new Like with an
     * empty comment is posted and tagged "AECL". If one is found, its id is sent with status 2 to
     * the reaction-status endpoint, tagged "URS". The first match ends the search.
     */
    private void calLikeUnlikeApi() {
        UserProfile mUser = sp.getuserProfile(getActivity());
        String mToken = sp.getUserToken(getActivity());
        String responseId = "";
        // A post with no likes or comments yet may have no response list at all.
        if (diaryActData.getDiaryResponse() != null)
        for (ActivityData.DiaryResponse diaryResponse : diaryActData.getDiaryResponse()) {
            if (diaryResponse.getType().equals("Like")) {
                if (diaryResponse.getParentId().equals(mUser.get_id())) {
                    responseId = diaryResponse.get_id();
                    break;
                }
            }
        }

        try {
            // responseId stays "" when the post has no responses or the user has no like, and an
            // empty id selects the add branch.
            if (responseId.isEmpty()) {
                JSONObject object = new JSONObject();
                object.put("commentId", "");
                object.put("schoolid", selChildData.getSchoolid());
                object.put("ObjectId", diaryActData.get_id());
                object.put("type", "Like");
                object.put("parentId", mUser.get_id());
                object.put("parentName", mUser.getFirstname());
                object.put("parentRelation", mUser.getRelation());
                object.put("childId", selChildData.get_id());
                object.put("childName", selChildData.getFirstname());
                object.put("comment", "");
                object.put("programs", diaryActData.getStudentDetails().get(0).getProgramname());
                object.put("colorcode", mUser.getColorcode());
                if (((MainActivity) getActivity()).haveNetworkConnection()) {
                    MyProgressDialog.show(getActivity(), R.string.wait_message);
                    VolleyService mVolleyService = new VolleyService(DialyReportDetailsFragment.this);
                    String mUrl = "https://diary-api.example/Prod/api/Add_Edit_diaryResponse";
                    mVolleyService.tokenBase(Request.Method.PUT, mUrl, object, "AECL", mToken);
                } else if (getActivity() != null) {
                    ((MainActivity) getActivity()).showSnack();
                } else {
                    AppController.getInstance().setToast("Check your Internet Connection");
                }
            } else {
                JSONObject object = new JSONObject();
                object.put("commentId", responseId);
                object.put("schoolid", selChildData.getSchoolid());
                object.put("ObjectId", diaryActData.get_id());
                // This body carries only the ids, the status and an empty replyId. It has none of
                // the identity fields that the add branch sends.
                object.put("status", 2);
                object.put("replyId", "");
                if (((MainActivity) getActivity()).haveNetworkConnection()) {
                    MyProgressDialog.show(getActivity(), R.string.wait_message);
                    VolleyService mVolleyService = new VolleyService(DialyReportDetailsFragment.this);
                    String mUrl = "https://diary-api.example/Prod/api/Update_ReactionStatus";
                    mVolleyService.tokenBase(Request.Method.PUT, mUrl, object, "URS", mToken);
                } else if (getActivity() != null) {
                    ((MainActivity) getActivity()).showSnack();
                } else {
                    AppController.getInstance().setToast("Check your Internet Connection");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens VideoPlayFragment through the host's replaceFragment, passing the path as the "video"
     * argument. It does nothing when the fragment has no activity.
     */
    private void goToPlayVideo(String path) {
        if (getActivity() != null) {
            VideoPlayFragment videoPlayFragment = new VideoPlayFragment();
            Bundle args = new Bundle();
            args.putString("video", path);
            videoPlayFragment.setArguments(args);
            ((MainActivity) getActivity()).replaceFragment(videoPlayFragment);
        }
    }
}
