package com.melrovo.mdisplay.fragment;

import android.support.v4.app.Fragment;
import android.webkit.WebView;

import com.melrovo.mdisplay.bean.User;

public class BaseFragment extends Fragment {

    /**
     * Acts on the WebView last stored on User, not on this fragment's own. Returns false when none
     * is stored.
     */
    public static boolean canGoBack() {

        if (User.getInstance().getWebView() != null && User.getInstance().getWebView().canGoBack())
            return true;
        else
            return false;

    }

    public static void goBack() {
        if (User.getInstance().getWebView() != null) {
            User.getInstance().getWebView().goBack();
        }
    }

    /**
     * A tab's page goes with its view: destroys it, and User no longer holds it if it was the one
     * stored.
     */
    static void releaseWebView(WebView webView) {
        if (User.getInstance().getWebView() == webView) {
            User.getInstance().setWebView(null);
        }
        webView.destroy();
    }

}
