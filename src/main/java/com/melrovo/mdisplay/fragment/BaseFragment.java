package com.melrovo.mdisplay.fragment;

import android.support.v4.app.Fragment;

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

}
