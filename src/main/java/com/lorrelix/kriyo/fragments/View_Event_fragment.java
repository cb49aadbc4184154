/*
 * Shows a read-only detail screen for one event taken from the fragment arguments. onCreate splits
 * the event's attachments into image paths and other attachments. onViewCreated adjusts the host
 * MainActivity's chrome, then calls initView, which binds views and builds adapters over those two
 * lists, so the lists must be filled first. It then fills the text fields, shows or hides sections
 * by event type and by empty values, and formats the start and end epoch-millisecond strings as
 * date and time text. Tapping a photo opens ImageExtractFragment with the image paths.
 */
package com.lorrelix.kriyo.fragments;

import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import com.lorrelix.kriyo.models.EventModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class View_Event_fragment extends Fragment {

    private LinearLayout eventTypeLay;
    private TextView itemTypeChar, itemType, itemTitle, itemLocation, txItemDetails;
    private TextView txStartDate, txStartTime, txEndDate, txEndTime;
    private GridView attachPhotosView;
    private RecyclerView attachOthersView;
    /**
     * Set once in onCreate and read throughout onViewCreated; every text and visibility decision
     * there depends on it being non-null.
     */
    EventModel evnt;
    private AttachPhotosAdapter attachPhotosAdapter;
    private NewSelectedPdfDisplayAdapter otherAttachDisplayAdapter;
    /**
     * Filled in onCreate and handed by reference to AttachPhotosAdapter in initView, so the
     * adapter and the click handler read the same list.
     */
    private ArrayList<String> attachPhotosList = new ArrayList<>();
    private ArrayList<AttachModel> attachOthersList = new ArrayList<>();
    private LinearLayout locHeaderLay,detailsHeaderLay;
    private View locSep;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Requires arguments holding a Parcelable under "event"; there is no fallback if they are
        // absent.
        evnt = getArguments().getParcelable("event");
        // Clearing before the loop stops the lists from collecting duplicates if this runs again
        // on the same instance.
        attachPhotosList.clear();
        attachOthersList.clear();
        if (evnt.getAttachments() != null && evnt.getAttachments().size() > 0) {
            for (AttachModel attc: evnt.getAttachments()) {
                // Only the exact type "image" counts as a photo; any other type, for example "pdf"
                // or "Image", goes to the other-attachments list with its whole model.
                if (attc.getType().equals("image")){
                    attachPhotosList.add(attc.getPath());
                }else{
                    attachOthersList.add(attc);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.view_eventfragment, container, false);
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The host is cast to MainActivity: the drawer is locked, the bottom navigation and child
        // selector are hidden, and the screen is held in portrait.
        if (getActivity() != null) {
            ((MainActivity) getActivity()).lockDrawer();
            MainActivity.hideKeyboard(getActivity());
            ((MainActivity) getActivity()).bnve.setVisibility(View.GONE);
            ((MainActivity) getActivity()).childImage.setVisibility(View.VISIBLE);
            ((MainActivity) getActivity()).centerTitle.setVisibility(View.VISIBLE);
            ((MainActivity) getActivity()).childSelLay.setVisibility(View.GONE);
            ((MainActivity) getActivity()).imgNoti.setVisibility(View.GONE);
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Must run before the code below, because it assigns every view field that code touches.
        initView(view);



        // Each attachment section shows only when its list has at least one entry.
        if (attachPhotosList.size() > 0) {
            attachPhotosView.setVisibility(View.VISIBLE);
        }else{
            attachPhotosView.setVisibility(View.GONE);
        }

        if (attachOthersList.size() > 0) {
            attachOthersView.setVisibility(View.VISIBLE);
        }else{
            attachOthersView.setVisibility(View.GONE);
        }

        // Only "Holidays" and "Events" set the header tint and the activity title. Any other type
        // keeps the layout's default tint and title, and its location views are not changed.
        if (evnt.getEventType().equals("Holidays")) {
            // Holidays never show a location, even when the model carries one.
            locHeaderLay.setVisibility(View.GONE);
            itemLocation.setVisibility(View.GONE);
            locSep.setVisibility(View.GONE);
            eventTypeLay.setBackgroundTintList(ColorStateList.valueOf(getActivity().getResources().getColor(R.color.home_blue_color)));
            ((MainActivity) getActivity()).centerTitle.setText("Holiday Details");
        } else if (evnt.getEventType().equals("Events")) {

            eventTypeLay.setBackgroundTintList(ColorStateList.valueOf(getActivity().getResources().getColor(R.color.color_secondary)));
            ((MainActivity) getActivity()).centerTitle.setText("Event Details");
            // The location section shows only for a non-null, non-empty string; otherwise its
            // header, text and separator are all hidden together.
            if (evnt.getEventLocation() != null && !evnt.getEventLocation().isEmpty()) {
                itemLocation.setText(evnt.getEventLocation());
                locHeaderLay.setVisibility(View.VISIBLE);
                itemLocation.setVisibility(View.VISIBLE);
                locSep.setVisibility(View.VISIBLE);
                // Linkify makes URLs, emails and phone numbers in the location tappable. A failure
                // is only logged to Crashlytics, so the screen still renders.
                try {
                    Linkify.addLinks(itemLocation, Linkify.ALL);
                    itemLocation.setLinksClickable(true);
                    itemLocation.setLinkTextColor(getActivity().getResources().getColor(R.color.link_color));
                }catch (Exception e){
                    FirebaseCrashlytics.getInstance().log(e.getMessage());
                }
            } else {
                locHeaderLay.setVisibility(View.GONE);
                itemLocation.setVisibility(View.GONE);
                locSep.setVisibility(View.GONE);
            }
        }

        // Shows the first letter of the type in upper case, for example "Events" gives "E"; an
        // empty type string makes charAt(0) throw.
        itemTypeChar.setText(String.valueOf(evnt.getEventType().toUpperCase().charAt(0)));
        itemType.setText(evnt.getEventType());
        itemTitle.setText(evnt.getEventTitle());

        // Start and end are stored as strings of epoch milliseconds. They must parse as longs, or
        // parseLong throws and the view is not filled.
        txStartDate.setText(formatDate(Long.parseLong(evnt.getStarts())));
        txEndDate.setText(formatDate(Long.parseLong(evnt.getEnds())));

        if (evnt.getEventDetails() != null && !evnt.getEventDetails().isEmpty()) {
            txItemDetails.setText(evnt.getEventDetails());
            detailsHeaderLay.setVisibility(View.VISIBLE);
            txItemDetails.setVisibility(View.VISIBLE);
            try {
                Linkify.addLinks(txItemDetails, Linkify.ALL);
                txItemDetails.setLinksClickable(true);
                txItemDetails.setLinkTextColor(getActivity().getResources().getColor(R.color.link_color));
            }catch (Exception e){
                FirebaseCrashlytics.getInstance().log(e.getMessage());
            }
        } else {
            detailsHeaderLay.setVisibility(View.GONE);
            txItemDetails.setVisibility(View.GONE);
        }

        // All-day events show dates only. Otherwise times use the 12-hour pattern, so 13:05 local
        // time shows as "01:05 PM".
        if (evnt.isAllDay()) {
            txStartTime.setVisibility(View.GONE);
            txEndTime.setVisibility(View.GONE);
        } else {
            txStartTime.setVisibility(View.VISIBLE);
            txEndTime.setVisibility(View.VISIBLE);
            txStartTime.setText(formatTime(Long.parseLong(evnt.getStarts())));
            txEndTime.setText(formatTime(Long.parseLong(evnt.getEnds())));
        }

        attachPhotosView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Guards against invalid positions and a detached fragment before the activity is
                // used for navigation.
                if (position != AdapterView.INVALID_POSITION && getActivity() != null) {
                    Bundle bundle = new Bundle();
                    // One photo is sent under the key "image" as a single path; two or more go
                    // under "images" as the whole list. The tapped position is not passed,
                    // whichever tile was clicked.
                    if (attachPhotosList.size() == 1){
                        bundle.putString("image", attachPhotosList.get(0));
                    }else {
                        bundle.putStringArrayList("images", attachPhotosList);
                    }
                    ImageExtractFragment ief = new ImageExtractFragment();
                    ief.setArguments(bundle);
                    ((MainActivity) getActivity()).replaceFragment(ief);
                }
            }
        });

    }


    private void initView(View view) {
        eventTypeLay = view.findViewById(R.id.event_type_lay);
        itemTypeChar = view.findViewById(R.id.item_type_char);
        itemType = view.findViewById(R.id.item_type);
        itemTitle = view.findViewById(R.id.item_title);
        itemLocation = view.findViewById(R.id.item_location);
        txStartDate = view.findViewById(R.id.tx_start_date);
        txStartTime = view.findViewById(R.id.tx_start_time);
        txEndDate = view.findViewById(R.id.tx_end_date);
        txEndTime = view.findViewById(R.id.tx_end_time);
        txItemDetails = view.findViewById(R.id.item_details);
        attachPhotosView = view.findViewById(R.id.attach_list_photos);
        attachOthersView = view.findViewById(R.id.attach_list_others);
        locHeaderLay = view.findViewById(R.id.location_header_lay);
        locSep = view.findViewById(R.id.loc_sep);
        detailsHeaderLay = view.findViewById(R.id.event_details_header_lay);


        // The adapter wraps the list filled in onCreate, so the grid shows whatever that list held
        // when the view was built.
        attachPhotosAdapter = new AttachPhotosAdapter(getActivity(), attachPhotosList);
        attachPhotosView.setAdapter(attachPhotosAdapter);
        attachPhotosAdapter.notifyDataSetChanged();

        // Fixed size tells RecyclerView that item changes do not resize the list view itself.
        attachOthersView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        attachOthersView.setLayoutManager(linearLayoutManager);
        // Non-image attachments are shown through this adapter with a null third argument.
        otherAttachDisplayAdapter = new NewSelectedPdfDisplayAdapter(getActivity(), attachOthersList, null);
        attachOthersView.setAdapter(otherAttachDisplayAdapter);

        attachPhotosAdapter.notifyDataSetChanged();
        otherAttachDisplayAdapter.notifyDataSetChanged();
    }



    /**
     * A new formatter is built on every call. Locale.US keeps month abbreviations in English
     * whatever the device language, and the output uses the device's default time zone from
     * Calendar.getInstance.
     */
    private String formatDate(long value) {
        SimpleDateFormat format = new SimpleDateFormat("dd-MMM-yyyy", Locale.US);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(value);
        return format.format(calendar.getTime());

    }

    /**
     * The "aa" pattern adds the AM/PM marker; hours run 01 to 12.
     */
    private String formatTime(long value) {
        SimpleDateFormat format = new SimpleDateFormat("hh:mm aa", Locale.US);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(value);
        return format.format(calendar.getTime());

    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            // Reports the screen name "View Event" to Analytics each time the fragment resumes,
            // tagged with the host activity's class name.
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
            firebaseAnalytics.setCurrentScreen(getActivity(), "View Event", getActivity().getClass().getSimpleName());
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
