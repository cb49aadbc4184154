/*
 * Lets the user pick which stored child is current, listing the favourite first, then the current
 * child, then the rest. The favourite id comes from preferences, or from the first stored child
 * when none is saved. setData rebuilds the list when the view is created or when setFavChild
 * changes the favourite. A tap saves that child as current and asks MainActivity to pop back with
 * "Change Child".
 */
package com.lorrelix.kriyo.fragments;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrelix.kriyo.R;
import com.lorrelix.kriyo.activities.MainActivity;
import com.lorrelix.kriyo.adapters.FavChildAdapter;
import com.lorrelix.kriyo.interfaces.ChildDtSelListener;
import com.lorrelix.kriyo.models.Details;
import com.lorrelix.kriyo.shardpreferences.Shared;

import java.util.ArrayList;
import java.util.List;

public class SetFavChildFrag extends Fragment {

    private FavChildAdapter favChildAdapter;
    private RecyclerView childDtsView;
    List<Details> list;
    private Details currentChild;
    private Shared sp = new Shared();
    /**
     * Favourite child id; setData replaces it with the current child's id when no stored child
     * matches it.
     */
    private String stFavCHildID;
    /**
     * Backing list shared with the adapter, so it is cleared and refilled in place rather than
     * replaced.
     */
    private ArrayList<Details> childsList = new ArrayList<>();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        stFavCHildID = sp.getUserFavID(getActivity());
        list = sp.getDetails(getActivity());
        if (stFavCHildID == null) {
            // When no favourite is saved, at least one stored child is expected.
            stFavCHildID = list.get(0).get_id();

        }
        currentChild = sp.getCurrentChiled(getActivity());


    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.set_fav_child_frag_lay, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((MainActivity) getActivity()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        ((MainActivity) getActivity()).lockDrawer();
        ((MainActivity) getActivity()).bnve.setVisibility(View.GONE);
        ((MainActivity) getActivity()).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        MainActivity.hideKeyboard(getActivity());

        ((MainActivity) getActivity()).childImage.setVisibility(View.GONE);
        ((MainActivity) getActivity()).centerTitle.setText("Select Child");
        ((MainActivity) getActivity()).childSelLay.setVisibility(View.GONE);
        ((MainActivity) getActivity()).imgNoti.setVisibility(View.GONE);

        initView(view);

    }

    private void initView(View view) {
        childDtsView = view.findViewById(R.id.school_review);
        childDtsView.setHasFixedSize(true);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        childDtsView.setLayoutManager(mLayoutManager);
        // A tapped row is stored as the current child in preferences before the activity pops this
        // page.
        favChildAdapter = new FavChildAdapter(getActivity(), childsList, new ChildDtSelListener() {
            @Override
            public void onChildSel(Details childDetails) {
                sp.saveCurentChiled(getActivity(), childDetails);
                ((MainActivity) getActivity()).safelyPopUpTransact("Change Child");
            }
        });
        childDtsView.setAdapter(favChildAdapter);

        setData();

    }

    /**
     * Order is the favourite, then the current child if different, then the others in stored
     * order, each once. Example: stored A, B, C with favourite B and current C gives B, C, A;
     * favourite A and current A gives A, B, C.
     */
    private void setData() {
        childsList.clear();
        list = sp.getDetails(getActivity());

        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).get_id().equals(stFavCHildID)) {
                childsList.add(list.get(i));
                break;
            }
        }
        // With no stored match, the current child takes the favourite slot, and the checks below
        // then skip it.
        if (childsList.size() == 0) {
            childsList.add(currentChild);
            stFavCHildID = currentChild.get_id();
        }
        if (!childsList.get(0).get_id().equals(currentChild.get_id())) {
            childsList.add(currentChild);
        }

        for (int i = 0; i < list.size(); i++) {
            if (!list.get(i).get_id().equals(stFavCHildID) && !list.get(i).get_id().equals(currentChild.get_id())) {
                childsList.add(list.get(i));
            }
        }


        favChildAdapter.notifyDataSetChanged();

    }

    /**
     * Changes the favourite for this screen only and rebuilds the list; no preference is written
     * here.
     */
    public void setFavChild(String favCHildID) {
        stFavCHildID = favCHildID;
        setData();
    }
}
