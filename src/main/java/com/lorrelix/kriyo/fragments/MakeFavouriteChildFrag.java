/*
 * Lets the user choose which stored child is the favourite. onCreate copies the children from
 * Shared and takes the saved favourite id, or the first child's id if none is saved. initView
 * gives both to MakeFavChildAdapter. Tapping a child saves its id right away and passes it to the
 * host activity through OnFavChildChangeListener, which onAttach requires the activity to
 * implement. The Done button saves the current id again.
 */
package com.lorrelix.kriyo.fragments;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrelix.kriyo.R;
import com.lorrelix.kriyo.activities.MainActivity;
import com.lorrelix.kriyo.adapters.MakeFavChildAdapter;
import com.lorrelix.kriyo.interfaces.OnFavChildChangeListener;
import com.lorrelix.kriyo.interfaces.OnFavChildSelListener;
import com.lorrelix.kriyo.models.Details;
import com.lorrelix.kriyo.network.AppController;
import com.lorrelix.kriyo.shardpreferences.Shared;
import com.lorrelix.kriyo.utils.MyProgressDialog;

import java.util.ArrayList;
import java.util.List;

public class MakeFavouriteChildFrag extends Fragment {

    private MakeFavChildAdapter makeFavChildAdapter;
    /**
     * Copy of the stored children that is handed to the adapter.
     */
    private ArrayList<Details> childsList = new ArrayList<>();
    List<Details> list;
    private RecyclerView mChildsView;
    /**
     * Holds the _id of the selected Details entry; the adapter receives it to mark that row.
     */
    private String selSchID = null;
    private Shared sp;
    private Button doneBtn;
    private OnFavChildChangeListener onFavChildChangeListener;

    /**
     * Shared is created here so it is ready when onCreate runs.
     */
    public MakeFavouriteChildFrag() {
        sp = new Shared();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        childsList.clear();
        // When no favourite is saved, at least one stored child is needed, because get(0) below
        // throws on an empty list.
        list = sp.getDetails(getActivity());
        childsList.clear();
        childsList.addAll(list);
        selSchID = sp.getUserFavID(getActivity());
        if (selSchID == null) {
            // With no saved favourite, the first child is preselected but not saved until Done or
            // a tap.
            selSchID = childsList.get(0).get_id();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.make_fav_child_frag_lay, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((MainActivity) getActivity()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        ((MainActivity) getActivity()).lockDrawer();
        ((MainActivity) getActivity()).getWindow().
                setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        MainActivity.hideKeyboard(getActivity());
        ((MainActivity) getActivity()).childImage.setVisibility(View.GONE);
        ((MainActivity) getActivity()).centerTitle.setText("Select Favourite Child");
        ((MainActivity) getActivity()).childSelLay.setVisibility(View.GONE);
        ((MainActivity) getActivity()).imgNoti.setVisibility(View.GONE);
        initView(view);

        // After onCreate, selSchID is null only if the chosen Details has a null _id; only then
        // does Done show the toast instead of saving.
        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selSchID != null) {
                    sp.saveUserFavID(getActivity(), selSchID);
                } else {
                    AppController.getInstance().setToast("Select default school");
                }
            }
        });

    }

    private void initView(View view) {
        doneBtn = view.findViewById(R.id.done_btn);
        mChildsView = view.findViewById(R.id.childs_review);
        mChildsView.setHasFixedSize(true);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        mChildsView.setLayoutManager(mLayoutManager);
        makeFavChildAdapter = new MakeFavChildAdapter(
                getActivity(), childsList, selSchID, new OnFavChildSelListener() {
            @Override
            public void onFavSelected(Details details) {
                selSchID = details.get_id();
                makeFavChildAdapter.setSelSchID(selSchID);
                sp.saveUserFavID(getActivity(), selSchID);
                onFavChildChangeListener.onFavSchChnaged(selSchID);
            }
        });
        mChildsView.setAdapter(makeFavChildAdapter);
        makeFavChildAdapter.notifyDataSetChanged();

    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws at once when the host does not implement OnFavChildChangeListener, because
        // onFavSelected calls it without a null check.
        if (context instanceof OnFavChildChangeListener) {
            onFavChildChangeListener = (OnFavChildChangeListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped on detach so the fragment does not keep a reference to the activity.
        onFavChildChangeListener = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        MyProgressDialog.dismiss();
    }
}
