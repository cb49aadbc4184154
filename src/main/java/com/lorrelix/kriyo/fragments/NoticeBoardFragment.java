/*
 * Shows the details of a single notice passed in the arguments under "noticeModel", so the
 * fragment must be created with that Parcelable set. onViewCreated sets up the activity's toolbar
 * for a detail screen and picks the displayed time from the newest update or the creation time. It
 * fills the title, body, teacher and priority label, and splits the attachments into an image grid
 * and a list of other files. Tapping an image hands the image paths to ImageExtractFragment
 * through MainActivity.replaceFragment.
 */
package com.lorrelix.kriyo.fragments;

import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lorrelix.kriyo.R;
import com.lorrelix.kriyo.activities.MainActivity;
import com.lorrelix.kriyo.adapters.AttachPhotosAdapter;
import com.lorrelix.kriyo.adapters.NewSelectedPdfDisplayAdapter;
import com.lorrelix.kriyo.models.AttachModel;
import com.lorrelix.kriyo.models.NoticeModel;
import com.lorrelix.kriyo.models.Prog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class NoticeBoardFragment extends Fragment {
    private TextView noticeDetails, noticeTitle, noticeLabel, updateTime, updatedBy;
    private GridView attachPhotosView;
    private RecyclerView attachOthersView;
    private NewSelectedPdfDisplayAdapter otherAttachDisplayAdapter;
    /**
     * Filled from the notice's attachments. Both adapters are built over these same list objects,
     * so later fills appear once notifyDataSetChanged is called.
     */
    private ArrayList<String> attachPhotosList = new ArrayList<>();
    private ArrayList<AttachModel> attachOthersList = new ArrayList<>();
    private AttachPhotosAdapter attachPhotosAdapter;
    private NoticeModel noticeModel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_notice_board, container, false);
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getActivity() != null){
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            ((MainActivity) getActivity()).lockDrawer();
            ((MainActivity) getActivity()).bnve.setVisibility(View.GONE);
            ((MainActivity) getActivity()).childImage.setVisibility(View.VISIBLE);
            ((MainActivity) getActivity()).centerTitle.setText("Notice Details");
            ((MainActivity) getActivity()).centerTitle.setVisibility(View.VISIBLE);
            ((MainActivity) getActivity()).childSelLay.setVisibility(View.GONE);
            ((MainActivity) getActivity()).imgNoti.setVisibility(View.GONE);
        }
        noticeDetails = view.findViewById(R.id.notice_details);
        noticeTitle = view.findViewById(R.id.notice_title);
        noticeLabel = view.findViewById(R.id.label_name);
        updateTime = view.findViewById(R.id.updated_time);
        updatedBy = view.findViewById(R.id.updated_by);
        attachPhotosView = view.findViewById(R.id.attach_list_photos);
        attachOthersView = view.findViewById(R.id.attach_list_others);
        attachPhotosAdapter = new AttachPhotosAdapter(getActivity(), attachPhotosList);
        attachPhotosView.setAdapter(attachPhotosAdapter);
        attachPhotosAdapter.notifyDataSetChanged();

        attachOthersView.setHasFixedSize(true);
        LinearLayoutManager attachOtherslayoutManager = new LinearLayoutManager(getActivity());
        attachOthersView.setLayoutManager(attachOtherslayoutManager);
        otherAttachDisplayAdapter = new NewSelectedPdfDisplayAdapter(getActivity(), attachOthersList, null);
        attachOthersView.setAdapter(otherAttachDisplayAdapter);

        // getArguments must be non-null and hold the notice, or this line fails.
        noticeModel = getArguments().getParcelable("noticeModel");
        String time = null;
        // With one or more update entries, the list is sorted newest first and the first entry's
        // getUpdatedTime is shown; otherwise getCreatedOn is shown. Either string is parsed as a
        // long and handed to formatDate as epoch milliseconds, so it must hold only digits with an
        // optional sign.
        if (noticeModel.getUpdated() != null && noticeModel.getUpdated().size() > 0){
            Collections.sort(noticeModel.getUpdated(), new UpdatedTimeComparator());
            Long timestamp = Long.parseLong(noticeModel.getUpdated().get(0).getUpdatedTime());
            time = formatDate(timestamp);
        } else {
            Long timestamp = Long.parseLong(noticeModel.getCreatedOn());
            time = formatDate(timestamp);
        }
        // Only priority "1" shows the tinted "Important" label; null or any other value hides it.
        if (noticeModel.getPriority() != null){
            if (noticeModel.getPriority().equals("1")){
                noticeLabel.setText("Important");
                noticeLabel.setBackgroundTintList(ColorStateList.valueOf(getActivity().getResources().getColor(R.color.notice_imp_color)));
                noticeLabel.setVisibility(View.VISIBLE);
            } else {
                noticeLabel.setVisibility(View.GONE);
            }
        } else {
            noticeLabel.setVisibility(View.GONE);
        }

        updateTime.setText(time);
        noticeTitle.setText(((MainActivity) getActivity()).captilizeFirstLetter(noticeModel.getTitle()));
        noticeDetails.setText(((MainActivity) getActivity()).captilizeFirstLetter(noticeModel.getDetails()));
        // Linkify turns web addresses, email addresses, phone numbers and map addresses in the
        // body into clickable links. A failure is only logged to Crashlytics, so the rest of the
        // screen still fills.
        try {
            Linkify.addLinks(noticeDetails, Linkify.ALL);
            noticeDetails.setLinksClickable(true);
            noticeDetails.setLinkTextColor(getActivity()
                    .getResources().getColor(R.color.link_color));
        } catch (Exception e){
            FirebaseCrashlytics.getInstance().log(e.getMessage());
        }
        updatedBy.setText(((MainActivity) getActivity()).captilizeFirstLetter(noticeModel.getTeachername()));
        // Attachments of type "image" contribute only their path to the photo grid; every other
        // type keeps the whole AttachModel for the file list. getAttachments must not be null.
        if (noticeModel.getAttachments().size() > 0){
            attachPhotosList.clear();
            attachOthersList.clear();
            for (AttachModel attachModel : noticeModel.getAttachments()){
                if (attachModel.getType().equals("image")){
                    attachPhotosList.add(attachModel.getPath());
                } else {
                    attachOthersList.add(attachModel);
                }
            }
        }
        // Each section is hidden when it has nothing to show. For example, a notice with only
        // non-image attachments shows the file list and hides the grid.
        if (attachPhotosList.size() > 0){
            attachPhotosView.setVisibility(View.VISIBLE);
        } else {
            attachPhotosView.setVisibility(View.GONE);
        }
        if (attachOthersList.size() > 0){
            attachOthersView.setVisibility(View.VISIBLE);
        } else {
            attachOthersView.setVisibility(View.GONE);
        }

        attachPhotosAdapter.notifyDataSetChanged();
        otherAttachDisplayAdapter.notifyDataSetChanged();

        attachPhotosView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // AdapterView reports -1 when no item is at the position, so only a tap on a real
                // item builds the bundle.
                if (position != -1){
                    if (getActivity() != null){
                        Bundle bundle = new Bundle();
                        // A single image goes under "image" as one string; two or more go under
                        // "images" as the whole list.
                        if (attachPhotosList.size() == 1){
                            bundle.putString("image", attachPhotosList.get(0));
                        } else {
                            bundle.putStringArrayList("images", attachPhotosList);
                        }
                        ImageExtractFragment imageExtractFragment = new ImageExtractFragment();
                        imageExtractFragment.setArguments(bundle);
                        ((MainActivity) getActivity()).replaceFragment(imageExtractFragment);
                    }
                }
            }
        });
    }

    // Newest update first
    public class UpdatedTimeComparator implements Comparator<Prog.Updated> {
        @Override
        public int compare(Prog.Updated o1, Prog.Updated o2) {
            // Negating the ascending, case-insensitive text comparison reverses it. For "200" and
            // "100" the plain comparison is positive and the negated one negative, so "200" sorts
            // first. The order is by text, not by number.
            return o1.getUpdatedTime().compareToIgnoreCase(o2.getUpdatedTime()) * -1;
        }
    }

    private String formatDate(long time) {
        // The pattern gives a 12-hour time with an AM/PM marker, then the day, abbreviated month
        // and year. Locale.US keeps the month names and the marker in English, and the Calendar
        // uses the device's default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm aa, dd MMM yyyy", Locale.US);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);

        return sdf.format(calendar.getTime());
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null){
            // Reports this screen to Firebase Analytics as "Notices".
            FirebaseAnalytics.getInstance(getActivity()).setCurrentScreen(getActivity(),
                    "Notices", getActivity().getClass().getSimpleName());
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

}
