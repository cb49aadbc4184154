/*
 * Renders a list of notes as cards, choosing a parent layout or a staff layout for each note by
 * its role. getItemViewType reads the role and onCreateViewHolder inflates the matching layout.
 * onBindViewHolder then splits the note's attachments into image paths for a photo grid and other
 * attachments for a nested list inside a child card, and fills in the author and the formatted
 * acknowledged time. Tapping a photo opens ImageExtractFragment through the hosting MainActivity,
 * which is also used to capitalise names, so the context must be a MainActivity.
 */
package com.lorrelix.kriyo.adapters;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrelix.kriyo.R;
import com.lorrelix.kriyo.activities.MainActivity;
import com.lorrelix.kriyo.fragments.ImageExtractFragment;
import com.lorrelix.kriyo.models.AttachModel;
import com.lorrelix.kriyo.models.PreviousNoteModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class NewParentNoteDetailsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    /**
     * View-type codes returned by getItemViewType; onCreateViewHolder only checks for PARENT_ITEM,
     * so any other value gets the staff layout.
     */
    private int PARENT_ITEM = 0;
    private int SCHOOL_ITEM = 1;


    /**
     * Stored as passed in; the item count, the view types and the bound data are all read straight
     * from this list on each call.
     */
    private ArrayList<PreviousNoteModel.Note> noteItems;
    /**
     * Cast to MainActivity during binding and inside the photo click handlers, so passing any
     * other Activity fails with a ClassCastException at bind or click time.
     */
    private Activity context;


    /**
     * Reassigned on every bind of a note that has non-image attachments, so it only refers to the
     * adapter of the most recently bound such row.
     */
    private NewSelectedPdfDisplayAdapter otherAttachAdapter;


    public NewParentNoteDetailsAdapter(Activity context, ArrayList<PreviousNoteModel.Note> noteItems) {
        this.context = context;
        this.noteItems = noteItems;

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Always replaced by one of the two branches below, so null is never returned.
        RecyclerView.ViewHolder viewHolder = null;

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        if(viewType == PARENT_ITEM){
            View view = inflater.inflate(R.layout.note_details_parent_item_lay, parent, false);
            viewHolder = new ParentViewHolder(view);
        }else{
            View view = inflater.inflate(R.layout.note_details_staff_item_lay, parent, false);
            viewHolder = new StaffViewHolder(view);
        }

        return viewHolder;

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Every view is reset in both branches below, including the hide-and-clear paths, because
        // recycled holders still carry the previous note's content.
        PreviousNoteModel.Note noteItemObj = noteItems.get(position);

        String name = null;
        String lastName = null;
        // The acknowledged time must be a numeric string of epoch milliseconds; a null or
        // non-numeric value makes parseLong throw a NumberFormatException before anything is
        // bound.
        long acknowledegItemTime = Long.parseLong(noteItemObj.getAcknowledgedTime());

        // Both lists are built fresh on each bind, so a photo grid or attachment list never keeps
        // entries from another row.
        ArrayList<String> photosList = new ArrayList<>();
        ArrayList<AttachModel> otherAttachList = new ArrayList<>();

        // images go to the photo grid, everything else to the attachments list
        if(noteItemObj.getAttachment() != null && noteItemObj.getAttachment().size() > 0) {
            for(PreviousNoteModel.Attachments attachments : noteItemObj.getAttachment()){
                AttachModel attachModel = new AttachModel();
                attachModel.setType(attachments.getType());
                attachModel.setPath(attachments.getPath());
                // The type match is exact and case-sensitive, so only "image" goes to the grid. An
                // AttachModel is built for every attachment but is kept only for non-images. A
                // null type throws here.
                if(attachments.getType().equals("image")){
                    photosList.add(attachments.getPath());
                }else{
                    otherAttachList.add(attachModel);
                }
            }
        }

        // The holder class matches the type chosen in getItemViewType, so the casts inside each
        // branch are safe.
        if (holder instanceof ParentViewHolder){

            // A missing name becomes "", and an empty result shows the fallback "Parent" in both
            // header lines.
            if(noteItemObj.getName() != null){
                name = ((MainActivity)context).captilizeFirstLetter(noteItemObj.getName());
            }else{
                name = "";
            }

            if(name.equals("")){
                ((ParentViewHolder) holder).updatedBy.setText("Parent");
            }else{
                ((ParentViewHolder) holder).updatedBy.setText(name);
            }

            ((ParentViewHolder) holder).updatedOn.setText(formatDate(acknowledegItemTime));
            ((ParentViewHolder) holder).details.setText(noteItemObj.getNoteText());


            // A new photo adapter and click listener are installed on each bind, and the listener
            // captures this row's photosList. With no photos, the grid's adapter is cleared and
            // the grid is hidden so a recycled row shows no stale images.
            if(photosList.size() > 0){
                AttachPhotosAdapter photosDisplayAdapter = new AttachPhotosAdapter(context, photosList);
                ((ParentViewHolder) holder).photosView.setAdapter(photosDisplayAdapter);
                photosDisplayAdapter.notifyDataSetChanged();
                ((ParentViewHolder) holder).photosView.setVisibility(View.VISIBLE);
                ((ParentViewHolder) holder).photosView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Skips clicks that the grid reports without a valid position.
                        if(position != AdapterView.INVALID_POSITION){

                            Bundle bundle = new Bundle();
                            // A single photo goes to the viewer as the "image" string and several
                            // go as the "images" list. The tapped position is not passed, so with
                            // 3 photos, tapping the third still sends all 3 in their original
                            // order.
                            if(photosList.size() == 1){
                                bundle.putString("image", photosList.get(0));
                            }else{
                                bundle.putStringArrayList("images", photosList);
                            }
                            ImageExtractFragment imageExtractFragment = new ImageExtractFragment();
                            imageExtractFragment.setArguments(bundle);
                            ((MainActivity)context).replaceFragment(imageExtractFragment);
                        }
                    }
                });
            }else{
                ((ParentViewHolder) holder).photosView.setAdapter(null);
                ((ParentViewHolder) holder).photosView.setVisibility(View.GONE);
            }

            // The child card repeats the author and time above the non-image attachments. When
            // there are none, the texts and adapter are cleared and the card is hidden, for the
            // same recycling reason as the grid.
            if(otherAttachList.size() > 0){

                if(name.equals("")){
                    ((ParentViewHolder) holder).updatedBy2.setText("Parent");
                }else{
                    ((ParentViewHolder) holder).updatedBy2.setText(name);
                }

                ((ParentViewHolder) holder).updatedOn2.setText(formatDate(acknowledegItemTime));

                otherAttachAdapter = new NewSelectedPdfDisplayAdapter(context, otherAttachList, null);
                ((ParentViewHolder) holder).attachOthersView.setAdapter(otherAttachAdapter);
                otherAttachAdapter.notifyDataSetChanged();

                ((ParentViewHolder) holder).childCard.setVisibility(View.VISIBLE);
            }else{
                ((ParentViewHolder) holder).updatedBy2.setText("");
                ((ParentViewHolder) holder).updatedOn2.setText("");
                ((ParentViewHolder) holder).attachOthersView.setAdapter(null);
                ((ParentViewHolder) holder).childCard.setVisibility(View.GONE);
            }


        }else{

            // The last name is dropped when it is null, empty or the literal text "null" in any
            // case. For example, "NULL" becomes "", so name "A" shows as "A " with a trailing
            // space.
            if(noteItemObj.getLastname() != null && !noteItemObj.getLastname().isEmpty() && !noteItemObj.getLastname().equalsIgnoreCase("null")){
                lastName = noteItemObj.getLastname();
            }else{
                lastName = "";
            }

            // Unlike the parent branch, only a null name falls back to "Staff"; an empty name is
            // shown as is.
            if(noteItemObj.getName() != null){
                name = ((MainActivity)context).captilizeFirstLetter(noteItemObj.getName());
            }else{
                name = "Staff";
            }

            ((StaffViewHolder) holder).updatedBy.setText(name+" "+lastName);
            ((StaffViewHolder) holder).updatedOn.setText(formatDate(acknowledegItemTime));
            ((StaffViewHolder) holder).details.setText(noteItemObj.getNoteText());

            // Same photo-grid handling as the parent branch, with the same single-versus-list
            // bundle rule and the same hiding when there are no photos.
            if(photosList.size() > 0){
                AttachPhotosAdapter photosDisplayAdapter = new AttachPhotosAdapter(context, photosList);
                ((StaffViewHolder) holder).photosView.setAdapter(photosDisplayAdapter);
                photosDisplayAdapter.notifyDataSetChanged();
                ((StaffViewHolder) holder).photosView.setVisibility(View.VISIBLE);
                ((StaffViewHolder) holder).photosView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if(position != AdapterView.INVALID_POSITION){

                            Bundle bundle = new Bundle();
                            if(photosList.size() == 1){
                                bundle.putString("image", photosList.get(0));
                            }else{
                                bundle.putStringArrayList("images", photosList);
                            }
                            ImageExtractFragment imageExtractFragment = new ImageExtractFragment();
                            imageExtractFragment.setArguments(bundle);
                            ((MainActivity)context).replaceFragment(imageExtractFragment);
                        }
                    }
                });
            }else{
                ((StaffViewHolder) holder).photosView.setAdapter(null);
                ((StaffViewHolder) holder).photosView.setVisibility(View.GONE);
            }


            // The child card shows the same full name and time as the header, or is cleared and
            // hidden when there are no non-image attachments.
            if(otherAttachList.size() > 0){
                ((StaffViewHolder) holder).updatedBy2.setText(name+" "+lastName);
                ((StaffViewHolder) holder).updatedOn2.setText(formatDate(acknowledegItemTime));
                otherAttachAdapter = new NewSelectedPdfDisplayAdapter(context, otherAttachList, null);
                ((StaffViewHolder) holder).attachOthersView.setAdapter(otherAttachAdapter);
                otherAttachAdapter.notifyDataSetChanged();
                ((StaffViewHolder) holder).childCard.setVisibility(View.VISIBLE);
            }else{
                ((StaffViewHolder) holder).updatedBy2.setText("");
                ((StaffViewHolder) holder).updatedOn2.setText("");
                ((StaffViewHolder) holder).attachOthersView.setAdapter(null);
                ((StaffViewHolder) holder).childCard.setVisibility(View.GONE);
            }

        }

    }

    @Override
    public int getItemCount() {
        return noteItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The role is compared case-sensitively with "Parent", so any other value, including
        // "parent", gets the staff layout. A null role throws a NullPointerException.
        if(noteItems.get(position).getRole().equals("Parent")){
            return PARENT_ITEM;
        }else{
            return SCHOOL_ITEM;
        }
    }


    /**
     * Looks up the same view ids as StaffViewHolder, so both layouts must define all eight ids for
     * the bind code to work.
     */
    private class ParentViewHolder extends RecyclerView.ViewHolder{

        private TextView updatedBy;
        private TextView updatedOn;
        private TextView details;
        private GridView photosView;

        private CardView childCard;
        private TextView updatedBy2;
        private TextView updatedOn2;
        private RecyclerView attachOthersView;

        public ParentViewHolder(View itemView) {
            super(itemView);
            updatedBy = itemView.findViewById(R.id.updated_by1);
            updatedOn = itemView.findViewById(R.id.updated_on1);
            details = itemView.findViewById(R.id.note_msg);
            photosView = itemView.findViewById(R.id.photos_view);

            childCard = itemView.findViewById(R.id.item_child_card);
            updatedBy2 = itemView.findViewById(R.id.updated_by2);
            updatedOn2 = itemView.findViewById(R.id.updated_on2);
            attachOthersView = itemView.findViewById(R.id.attach_list_others);
            // The nested attachment list gets its layout manager once, when the holder is created,
            // so binding only needs to swap adapters.
            attachOthersView.setHasFixedSize(true);
            attachOthersView.setLayoutManager(new LinearLayoutManager(context));

        }
    }


    /**
     * Mirrors ParentViewHolder field for field, so the staff layout must carry the same ids.
     */
    private class StaffViewHolder extends RecyclerView.ViewHolder{

        private TextView updatedBy;
        private TextView updatedOn;
        private TextView details;
        private GridView photosView;

        private CardView childCard;
        private TextView updatedBy2;
        private TextView updatedOn2;
        private RecyclerView attachOthersView;

        public StaffViewHolder(View itemView) {
            super(itemView);
            updatedBy = itemView.findViewById(R.id.updated_by1);
            updatedOn = itemView.findViewById(R.id.updated_on1);
            details = itemView.findViewById(R.id.note_msg);
            photosView = itemView.findViewById(R.id.photos_view);

            childCard = itemView.findViewById(R.id.item_child_card);
            updatedBy2 = itemView.findViewById(R.id.updated_by2);
            updatedOn2 = itemView.findViewById(R.id.updated_on2);
            attachOthersView = itemView.findViewById(R.id.attach_list_others);
            attachOthersView.setHasFixedSize(true);
            attachOthersView.setLayoutManager(new LinearLayoutManager(context));

        }
    }


    /**
     * Formats epoch milliseconds in the device's default time zone, because Calendar.getInstance
     * uses it. The result is a 12-hour time with an AM/PM marker, a comma, two spaces, then the
     * day, the abbreviated English month and the year, plus a trailing space. Locale.US fixes the
     * month and marker text whatever the device language is.
     */
    private String formatDate(long time) {

        // A new formatter is built on each call, so no SimpleDateFormat instance is shared between
        // calls.
        SimpleDateFormat format = new SimpleDateFormat("hh:mm aaa,  dd MMM yyyy ", Locale.US);
        Calendar requiredTime = Calendar.getInstance();
        requiredTime.setTimeInMillis(time);
        return format.format(requiredTime.getTime());

    }

    /**
     * Strings longer than 13 characters keep their first 13 characters plus "..", so a
     * 20-character string becomes 15 characters. Strings of 13 characters or fewer are returned
     * unchanged, and a null string throws.
     */
    private String getTenCharPerLineString(String str){
        if(str.length() > 13){
            return str.substring(0, 13) + "..";
        }else{
            return str;
        }

    }

}
