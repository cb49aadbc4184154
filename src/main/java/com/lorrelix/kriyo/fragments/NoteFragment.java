/*
 * Lists the current child's previously acknowledged notes and lets the parent start a new note.
 * onViewCreated reads the user and child from Shared, sets the fab states in initView, then either
 * shows the list it already holds or fetches it through VolleyService with request tag "101".
 * notifySuccess and notifyError receive the outcome. Swipe-to-refresh and bus events reuse the
 * same fetch: onMessageEvent only sets isEventTrigger, and the next onHiddenChanged re-reads the
 * child and fetches. The static isNoteChanged flag forces a fresh fetch on the next view creation,
 * and either callback resets it.
 */
package com.lorrelix.kriyo.fragments;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.NetworkError;
import com.android.volley.Request;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lorrelix.kriyo.R;
import com.lorrelix.kriyo.activities.MainActivity;
import com.lorrelix.kriyo.adapters.PreviousNotesAdapter;
import com.lorrelix.kriyo.interfaces.IResult;
import com.lorrelix.kriyo.models.Details;
import com.lorrelix.kriyo.models.NotifyEvent;
import com.lorrelix.kriyo.models.PreviousNoteModel;
import com.lorrelix.kriyo.network.AppController;
import com.lorrelix.kriyo.services.VolleyService;
import com.lorrelix.kriyo.shardpreferences.Shared;
import com.lorrelix.kriyo.utils.GlobalBus;
import com.lorrelix.kriyo.utils.MyProgressDialog;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoteFragment extends Fragment implements IResult, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Static, so it is shared by every instance of this fragment and survives view re-creation.
     * While true, onViewCreated fetches even when previousNoteModelsList already holds notes.
     */
    public static Boolean isNoteChanged = false;
    Shared sp = new Shared();
    String userNo;
    Details currentChild;
    private FloatingActionButton newNoteBtn, lockFab;
    private RecyclerView previousNotesView;
    private PreviousNotesAdapter previousNotesAdapter;
    /**
     * Created with the fragment instance rather than the view, so it keeps its notes across view
     * re-creation; onViewCreated relies on this to skip the request when the list is non-empty.
     * The adapter is given this same list object, so it must be cleared and refilled in place, not
     * replaced.
     */
    private ArrayList<PreviousNoteModel> previousNoteModelsList = new ArrayList<>();
    private LinearLayout emptyContentLay;
    private TextView emptyText2;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    int statuscode;
    /**
     * Set by onMessageEvent and reset by onHiddenChanged, which defers the reload until the
     * fragment's hidden state next changes.
     */
    private Boolean isEventTrigger = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void setData(PreviousNoteModel noteModel){
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Registered here and unregistered in onDestroyView, so bus events only reach this
        // fragment while its view exists.
        GlobalBus.getBus().register(this);
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.note_to_school_frag, container, false);
    }
    @Override
    public void onViewCreated
            (View view, Bundle
                    savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both reads must come before initView, which decides the fab states from currentChild.
        userNo = sp.getUserMobile(getContext());
        currentChild = sp.getCurrentChiled(getActivity());
        if (getActivity() != null) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            ((MainActivity) getActivity()).childImage.setVisibility(View.GONE);
            ((MainActivity) getActivity()).unlockDrawer();
            ((MainActivity) getActivity()).bnve.setVisibility(View.VISIBLE);
            ((MainActivity) getActivity()).centerTitle.setText("");
            ((MainActivity) getActivity()).childSelLay.setVisibility(View.VISIBLE);
            ((MainActivity) getActivity()).imgNoti.setVisibility(View.VISIBLE);
            ((MainActivity) getActivity()).centerTitle.setVisibility(View.VISIBLE);
        }
        initView(view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        previousNotesView.setLayoutManager(layoutManager);
        previousNotesView.addItemDecoration(new
                DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        previousNotesAdapter = new PreviousNotesAdapter(getActivity(), previousNoteModelsList);
        previousNotesView.setAdapter(previousNotesAdapter);
        // With a child and a connection, a request is sent when isNoteChanged is set or no notes
        // are held; otherwise the held list is shown again without a request. A child without a
        // connection only gets the activity's snackbar, and with no child nothing is fetched.
        if (currentChild != null && ((MainActivity) getActivity()).haveNetworkConnection()) {
            String token = sp.getUserToken(getContext());
            if (isNoteChanged){
                MyProgressDialog.show(getActivity(), R.string.wait_message);
                // notifySuccess and notifyError match on the "101" tag, and both dismiss the
                // progress dialog shown above.
                new VolleyService(this).tokenBase(Request.Method.GET, "https://notes.service.example/Prod/api/Parent_Acknowledged_Notes/" + currentChild.getSchoolid() + "/" + currentChild.get_id(), null, "101", token);
            } else {
                if (previousNoteModelsList != null && previousNoteModelsList.size() > 0){
                    if (previousNotesAdapter != null){
                        previousNotesView.setVisibility(View.VISIBLE);
                        emptyContentLay.setVisibility(View.GONE);
                        previousNotesAdapter.notifyDataSetChanged();
                    }
                } else {
                    MyProgressDialog.show(getActivity(), R.string.wait_message);
                    new VolleyService(this).tokenBase(Request.Method.GET, "https://notes.service.example/Prod/api/Parent_Acknowledged_Notes/" + currentChild.getSchoolid() + "/" + currentChild.get_id(), null, "101", token);
                }
            }
        } else if (currentChild != null) {
            ((MainActivity) getActivity()).showSnack();
        }
        // Opening a new note is allowed when getNewNote is null or "0"; any other value only shows
        // a toast. These are the same values for which initView hides lockFab.
        newNoteBtn.setOnClickListener(v -> {
            if (currentChild.getNewNote() == null) {
                AppController.getInstance().trackEvent("New Note");
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).replaceFragment(new NewNoteFragment());
                }
            } else {
                if (currentChild.getNewNote().equals("0")) {
                    AppController.getInstance().trackEvent("New Note");
                    if (getActivity() != null) {
                        ((MainActivity) getActivity()).replaceFragment(new NewNoteFragment());
                    }
                } else {
                    AppController.getInstance().setToast("You can request school admin to enable this feature");
                }
            }
        });

    }
    /**
     * Besides finding views, this sets the empty-state text and the fab states, so currentChild
     * must already be loaded.
     */
    private void initView(View view) {
        newNoteBtn = view.findViewById(R.id.create_new_note);
       lockFab = view.findViewById(R.id.lock);
        previousNotesView = view.findViewById(R.id.pre_notes_view);
        emptyText2 = view.findViewById(R.id.text_2);
        emptyContentLay = view.findViewById(R.id.empty_content_lay);
        mSwipeRefreshLayout = view.findViewById(R.id.swipe_container);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, android.R.color.holo_green_dark,
                android.R.color.holo_orange_dark,
                android.R.color.holo_blue_dark);
        // getColor returns an ARGB int, so the hex string includes the alpha byte. The "+" inside
        // the HTML passed to Html.fromHtml is tinted with that colour.
        String color = "#" + Integer.toHexString(ContextCompat.getColor(getActivity(), R.color
                .color_secondary));
        String plusHtml = "<font color=" + "'" + color + "'" + ">" + "+" + "</font>";
        String Sentence = "Never let School MISS an Important communication from you!<br /> " +
                "Click on " + plusHtml +
                " button in the bottom right corner " +
                "of this screen to communicate with your Child's school ";
        emptyText2.setText(Html.fromHtml(Sentence));
        // newNoteBtn shows when getStatusFlag is null or "0", and in that case lockFab shows only
        // when getNewNote is non-null and not "0". Any other status flag, or no child, hides both.
        // For example, statusFlag "0" with newNote "1" shows both buttons.
        if (currentChild != null) {
            if (currentChild.getStatusFlag() == null) {
                newNoteBtn.show();
                if (currentChild.getNewNote() != null) {
                    if (currentChild.getNewNote().equals("0")) {
                        lockFab.hide();
                    } else {
                        lockFab.show();
                    }
                } else {
                    lockFab.hide();
                }
            } else {
                if (currentChild.getStatusFlag().equals("0")) {
                    newNoteBtn.show();
                    if (currentChild.getNewNote() != null) {
                        if (currentChild.getNewNote().equals("0")) {
                            lockFab.hide();
                        } else {
                            lockFab.show();
                        }
                    } else {
                        lockFab.hide();
                    }
                } else {
                    newNoteBtn.hide();
                   lockFab.hide();
                }
            }
        } else {
            newNoteBtn.hide();
           lockFab.hide();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            FirebaseAnalytics.getInstance(getActivity()).setCurrentScreen(getActivity(),
                    "Notes Summary", getActivity().getClass().getSimpleName());
        }
    }
    @Override
    public void notifySuccess(String requestType, Object response) {
        if (requestType.equals("101")) {
            MyProgressDialog.dismiss();
            // Stops the swipe indicator in case the request came from onRefresh.
            mSwipeRefreshLayout.setRefreshing(false);
            previousNotesView.setVisibility(View.VISIBLE);
            emptyContentLay.setVisibility(View.GONE);
            // Cleared before parsing so that a repeated fetch replaces the notes instead of
            // appending to them.
            previousNoteModelsList.clear();
            previousNotesAdapter.notifyDataSetChanged();
            isNoteChanged = false;
            JSONObject jsonObject = (JSONObject) response;
            try {
                // A response shaped like {"status": true, "details": [...]} fills the list from
                // "details". A false status or an empty array leaves the list empty and shows the
                // empty-state layout instead.
                if (jsonObject.getBoolean("status")) {
                    JSONArray noteArray = jsonObject.getJSONArray("details");
                    if (noteArray.length() > 0) {
                        Gson gson = new Gson();
                        // Gson needs the TypeToken to keep the List<PreviousNoteModel> element
                        // type, which is erased at runtime.
                        Type regType = new TypeToken<List<PreviousNoteModel>>() {
                        }.getType();
                        previousNoteModelsList.addAll(gson.fromJson(noteArray.toString(), regType));
                        if (previousNoteModelsList.size() > 0) {
                            for (int i = 0; i < previousNoteModelsList.size(); i++) {
                                // Each model's own notes are sorted by AcknowledgedTimeComparator;
                                // lists with zero or one entry are left as they are.
                                if (previousNoteModelsList.get(i).getNote().size() > 1) {
                                    Collections.sort(previousNoteModelsList.get(i).getNote(), new AcknowledgedTimeComparator());
                                }
                            }
                        }
                        previousNotesAdapter.notifyDataSetChanged();
                    } else {
                        previousNotesView.setVisibility(View.GONE);
                        emptyContentLay.setVisibility(View.VISIBLE);
                    }
                } else {
                    jsonObject.getString("message");
                    previousNotesView.setVisibility(View.GONE);
                    emptyContentLay.setVisibility(View.VISIBLE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public void notifyError(String requestType, VolleyError error) {
        // Any failure of the "101" fetch resets the same state as a success and shows the
        // empty-state layout. A NetworkError shows the activity's snackbar. A ServerError whose
        // status code is 498 calls the activity's calAPILogout with this fragment.
        if (requestType.equals("101")) {
            MyProgressDialog.dismiss();
            isNoteChanged = false;
            mSwipeRefreshLayout.setRefreshing(false);
            previousNotesView.setVisibility(View.GONE);
            emptyContentLay.setVisibility(View.VISIBLE);
            if (error instanceof NetworkError) {
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).showSnack();
                }
            } else if (error instanceof ServerError) {
                statuscode = error.networkResponse.statusCode;
                if (getActivity() != null) {
                    if (statuscode == 498) {
                        ((MainActivity) getActivity()).calAPILogout(this);
                    }
                }
            }
        }
    }

    @Override
    public void onRefresh() {
        // Sends the same "101" request as onViewCreated, but without the progress dialog.
        // notifySuccess or notifyError then stops the swipe indicator.
        if (getActivity() != null){
            if (currentChild != null && ((MainActivity) getActivity()).haveNetworkConnection()){
                String token = sp.getUserToken(getActivity());
                new VolleyService(this).tokenBase(Request.Method.GET, "https://notes.service.example/Prod/api/Parent_Acknowledged_Notes/" + currentChild.getSchoolid() + "/" + currentChild.get_id(), null, "101", token);
            } else {
                // No request is sent here, so nothing will call back; the indicator has to be
                // stopped here or it would keep spinning.
                if (currentChild != null)
                    ((MainActivity) getActivity()).showSnack();
                mSwipeRefreshLayout.setRefreshing(false);
            }
        }
    }

    @Override
    public void onPause() {
        // Stops any running refresh animation when the fragment leaves the foreground. The null
        // check covers a pause before onViewCreated has run.
        if (mSwipeRefreshLayout != null){
            mSwipeRefreshLayout.setRefreshing(false);
            mSwipeRefreshLayout.destroyDrawingCache();
            mSwipeRefreshLayout.clearAnimation();
        }
        super.onPause();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Acts only after a bus event, and on either a hide or a show because hidden is not
        // checked. It reloads the child from Shared, applies the same fab rules as initView and
        // fetches again.
        if (isEventTrigger){
            isEventTrigger = false;
            userNo = sp.getUserMobile(getContext());
            currentChild = sp.getCurrentChiled(getActivity());
            // As in initView: with no child both buttons are hidden, and there is nothing to fetch.
            if (currentChild == null) {
                newNoteBtn.hide();
                lockFab.hide();
                return;
            }
            MyProgressDialog.show(getActivity(), R.string.wait_message);
            String token = sp.getUserToken(getContext());
            if (currentChild.getStatusFlag() == null) {
                newNoteBtn.show();
                if (currentChild.getNewNote() != null) {
                    if (currentChild.getNewNote().equals("0")) {
                        lockFab.hide();
                    } else {
                        lockFab.show();
                    }
                } else {
                    lockFab.hide();
                }
            } else {
                if (currentChild.getStatusFlag().equals("0")) {
                    newNoteBtn.show();
                    if (currentChild.getNewNote() != null) {
                        if (currentChild.getNewNote().equals("0")) {
                            lockFab.hide();
                        } else {
                            lockFab.show();
                        }
                    } else {
                        lockFab.hide();
                    }
                } else {
                    newNoteBtn.hide();
                    lockFab.hide();
                }
            }
            new VolleyService(this).tokenBase(Request.Method.GET, "https://notes.service.example/Prod/api/Parent_Acknowledged_Notes/" + currentChild.getSchoolid() + "/" + currentChild.get_id(), null, "101", token);
        }
    }

    @Override
    public void onDestroyView() {
        // Dismisses any dialog still showing from a pending fetch, so it does not outlive the
        // view.
        MyProgressDialog.dismiss();
        GlobalBus.getBus().unregister(this);
        super.onDestroyView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(NotifyEvent event) {
        // "All" and "Notes" events only mark a pending reload; nothing is fetched until
        // onHiddenChanged runs. isDataChange must be non-null here.
        if (event.isDataChange.equals("All") || event.isDataChange.equals("Notes")){
            isEventTrigger = true;
        }
    }
    public class AcknowledgedTimeComparator implements Comparator<PreviousNoteModel.Note> {
        @Override
        public int compare(PreviousNoteModel.Note o1, PreviousNoteModel.Note o2) {
            // Sorts ascending by the text of getAcknowledgedTime, ignoring case. For example,
            // "1590000000000" comes before "1600000000000", so the earliest acknowledgement is
            // first.
            return o1.getAcknowledgedTime().compareToIgnoreCase(o2.getAcknowledgedTime());
        }
    }
}
