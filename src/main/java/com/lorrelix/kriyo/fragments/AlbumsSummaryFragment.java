/*
 * Shows the current child's albums in a grid, loaded from the server with a token-based POST and
 * reloaded on pull-to-refresh. onCreate reads the selected child and the user token once and
 * creates the album list. onViewCreated adjusts the host activity's bars, builds the views, and
 * then either requests albums or reuses the list it already has. The success and error callbacks
 * update that same list, which the adapter reads, and switch between the grid and an empty
 * message. Tapping an album opens a fragment for that album.
 */
package com.lorrelix.kriyo.fragments;

import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.NetworkError;
import com.android.volley.Request;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lorrelix.kriyo.R;
import com.lorrelix.kriyo.activities.MainActivity;
import com.lorrelix.kriyo.adapters.GallerySummaryAdapter;
import com.lorrelix.kriyo.customGalleryView.Function;
import com.lorrelix.kriyo.interfaces.IResult;
import com.lorrelix.kriyo.models.Details;
import com.lorrelix.kriyo.models.GallerySummaryModel;
import com.lorrelix.kriyo.network.AppController;
import com.lorrelix.kriyo.services.VolleyService;
import com.lorrelix.kriyo.shardpreferences.Shared;
import com.lorrelix.kriyo.utils.MyProgressDialog;
import com.lorrelix.kriyo.views.CustomFontTextView;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlbumsSummaryFragment extends Fragment implements IResult, SwipeRefreshLayout.OnRefreshListener {
    private GridView mGalleryView;
    /**
     * The adapter holds this same list, so callbacks change it in place with clear and addAll
     * rather than replacing it. Because it is created in onCreate, it outlives a rebuilt view.
     */
    private ArrayList<GallerySummaryModel> albumsList;
    GallerySummaryAdapter gallerySummaryAdapter;
    private Details currentChild;
    private String token;
    SwipeRefreshLayout mSwipeRefreshLayout;
    private CustomFontTextView mDefaultText;

    public void onCreate(final Bundle icicle) {
        super.onCreate(icicle);
        albumsList = new ArrayList<>();
        Shared shared = new Shared();
        // Read only here, so the programs and school id used in every request come from the child
        // selected when the fragment was created.
        currentChild = shared.getCurrentChiled(getActivity());
        token = shared.getUserToken(getActivity());
    }

    @Override
    public View onCreateView(@Nullable LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_gallery_summary_lay, container, false);
    }

    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getActivity() != null) {
            // Assumes the host is MainActivity; the casts below would fail under any other
            // activity.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            ((MainActivity) getActivity()).lockDrawer();
            ((MainActivity) getActivity()).bnve.setVisibility(View.GONE);
            ((MainActivity) getActivity()).childImage.setVisibility(View.VISIBLE);
            ((MainActivity) getActivity()).centerTitle.setText(R.string.albums_title);
            ((MainActivity) getActivity()).imgNoti.setVisibility(View.VISIBLE);


            ((MainActivity) getActivity()).centerTitle.setVisibility(View.VISIBLE);
            ((MainActivity) getActivity()).childSelLay.setVisibility(View.GONE);
            ((MainActivity) getActivity()).imgNoti.setVisibility(View.GONE);
        }
        initView(view);
        // When the view is rebuilt after returning from the back stack, the list already holds
        // data and no new request is sent.
        if (albumsList.size() == 0) {
            calgetAlbumsApi();
        } else {
            setViews();
        }

        mGalleryView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {

                // Guards against the -1 position; any other position indexes the list the adapter
                // is showing.
                if (position != -1) {
                    GallerySummaryModel model = albumsList.get(position);
                    if (model != null) {
                        // The album's id and title go to the next fragment under the "albumID" and
                        // "albumName" keys.
                        SpecificAlbumFragment specificAlbumFragment = new SpecificAlbumFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("albumID", model.get_id());
                        bundle.putString("albumName", model.getFolderTitle());
                        specificAlbumFragment.setArguments(bundle);
                        ((MainActivity) getActivity()).replaceFragment(specificAlbumFragment);
                    }

                }
            }
        });

    }

    private void initView(View view) {
        mSwipeRefreshLayout = view.findViewById(R.id.swipe_container);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, android.R.color.holo_green_dark, android.R.color.holo_orange_dark, android.R.color.holo_blue_dark);
        mGalleryView = view.findViewById(R.id.galleryGridView);
        mDefaultText = view.findViewById(R.id.msg_text);
        mDefaultText.setText("School is yet to share any album with you");

        // Screen width in dp; narrow screens get a column width that fits two columns
        Resources r = getResources();
        // Converts pixels to dp using densityDpi / 160, so 720 px at 320 dpi gives 720 / 2 = 360
        // dp, which is not treated as narrow.
        float widthDp = r.getDisplayMetrics().widthPixels / (getActivity().getApplicationContext().getResources().getDisplayMetrics().densityDpi / 160f);

        if (widthDp < 360f) {
            // Worked case: 480 px at 240 dpi is 320 dp, so each column is (320 - 17) / 2 = 151.5
            // dp, converted back to pixels and rounded.
            float columnWidthDp = (widthDp - 17) / 2;
            int columnWidth = Math.round(Function.convertDpToPixel(columnWidthDp, getActivity().getApplicationContext()));
            mGalleryView.setColumnWidth(columnWidth);
        }

        // The adapter must be attached before any response arrives, because the callbacks only
        // call notifyDataSetChanged on it.
        gallerySummaryAdapter = new GallerySummaryAdapter(getActivity(), albumsList);
        mGalleryView.setAdapter(gallerySummaryAdapter);
    }

    private void calgetAlbumsApi() {
        if (getActivity() != null) {
            if (((MainActivity) getActivity()).haveNetworkConnection()) {
                JSONObject jsonObject = new JSONObject();
                JSONArray jsonArray = new JSONArray();
                // Builds the body {"programs": [names...]} from the child's program names; a child
                // with no programs sends an empty array.
                for (int programCount = 0; programCount < currentChild.getPrograms().size(); programCount++) {
                    jsonArray.put(currentChild.getPrograms().get(programCount).getProgramname());
                }
                try {
                    jsonObject.put("programs", jsonArray);
                    // The dialog stays up until one of the two callbacks dismisses it.
                    MyProgressDialog.show(getActivity(), R.string.wait_message);
                    // The "getAlbums" tag is how both callbacks recognise this request.
                    new VolleyService(AlbumsSummaryFragment.this).tokenBase(Request.Method.POST, "https://api.example/Prod/api/Child_Albums/" + currentChild.getSchoolid(), jsonObject, "getAlbums", token);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                ((MainActivity) getActivity()).showSnack();
                // Offline path: the request is skipped, so the spinner must be stopped here or it
                // would keep turning.
                mSwipeRefreshLayout.setRefreshing(false);
            }
        }
    }

    @Override
    public void notifySuccess(String requestType, Object response) {
        // Both callbacks first clear the progress dialog and the refresh spinner, whatever the
        // outcome.
        MyProgressDialog.dismiss();
        if (mSwipeRefreshLayout.isRefreshing()) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
        try {
            // A false status leaves the list and views as they were; a missing "status" or
            // "details" key throws and is only logged.
            if (((JSONObject) response).getBoolean("status")) {
                if (requestType.equals("getAlbums")) {
                    JSONArray details = ((JSONObject) response).getJSONArray("details");
                    // An empty details array empties the list, so the empty message shows.
                    if (details.length() > 0) {

                        Gson gson = new Gson();
                        Type type = new TypeToken<List<GallerySummaryModel>>() {
                        }.getType();
                        List<GallerySummaryModel> answerList = gson.fromJson(details.toString(), type);
                        // Clearing first makes a refresh replace the albums instead of appending
                        // to them.
                        albumsList.clear();
                        albumsList.addAll(answerList);
                        if (albumsList.size() > 1) {
                            // Sorting is skipped for zero or one album, since there is nothing to
                            // order.
                            Collections.sort(albumsList, new UpdatedTimeComparator());
                        }
                        gallerySummaryAdapter.notifyDataSetChanged();
                        setViews();


                    } else {
                        albumsList.clear();
                        gallerySummaryAdapter.notifyDataSetChanged();
                        setViews();
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void notifyError(String requestType, VolleyError error) {
        MyProgressDialog.dismiss();
        if (mSwipeRefreshLayout.isRefreshing()) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
        // On failure the old list is kept and only visibility is synced, so earlier albums stay
        // visible after a failed refresh.
        if (requestType.equals("getAlbums")) {
            setViews();
        }
        // A network error shows the activity's snackbar; a server error reads the response body
        // instead.
        if (error instanceof NetworkError) {
            if (((MainActivity) getActivity()) != null)
                ((MainActivity) getActivity()).showSnack();
        } else if (error instanceof ServerError) {
            try {
                // The error body is decoded as UTF-8 and parsed as JSON; a body that is not JSON
                // or lacks "message" ends in the ignored JSONException, so no toast appears.
                String responseBody = new String(error.networkResponse.data, "utf-8");
                int statusCode = error.networkResponse.statusCode;
                JSONObject obj = new JSONObject(responseBody);
                String message = obj.getString("message");
                if (getActivity() != null) {
                    // 498: token no longer valid
                    if (statusCode == 498) {
                        ((MainActivity) getActivity()).calAPILogout(AlbumsSummaryFragment.this);
                    } else {
                        if (message != null) {
                            AppController.getInstance().setToast(message);
                        }
                    }
                }
            } catch (JSONException ignored) {

            } catch (UnsupportedEncodingException ignored) {

            }
        }
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh reuses the normal request path, including its network check and progress
        // dialog.
        calgetAlbumsApi();
    }

    public class UpdatedTimeComparator implements Comparator<GallerySummaryModel> {
        @Override
        public int compare(GallerySummaryModel o1, GallerySummaryModel o2) {

            // Negating the case-insensitive comparison puts albums in descending string order of
            // updated time; for example "b" sorts before "a". Whether that is newest first depends
            // on the server's time format.
            return o1.getUpdatedTime().compareToIgnoreCase(o2
                    .getUpdatedTime()) * -1;

        }
    }

    /**
     * An empty list hides the grid and shows the default message; any album shows the grid
     * instead.
     */
    private void setViews(){
        if (albumsList.size() > 0) {
            mGalleryView.setVisibility(View.VISIBLE);
            mDefaultText.setVisibility(View.GONE);
        }else {
            mGalleryView.setVisibility(View.GONE);
            mDefaultText.setVisibility(View.VISIBLE);
        }
    }
}
