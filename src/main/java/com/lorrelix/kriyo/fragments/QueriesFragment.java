/*
 * Shows the FAQ entries of one help category, taken from the HelpModel passed under the argument
 * key "help", and filters them as the user types or presses search. queriesList holds the full
 * category and is never changed by a search. searchContent builds a separate list of matches and
 * hands it to the adapter, and clearing the search hands queriesList back. setVisibleLayout
 * switches between the list and the empty-result message, and searchedtext records the current
 * query.
 */
package com.lorrelix.kriyo.fragments;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.lorrelix.kriyo.R;
import com.lorrelix.kriyo.activities.MainActivity;
import com.lorrelix.kriyo.adapters.QueriesAdapter;
import com.lorrelix.kriyo.models.HelpModel;
import com.lorrelix.kriyo.views.CustomFontTextView;
import com.lorrelix.kriyo.views.SearchEditText;

import java.util.ArrayList;

public class QueriesFragment extends Fragment{
    private RecyclerView queriesView;
    private QueriesAdapter queriesAdapter;
    TextView queriesHeader;
    /**
     * Full FAQ list for the category; searches filter a copy and leave this list intact.
     */
    ArrayList<HelpModel.Faq> queriesList = new ArrayList<>();
    private SearchEditText search;
    private CustomFontTextView emptyText;
    /**
     * searchedtext holds the last query passed to searchContent and is reset to null whenever the
     * search is cleared.
     */
    String searchedtext = null, noEntriesText = "No entries for this search.";
    SearchEditText.OnSearchClickListener listener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.queries_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Toolbar, drawer and bottom-bar changes need the host activity, so they are skipped when
        // the fragment is detached.
        if (getActivity() != null) {
            ((MainActivity) getActivity()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            ((MainActivity) getActivity()).lockDrawer();
            MainActivity.hideKeyboard(getActivity());
            ((MainActivity)getActivity()).bnve.setVisibility(View.GONE);
            TextView title = ((MainActivity)getActivity()).toolbar.findViewById(R.id.center_title);
            ((MainActivity)getActivity()).centerTitle.setVisibility(View.VISIBLE);
            ((MainActivity)getActivity()).childSelLay.setVisibility(View.GONE);
            ((MainActivity)getActivity()).imgNoti.setVisibility(View.GONE);
            title.setText("Help");
        }

        queriesView = view.findViewById(R.id.queries_view);
        queriesHeader = view.findViewById(R.id.queriesHeader);
        queriesView = view.findViewById(R.id.queries_view);
        queriesHeader = view.findViewById(R.id.queriesHeader);
        search= view.findViewById(R.id.searchView);
        emptyText = view.findViewById(R.id.msg_text);
        queriesHeader.setVisibility(View.VISIBLE);
        search.setVisibility(View.VISIBLE);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        queriesView.setLayoutManager(layoutManager);
        queriesList.clear();
        HelpModel helpModel = getArguments().getParcelable("help");
        // When the model or its FAQ list is missing, the list stays empty and the header keeps its
        // layout text.
        if ((helpModel != null) && (helpModel.getFaq() != null)) {
            queriesList.addAll(helpModel.getFaq());
            queriesHeader.setText(helpModel.getCategory());

        }
        // The third argument is passed to QueriesAdapter as 0.
        queriesAdapter = new QueriesAdapter(getActivity(), queriesList, 0);
        queriesView.setAdapter(queriesAdapter);
        queriesAdapter.notifyDataSetChanged();


        listener = new SearchEditText.OnSearchClickListener() {
            @Override
            public void onSearchClick(View view) {
                // The trimmed text is used, so a query of only spaces does not trigger a search.
                String searchText = search.getText().toString().trim();
                if (!TextUtils.isEmpty(searchText)) {
                    searchContent(searchText);
                }
            }

            @Override
            public void onClerClick() {

                searchedtext = null;
                // On clear, the full list is shown again. If the category has no entries, the
                // empty message is shown and the search box is hidden (id 0).
                if (queriesList.size() > 0) {
                    setVisibleLayout(true, 0);
                    queriesAdapter.setData(getActivity(),queriesList);
                    queriesAdapter.notifyDataSetChanged();
                } else {
                    setVisibleLayout(false, 0);

                }
            }
        };
        search.setOnSearchClickListener(listener);

        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // This runs with the text as it was before the edit. onTextChanged then filters
                // again with the new text, so what ends up on screen always matches the new text.
                if (s.length() > 0) {
                    searchContent(s.toString());
                } else if (s.length() == 0) {
                    queriesAdapter.setData(getActivity(),queriesList);
                    queriesAdapter.notifyDataSetChanged();
                    searchedtext = null;
                    setVisibleLayout(true, 0);
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any non-empty text filters straight away. An empty box restores the full list
                // and shows it even when the list has no entries.
                if (s.length() > 0) {
                    searchContent(s.toString());
                } else if (s.length() == 0) {
                    queriesAdapter.setData(getActivity(),queriesList);
                    queriesAdapter.notifyDataSetChanged();
                    searchedtext = null;
                    setVisibleLayout(true, 0);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }
    /**
     * A FAQ matches when its question or its answer contains the query, ignoring case. For
     * example, "Fee" matches the question "What are the fees?" because "fee" occurs in "what are
     * the fees?". With no matches, the adapter keeps its previous data but the list is hidden
     * behind the empty message, and the search box stays visible (id 1) so the user can edit the
     * query.
     */
    public void searchContent(String query) {
        searchedtext = query;
        ArrayList<HelpModel.Faq> matches = new ArrayList<>();
        for (int j = 0; j < queriesList.size(); j++) {
            HelpModel.Faq faq = queriesList.get(j);
            if (faq.getQuestion().toLowerCase().contains(query.toLowerCase()) || faq.getAnswer().toLowerCase().contains(query.toLowerCase())) {
                matches.add(faq);
            }
        }
        if (matches.size() > 0) {
            queriesAdapter.setData(getActivity(),matches);
            queriesAdapter.notifyDataSetChanged();
            setVisibleLayout(true, 0);
        } else {
            setVisibleLayout(false, 1);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports this screen to Firebase Analytics under the name "Queries".
        FirebaseAnalytics.getInstance(getActivity()).setCurrentScreen(getActivity(), "Queries", getActivity().getClass().getSimpleName());
    }


    /**
     * When action is true the list and search box are shown and the message is hidden. When it is
     * false the message is shown instead of the list, and currentId 0 also hides the search box
     * while any other value keeps it. Both cases use the same message text.
     */
    public void setVisibleLayout(boolean action, int currentId) {
        if (action) {
            queriesView.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.GONE);
            search.setVisibility(View.VISIBLE);
        } else {
            queriesView.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);

            if (currentId == 0) {
                search.setVisibility(View.GONE);
                emptyText.setText(noEntriesText);
            } else {
                search.setVisibility(View.VISIBLE);
                emptyText.setText(noEntriesText);
            }
        }
    }
}
