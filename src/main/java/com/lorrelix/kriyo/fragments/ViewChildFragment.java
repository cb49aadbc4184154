/*
 * Shows a read-only profile of the child stored by Shared: text fields, a circular photo, a
 * wrapping list of program names and a list of parents. onViewCreated binds views and builds the
 * adapters in initView, hides most MainActivity chrome, then fills everything through displayData.
 * displayData refills the two list fields in place, because the adapters hold those same list
 * instances. Edit access depends on the child's getEditPic value, tapping a program opens
 * ViewProgramFragment, and tapping any other field only shows a toast pointing to the edit button.
 */
package com.lorrelix.kriyo.fragments;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.AlignItems;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.lorrelix.kriyo.R;
import com.lorrelix.kriyo.activities.MainActivity;
import com.lorrelix.kriyo.adapters.SelectedProgramAdapter;
import com.lorrelix.kriyo.adapters.ViewChildParentsAdapter;
import com.lorrelix.kriyo.models.Details;
import com.lorrelix.kriyo.network.AppController;
import com.lorrelix.kriyo.shardpreferences.Shared;
import com.lorrelix.kriyo.utils.RecyclerTouchListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Profile screen that reads its child once per view creation and never writes it back; editing
 * happens in EditChildFragment.
 */
public class ViewChildFragment extends Fragment {


    private ImageView imgChildPic, imgPrgArrow, imgPrgIcon, imgParentArrow, imgParentIcon;
    private TextView txFirstName, txLastName, txBday, txGender, txBloodGroup, txDateJoining, txUniqueID, txReAddress, txAllergies, txNotes, txNoPrgHint;
    private RecyclerView prgView, parentsView;
    private LinearLayout prgHeaderLay,parentHeaderLay;
    private FloatingActionButton editFab;
    private SelectedProgramAdapter selectedProgramAdapter;
    private ViewChildParentsAdapter viewChildParentsAdapter;
    /**
     * Sorted program names backing SelectedProgramAdapter. The adapter receives this exact
     * instance in initView, so the list must be cleared and refilled, never reassigned, or the
     * adapter would keep showing the old list.
     */
    private ArrayList<String> childPrgList = new ArrayList<>();
    /**
     * Read from Shared in onViewCreated and read again by the edit button's click listener.
     */
    Details currentchild;
    /**
     * Backs ViewChildParentsAdapter under the same in-place rule as childPrgList.
     */
    private ArrayList<Details.Parents> childParentsList = new ArrayList<>();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.view_child_frag_lay_new, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Must run before displayData, which notifies the adapters created here and would fail on
        // null adapters otherwise.
        initView(view);
        if (getActivity() != null)
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // May yield null, in which case no data is shown and the edit button is hidden.
        currentchild = new Shared().getCurrentChiled(getActivity());
        ((MainActivity) getActivity()).lockDrawer();
        ((MainActivity) getActivity()).bnve.setVisibility(View.GONE);
        ((MainActivity) getActivity()).childImage.setVisibility(View.GONE);
        ((MainActivity) getActivity()).centerTitle.setVisibility(View.VISIBLE);
        ((MainActivity) getActivity()).childSelLay.setVisibility(View.GONE);
        ((MainActivity) getActivity()).imgNoti.setVisibility(View.GONE);

        // Edit is allowed when getEditPic is null or exactly "0"; any other value, for example
        // "1", hides the button.
        if (currentchild != null) {
            ((MainActivity) getActivity()).centerTitle.setText(currentchild.getFirstname());
            // Overwrites the title just set with the capitalized first name.
            displayData(currentchild);
            if (currentchild.getEditPic() != null) {
                if (currentchild.getEditPic().equals("0")) {
                    editFab.show();
                } else {
                    editFab.hide();
                }
            } else {
                editFab.show();
            }
        } else {
            editFab.hide();
        }

        // Repeats the visibility rule at click time. Null or "0" opens the edit screen, any other
        // value shows a refusal toast, and a null child does nothing.
        editFab.setOnClickListener(view1 -> {
            if (getActivity() != null) {
                if (currentchild != null) {
                    if (currentchild.getEditPic() != null) {
                        if (currentchild.getEditPic().equals("0")) {
                            ((MainActivity) getActivity()).replaceFragment(new EditChildFragment());
                        } else {
                            AppController.getInstance().setToast(currentchild.getFirstname() + "'s didn't grant you access to this feature");
                        }
                    } else {
                        ((MainActivity) getActivity()).replaceFragment(new EditChildFragment());
                    }
                }

            }
        });

        prgHeaderLay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no programs the list stays hidden and the hint text shows instead, so the
                // header does not toggle an empty list.
                if (childPrgList.size() > 0) {
                    expandOrCollapsePrgView();
                }
            }
        });

        parentHeaderLay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               // Toggles unconditionally, even when the child has no parents.
               expandOrCollapseParentView();

            }
        });


    }

    /**
     * Expanded or collapsed state comes from the list's current visibility, so there is no
     * separate flag to keep in sync. The arrow is rotated to 270 degrees when expanded and 0 when
     * collapsed.
     */
    private void expandOrCollapsePrgView() {
        if (prgView.getVisibility() == View.VISIBLE) {
            //collapse the programs list
            prgView.setVisibility(View.GONE);
            imgPrgArrow.setRotation(0);
        } else {
            //expand the programs list
            prgView.setVisibility(View.VISIBLE);
            imgPrgArrow.setRotation(270);

        }

    }


    private void expandOrCollapseParentView() {
        if (parentsView.getVisibility() == View.VISIBLE) {
            //collapse the parents list
            parentsView.setVisibility(View.GONE);
            imgParentArrow.setRotation(0);
        } else {
            //expand the parents list
            parentsView.setVisibility(View.VISIBLE);
            imgParentArrow.setRotation(270);

        }

    }

    @SuppressLint("SetTextI18n")
    private void displayData(Details currentchild) {
        if (currentchild != null && getActivity() != null) {
            ((MainActivity) getActivity()).centerTitle.setText(((MainActivity) getActivity()).captilizeFirstLetter(currentchild.getFirstname()));
            txFirstName.setText(((MainActivity) getActivity()).captilizeFirstLetter(currentchild.getFirstname()));
            if (currentchild.getLastname() != null && !currentchild.getLastname().isEmpty()) {
                txLastName.setText(((MainActivity) getActivity()).captilizeFirstLetter(currentchild.getLastname()));
            } else {
                txLastName.setText("-");
            }

            if (currentchild.getBirthday() != null && !currentchild.getBirthday().isEmpty()) {
                txBday.setText(currentchild.getBirthday());
            } else {
                txBday.setText("-");
            }

            if (currentchild.getGender() != null && !currentchild.getGender().isEmpty()) {
                txGender.setText(currentchild.getGender());
            } else {
                txGender.setText("-");
            }

            if (currentchild.getBloodgroup() != null && !currentchild.getBloodgroup().isEmpty()) {
                txBloodGroup.setText(currentchild.getBloodgroup());
            } else {
                txBloodGroup.setText("-");
            }

            if (currentchild.getJoiningDate() != null && !currentchild.getJoiningDate().isEmpty()) {
                txDateJoining.setText(currentchild.getJoiningDate());
            } else {
                txDateJoining.setText("-");
            }

            if (currentchild.getAadhaarId() != null && !currentchild.getAadhaarId().isEmpty()) {
                txUniqueID.setText(currentchild.getAadhaarId());
            } else {
                txUniqueID.setText("-");
            }

            if (currentchild.getAddress() != null && !currentchild.getAddress().isEmpty()) {
                txReAddress.setText(currentchild.getAddress());
            } else {
                txReAddress.setText("-");
            }

            // This field has no fallback branch: an empty value leaves whatever text the layout
            // gives it.
            if (currentchild.getAllergies() != null && !currentchild.getAllergies().isEmpty()) {
                txAllergies.setText(currentchild.getAllergies());
            }

            if (currentchild.getAditionalNotes() != null && !currentchild.getAditionalNotes().isEmpty()) {
                txNotes.setText(currentchild.getAditionalNotes());
            } else {
                txNotes.setText("-");
            }

            // Loads the picture as a 110 by 110 circle, with the green child face drawable as
            // placeholder. A null path shows that drawable directly.
            if (currentchild.getProfilepic() != null) {
                AppController.getInstance().setImageCircle(currentchild.getProfilepic(), R.drawable.child_face_green, imgChildPic, 110, 110);
            } else {
                imgChildPic.setImageResource(R.drawable.child_face_green);
            }


            // Clearing first keeps a second call from appending duplicates to the lists the
            // adapters display.
            childPrgList.clear();
            childParentsList.clear();
            for (int i = 0; i < currentchild.getPrograms().size(); i++) {
                childPrgList.add(currentchild.getPrograms().get(i).getProgramname());
            }
            childParentsList.addAll(currentchild.getParents());

            // Case-insensitive order, for example "art", "Music", "dance" becomes "art", "dance",
            // "Music". Sorting happens before the adapter is notified, so adapter positions match
            // this sorted list.
            Collections.sort(childPrgList, new Comparator<String>() {
                @Override
                public int compare(String s1, String s2) {
                    return s1.compareToIgnoreCase(s2);
                }
            });

            // Both adapters are notified only after the lists are fully rebuilt and sorted.
            selectedProgramAdapter.notifyDataSetChanged();
            viewChildParentsAdapter.notifyDataSetChanged();

            // Also decides the initial expanded state: a non-empty list starts visible and the
            // hint is hidden.
            if(childPrgList.size()>0) {
                prgView.setVisibility(View.VISIBLE);
                txNoPrgHint.setVisibility(View.GONE);
            } else{
                prgView.setVisibility(View.GONE);
                txNoPrgHint.setVisibility(View.VISIBLE);
            }
        }
    }

    private void initView(View v) {
        // Hides the drawer and bottom navigation here as well as in onViewCreated, guarded against
        // a detached fragment.
        if(getActivity()!=null){
            ((MainActivity) getActivity()).lockDrawer();
            ((MainActivity)getActivity()).bnve.setVisibility(View.GONE);
        }
        imgChildPic = v.findViewById(R.id.profile_image);
        txFirstName = v.findViewById(R.id.child_fname_val);
        txLastName = v.findViewById(R.id.child_lname_val);
        txBday = v.findViewById(R.id.bdate_val);
        txGender = v.findViewById(R.id.gender_val);
        txBloodGroup = v.findViewById(R.id.blood_group_val);
        txDateJoining = v.findViewById(R.id.date_of_join_val);
        txUniqueID = v.findViewById(R.id.unique_id_val);
        txReAddress = v.findViewById(R.id.address_val);
        txAllergies = v.findViewById(R.id.allergy_val);
        txNotes = v.findViewById(R.id.notes_val);
        imgPrgArrow = v.findViewById(R.id.ic_arrow);
        imgPrgIcon = v.findViewById(R.id.prg_icon);
        prgHeaderLay = v.findViewById(R.id.prg_header_lay);
        imgParentArrow = v.findViewById(R.id.ic_arrow2);
        imgParentIcon = v.findViewById(R.id.parent_icon);
        parentHeaderLay = v.findViewById(R.id.parent_header_lay);
        prgView = v.findViewById(R.id.prg_view);
        txNoPrgHint = v.findViewById(R.id.no_prg_text);
        parentsView = v.findViewById(R.id.parents_view);
        editFab = v.findViewById(R.id.fab);
        // Fixed size lets RecyclerView skip re-measuring itself when the adapter content changes.
        prgView.setHasFixedSize(true);

        // Lays program chips out in rows from the start edge, wrapping onto new lines, with each
        // item stretched to its line's height.
        FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(getActivity());
        layoutManager.setFlexDirection(FlexDirection.ROW);
        layoutManager.setJustifyContent(JustifyContent.FLEX_START);
        layoutManager.setAlignItems(AlignItems.STRETCH);
        prgView.setLayoutManager(layoutManager);

        // Given the field list itself, which displayData later fills.
        selectedProgramAdapter = new SelectedProgramAdapter(childPrgList);
        prgView.setAdapter(selectedProgramAdapter);


        parentsView.setHasFixedSize(true);
        LinearLayoutManager parentsLayoutManager = new LinearLayoutManager(getActivity());
        parentsView.setLayoutManager(parentsLayoutManager);
        // Uses a vertical linear layout, one parent per row, over the shared parents list.
        viewChildParentsAdapter = new ViewChildParentsAdapter(getActivity(), childParentsList);
        parentsView.setAdapter(viewChildParentsAdapter);


        // Every displayed field gets the same toast, because values are edited only through the
        // edit button.
        txFirstName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toast();

            }
        });

        txLastName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toast();

            }
        });

        txBday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toast();

            }
        });

        txBloodGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toast();

            }
        });

        txAllergies.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toast();

            }
        });

        txReAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toast();

            }
        });

        imgChildPic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toast();

            }
        });

        txUniqueID.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toast();

            }
        });

        txGender.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toast();

            }
        });

        txDateJoining.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toast();

            }
        });

        txNotes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toast();

            }
        });

        // RecyclerTouchListener maps a tap to an adapter position. That position indexes the
        // sorted childPrgList, and the program's name is passed to ViewProgramFragment under the
        // key "prgname".
        prgView.addOnItemTouchListener(new RecyclerTouchListener(getActivity(), prgView, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, int position) {
                if(getActivity()!=null){
                    ViewProgramFragment fragment = new ViewProgramFragment();
                    Bundle bundle =new Bundle();
                    bundle.putString("prgname",childPrgList.get(position));
                    fragment.setArguments(bundle);
                    ((MainActivity)getActivity()).replaceFragment(fragment);
                }



            }

            // Long presses on a program are ignored.
            @Override
            public void onLongClick(View view, int position) {

            }
        }));


    }

    /**
     * Shared by all field click listeners so the message is defined in one place.
     */
    private void toast() {
        AppController.getInstance().setToast("Click on Edit button to update any details");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports this screen to Firebase Analytics as "View Child Profile", with the host
        // activity's simple class name as the screen class, each time the fragment resumes.
        FirebaseAnalytics.getInstance(getActivity()).setCurrentScreen(getActivity(), "View Child Profile", getActivity().getClass().getSimpleName());
    }
}
