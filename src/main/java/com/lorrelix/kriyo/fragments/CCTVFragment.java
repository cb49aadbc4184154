/*
 * Shows the CCTV stream links that the current child's programs grant access to, with one
 * collapsible section per program, and opens a video screen for a chosen link. When its view is
 * created, it sets up the host activity's toolbar and a sectioned list. The first time, it
 * requests the links with the stored user token, and the reply comes back through notifySuccess or
 * notifyError. notifySuccess keeps only links whose access flag is "1", drops programs left with
 * none, sorts programs by name and rebuilds the sections from linksList, which outlives view
 * rebuilds. Tapping a link plays it only when that program's attendance status is "IN".
 */
package com.lorrelix.kriyo.fragments;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.NetworkError;
import com.android.volley.Request;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lorrelix.kriyo.R;
import com.lorrelix.kriyo.activities.MainActivity;
import com.lorrelix.kriyo.interfaces.IResult;
import com.lorrelix.kriyo.models.CCTVModel;
import com.lorrelix.kriyo.models.Details;
import com.lorrelix.kriyo.network.AppController;
import com.lorrelix.kriyo.services.VolleyService;
import com.lorrelix.kriyo.shardpreferences.Shared;
import com.lorrelix.kriyo.utils.MyProgressDialog;
import com.lorrelix.kriyo.utils.TextWithSingleButtonPopup;
import com.lorrelix.kriyo.views.CustomFontTextView;
import com.lorrelix.kriyo.views.sectionRecyclerView.Section;
import com.lorrelix.kriyo.views.sectionRecyclerView.SectionParameters;
import com.lorrelix.kriyo.views.sectionRecyclerView.SectionedRecyclerViewAdapter;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the IResult that the VolleyService made in calApi reports back to, so request replies
 * land in notifySuccess and notifyError of this instance.
 */
public class CCTVFragment extends Fragment implements IResult {



    private RecyclerView recyclerView;
    /**
     * Holds the programs kept after filtering, sorted by name, with one ExpandableSection built
     * per entry. It is cleared only when a reply carries a non-empty details array, so on other
     * replies the previous entries stay.
     */
    private ArrayList<CCTVModel> linksList = new ArrayList<>();
    private SectionedRecyclerViewAdapter sectionAdapter;
    // the links are fetched only the first time the view is created
    int loadCount = 0;
    private TextWithSingleButtonPopup alertDialog;
    private Shared sp;
    /**
     * Child read from Shared in onCreate and read again before each request; its first name fills
     * the hint text and the alert texts.
     */
    private Details currentChild;
    private CustomFontTextView hintText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sp =  new Shared();
        currentChild = sp.getCurrentChiled(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.cctv_frag_lay, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if(getActivity() != null){
            // Locks portrait and hides the bottom navigation, child image, child selector and
            // notification icon, then puts this screen's title in the toolbar's centre title.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

            ((MainActivity) getActivity()).lockDrawer();
            MainActivity.hideKeyboard(getActivity());

            ((MainActivity) getActivity()).bnve.setVisibility(View.GONE);

            ((MainActivity)getActivity()).childImage.setVisibility(View.GONE);

            TextView title = ((MainActivity) getActivity()).toolbar.findViewById(R.id.center_title);
            ((MainActivity)getActivity()).centerTitle.setVisibility(View.VISIBLE);
            ((MainActivity) getActivity()).childSelLay.setVisibility(View.GONE);
            ((MainActivity)getActivity()).imgNoti.setVisibility(View.GONE);

            title.setText("CCTV View");
        }

        recyclerView = view.findViewById(R.id.links_view);
        hintText = view.findViewById(R.id.default_text);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(llm);
        sectionAdapter = new SectionedRecyclerViewAdapter();
        // The adapter is new for every view, so on a rebuild setSections must run again to fill it
        // from linksList.
        recyclerView.setAdapter(sectionAdapter);
        // On a rebuilt view of the same fragment instance, loadCount is already 1, so the list kept
        // in linksList is redrawn with no new request.
        if(loadCount == 0){
            calApi();
            loadCount++;
        }
        else{
            setSections();
            if(linksList.size() > 0){
                recyclerView.setVisibility(View.VISIBLE);
                hintText.setVisibility(View.GONE);
            }
            else{
                recyclerView.setVisibility(View.GONE);
                hintText.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Builds a popup that can't be cancelled and whose button action is empty, and keeps it in
     * alertDialog so onDestroy can close it. It is shown only while the activity exists and isn't
     * finishing.
     */
    private void setAlert(String message) {
        alertDialog = new TextWithSingleButtonPopup(getActivity(), message, () -> {
        });
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);

        if (getActivity() != null && !getActivity().isFinishing())
            alertDialog.show();

    }

    /**
     * Reads the current child again so that a child changed since onCreate is used, then sends a
     * GET carrying the user token. The reply arrives in notifySuccess or notifyError, and both of
     * them dismiss the progress dialog shown here.
     */
    private void calApi() {
        if (getActivity() != null) {
            currentChild = sp.getCurrentChiled(getActivity());
            String token = sp.getUserToken(getContext());

            // No request is sent, and no wait shown, without a current child, since the URL needs
            // its school id and id.
            if(currentChild != null) {
                MyProgressDialog.show(getActivity(), R.string.wait_message);

                VolleyService mVolleyService = new VolleyService(this);
                mVolleyService.tokenBase(Request.Method.GET, "https://api.schoolapp.example/Prod/api/Specific_child_cclinks/" +
                                currentChild.getSchoolid() + "/" + currentChild.get_id()
                        , null, "cclinks", token);
            }

        }
    }

    /**
     * Both "status" and "CCTVview" are required keys: a reply missing either throws JSONException,
     * which is only printed and leaves the list and hint as they were. The screen also stays
     * unchanged when status is false, and CCTV is treated as enabled only when CCTVview is the
     * string "1".
     */
    @Override
    public void notifySuccess(String requestType, Object response) {
        MyProgressDialog.dismiss();
        try {
            boolean status = ((JSONObject) response).getBoolean("status");
            String cctvView = ((JSONObject) response).getString("CCTVview");

            if (status) {
                if(cctvView.equals("1")) {
                    // details holds one entry per program, and each entry has its own list of
                    // links.
                    JSONArray linksArray = (JSONArray) ((JSONObject) response).get("details");

                    if (linksArray.length() > 0) {
                        linksList.clear();

                        Gson gson = new Gson();
                        Type listType = new TypeToken<List<CCTVModel>>() {
                        }.getType();
                        // The TypeToken keeps the element type, so Gson builds CCTVModel objects
                        // for each array element instead of generic maps.
                        ArrayList<CCTVModel> programs = gson.fromJson(linksArray.toString(), listType);
                        for (int i = 0; i < programs.size(); i++) {
                            // keep only the links the parent has access to
                            ArrayList<CCTVModel.CCTVLinks> cclinks = new ArrayList<>();
                            for (int j = 0; j < programs.get(i).getCCTVLinks().size(); j++) {
                                // Example: a program whose links have access "1", "0", "1" keeps
                                // two links, while a program with only "0" links gets no model and
                                // so no section.
                                if (programs.get(i).getCCTVLinks().get(j).getCcAccess().equals("1")){
                                    // Only the access, link and label values are copied into the
                                    // new link object.
                                    CCTVModel.CCTVLinks link = new CCTVModel.CCTVLinks();
                                    link.setCcAccess(programs.get(i).getCCTVLinks().get(j).getCcAccess());
                                    link.setCclink(programs.get(i).getCCTVLinks().get(j).getCclink());
                                    link.setLabel(programs.get(i).getCCTVLinks().get(j).getLabel());
                                    cclinks.add(link);
                                }
                            }
                            if(cclinks.size() > 0) {
                                CCTVModel cctvModel = new CCTVModel();
                                cctvModel.setProgramname(programs.get(i).getProgramname());
                                cctvModel.setCCTVLinks(cclinks);
                                // Attendance status is carried over because the item click checks
                                // it before playing a stream.
                                cctvModel.setAttendanceStatus(programs.get(i).getAttendanceStatus());
                                linksList.add(cctvModel);
                            }
                        }

                        // Sorts ignoring case, so "art", "Bio", "chem" stay in that order, whereas
                        // plain compareTo would put "Bio" first.
                        if (linksList.size() > 1) {
                            Collections.sort(linksList, (o1, o2)
                                    -> o1.getProgramname().compareToIgnoreCase(o2.getProgramname()));
                        }

                        setSections();

                        recyclerView.setVisibility(View.VISIBLE);
                        hintText.setVisibility(View.GONE);

                    } else {
                        recyclerView.setVisibility(View.GONE);
                        hintText.setVisibility(View.VISIBLE);
                        // currentChild is set here, because calApi sends the request only when it
                        // has a child.
                        hintText.setText(currentChild.getFirstname() + " is not assigned to any program");
                    }
                }
                else{
                    recyclerView.setVisibility(View.GONE);
                    hintText.setVisibility(View.VISIBLE);
                    hintText.setText("School has not configured CCTVs for live streaming");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Network errors show the activity's snackbar, and server errors read the response body; any
     * other VolleyError kind only closes the progress dialog.
     */
    @Override
    public void notifyError(String requestType, VolleyError error) {
        MyProgressDialog.dismiss();
        if (error instanceof NetworkError) {
            if (getActivity() != null)
                ((MainActivity) getActivity()).showSnack();

        } else if (error instanceof ServerError) {
            try {
                // The error body is decoded as UTF-8 and must be JSON with a "message" key to be
                // shown; a 498 logs out whatever its body.
                String responseBody = new String(error.networkResponse.data, "utf-8");
                int status = error.networkResponse.statusCode;
                JSONObject jsonObject = new JSONObject(responseBody);
                // optString with a null fallback gives null when the key is absent, and then no
                // toast is shown.
                String message = jsonObject.optString("message", null);

                if (getActivity() != null){
                    // status 498 logs the user out
                    if(status == 498)
                        ((MainActivity)getActivity()).calAPILogout(this);
                    else if(message != null)
                        AppController.getInstance().setToast(message);
                }
            } catch (JSONException | UnsupportedEncodingException e) {
                // If the body can't be decoded or isn't JSON, a 498 status still logs out, and any
                // other status is dropped with nothing shown.
                if (error.networkResponse.statusCode == 498 && getActivity() != null)
                    ((MainActivity) getActivity()).calAPILogout(this);
            }
        }
    }

    /**
     * Rebuilds every section from linksList, one per program in list order, and redraws the list.
     * It does nothing before onViewCreated has created the adapter.
     */
    private void setSections(){
        if (sectionAdapter != null) {

            sectionAdapter.removeAllSections();
            for (int pr = 0; pr < linksList.size(); pr++) {
                ExpandableSection expandableSection =  new ExpandableSection(linksList.get(pr));
                sectionAdapter.addSection(expandableSection);
            }

            sectionAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Section for one program: the header shows the program name with plus and minus icons, and
     * the items are the program's allowed links. The expanded flag lives in the section object, so
     * each rebuild by setSections starts every program expanded again.
     */
    private class ExpandableSection extends Section {
        boolean expanded = true;
        private CCTVModel cctvModel;

        ExpandableSection(CCTVModel cctvModel) {
            super(SectionParameters.builder()
                    .itemResourceId(R.layout.cctv_link_lay)
                    .headerResourceId(R.layout.cctv_program_lay)

                    .build());
            this.cctvModel = cctvModel;
        }

        @Override
        public int getContentItemsTotal() {
            // When collapsed, the section reports zero items so the adapter draws only the header,
            // while the links stay in cctvModel.
            return expanded ? cctvModel.getCCTVLinks().size() : 0;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view) {
            return new LinkViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            LinkViewHolder itemHolder = (LinkViewHolder) holder;
            // A null or empty label is shown as "-".
            if(cctvModel.getCCTVLinks().get(position).getLabel() != null && !cctvModel.getCCTVLinks().get(position).getLabel().isEmpty())
                itemHolder.linkName.setText(cctvModel.getCCTVLinks().get(position).getLabel());
            else
                itemHolder.linkName.setText("-");

            // The stream plays only when the attendance status is exactly "IN" and the link is
            // non-empty. The link and label are passed to VideoPlayFragment under the keys "video"
            // and "ccLabel".
            itemHolder.linkName.setOnClickListener(v -> {
                if(cctvModel.getAttendanceStatus() != null && cctvModel.getAttendanceStatus().equals("IN")) {
                    if (cctvModel.getCCTVLinks().get(position).getCclink() != null && !cctvModel.getCCTVLinks().get(position).getCclink().isEmpty()) {
                        VideoPlayFragment videoPlayFragment = new VideoPlayFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("video", cctvModel.getCCTVLinks().get(position).getCclink());
                        bundle.putString("ccLabel", cctvModel.getCCTVLinks().get(position).getLabel());
                        videoPlayFragment.setArguments(bundle);
                        if (getActivity() != null)
                            ((MainActivity) getActivity()).replaceFragment(videoPlayFragment);
                    } else {
                        setAlert("This program doesn’t have CCTV streaming");
                    }
                }
                else{
                    setAlert(currentChild.getFirstname() + "'s attendance status is not IN");
                }
            });
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new ProgramViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            ProgramViewHolder headerHolder = (ProgramViewHolder) holder;
            headerHolder.prgName.setText(cctvModel.getProgramname());

            if(expanded){
                headerHolder.plus.setVisibility(View.GONE);
                headerHolder.minus.setVisibility(View.VISIBLE);
            }
            else{
                headerHolder.plus.setVisibility(View.VISIBLE);
                headerHolder.minus.setVisibility(View.GONE);
            }

            // Each icon sets a fixed state, while a tap elsewhere on the header toggles it. Every
            // change redraws the whole adapter, not just this section.
            headerHolder.plus.setOnClickListener(v -> {
                expanded = true;
                sectionAdapter.notifyDataSetChanged();
            });
            headerHolder.minus.setOnClickListener(v -> {
                expanded = false;
                sectionAdapter.notifyDataSetChanged();
            });

            headerHolder.itemView.setOnClickListener(v -> {
                expanded = !expanded;
                sectionAdapter.notifyDataSetChanged();
            });
        }

        private class ProgramViewHolder extends RecyclerView.ViewHolder {
            private TextView prgName;
            private ImageView plus, minus;


            public ProgramViewHolder(View itemView) {
                super(itemView);
                prgName = itemView.findViewById(R.id.prg_name);
                plus = itemView.findViewById(R.id.plus);
                minus = itemView.findViewById(R.id.minus);

            }
        }

        private class LinkViewHolder extends RecyclerView.ViewHolder {
            private TextView linkName;

            public LinkViewHolder(View itemView) {
                super(itemView);
                linkName = itemView.findViewById(R.id.link_text);

            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes any alert still showing, and also the progress dialog, so neither stays on screen
        // after the fragment is gone.
        if (alertDialog != null && alertDialog.isShowing())
            alertDialog.dismissDilog();

        MyProgressDialog.dismiss();
    }
}
