/*
 * Binds a list of activity records into a RecyclerView feed with four row kinds (first header,
 * later headers, footer and activity items), chosen per record from its header flag. Item rows
 * show a time, a teacher name and a message, then setActivityAttachments picks an icon and a
 * summary sentence from the record's name, lays out photo, other and video attachments, and for
 * diary entries builds the like and comment bar. The child's first name is cached in childName
 * from shared preferences, and every sentence builder reads it. Clicks go to OnItemClickListener
 * as integer type codes. PDF downloads run from attachmentsPdf through pdffileDownload to
 * makePdfDownloadRequest, which saves the bytes under the public Downloads folder and then opens
 * the file.
 */
package com.lorrelix.kriyo.adapters;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lorrelix.kriyo.R;
import com.lorrelix.kriyo.activities.MainActivity;
import com.lorrelix.kriyo.models.ActivityData;
import com.lorrelix.kriyo.models.AttachModel;
import com.lorrelix.kriyo.models.UserProfile;
import com.lorrelix.kriyo.network.AppController;
import com.lorrelix.kriyo.remote.FileOpen;
import com.lorrelix.kriyo.remote.InputStreamVolleyRequest;
import com.lorrelix.kriyo.shardpreferences.Shared;
import com.lorrelix.kriyo.utils.MyProgressDialog;
import com.lorrelix.kriyo.utils.PermissionListener;
import com.lorrelix.kriyo.views.CustomFontTextView;
import com.lorrelix.kriyo.views.RoundRectCornerImageView;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SummaryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The adapter's own copy of the records. The constructor and setData copy entries into it, so
     * later changes to a caller's list show only after another setData call.
     */
    private List<ActivityData> list = new ArrayList<>();
    private Activity context;
    /**
     * Preferences helper that supplies the current child and the user profile.
     */
    private Shared sp = new Shared();
    /**
     * First name of the current child, put into every summary sentence that the activity* helpers
     * build.
     */
    private String childName;
    private OnItemClickListener onItemClickListener;
    private AppController appController;
    /**
     * Set again on each bind that has photos, so this field holds only the adapter created most
     * recently.
     */
    private AttachPhotosAdapter attachPhotosAdapter;
    /**
     * Overwritten on every bind that has non-image attachments, so it refers only to the newest
     * row's adapter.
     */
    private NewSelectedPdfDisplayAdapter otherAttachAdapter;
    /**
     * Holds the request built most recently; each new download replaces it.
     */
    private InputStreamVolleyRequest request;

    /**
     * Copies the caller's records rather than keeping the caller's list. It also reads the current
     * child's first name once, so the preferences must already hold a current child when this
     * runs.
     */
    public SummaryAdapter(Activity context, List<ActivityData> list, OnItemClickListener onItemClickListener) {
        this.context = context;
        this.list.clear();
        this.list.addAll(list);
        this.onItemClickListener = onItemClickListener;
        appController = AppController.getInstance();
        // This read has no null check, while setData checks for a null child before reading.
        childName = sp.getCurrentChiled(context).getFirstname();

    }

    /**
     * Replaces every record and redraws all rows. childName is refreshed only when a current child
     * exists; otherwise the old name stays.
     */
    public void setData(List<ActivityData> list) {
        if (sp.getCurrentChiled(context) != null)
            childName = sp.getCurrentChiled(context).getFirstname();
        this.list.clear();
        this.list.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * Swaps one record and redraws only that row. index must be from 0 to size minus 1, or
     * List.set throws IndexOutOfBoundsException.
     */
    public void updateItem(int index, ActivityData activityData) {
        list.set(index, activityData);
        notifyItemChanged(index);
    }

    /**
     * Returns the internal list itself, not a copy. Changing it directly skips the adapter's
     * notify calls.
     */
    public List<ActivityData> getList() {
        return list;
    }

    /**
     * View types map to layouts as follows: 0 is an activity item, 1 a later section header, 2 the
     * first header (which has the filter icon) and 3 the footer.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == 0) {

            view = inflater.inflate(R.layout.activity_summary_list, parent, false);
            return new ViewHolder(view);
        } else if (viewType == 1) {
            view = inflater.inflate(R.layout.recycler_summary_header_item, parent, false);
            return new ViewHolderHeader(view);
        } else if (viewType == 3) {
            view = inflater.inflate(R.layout.footer_layout, parent, false);
            return new ViewHolderFooter(view);
        } else if (viewType == 2) {
            view = inflater.inflate(R.layout.recycler_summary_first_header_lay, parent, false);
            return new ViewHolderFirstHeader(view);
        }
        // getItemViewType only returns 0, 1, 2 or 3, so no type it produces reaches this line.
        return null;
    }

    /**
     * Derives the row kind from the record's header flag. A flag of 1 gives type 2 at position 0
     * and type 1 anywhere else; a flag of 3 gives the footer; any other flag gives a normal item.
     * For example, header records at positions 0 and 5 become types 2 and 1.
     */
    @Override
    public int getItemViewType(int position) {

        if (list.get(position).getHeader() == 1) {
            if (position == 0) {
                return 2;
            } else
                return 1;
        } else if (list.get(position).getHeader() == 3) {
            return 3;
        }
        return 0;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Each holder type reads different fields of the same record. Headers and the footer show
        // only getName().
        final ActivityData activityData = list.get(position);

        if (holder instanceof ViewHolderFirstHeader) {
            ((ViewHolderFirstHeader) holder).headerText.setText(activityData.getName());

        } else if (holder instanceof ViewHolderHeader) {
            ((ViewHolderHeader) holder).headerText.setText(activityData.getName());

        } else if (holder instanceof ViewHolder) {
            ViewHolder viewHolder = (ViewHolder) holder;
            // Rows are recycled, so the video block is hidden first and shown again only if
            // setActivityAttachments finds a video path.
            viewHolder.videoLay.setVisibility(View.GONE);
            // Only rows named "Fee" show the click icon. Setting GONE in the else branch clears an
            // icon left on a recycled row.
            if (activityData.getName().equals("Fee")) {
                viewHolder.clickIcon.setVisibility(View.VISIBLE);
            } else {
                viewHolder.clickIcon.setVisibility(View.GONE);
            }

            // Food, Health, Observation and Potty records take their time from eventtime; all
            // others use time. Both must hold epoch milliseconds in decimal, or Long.parseLong
            // throws NumberFormatException.
            if (activityData.getName().equals("Food") || activityData.getName().equals("Health")
                    || activityData.getName().equals("Observation") || activityData.getName().equals("Potty")) {
                viewHolder.activityState1.setText(formatTime
                        (Long.parseLong(activityData.getEventtime())));

            } else {
                viewHolder.activityState1.setText(formatTime(Long.parseLong(activityData.getTime())));
            }
            if (activityData.getTeachername() != null) {
                StringBuilder warderName = new StringBuilder();
                // Upper-cases only the first character, so "teacher" becomes "Teacher". An empty
                // name would make substring(0, 1) throw.
                String teacherName = activityData.getTeachername().substring(0, 1).toUpperCase() +
                        activityData.getTeachername().substring(1);
                warderName.append(teacherName);
                viewHolder.time2.setText(warderName);
            } else {
                viewHolder.time2.setText("null");
            }

            // A message that is null, empty or only spaces hides the view instead of leaving a
            // blank line.
            if (activityData.getMsg() != null && !activityData.getMsg().trim().isEmpty()) {
                viewHolder.massage1.setText(activityData.getMsg());
                viewHolder.massage1.setVisibility(View.VISIBLE);
            } else {
                viewHolder.massage1.setVisibility(View.GONE);
            }
            // Makes URLs, emails and phone numbers in the message and time text clickable. Any
            // failure is only logged to Crashlytics, and the rest of the binding still runs.
            try {
                Linkify.addLinks(viewHolder.massage1, Linkify.ALL);
                viewHolder.massage1.setLinksClickable(true);
                Linkify.addLinks(viewHolder.activityState1, Linkify.ALL);
                viewHolder.activityState1.setLinksClickable(true);
                viewHolder.massage1.setLinkTextColor(context.getResources().getColor(R.color.link_color));
                viewHolder.activityState1.setLinkTextColor(context.getResources().getColor(R.color.link_color));

            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().log(e.getMessage());
            }

            // like & comment bar is hidden by default
            viewHolder.likeCommentLayout.setVisibility(View.GONE);

            // here we set activity attachments and bind photos
            setActivityAttachments(activityData, viewHolder);
        } else if (holder instanceof ViewHolderFooter) {
            ((ViewHolderFooter) holder).footerText.setText(activityData.getName());

        }

    }

    /**
     * Counts every row, including headers and the footer, since they share the list with the
     * items.
     */
    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Item click callback. type is 0 for the diary like icon, 1 for other diary clicks, 2 for fee
     * rows, 3 for a photo in the grid and 4 for the video thumbnail.
     */
    public interface OnItemClickListener {

        void onItemClick(int position, ActivityData activityData, int type);

        /**
         * Called from the filter icon in the first header row.
         */
        void onFilterClicked();
    }

    /*Activity-Attachments*/
    private void setActivityAttachments(ActivityData activityData, ViewHolder viewHolder) {
        // Photos and the message start hidden so recycled rows show nothing stale. The first block
        // decides which attachment views are visible. The chain after it picks the icon and
        // summary text by comparing the record's name with string resources, in order; the first
        // match wins.
        viewHolder.recyclerPhotosView.setVisibility(View.GONE);
        viewHolder.message.setVisibility(View.GONE);
        if (activityData != null) {
            if (activityData.getAttachments() != null) {
                if (activityData.getAttachments().size() > 0) {
                    // A video record shows only a thumbnail of its first attachment, and the photo
                    // grid and other-attachments list stay hidden.
                    if (context.getString(R.string.activity_video).equals(activityData.getName())) {
                        viewHolder.recyclerPhotosView.setVisibility(View.GONE);
                        viewHolder.otherAttachView.setVisibility(View.GONE);
                        String VideoPath = activityData.getAttachments().get(0).getPath();
                        if (VideoPath != null) {
                            viewHolder.videoLay.setVisibility(View.VISIBLE);
                            // Asks AppController to draw a 120 by 120 thumbnail of the video path,
                            // with the videofile drawable as the placeholder, into the thumbnail
                            // and play icon views.
                            appController.setVideoThumNailSquare(VideoPath, R.drawable.videofile, viewHolder.videoThumbImage, 120, 120, viewHolder.playImage);
                        } else {
                            viewHolder.videoLay.setVisibility(View.GONE);
                        }
                    } else {
                        viewHolder.videoLay.setVisibility(View.GONE);
                        // Splits the attachments: only entries whose type is exactly "image" go to
                        // the photo grid, and every other type (for example "pdf", or a null type)
                        // goes to the list as a new AttachModel holding the same type and path.
                        ArrayList<String> imageAttachments = new ArrayList<>();
                        ArrayList<AttachModel> otherAttachments = new ArrayList<>();
                        for (int i = 0; i < activityData.getAttachments().size(); i++) {
                            if ("image".equals( activityData.getAttachments().get(i).getType())) {
                                imageAttachments.add(activityData.getAttachments().get(i).getPath());
                            } else {
                                AttachModel attachModel = new AttachModel();
                                attachModel.setType(activityData.getAttachments().get(i).getType());
                                attachModel.setPath(activityData.getAttachments().get(i).getPath());
                                otherAttachments.add(attachModel);
                            }
                        }
                        // Both helpers run even when their list is empty, because each one hides
                        // its own view in that case.
                        activityPhotoAttachments(imageAttachments, viewHolder);
                        activityOtherAttachments(otherAttachments, viewHolder);
                    }
                } else {
                    // The three branches below hide all attachment views, for an empty list, a
                    // null list or a null record.
                    viewHolder.recyclerPhotosView.setVisibility(View.GONE);
                    viewHolder.otherAttachView.setVisibility(View.GONE);
                    viewHolder.videoLay.setVisibility(View.GONE);
                }
            } else {
                viewHolder.recyclerPhotosView.setVisibility(View.GONE);
                viewHolder.otherAttachView.setVisibility(View.GONE);
                viewHolder.videoLay.setVisibility(View.GONE);
            }
        } else {
            viewHolder.recyclerPhotosView.setVisibility(View.GONE);
            viewHolder.otherAttachView.setVisibility(View.GONE);
            viewHolder.videoLay.setVisibility(View.GONE);
        }

        // The attachment lists are empty at this point, so text and icons are handled separately.
        // The name is matched against resource strings; "Photo" is matched against a literal, and
        // the last branch matches any name that contains "Checked".
        if (context.getString(R.string.activity_video).equals(activityData.getName())) {

            // For videos, the record's comments text is shown as the message when it is not null
            // and not empty.
            if (activityData.getComments() != null && !activityData.getComments().isEmpty()) {
                viewHolder.message.setText(activityData.getComments());
                viewHolder.message.setVisibility(View.VISIBLE);
            } else {
                viewHolder.message.setVisibility(View.GONE);
            }


            viewHolder.activityImage.setImageResource(R.drawable.vector_act_video__);
            // The "tagged in a video" line appears only when the record has at least one
            // attachment.
            if (activityData.getAttachments().size() > 0) {
                viewHolder.activityState.setText(childName + " was tagged in a video");
                viewHolder.activityState.setVisibility(View.VISIBLE);
            } else {
                viewHolder.activityState.setVisibility(View.GONE);
            }
        } else if (context.getString(R.string.check_in_out).equals(activityData.getName())) {
            // Check-in/out rows clear the summary line to an empty string, so no text from a
            // recycled row remains.
            viewHolder.message.setVisibility(View.GONE);
            viewHolder.recyclerPhotosView.setVisibility(View.GONE);
            viewHolder.activityImage.setImageResource(R.drawable.vector_act_checkinout);
            viewHolder.activityState.setText("");

        } else if (context.getString(R.string.calendar).equals(activityData.getName())) {
            viewHolder.message.setVisibility(View.GONE);
            viewHolder.activityImage.setImageResource(R.drawable.vector_act_calendar);
            viewHolder.activityState.setText("");

        } else if (context.getString(R.string.diary).equals(activityData.getName())) {
            viewHolder.message.setVisibility(View.GONE);
            // The summary reads as childName, a bar and the diary title, for example "Name |
            // Homework".
            activityDairy(childName, activityData.getTitle(), viewHolder.activityState);
            viewHolder.activityImage.setImageResource(R.drawable.vector_act_diary);
            // Only diaries titled "Assignment" show their tags as the message, formatted as type 3
            // ("[Assignment Type] ...").
            if (activityData.getTitle().equals("Assignment")) {
                activityFoodMealItemType(activityData.getDiaryTag(), viewHolder.message, 3, activityData.getQuantity());
            }

            // The like and comment bar appears only when the diary has a non-empty action setting.
            // The bind method hid it beforehand for every row.
            if (activityData.getDiaryAction() != null && !activityData.getDiaryAction().isEmpty()) {
                viewHolder.likeCommentLayout.setVisibility(View.VISIBLE);

                // Flags and counts gathered from the responses below. The show* flags come from
                // the diary's action settings, and the *ByMe flags pick filled icons.
                boolean likeByMe = false;
                boolean commByMe = false;

                boolean showLike = false;
                boolean showComm = false;
                boolean showLikeCount = false;
                boolean showCommentCount = false;

                int likeCount = 0;
                int commentCount = 0;
                // Compares each response's parentId with the signed-in user's profile id. Every
                // response whose type is not "Comment" is counted as a like.
                if (activityData.getDiaryResponse() != null && !activityData.getDiaryResponse().isEmpty()) {
                    UserProfile profile = sp.getuserProfile(context);
                    for (ActivityData.DiaryResponse diary : activityData.getDiaryResponse()) {
                        if (diary.getType().equals("Comment")) {
                            // A comment counts when its status is "0", or when its status is "1"
                            // and it belongs to the signed-in user. For example, responses
                            // Comment/"0"/other, Comment/"1"/me, Comment/"1"/other and Like/"0"/me
                            // give commentCount 2 with commByMe true, and likeCount 1 with
                            // likeByMe true.
                            if (diary.getStatus().equals("0") || (diary.getStatus().equals("1") && diary.getParentId().equals(profile.get_id()))) {
                                if (diary.getParentId().equals(profile.get_id()))
                                    commByMe = true;

                                commentCount++;
                            }
                        } else {
                            // A like counts only when its status is "0", whoever it belongs to.
                            if (diary.getStatus().equals("0")) {
                                if (diary.getParentId().equals(profile.get_id()))
                                    likeByMe = true;

                                likeCount++;
                            }
                        }
                    }
                }

                // Any action other than these three values leaves every flag false, so both halves
                // of the bar become invisible while the bar itself stays visible.
                switch (activityData.getDiaryAction()) {
                    case "Like": {
                        showLike = true;
                        // A sub-action of exactly "L" hides the like count; any other value shows
                        // it.
                        if (!activityData.getDiarySubAction().equals("L")) {
                            showLikeCount = true;
                        }
                        break;
                    }
                    case "Comment": {
                        showComm = true;
                        if (!activityData.getDiarySubAction().equals("C")) {
                            showCommentCount = true;
                        }
                        break;
                    }
                    case "Like & Comment": {
                        // The sub-action holds two comma-separated parts: the first is checked
                        // against "L" and the second against "C". For example, "L,X" hides the
                        // like count and shows the comment count.
                        String subActions[] = activityData.getDiarySubAction().split(",");
                        showLike = true;
                        showComm = true;
                        if (!subActions[0].equals("L")) {
                            showLikeCount = true;
                        }
                        if (!subActions[1].equals("C")) {
                            showCommentCount = true;
                        }
                        break;
                    }
                }

                // A hidden half uses INVISIBLE rather than GONE, so it keeps its space and the
                // other half does not move.
                if (showLike) {

                    if (likeByMe)
                        viewHolder.likeImage.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_like_filled));
                    else
                        viewHolder.likeImage.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_like));
                    if (showLikeCount) {
                        viewHolder.likeCount.setText(String.valueOf(likeCount));
                        viewHolder.likeCount.setVisibility(View.VISIBLE);
                    } else
                        viewHolder.likeCount.setVisibility(View.GONE);
                    viewHolder.likeLayout.setVisibility(View.VISIBLE);
                } else
                    viewHolder.likeLayout.setVisibility(View.INVISIBLE);

                // Mirrors the like half: the filled icon marks the user's own comment, and the
                // count shows only when showCommentCount is set.
                if (showComm) {

                    if (commByMe)
                        viewHolder.commentImage.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_comment_filled));
                    else
                        viewHolder.commentImage.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_comment));
                    if (showCommentCount) {
                        viewHolder.commentCount.setText(String.valueOf(commentCount));
                        viewHolder.commentCount.setVisibility(View.VISIBLE);
                    } else
                        viewHolder.commentCount.setVisibility(View.GONE);
                    viewHolder.commentLayout.setVisibility(View.VISIBLE);
                } else
                    viewHolder.commentLayout.setVisibility(View.INVISIBLE);

            } else
                viewHolder.likeCommentLayout.setVisibility(View.GONE);

        } else if (context.getString(R.string.feeAct).equals(activityData.getName())) {
            // Fee rows reuse the diary formatter with a fixed title, giving "Name | Fee Reminder".
            viewHolder.message.setVisibility(View.GONE);
            viewHolder.activityImage.setImageResource(R.drawable.billing_with_background);
            activityDairy(childName, "Fee Reminder", viewHolder.activityState);

        } else if (context.getString(R.string.food).equals(activityData.getName())) {
            // getQuantity() is used as the note after the meal type and also goes to the item
            // formatter, which does not use it.
            activityFood(childName, activityData.getItemType(), activityData.getQuantity(), viewHolder.activityState);
            // The food items go into the message as "[Meal Items] a, b".
            activityFoodMealItemType(activityData.getItems(), viewHolder.message, 1, activityData.getQuantity());
            viewHolder.activityImage.setImageResource(R.drawable.vector_act_food);

        } else if (context.getString(R.string.health).equals(activityData.getName())) {
            // The message is built only for Growth records. For other health types it is hidden.
            activityHealthMessage(activityData.getHealthtype(), activityData.getHeight(), activityData.getWeight(),
                    activityData.getHeadcircumference(), viewHolder.message);
            activtyHealth(activityData.getHealthtype(), viewHolder.activityState);
            // Health types not listed here keep whatever icon the recycled row had.
            switch (activityData.getHealthtype()) {
                case "Medicine":
                    viewHolder.activityImage.setImageResource(R.drawable.ic_medication);
                    break;
                case "Sick":
                    viewHolder.activityImage.setImageResource(R.drawable.ic_sickness);
                    break;
                case "Incident":
                    viewHolder.activityImage.setImageResource(R.drawable.ic_incident);
                    break;
                case "Growth":
                    viewHolder.activityImage.setImageResource(R.drawable.ic_growth);
                    break;
            }

        } else if ("Photo".equals(activityData.getName())) {
            // This is the only call to activityphotos, and it always passes "photos".
            activityphotos(activityData, viewHolder.activityState, "photos");
            viewHolder.message.setVisibility(View.GONE);

            if (activityData.getComments() != null && !activityData.getComments().isEmpty()) {
                viewHolder.message.setText(activityData.getComments());
                viewHolder.message.setVisibility(View.VISIBLE);
            } else {
                viewHolder.message.setVisibility(View.GONE);
            }


            viewHolder.activityImage.setImageResource(R.drawable.vector_act_photos);

        } else if (context.getString(R.string.play_learn).equals(activityData.getName())) {
            viewHolder.activityImage.setImageResource(R.drawable.vector_act_play);
            // Sleep and play rows read their times from getTime2() and getToTime() as ready-made
            // strings; they are not parsed as epoch values.
            play_Learn(activityData.getPlayactivities(), activityData.getTime2(), activityData.getToTime(), viewHolder.activityState);
            // The sub-activities go into the message as "[Activity] a, b".
            activityFoodMealItemType(activityData.getSubactivity(), viewHolder.message, 2, activityData.getQuantity());
        } else if (context.getString(R.string.activity_potty).equals(activityData.getName())) {
            viewHolder.message.setVisibility(View.GONE);
            // getEventtime() is passed in, but activityPotty does not use it in its text.
            activityPotty(activityData.getDiaperstate(), activityData.getDiapertype(), activityData.getEventtime(), viewHolder.activityState);
            viewHolder.activityImage.setImageResource(R.drawable.vector_drawable_pottyicon1);

        } else if (context.getString(R.string.activity_star).equals(activityData.getName())) {
            // Builds the award sentence from the record's star type.
            activityStar(viewHolder.activityState, activityData);
            viewHolder.message.setVisibility(View.GONE);
            viewHolder.activityImage.setImageResource(R.drawable.vector_act_star);

        } else if (context.getString(R.string.activity_sleep).equals(activityData.getName())) {

            viewHolder.activityImage.setImageResource(R.drawable.vector_act_sleep__);
            viewHolder.message.setVisibility(View.GONE);
            // activitySleep changes nothing when neither time is present.
            activitySleep(activityData.getTime2(), activityData.getToTime(), viewHolder.activityState);

        } else if (activityData.getName().contains("Checked")) {
            // These rows match by substring, because their name holds the check-in or check-out
            // text itself.
            viewHolder.message.setVisibility(View.GONE);
            // An empty image path is passed, so the check-in/out vector is what AppController is
            // given to show.
            appController.setImage("", R.drawable.vector_act_checkinout, viewHolder.activityImage);
            // The notification text is rewritten to start with the child's name, and the event
            // time is added at the end.
            activityCheckinout(activityData.getNotificationText(), viewHolder.activityState, activityData.getEventtime());
        }
    }

    // Shows the non-image attachments in a list
    private void activityOtherAttachments(final ArrayList<AttachModel> otherAttach, ViewHolder viewHolder) {
        // Each bind creates a new vertical list adapter; the null third argument goes to the
        // NewSelectedPdfDisplayAdapter constructor.
        if (otherAttach.size() > 0) {
            viewHolder.otherAttachView.setVisibility(View.VISIBLE);
            // setHasFixedSize tells the RecyclerView that its own size does not change when items
            // change.
            viewHolder.otherAttachView.setHasFixedSize(true);
            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(context);
            viewHolder.otherAttachView.setLayoutManager(layoutManager);
            otherAttachAdapter = new NewSelectedPdfDisplayAdapter(context, otherAttach, null);
            viewHolder.otherAttachView.setAdapter(otherAttachAdapter);
            otherAttachAdapter.notifyDataSetChanged();
        } else {
            // Removing the adapter releases the previous row's attachments before the list is
            // hidden.
            viewHolder.otherAttachView.setAdapter(null);
            viewHolder.otherAttachView.setVisibility(View.GONE);
        }
    }

    /**
     * Shows only the attachments whose type is exactly "pdf" as a list. Tapping one downloads it.
     * The hosting activity must be a MainActivity, because the permission request casts the
     * context to it.
     */
    private void attachmentsPdf(ActivityData data,
                                RecyclerView recyclerView) {

        if (data.attachments != null) {
            final List<String> Pdfstrings = new ArrayList<>();
            for (int i = 0; i < data.getAttachments().size(); i++) {
                // Any other type, including "image", is left out of this list.
                if ("pdf".equals(data.getAttachments().get(i).getType())) {
                    Pdfstrings.add(data.getAttachments().get(i).getPath());
                }
            }
            if (Pdfstrings.size() > 0) {
                recyclerView.setVisibility(View.VISIBLE);
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
                // The callback captures Pdfstrings, so a tap refers to the paths as they were when
                // this row was bound.
                recyclerView.setAdapter(new PdfAttachments(context, Pdfstrings, new PdfAttachments.OnItemClickListener() {
                    @Override
                    public void onItemClick(int position) {
                        // Below Android 10 (Q), on Android 6 (M) and later, storage read and write
                        // permissions are requested with code 181 before saving to the public
                        // Downloads folder. Android 10 and later write through MediaStore instead,
                        // and versions before 6 grant permissions at install, so both of those
                        // download directly.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                ((MainActivity) context).requestPermissions((MainActivity) context, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 181, new PermissionListener() {
                                    @Override
                                    public void onGranted(int requestCode) {
                                        pdffileDownload(Pdfstrings, position);
                                    }

                                    // A denied permission does nothing: no download and no
                                    // message.
                                    @Override
                                    public void onDenied(List<String> deniedPermissions) {
                                    }
                                });
                            } else {
                                pdffileDownload(Pdfstrings, position);
                            }
                        } else {
                            pdffileDownload(Pdfstrings, position);
                        }
                    }
                }));
            }
            else recyclerView.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces the first word of the notification text with the child's name and keeps the rest.
     * For example, "Child checked in" with event time 09:05 AM becomes "<childName> checked in at
     * 09:05 AM". A null text leaves the view unchanged.
     */
    private void activityCheckinout(String text, TextView activityState, String eventTime) {

        if (text != null) {
            // Limit 2 splits only at the first space, so the second part keeps every remaining
            // word.
            String[] activityCheckstate = text.split(" ", 2);
            // A possessive first word such as "X's" keeps its "'s" after the name is swapped in.
            if (activityCheckstate[0].contains("'s")) {
                activityCheckstate[0] = childName + "'s";
            } else {
                activityCheckstate[0] = childName;
            }
            if (eventTime != null) {
                // Text that contains "ignore" in any case is shown without the time.
                if (!activityCheckstate[1].toLowerCase().contains("ignore"))
                    activityState.setText(activityCheckstate[0] + " " + activityCheckstate[1] + " at "
                            + formatTime(Long.parseLong(eventTime)));
                else
                    activityState.setText(activityCheckstate[0] + " " + activityCheckstate[1]);
            } else {
                activityState.setText(activityCheckstate[0] + " " + activityCheckstate[1]);
            }
        }
    }

    /**
     * Always shows "name | title" and makes the view visible, whatever the title is.
     */
    private void activityDairy(String childName, String title, TextView activityState) {
        activityState.setText(childName + " | " + title);
        activityState.setVisibility(View.VISIBLE);
    }

    /**
     * With a non-blank note, the text is "name | mealType | note"; otherwise it is "name |
     * mealType". For example, a "Lunch" meal with note "2 cups" gives "Name | Lunch | 2 cups".
     */
    private void activityFood(String childName, String mealType, String note, TextView activityState) {
        if (note != null && !note.trim().isEmpty()) {
            if (note != null && !note.trim().isEmpty()) {
                activityState.setText(childName + " | " + mealType + " | " + note);
                activityState.setVisibility(View.VISIBLE);

            } else {
                activityState.setVisibility(View.GONE);
            }
        } else {
            activityState.setText(childName + " | " + mealType);
            activityState.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Joins the items with ", " after a prefix chosen by type: 1 for meal items, 2 for activities,
     * 3 for assignment types. An empty array hides the view; a null array throws. Any other type
     * leaves the text unchanged but still shows the view.
     */
    private void activityFoodMealItemType(String[] activityItems, TextView activityState, int type, String quantity) {
        if (activityItems.length > 0) {
            // Arrays.toString gives "[Rice, Dal]", and removing the brackets leaves "Rice, Dal".
            // Brackets inside an item are removed as well.
            String item = Arrays.toString(activityItems).replace("[", "").replace("]", "");
            if (type == 1) {
                activityState.setText("[Meal Items] " + item);
                activityState.setVisibility(View.VISIBLE);
            } else if (type == 2) {
                activityState.setText("[Activity] " + item);
            } else if (type == 3) {
                activityState.setText("[Assignment Type] " + item);

            }
            activityState.setVisibility(View.VISIBLE);
        } else {
            activityState.setVisibility(View.GONE);
        }
    }

    /**
     * Chooses the sentence from which times are non-blank: both give "slept from A to B", only the
     * first gives "started sleeping at A", and only the second gives "woke up at B". With neither,
     * the view is left as it was.
     */
    private void activitySleep(String sleepTime, String awakeTime, TextView activityState) {
        if (sleepTime != null && awakeTime != null && !awakeTime.trim().isEmpty() && !sleepTime.trim().isEmpty()) {
            activityState.setText(childName + " slept from " + sleepTime + " to " + awakeTime);
            activityState.setVisibility(View.VISIBLE);

        } else if (sleepTime != null && !sleepTime.trim().isEmpty()) {
            activityState.setText(childName + " started sleeping at " + sleepTime);
            activityState.setVisibility(View.VISIBLE);
        } else if (awakeTime != null && !awakeTime.trim().isEmpty()) {
            activityState.setText(childName + " woke up at " + awakeTime);
            activityState.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Follows the same choice as activitySleep, but when both times are blank it still shows a
     * sentence without times. The activity type is put in after "an", for example "participated in
     * an Art activity from A to B".
     */
    private void play_Learn(String activityType, String eventTime, String ToeventTime, TextView activityState) {
        if (eventTime != null && ToeventTime != null && !ToeventTime.trim().isEmpty() && !eventTime.trim().isEmpty()) {
            activityState.setText(childName + " participated in an " + activityType + " activity from " + eventTime + " to " + ToeventTime);
            activityState.setVisibility(View.VISIBLE);

        } else if (eventTime != null && !eventTime.trim().isEmpty()) {
            activityState.setText(childName + " started an " + activityType + " activity at " + eventTime);
            activityState.setVisibility(View.VISIBLE);
        } else if (ToeventTime != null && !ToeventTime.trim().isEmpty()) {
            activityState.setText(childName + " completed an  " + activityType + " activity at " + ToeventTime);
            activityState.setVisibility(View.VISIBLE);
        } else {
            activityState.setText(childName + " participated in an " + activityType + " activity ");
            activityState.setVisibility(View.VISIBLE);

        }

    }

    /**
     * "Diaper" gives "<name>'s <type> Diaper was changed". "Potty" maps Urine, Bio-Mass, Pee and
     * Poo to their own sentences. Any other state leaves the view unchanged, and a null state
     * throws.
     */
    private void activityPotty(String diaperState, String diaperType, String eventTime, TextView activityState) {

        if (diaperState.equals("Diaper")) {
            activityState.setText(childName + "'s " + diaperType + " Diaper was changed ");
            activityState.setVisibility(View.VISIBLE);
        } else if (diaperState.equals("Potty")) {
            // With a Potty type that is not listed, the view is made visible with whatever text it
            // already had.
            if (diaperType.equals("Urine")) {
                activityState.setText(childName + " Urinated");
            } else if (diaperType.equals("Bio-Mass")) {
                activityState.setText(childName + " went to Potty ");
            } else if (diaperType.equals("Pee")) {
                activityState.setText(childName + " peed");
            } else if (diaperType.equals("Poo")) {
                activityState.setText(childName + " pooed");
            }
            activityState.setVisibility(View.VISIBLE);
        }

    }

    /**
     * The star type from the record goes in just before the word "Star", for example "a Gold
     * Star".
     */
    private void activityStar(TextView activityState, ActivityData data) {
        activityState.setText("Hurray!!! " + childName + " is awarded a " + data.getStartype() +
                " Star");
        activityState.setVisibility(View.VISIBLE);

    }

    /**
     * Sets the summary line for the four known health types. Any other value leaves the view as it
     * was.
     */
    private void activtyHealth(String healthType, TextView activityState) {
        if (healthType.equals("Sick")) {
            activityState.setText("Alert ! Sickness observed in " + childName);
            activityState.setVisibility(View.VISIBLE);
        } else if (healthType.equals("Medicine")) {
            activityState.setText("Medicine was given to " + childName);
            activityState.setVisibility(View.VISIBLE);
        } else if (healthType.equals("Incident")) {
            activityState.setText("Ouch! " + childName + " had an incident");
            activityState.setVisibility(View.VISIBLE);
        } else if (healthType.equals("Growth")) {
            activityState.setText(childName + "'s Growth was measured");
            activityState.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Growth records list whichever of height, weight and head circumference are non-empty, in
     * fixed combinations checked in order. For example, height "90", weight "" and head "48" give
     * "Height : 90\nHeadcircumference : 48". If all three are empty, nothing is set, and the
     * message stays hidden from the start of setActivityAttachments.
     */
    private void activityHealthMessage(String healthType, String healthHeight, String healthweight, String healthHeadCircumference, TextView activityMessage) {
        if (healthType.equals("Growth")) {
            // The first combination ends with "Headcircumference :", with no space after the
            // colon, unlike the later combinations.
            if (healthHeight != null && !healthHeight.isEmpty() && healthweight != null && !healthweight.isEmpty()
                    && healthHeadCircumference != null && !healthHeadCircumference.isEmpty()) {
                activityMessage.setText("Height : " + healthHeight + "\n" + "Weight : "
                        + healthweight + "\n" + "Headcircumference :" + healthHeadCircumference);
                activityMessage.setVisibility(View.VISIBLE);
            } else if (healthHeight != null && !healthHeight.isEmpty() && healthweight != null && !healthweight.isEmpty()) {
                activityMessage.setText("Height : " + healthHeight + "\n" + "Weight : " + healthweight);
                activityMessage.setVisibility(View.VISIBLE);
            } else if (healthHeight != null && !healthHeight.isEmpty() && healthHeadCircumference != null &&
                    !healthHeadCircumference.isEmpty()) {
                activityMessage.setText("Height : " + healthHeight + "\n" + "Headcircumference : " +
                        healthHeadCircumference);
                activityMessage.setVisibility(View.VISIBLE);
            } else if (healthweight != null && !healthweight.isEmpty() && healthHeadCircumference != null && !healthHeadCircumference.isEmpty()) {
                activityMessage.setText("Weight : " + healthweight + "\n" + "Headcircumference : " + healthHeadCircumference);
                activityMessage.setVisibility(View.VISIBLE);
            } else if (healthHeadCircumference != null && !healthHeadCircumference.isEmpty()) {
                activityMessage.setText("Headcircumference : " + healthHeadCircumference);
                activityMessage.setVisibility(View.VISIBLE);
            } else if (healthHeight != null && !healthHeight.isEmpty()) {
                activityMessage.setText("Height : " + healthHeight);
                activityMessage.setVisibility(View.VISIBLE);
            } else if (healthweight != null && !healthweight.isEmpty()) {
                activityMessage.setText("Weight : " + healthweight);
                activityMessage.setVisibility(View.VISIBLE);
            }

        } else {
            activityMessage.setVisibility(View.GONE);
        }

    }

    /**
     * The count comes from all attachments of the record, not only the images. Three attachments
     * give "<name> was tagged in 3 photos", and one gives the singular "a photo".
     */
    private void activityphotos(ActivityData activityData, TextView activityState, String typeOfAttach) {
        // The "Video" path shows its sentence only when there is exactly one attachment; the
        // "photos" path always shows text.
        if (typeOfAttach.equals("Video")) {
            if (activityData.getAttachments().size() == 1) {
                activityState.setText(childName + " was tagged in a video");
                activityState.setVisibility(View.VISIBLE);

            } else {
                activityState.setVisibility(View.GONE);

            }
        } else if (typeOfAttach.equals("photos")) {
            if (activityData.getAttachments().size() == 1) {
                activityState.setText(childName + " was tagged in a photo");
            } else {
                activityState.setText(childName + " was tagged in " + activityData.getAttachments().size() + " " + typeOfAttach);
            }
            activityState.setVisibility(View.VISIBLE);

        }
    }

    /**
     * The grid always gets a new adapter, even an empty one; only its visibility depends on the
     * count.
     */
    private void activityPhotoAttachments(final ArrayList<String> attachedimages, ViewHolder viewHolder) {
        attachPhotosAdapter = new AttachPhotosAdapter(context, attachedimages);
        viewHolder.recyclerPhotosView.setAdapter(attachPhotosAdapter);
        attachPhotosAdapter.notifyDataSetChanged();

        if (attachedimages.size() > 0) {
            viewHolder.recyclerPhotosView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.recyclerPhotosView.setVisibility(View.GONE);
        }
    }

    /**
     * Formats epoch milliseconds in the device's default time zone as a 12-hour clock with AM/PM,
     * for example "09:05 AM". Locale.US keeps the AM/PM markers in English.
     */
    private String formatTime(long time) {
        @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("hh:mm aa", Locale.US);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);

        return sdf.format(cal.getTime());
    }

    /**
     * Shows the progress dialog, builds a URL and a unique file name from the stored path, opens
     * an output stream for the file, and hands both to makePdfDownloadRequest, which writes the
     * bytes and opens the file. Each failure path shown here dismisses the dialog.
     */
    private void pdffileDownload(List<String> pdfPaths, int position) {
        MyProgressDialog.show(context, R.string.wait_message);

        // Stored paths have the form "<base>CHECK<encoded name>". Index 0 is the base and index 1
        // is the name part.
        final String pdfPathurl[] = pdfPaths.get(position).split("CHECK");
        // The name is decoded and then encoded again, so an already encoded name is not encoded
        // twice.
        String encodedUrl1 = URLEncoder.encode(URLDecoder.decode(pdfPathurl[1]));
        // URLEncoder turns spaces into "+", and this changes them to "%20". For example, "a b.pdf"
        // becomes "a+b.pdf" and then "a%20b.pdf".
        final String encodedUrl = encodedUrl1.replaceAll("\\+", "%20");
        // The greedy ".*CHECK" removes everything up to the last "CHECK", leaving the encoded file
        // name.
        String encodedName = pdfPaths.get(position).replaceAll(".*" + "CHECK", "");

        String pdfFileName = URLDecoder.decode(encodedName);
        // Single-element holders for the target URI, the output stream and the file of the chosen
        // branch.
        final Uri[] downloadUrl = new Uri[1];
        final OutputStream[] fos = {null};
        final File[] pdf = new File[1];


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // A millisecond timestamp is put in place of the extension so that repeat downloads do
            // not overwrite each other. "notes.pdf" becomes "notes_<millis>", and ".pdf" is added
            // back below. Only the last dot is cut, so "a.b.pdf" becomes "a.b_<millis>".
            final String timeStamp = String.valueOf(new Date().getTime());
            if (pdfFileName.contains(".")) {
                int extIndex = pdfFileName.lastIndexOf(".");
                pdfFileName = pdfFileName.substring(0, extIndex) + "_" + timeStamp;
            } else {
                pdfFileName = pdfFileName + "_" + timeStamp;
            }

            OutputStream output;
            ContentResolver resolver = context.getContentResolver();
            ContentValues contentValues = new ContentValues();
            // On Android 10 and later, a MediaStore Downloads entry is created under a nested
            // folder. The system makes the folders, and no storage permission is needed.
            contentValues.put(MediaStore.Downloads.DISPLAY_NAME, pdfFileName + ".pdf");
            contentValues.put(MediaStore.Downloads.MIME_TYPE, "application/pdf");
            contentValues.put(MediaStore.Downloads.RELATIVE_PATH,
                    Environment.DIRECTORY_DOWNLOADS + File.separator + "LittleBees" +
                            File.separator + "LittleBeesDocuments");
            // insert returns the content URI that is written and later opened.
            Uri uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues);


            try {
                // The resolver's stream goes to the request. makePdfDownloadRequest closes it
                // after writing.
                output = resolver.openOutputStream(uri);
                fos[0] = output;
                downloadUrl[0] = uri;
                makePdfDownloadRequest(pdfPathurl[0] + "CHECK" + encodedUrl, fos[0], downloadUrl[0]);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                MyProgressDialog.dismiss();
                appController.setToast("Failed to download pdf");
            }
        } else {
            // Before Android 10, the file is written straight into the public Downloads directory,
            // and the nested folders are created if they are missing.
            File downloadFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            File parentFolder = new File(downloadFolder.getAbsolutePath(), "LittleBees");
            parentFolder.mkdirs();

            File documentsFolder = new File(parentFolder.getAbsolutePath(), "LittleBeesDocuments");
            if (!documentsFolder.exists())
                documentsFolder.mkdirs();


            final String timeStamp = String.valueOf(new Date().getTime());
            if (pdfFileName.contains(".")) {
                int extIndex = pdfFileName.lastIndexOf(".");
                pdfFileName = pdfFileName.substring(0, extIndex) + "_" + timeStamp;
            } else {
                pdfFileName = pdfFileName + "_" + timeStamp;
            }

            // The file name has the same timestamp suffix as in the Android 10 branch, with ".pdf"
            // added.
            pdf[0] = new File(documentsFolder.getAbsolutePath(), pdfFileName + ".pdf");
            downloadUrl[0] = Uri.fromFile(pdf[0]);

            Uri contentUri = FileProvider.getUriForFile(context, "com.lorrelix.littlebees.fileprovider", pdf[0]);
            try {
                // Creating the FileOutputStream makes the empty file now; the bytes are written
                // when the response arrives.
                fos[0] = new FileOutputStream(pdf[0]);
                makePdfDownloadRequest(pdfPathurl[0] + "CHECK" + encodedUrl, fos[0], contentUri);
            } catch (FileNotFoundException e) {
                // The file could not be opened for writing, so the download is dropped and the
                // user gets a toast.
                e.printStackTrace();
                MyProgressDialog.dismiss();
                appController.setToast("Failed to download pdf");
            }
        }
    }

    /**
     * Sends a GET whose response body arrives as a byte array, writes it to fos and then opens the
     * result. Each call makes its own request queue.
     */
    private void makePdfDownloadRequest(String url, final OutputStream fos, final Uri uri) {
        request = new InputStreamVolleyRequest(Request.Method.GET, url,
                new Response.Listener<byte[]>() {
                    @Override
                    public void onResponse(byte[] response) {
                        try {
                            // A null response skips writing, but the code still goes on to dismiss
                            // the dialog and open the URI.
                            if (response != null) {
                                try {
                                    // Copies the bytes in 1024-byte chunks through a buffer.
                                    // Closing the BufferedOutputStream also closes the stream it
                                    // wraps.
                                    InputStream input = new ByteArrayInputStream(response);
                                    BufferedOutputStream output = new BufferedOutputStream(fos);
                                    byte[] data = new byte[1024];
                                    int count;
                                    while ((count = input.read(data)) != -1) {
                                        // writing data to file
                                        output.write(data, 0, count);
                                    }

                                    // flushing output
                                    output.flush();

                                    // closing streams
                                    output.close();
                                    // Errors while writing are only printed, so the file may be
                                    // incomplete when it is opened.
                                    input.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            // The dialog is dismissed before opening, so it does not stay on
                            // screen while the viewer comes up.
                            try {
                                MyProgressDialog.dismiss();
                                // Opens the saved file through FileOpen with the "pdf" type, using
                                // the MediaStore URI or the FileProvider URI chosen earlier.
                                FileOpen.openFile(context, uri, "pdf");
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                        } catch (Exception e) {
                            // Catches anything else thrown during the handling so the dialog does
                            // not stay open.
                            MyProgressDialog.dismiss();
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network error, only the dialog is dismissed; no message is shown and the
                // empty target is left in place.
                MyProgressDialog.dismiss();
            }
        }, null);
        // A new queue using HurlStack is made for each download instead of reusing a shared queue.
        RequestQueue mRequestQueue = Volley.newRequestQueue(context, new HurlStack());
        mRequestQueue.add(request);
    }

    // Footer Holder...
    public static class ViewHolderFooter extends RecyclerView.ViewHolder {
        /**
         * Shows the footer record's name. addview is looked up but not bound.
         */
        CustomFontTextView footerText;
        View addview;

        ViewHolderFooter(View itemview) {
            super(itemview);
            addview = itemview.findViewById(R.id.addview);
            footerText = itemview.findViewById(R.id.footer_text);

        }
    }

    // Header Holder...
    public static class ViewHolderHeader extends RecyclerView.ViewHolder {
        /**
         * Shows the section name for header rows after the first.
         */
        TextView headerText;

        public ViewHolderHeader(View headerView) {
            super(headerView);
            headerText = headerView.findViewById(R.id.header_text);
        }
    }

    /**
     * An inner (non-static) class, because the filter icon's click handler uses the adapter's
     * listener.
     */
    public class ViewHolderFirstHeader extends RecyclerView.ViewHolder {
        TextView headerText;
        private ImageView filterIcon;

        public ViewHolderFirstHeader(View headerView) {
            super(headerView);
            headerText = headerView.findViewById(R.id.header_text);
            filterIcon = headerView.findViewById(R.id.filter_img);

            // The filter tap does not depend on the row's position; it only tells the listener.
            filterIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onItemClickListener.onFilterClicked();
                }
            });

        }
    }

    // ViewHolder of Summary
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * Holds every view that an activity item row binds. The constructor wires the click
         * targets to onClick.
         */
        private ImageView videoPlay;
        private ImageView clickIcon;
        private ImageView activityImage;
        private TextView activityState;
        private TextView message;

        private TextView massage1;
        private TextView activityState1;
        private TextView time2;
        private GridView recyclerPhotosView;
        private RecyclerView otherAttachView;

        private LinearLayout videoLay;
        private RoundRectCornerImageView videoThumbImage;
        private ImageView playImage;

        private LinearLayout likeCommentLayout;
        private LinearLayout likeLayout, commentLayout;
        private ImageView likeImage, commentImage;
        private TextView likeCount,commentCount;
        private FrameLayout textPhotoLay;

        /**
         * The like icon, the video thumbnail and the whole row share onClick, which separates them
         * by view id and record name. Photo grid taps use their own listener.
         */
        public ViewHolder(View itemView) {
            super(itemView);
            videoPlay = itemView.findViewById(R.id.video_play);
            activityImage = itemView.findViewById(R.id.activity_image);
            activityState = itemView.findViewById(R.id.activity_state);
            message = itemView.findViewById(R.id.massage);

            massage1 = itemView.findViewById(R.id.massage1);
            activityState1 = itemView.findViewById(R.id.activity_state1);
            time2 = itemView.findViewById(R.id.time2);
            otherAttachView = itemView.findViewById(R.id.pdf_attach);

            clickIcon = itemView.findViewById(R.id.click_icon);

            videoLay = itemView.findViewById(R.id.video_thumbnail_lay);
            videoThumbImage = itemView.findViewById(R.id.video_image);
            playImage = itemView.findViewById(R.id.video_symbol);

            likeCommentLayout = itemView.findViewById(R.id.like_comment_lay);

            likeLayout = itemView.findViewById(R.id.like_layout);
            likeImage = itemView.findViewById(R.id.like_icon);
            likeCount = itemView.findViewById(R.id.like_count);

            commentLayout = itemView.findViewById(R.id.comment_lay);
            commentImage = itemView.findViewById(R.id.comment_icon);
            commentCount = itemView.findViewById(R.id.comment_count);

            textPhotoLay = itemView.findViewById(R.id.text_photo_lay);

            // The comment icon has no listener here, so a tap on it reaches the row's handler,
            // which reports diary type 1.
            likeImage.setOnClickListener(this);
            videoThumbImage.setOnClickListener(this);
            itemView.setOnClickListener(this);
            recyclerPhotosView = itemView.findViewById(R.id.photo_attach);
            // A tap on any photo in the grid reports type 3 for the whole record; the grid index i
            // is not passed on.
            recyclerPhotosView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // NO_POSITION means the row is being removed or is waiting for layout, and
                    // reading list.get with it would fail.
                    if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                        ActivityData activityData = list.get(getAdapterPosition());
                        onItemClickListener.onItemClick(getAdapterPosition(), activityData, 3);
                    }
                }
            });
        }

        /**
         * Diary rows report 0 for the like icon and 1 for anything else. Fee rows report 2 for any
         * tap. Other rows report 4 only for the video thumbnail; other taps on them are ignored.
         */
        @Override
        public void onClick(View view) {
            if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                ActivityData activityData = list.get(getAdapterPosition());
                // Because the record name is checked first, a tap on a diary or fee row follows
                // that row's rules even when it lands on the thumbnail.
                if (activityData.getName().equals(context.getString(R.string.diary))) {
                    if (view.getId() == R.id.like_icon)
                        onItemClickListener.onItemClick(getAdapterPosition(), activityData, 0);
                    else
                        onItemClickListener.onItemClick(getAdapterPosition(), activityData, 1);
                } else if (activityData.getName().equals(context.getString(R.string.feeAct))) {
                    onItemClickListener.onItemClick(getAdapterPosition(), activityData, 2);
                } else if (view.getId() == R.id.video_image) {
                    onItemClickListener.onItemClick(getAdapterPosition(), activityData, 4);
                }
            }
        }
    }


}
