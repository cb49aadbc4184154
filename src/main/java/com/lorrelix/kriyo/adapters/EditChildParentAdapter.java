/*
 * Shows a child's parents as editable cards, each with a picture, a relation, first and last name,
 * a mobile number with country picker and an email, and can end the list with an "add parent"
 * button row. The caller's list is held directly, so every edit and deletion made here changes
 * that list in place. Each parent holder owns four TextWatchers that write typed text back to the
 * list index set on the latest bind. These watchers and the country listener are attached only
 * while the view is in the window. Camera taps, add-parent taps and picture deletions are passed
 * to the listener, and a popup sets the relation.
 */
package com.lorrelix.kriyo.adapters;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.lorrelix.kriyo.R;
import com.hbb20.CountryCodePicker;
import com.lorrelix.kriyo.models.Details;
import com.lorrelix.kriyo.network.AppController;
import com.lorrelix.kriyo.shardpreferences.Shared;
import com.lorrelix.kriyo.utils.RecyclerTouchListener;

import java.util.ArrayList;

public class EditChildParentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View type for a parent card; any position not taken by the footer uses it.
     */
    private int PARENTS_ITEM = 0;
    /**
     * View type for the trailing add-button row, used only at index childParentsArray.size() while
     * the footer is shown.
     */
    private int ADD_NEW_ITEM = 1;
    /**
     * Changed only by addFooter and removeFooter; the footer appears only when this and
     * isAddParent are both true.
     */
    private boolean isFooter = false;
    /**
     * Fixed in the constructor from the stored child's flag and never changed afterwards.
     */
    private boolean isAddParent = false;
    private Activity context;
    private ArrayList<Details.Parents> childParentsArray;
    private ChildParentCamPicListener mListener;
    /**
     * Replaced by a new Dialog each time the popup opens; the item-click handler dismisses
     * whichever dialog this field holds at that moment.
     */
    private Dialog relationDialog;
    /**
     * The three fixed labels shown in the relation popup, in order; the clicked row index is used
     * directly as an index into this list.
     */
    private ArrayList<String> relationOptions;
    /**
     * May be null when no child is stored; contains reads its parents.
     */
    Details currentChild;

    public EditChildParentAdapter(Activity context, ArrayList<Details.Parents> childParentsArray, ChildParentCamPicListener mListener) {
        this.context = context;
        this.childParentsArray = childParentsArray;
        this.mListener = mListener;
        relationOptions = new ArrayList<>();
        relationOptions.add("Father");
        relationOptions.add("Mother");
        relationOptions.add("Guardian");

        // isAddParent is true only when a stored child exists and its flag equals exactly "0". A
        // null child, a null flag or any other value such as "1" leaves it false, which hides the
        // footer however isFooter is set.
        currentChild = new Shared().getCurrentChiled(context);
        if (currentChild != null) {
            if (currentChild.getAddAnotherParent() != null) {
                if (currentChild.getAddAnotherParent().equals("0")) {
                    isAddParent = true;
                } else {
                    isAddParent = false;
                }
            } else {
                isAddParent = false;
            }
        } else {
            isAddParent = false;
        }
    }

    /**
     * Callbacks to the host: a camera tap with the row's model and position, an add-parent tap,
     * and the URL of a profile picture whose row was deleted.
     */
    public interface ChildParentCamPicListener {
        void OnCamClicked(Details.Parents parent, int pos);

        void OnAddNewParent();

        void OnPicDeleted(String img_url);
    }

    /**
     * Each parent holder gets four new watcher instances, so one watcher set stays tied to one
     * holder through every rebind.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == PARENTS_ITEM) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.edit_child_parent_item_lay, parent, false);
            return new ParentItemViewHolder(view, new FirstnameEditTextListener(), new LastNameEditTextListener(),
                    new MobileEditTextListener(), new EmailEditTextListener());
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.edit_child_add_button_item_lay, parent, false);
            return new ButtonItemViewHolder(view);
        }
    }

    /**
     * Fills either the add button or a parent card, and re-targets the card's watchers to its
     * current index before any field is set.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ButtonItemViewHolder) {
            if (childParentsArray.size() == 0) {
                ((ButtonItemViewHolder) holder).btnAddnew.setText("add parent");
            } else {
                ((ButtonItemViewHolder) holder).btnAddnew.setText("add another parent");
            }
            ((ButtonItemViewHolder) holder).btnAddnew.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.OnAddNewParent();
                }
            });
        } else {
            // The position maps straight to a list index, because the footer, when shown, sits
            // after the last parent at index size().
            Details.Parents childParentsModel = childParentsArray.get(position);
            ((ParentItemViewHolder) holder).firstnameEditTextListener.updatePosition(holder.getAdapterPosition(),
                    ((ParentItemViewHolder) holder).card);
            ((ParentItemViewHolder) holder).lastNameEditTextListener.updatePosition(holder.getAdapterPosition(),
                    ((ParentItemViewHolder) holder).card);
            ((ParentItemViewHolder) holder).mobileEditTextListener.updatePosition(holder.getAdapterPosition(),
                    ((ParentItemViewHolder) holder).card);
            ((ParentItemViewHolder) holder).emailEditTextListener.updatePosition(holder.getAdapterPosition(),
                    ((ParentItemViewHolder) holder).card);

            // A row with a null _id can edit its mobile and country and shows the delete control.
            // A row with an _id locks both, hides the delete control while keeping its space, and
            // makes the mobile layout clickable so that taps show the toast.
            if (childParentsModel.get_id() == null) {
                ((ParentItemViewHolder) holder).etMobile.setFocusable(true);
                ((ParentItemViewHolder) holder).etMobile.setFocusableInTouchMode(true);
                ((ParentItemViewHolder) holder).etMobile.setCursorVisible(true);
                ((ParentItemViewHolder) holder).ccp.setCcpClickable(true);
                ((ParentItemViewHolder) holder).imgDelLay.setVisibility(View.VISIBLE);
                ((ParentItemViewHolder) holder).mobileLay.setClickable(false);
            } else {
                ((ParentItemViewHolder) holder).etMobile.setFocusable(false);
                ((ParentItemViewHolder) holder).etMobile.setFocusableInTouchMode(false);
                ((ParentItemViewHolder) holder).etMobile.setCursorVisible(false);
                ((ParentItemViewHolder) holder).ccp.setCcpClickable(false);
                ((ParentItemViewHolder) holder).imgDelLay.setVisibility(View.INVISIBLE);
                ((ParentItemViewHolder) holder).mobileLay.setClickable(true);
            }

            // Prefers the native picture over the stored profile picture; both calls pass the same
            // parent drawable and a 70 by 70 size.
            if (childParentsModel.getNativePic() != null) {
                AppController.getInstance().setImageCircle(childParentsModel.getNativePic(), R.drawable.parent,
                        ((ParentItemViewHolder) holder).parentPic, 70, 70);
            } else {
                AppController.getInstance().setImageCircle(childParentsModel.getProfilepic(), R.drawable.parent,
                        ((ParentItemViewHolder) holder).parentPic, 70, 70);
            }

            // A missing relation is shown as grey "Select" text, and a set one in black.
            if (childParentsModel.getRelation() == null) {
                ((ParentItemViewHolder) holder).btnRelation.setTextColor(context.getResources().getColor(R.color.txt_color_grey_2));
                ((ParentItemViewHolder) holder).btnRelation.setText("Select");
            } else {
                ((ParentItemViewHolder) holder).btnRelation.setTextColor(context.getResources().getColor(R.color.black));
                ((ParentItemViewHolder) holder).btnRelation.setText(childParentsModel.getRelation());
            }
            ((ParentItemViewHolder) holder).etFirstName.setText(childParentsModel.getFirstname());
            // Null values are written as "" so that a recycled holder does not keep the text of
            // the row it last showed.
            if (childParentsModel.getLastname() != null) {
                ((ParentItemViewHolder) holder).etLastName.setText(childParentsModel.getLastname());
            } else {
                ((ParentItemViewHolder) holder).etLastName.setText("");
            }
            if (childParentsModel.getMobile() != null) {
                ((ParentItemViewHolder) holder).etMobile.setText(childParentsModel.getMobile());
            } else {
                ((ParentItemViewHolder) holder).etMobile.setText("");
            }
            // The picker is only changed when a country name code is stored; otherwise it keeps
            // its current selection, which on a recycled holder is the previous row's.
            if (childParentsModel.getCountry_name_code() != null) {
                ((ParentItemViewHolder) holder).ccp.setCountryForNameCode(childParentsModel.getCountry_name_code());
            }
            // Sets the mobile length limit from the picker's current code: "IN" and "US" allow 10
            // characters and any other code allows 12. For example, "GB" gives 12.
            if (((ParentItemViewHolder) holder).ccp.getSelectedCountryNameCode().equals("IN")) {
                setEditTextMaxLength(((ParentItemViewHolder) holder).etMobile, 10);
            } else if (((ParentItemViewHolder) holder).ccp.getSelectedCountryNameCode().equals("US")) {
                setEditTextMaxLength(((ParentItemViewHolder) holder).etMobile, 10);
            } else {
                setEditTextMaxLength(((ParentItemViewHolder) holder).etMobile, 12);
            }

            if (childParentsModel.getEmail() != null) {
                ((ParentItemViewHolder) holder).etEmail.setText(childParentsModel.getEmail());
            } else {
                ((ParentItemViewHolder) holder).etEmail.setText("");
            }

            ((ParentItemViewHolder) holder).btnRelation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // NO_POSITION means the holder has no current adapter slot, for example while
                    // a removal is pending; the tap is then ignored.
                    if (holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                        // Passes the model captured at bind time, together with the position at
                        // tap time, which the popup later writes back to.
                        openRelationPopup(childParentsModel, holder.getAdapterPosition(),
                                ((ParentItemViewHolder) holder).card);
                    }
                }
            });

            ((ParentItemViewHolder) holder).imgDelLay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                        // Reads the model at the current position rather than the one captured at
                        // bind, since earlier deletions shift indexes.
                        Details.Parents currModel = childParentsArray.get(holder.getAdapterPosition());
                        // Only a non-blank profilepic URL is reported to the listener; a native
                        // picture alone produces no callback.
                        if (currModel.getProfilepic() != null && !currModel.getProfilepic().trim().isEmpty()) {
                            String imgUrl = currModel.getProfilepic();
                            mListener.OnPicDeleted(imgUrl);
                        }
                        // After the removal, the footer is turned on when fewer than 3 parents
                        // remain. For example, deleting one of 3 leaves 2, so isFooter becomes
                        // true, and the count becomes 3 if isAddParent is true.
                        // notifyDataSetChanged then rebinds every row, so the watchers pick up the
                        // shifted indexes.
                        childParentsArray.remove(holder.getAdapterPosition());
                        if (childParentsArray.size() < 3) {
                            addFooter();
                        } else {
                            removeFooter();
                        }
                        notifyDataSetChanged();
                    }
                }
            });

            ((ParentItemViewHolder) holder).picSelLay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                        // Hands the current model and position to the host, which handles the
                        // camera or picture choice.
                        Details.Parents currModel = childParentsArray.get(holder.getAdapterPosition());
                        mListener.OnCamClicked(currModel, holder.getAdapterPosition());
                    }
                }
            });

            ((ParentItemViewHolder) holder).mobileLay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setToast();
                }
            });
            ((ParentItemViewHolder) holder).etMobile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap on the mobile field shows the toast only for rows with an _id; for
                    // other rows the tap just focuses the field.
                    if (childParentsModel.get_id() != null) {
                        setToast();
                    }
                }
            });
        }
    }

    /**
     * The single message shown for any attempt to change a locked mobile number.
     */
    private void setToast() {
        AppController.getInstance().setToast("Contact School to update this");
    }

    /**
     * Builds a new title-less dialog with a transparent background that a touch outside closes. It
     * lists relationOptions and applies the chosen one to the row at adapterPosition.
     */
    private void openRelationPopup(Details.Parents childParentsModel, int adapterPosition, MaterialCardView cardView) {
        if (context != null) {
            relationDialog = new Dialog(context);
            relationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            relationDialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                    android.graphics.Color.TRANSPARENT));
            relationDialog.setCanceledOnTouchOutside(true);
            relationDialog.setContentView(R.layout.dialog);
            RecyclerView rvDialog = relationDialog.findViewById(R.id.dialoglist);
            TextView selText = relationDialog.findViewById(R.id.select);
            selText.setText("Select Relation");
            rvDialog.setLayoutManager(new LinearLayoutManager(context));
            rvDialog.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));
            // The dialog's own adapter gets the same option list, so row positions line up with
            // relationOptions indexes.
            SelectItemsDialogAdapter dialogAdapter = new SelectItemsDialogAdapter(context, relationOptions,
                    "relationOptions");
            rvDialog.setAdapter(dialogAdapter);
            dialogAdapter.notifyDataSetChanged();
            // The touch listener reports the tapped row index, which picks the relation label.
            rvDialog.addOnItemTouchListener(new RecyclerTouchListener(context, rvDialog, new
                    RecyclerTouchListener.ClickListener() {
                        @Override
                        public void onClick(View view, final int position) {
                            // Closes the popup and stores the label on the model. It then writes
                            // the model back at the position captured when the popup opened and
                            // rebinds that row so the label shows in black. Finally it clears the
                            // card's stroke.
                            relationDialog.dismiss();
                            String relStr = relationOptions.get(position);
                            childParentsModel.setRelation(relStr);
                            childParentsArray.set(adapterPosition, childParentsModel);
                            notifyItemChanged(adapterPosition);
                            cardView.setStrokeWidth(0);
                            cardView.setStrokeColor(0);
                        }

                        @Override
                        public void onLongClick(View view, int position) {
                        }
                    }));
            // The dialog is shown only while the host activity is not finishing.
            if (!context.isFinishing() && context != null) {
                relationDialog.show();
            }
        }
    }

    /**
     * Adds one slot for the footer only when both flags are set. For example, 2 parents give 3
     * items with the footer and 2 without it, and an empty list with both flags gives 1 item, the
     * button alone.
     */
    @Override
    public int getItemCount() {
        if (isAddParent && isFooter) {
            return (childParentsArray.size() + 1);
        } else {
            return (childParentsArray.size());
        }
    }

    /**
     * Only the slot at index size() is the button; with the footer off, every slot is a parent
     * card.
     */
    @Override
    public int getItemViewType(int position) {
        if (isAddParent && isFooter) {
            if (position == childParentsArray.size()) {
                return ADD_NEW_ITEM;
            } else {
                return PARENTS_ITEM;
            }
        } else {
            return PARENTS_ITEM;
        }
    }

    /**
     * Only changes the flag; the item count changes on the next notify call, which the caller must
     * make.
     */
    public void removeFooter() {
        isFooter = false;
    }

    /**
     * Like removeFooter, this needs a later notify call before the button row appears or moves.
     */
    public void addFooter() {
        isFooter = true;
    }


    /**
     * Watchers are added on attach and removed on detach. Text set during a bind while detached
     * therefore does not write to the list, and a reattached holder never gains a second copy of
     * the same watcher.
     */
    @Override
    public void onViewAttachedToWindow(final RecyclerView.ViewHolder holder) {
        if (holder instanceof ParentItemViewHolder) {
            ((ParentItemViewHolder) holder).enableTextWatcher();
        }
    }

    /**
     * Removing the watchers here means a detached, recycled holder cannot write into the index of
     * the row it showed before.
     */
    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        if (holder instanceof ParentItemViewHolder) {
            ((ParentItemViewHolder) holder).disableTextWatcher();
        }
    }

    /**
     * Holds a parent card's views, its four watchers and a country listener, and attaches or
     * detaches them as a group.
     */
    private class ParentItemViewHolder extends RecyclerView.ViewHolder {
        private ImageView parentPic;
        private LinearLayout imgDelLay;
        private LinearLayout picSelLay;
        private MaterialButton btnRelation;
        private EditText etFirstName, etLastName, etMobile, etEmail;
        private CountryCodePicker ccp;
        private MaterialCardView card;
        private LinearLayout mobileLay;
        private CountryCodePicker.OnCountryChangeListener countryChangeListener;

        FirstnameEditTextListener firstnameEditTextListener;
        LastNameEditTextListener lastNameEditTextListener;
        MobileEditTextListener mobileEditTextListener;
        EmailEditTextListener emailEditTextListener;

        public ParentItemViewHolder(View itemView, FirstnameEditTextListener fnListener,
                                    LastNameEditTextListener lnListener, MobileEditTextListener mobListener,
                                    EmailEditTextListener emListener) {
            super(itemView);
            parentPic = itemView.findViewById(R.id.imgPic);
            imgDelLay = itemView.findViewById(R.id.imgDel);
            picSelLay = itemView.findViewById(R.id.pic_sel_lay);
            btnRelation = itemView.findViewById(R.id.relation_btn);
            etFirstName = itemView.findViewById(R.id.first_name_et);
            etLastName = itemView.findViewById(R.id.last_name_et);
            etMobile = itemView.findViewById(R.id.phone_number_et);
            etEmail = itemView.findViewById(R.id.email_et);
            ccp = itemView.findViewById(R.id.ccp);
            card = itemView.findViewById(R.id.material_card);
            mobileLay = itemView.findViewById(R.id.mobile_lay);
            firstnameEditTextListener = fnListener;
            lastNameEditTextListener = lnListener;
            mobileEditTextListener = mobListener;
            emailEditTextListener = emListener;
            // When a country is picked, the listener stores on the row at the holder's current
            // position the code with plus, the name code and the country name. It then reapplies
            // the same 10 or 12 character mobile limit used in binding and clears the card's
            // stroke.
            countryChangeListener = new CountryCodePicker.OnCountryChangeListener() {

                @Override
                public void onCountrySelected() {
                    Details.Parents targetParent = childParentsArray.get(getAdapterPosition());
                    targetParent.setCountryCode(ccp.getSelectedCountryCodeWithPlus());
                    targetParent.setCountry_name_code(ccp.getSelectedCountryNameCode());
                    targetParent.setCountry(ccp.getSelectedCountryName());
                    if (ccp.getSelectedCountryNameCode().equals("IN")) {
                        setEditTextMaxLength(etMobile, 10);
                    } else if (ccp.getSelectedCountryNameCode().equals("US")) {
                        setEditTextMaxLength(etMobile, 10);
                    } else {
                        setEditTextMaxLength(etMobile, 12);
                    }
                    card.setStrokeWidth(0);
                    card.setStrokeColor(0);
                }
            };
            // Also set here at construction, then set again on every attach, because detach clears
            // it.
            ccp.setOnCountryChangeListener(countryChangeListener);
        }

        /**
         * Called from onViewAttachedToWindow so that user edits reach the list while the view is
         * visible.
         */
        void enableTextWatcher() {
            etFirstName.addTextChangedListener(firstnameEditTextListener);
            etLastName.addTextChangedListener(lastNameEditTextListener);
            etMobile.addTextChangedListener(mobileEditTextListener);
            etEmail.addTextChangedListener(emailEditTextListener);
            ccp.setOnCountryChangeListener(countryChangeListener);
        }

        /**
         * Passing null to the picker removes its country listener until the next attach.
         */
        void disableTextWatcher() {
            etFirstName.removeTextChangedListener(firstnameEditTextListener);
            etLastName.removeTextChangedListener(lastNameEditTextListener);
            etMobile.removeTextChangedListener(mobileEditTextListener);
            etEmail.removeTextChangedListener(emailEditTextListener);
            ccp.setOnCountryChangeListener(null);
        }

    }

    /**
     * The footer row with a single button, whose label and click action are set in
     * onBindViewHolder.
     */
    private class ButtonItemViewHolder extends RecyclerView.ViewHolder {
        private MaterialButton btnAddnew;

        public ButtonItemViewHolder(View itemView) {
            super(itemView);
            btnAddnew = itemView.findViewById(R.id.btn_add_parent);
        }
    }

    /**
     * Writes the first name to the row index set by updatePosition on each bind. Text that is
     * blank after trimming stores null, and any other text is stored untrimmed, so " Ann " is kept
     * as " Ann " and "   " becomes null. Non-blank text also clears the card's stroke.
     */
    private class FirstnameEditTextListener implements TextWatcher {
        private int position;
        private MaterialCardView card;

        public void updatePosition(int position, MaterialCardView cardView) {
            this.position = position;
            card = cardView;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s.toString().trim().length() > 0) {
                childParentsArray.get(position).setFirstname(s.toString());
                card.setStrokeWidth(0);
                card.setStrokeColor(0);
            } else {
                childParentsArray.get(position).setFirstname(null);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }


    /**
     * Works the same way as the first-name watcher, but for the last name: blank text stores null,
     * and other text is stored as typed and clears the stroke.
     */
    private class LastNameEditTextListener implements TextWatcher {
        private int position;
        private MaterialCardView card;

        public void updatePosition(int position, MaterialCardView cardView) {
            this.position = position;
            card = cardView;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s.toString().trim().length() > 0) {
                childParentsArray.get(position).setLastname(s.toString());
                card.setStrokeWidth(0);
                card.setStrokeColor(0);
            } else {
                childParentsArray.get(position).setLastname(null);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    /**
     * Stores the mobile text exactly as typed, or null when it is blank. The length filter set in
     * binding or on a country change limits how long this text can get.
     */
    private class MobileEditTextListener implements TextWatcher {
        private int position;
        private MaterialCardView card;

        public void updatePosition(int position, MaterialCardView cardView) {
            this.position = position;
            card = cardView;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s.toString().trim().length() > 0) {
                childParentsArray.get(position).setMobile(s.toString());
                card.setStrokeWidth(0);
                card.setStrokeColor(0);
            } else {
                childParentsArray.get(position).setMobile(null);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    /**
     * Stores the email as typed, or null when it is blank; non-blank text also clears the card's
     * stroke.
     */
    private class EmailEditTextListener implements TextWatcher {
        private int position;
        private MaterialCardView card;

        public void updatePosition(int position, MaterialCardView cardView) {
            this.position = position;
            card = cardView;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s.toString().trim().length() > 0) {
                childParentsArray.get(position).setEmail(s.toString());
                card.setStrokeWidth(0);
                card.setStrokeColor(0);
            } else {
                childParentsArray.get(position).setEmail(null);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    /**
     * Replaces every existing input filter on the field with a single length filter, so the limits
     * set during bind and on country change do not stack.
     */
    private void setEditTextMaxLength(EditText editText, int length) {
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(length);
        editText.setFilters(FilterArray);
    }


    // Whether the stored child already has a parent with this mobile number and country code.
    private boolean contains(String phone, String countryCode) {
        // An empty phone returns false without touching currentChild. Otherwise it scans the
        // stored parents and matches only when both the mobile and the country code are exactly
        // equal, so "+91" and "91" do not match.
        if (phone.isEmpty()) {
            return false;
        } else {
            for (int i = 0; i < currentChild.getParents().size(); i++) {
                if (currentChild.getParents().get(i).getMobile().equals(phone) &&
                        currentChild.getParents().get(i).getCountryCode().equals(countryCode)) {
                    return true;
                }
            }
        }
        return false;
    }
}
