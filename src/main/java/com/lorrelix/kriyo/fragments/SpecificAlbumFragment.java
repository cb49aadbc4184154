/*
 * Shows the photos of one album as a grid of small thumbnails and opens the tapped photo in
 * ShowImageFragment. On the first view creation it requests the album's details with the user's
 * token. notifySuccess parses and sorts the attachments and refills the thumbnail list that the
 * grid adapter shares, and setViews then switches between the grid and an empty message. Pull to
 * refresh repeats the same request, and both callbacks close the progress dialog and stop the
 * refresh spinner. Server errors either hand over to logout, for status 498, or show the server's
 * message.
 */
package com.lorrelix.kriyo.fragments;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.annotation.NonNull;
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
import com.lorrelix.kriyo.adapters.AlbumPhotosAdapter;
import com.lorrelix.kriyo.interfaces.IResult;
import com.lorrelix.kriyo.models.AlbumAttachModel;
import com.lorrelix.kriyo.models.Details;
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

public class SpecificAlbumFragment extends Fragment implements IResult, SwipeRefreshLayout.OnRefreshListener {

    private String albumID, albumName;
    SwipeRefreshLayout mSwipeRefreshLayout;
    private GridView mGridView;
    private Details currentChild;
    /**
     * Small-size paths, one per grid cell; the adapter holds this same list, so it is cleared and
     * refilled in place rather than replaced.
     */
    private ArrayList<String> photosList = new ArrayList<>();
    private ArrayList<String> originalPhotosList = new ArrayList<>();
    /**
     * Parsed attachments in sorted order, passed whole to ShowImageFragment when a cell is tapped.
     */
    private ArrayList<AlbumAttachModel> albumsList = new ArrayList<>();
    private AlbumPhotosAdapter albumPhotosAdapter;
    private CustomFontTextView mDefaultText;
    private String token;
    /**
     * Stays 1 after the first request, so a view recreated on this fragment instance reuses the
     * lists already loaded instead of fetching again.
     */
    private int loadCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        albumID = bundle.getString("albumID");
        albumName = bundle.getString("albumName");
        Shared shared = new Shared();
        // The token is read once here and sent with every album request.
        token = shared.getUserToken(getActivity());
        currentChild = shared.getCurrentChiled(getActivity());
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.specific_album_frag_lay, container, false);
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getActivity() != null) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            ((MainActivity) getActivity()).lockDrawer();
            ((MainActivity) getActivity()).bnve.setVisibility(View.GONE);
            ((MainActivity) getActivity()).childImage.setVisibility(View.GONE);
            ((MainActivity) getActivity()).centerTitle.setText(albumName);
            ((MainActivity) getActivity()).centerTitle.setVisibility(View.VISIBLE);
            ((MainActivity) getActivity()).childSelLay.setVisibility(View.GONE);
            ((MainActivity) getActivity()).imgNoti.setVisibility(View.GONE);
        }
        initView(view);
        if (loadCount == 0) {
            loadCount = 1;
            calgetAlbumDetailsApi();
        } else {
            setViews();
        }

        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped position indexes the sorted attachments, and ShowImageFragment opens
                // at that page.
                if (position != -1 && getActivity() != null) {
                    Bundle bundle = new Bundle();
                    bundle.putParcelableArrayList("albumAttachList", albumsList);
                    bundle.putInt("position",position);
                    bundle.putString("albumID", albumID);
                    ShowImageFragment showImageFragment = new ShowImageFragment();
                    showImageFragment.setArguments(bundle);
                    ((MainActivity) getActivity()).replaceFragment(showImageFragment);
                }
            }
        });
    }

    private void initView(View v) {
        mSwipeRefreshLayout = v.findViewById(R.id.swipe_container);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, android.R.color.holo_green_dark,
                android.R.color.holo_orange_dark,
                android.R.color.holo_blue_dark);

        mGridView = v.findViewById(R.id.galleryGridView);

        mDefaultText = v.findViewById(R.id.msg_text);
        mDefaultText.setText(Html.fromHtml("School is yet to added the photos to album"));

        // A new adapter is built with each view but wraps the fragment's existing photosList, so
        // thumbnails loaded earlier appear at once.
        albumPhotosAdapter = new AlbumPhotosAdapter(getActivity(), photosList);
        mGridView.setAdapter(albumPhotosAdapter);

    }

    @Override
    public void notifySuccess(String requestType, Object response) {
        MyProgressDialog.dismiss();
        if (requestType.equals("getAlbum")) {
            // The spinner runs only when the call came from a swipe; in either case it ends here.
            if (mSwipeRefreshLayout.isRefreshing()) {
                mSwipeRefreshLayout.setRefreshing(false);
            }
            JSONArray jsonArray;
            try {
                // With a false status nothing changes, and the lists and views keep their previous
                // contents.
                if (((JSONObject) response).getBoolean("status")) {
                    photosList.clear();
                    originalPhotosList.clear();

                    jsonArray = ((JSONObject) response).getJSONObject("details").getJSONArray("attachments");
                    Gson gson = new Gson();
                    Type type = new TypeToken<List<AlbumAttachModel>>() {
                    }.getType();
                    List<AlbumAttachModel> attachmentsList = gson.fromJson(jsonArray.toString(), type);

                    albumsList.clear();
                    albumsList.addAll(attachmentsList);

                    if(albumsList.size()>1) {
                        Collections.sort(albumsList, new UploadedTimeComparator());
                    }

                    for (int i = 0; i < albumsList.size(); i++) {
                        List<AlbumAttachModel.URLs> urlsList = albumsList.get(i).getURLs();
                        // Each size entry goes to one list: Small to the grid, Medium to
                        // originalPhotosList, and other sizes are dropped.
                        for (int j = 0; j < urlsList.size(); j++) {
                            AlbumAttachModel.URLs urlsModel = urlsList.get(j);
                            if (urlsModel.getSize().equals("Small")) {
                                photosList.add(urlsModel.getPath());
                            } else if (urlsModel.getSize().equals("Medium")) {
                                originalPhotosList.add(urlsModel.getPath());
                            }
                        }
                    }

                    // The grid redraws from the refilled shared list, and setViews then hides it
                    // if no Small path was added.
                    albumPhotosAdapter.notifyDataSetChanged();

                    setViews();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public void notifyError(String requestType, VolleyError error) {
        MyProgressDialog.dismiss();

        if (requestType.equals("getAlbum")) {
            if (mSwipeRefreshLayout.isRefreshing()) {
                mSwipeRefreshLayout.setRefreshing(false);
            }

            setViews();
        }

        // This error branch runs for every request type, not only getAlbum.
        if (error instanceof NetworkError) {
            if (getActivity() != null) {
                ((MainActivity) getActivity()).showSnack();
            }
        } else if (error instanceof ServerError) {
            JSONObject result;
            try {
                // The error body is read as UTF-8 JSON; a body that is not JSON, or that has no
                // message field, falls to the ignored catch and shows nothing.
                String res = new String(error.networkResponse.data,
                        "utf-8");
                int errorCode = error.networkResponse.statusCode;
                result = new JSONObject(res);
                String msg = result.getString("message");
                if (getActivity() != null) {
                    // Status 498 hands over to the activity's logout call with this fragment as
                    // callback; other statuses show the server's message.
                    if (errorCode == 498) {
                        ((MainActivity) getActivity()).calAPILogout(SpecificAlbumFragment.this);
                    } else {
                        if (msg != null) {
                            AppController.getInstance().setToast(msg);
                        }
                    }

                }
            } catch (JSONException | UnsupportedEncodingException ignored) {
            }
        }
    }

    @Override
    public void onRefresh() {
        calgetAlbumDetailsApi();
    }

    private void setViews() {
        // An empty photo list, whether nothing has loaded yet, the request failed or the album has
        // no Small images, shows the message in place of the grid.
        if (photosList.size() > 0) {
            mGridView.setVisibility(View.VISIBLE);
            mDefaultText.setVisibility(View.GONE);
        } else {
            mGridView.setVisibility(View.GONE);
            mDefaultText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both callbacks match on the request type "getAlbum". Without a network the snackbar appears
     * and a running refresh stops, with no request sent.
     */
    private void calgetAlbumDetailsApi() {
        if (getActivity() != null) {
            if (((MainActivity) getActivity()).haveNetworkConnection()) {
                MyProgressDialog.show(getActivity(), R.string.wait_message);
                VolleyService voleyService = new VolleyService(this);
                voleyService.tokenBase(Request.Method.GET, "https://albums-api.example/Prod/api/" +
                                "get_specific_Album/" + albumID,
                        null, "getAlbum", token);
            } else {
                ((MainActivity) getActivity()).showSnack();
                mSwipeRefreshLayout.setRefreshing(false);
            }
        }
    }

    /**
     * Multiplying by -1 reverses the case-insensitive string order, giving descending uploaded
     * times; for example "b" sorts before "A".
     */
    public class UploadedTimeComparator implements Comparator<AlbumAttachModel> {
        @Override
        public int compare(AlbumAttachModel o1, AlbumAttachModel o2) {
            return o1.getUploadedTime().compareToIgnoreCase(o2.getUploadedTime())*-1;
        }
    }
}
