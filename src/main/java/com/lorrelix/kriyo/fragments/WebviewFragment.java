/*
 * Loads the "url" argument, passed through VolleyService.resolve, in a JavaScript-enabled WebView,
 * and sets the host's orientation from the "orientation" argument. The host must be a
 * MainActivity; its drawer is locked and its bottom navigation hidden. The WebView is destroyed
 * along with the view.
 */
package com.lorrelix.kriyo.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.lorrelix.kriyo.R;
import com.lorrelix.kriyo.activities.MainActivity;
import com.lorrelix.kriyo.services.VolleyService;

/** Shows the page of the argument `url` in a WebView, with the screen orientation the argument `orientation` asks for. */
public class WebviewFragment extends Fragment {

    private WebView webView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_webview, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getActivity() != null) {
            // "orientation" is an ActivityInfo screen-orientation constant; a missing key reads as
            // 0, which is landscape.
            getActivity().setRequestedOrientation(getArguments().getInt("orientation"));
            ((MainActivity) getActivity()).lockDrawer();
            ((MainActivity) getActivity()).bnve.setVisibility(View.GONE);
        }
        webView = view.findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView rather than handing it
        // to a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(VolleyService.resolve(getArguments().getString("url")));
    }

    @Override
    public void onDestroyView() {
        // Destroyed before super so its resources go with this view; the field must not be used
        // afterwards.
        webView.destroy();
        super.onDestroyView();
    }
}
