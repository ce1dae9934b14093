/*
 * Shows the video tab's page in a WebView and records that view on the shared User record so back
 * navigation follows the visible tab. onCreateView binds the view, registers for HomeEvent, sets
 * User's URL and calls initWeb to configure, load and publish the WebView. HomeEvents reload or
 * restart the page. onDestroyView releases the view, then unbinds and unregisters.
 */
package com.melrovo.mdisplay.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.melrovo.mdisplay.R;
import com.melrovo.mdisplay.activity.MainActivity;
import com.melrovo.mdisplay.bean.User;
import com.melrovo.mdisplay.eventbus.HomeEvent;
import com.melrovo.mdisplay.util.AppUtil;
import com.melrovo.mdisplay.util.NetWorkUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import static com.melrovo.mdisplay.Constant.BACK_LOGIN;
import static com.melrovo.mdisplay.Constant.BACK_LOGIN_CANCEL;
import static com.melrovo.mdisplay.Constant.RELOAD_VIDEO;

/**
 * Video tab. Same WebView setup as the other tabs, with its own URL and reload code RELOAD_VIDEO.
 */
public class Fragment_Video extends BaseFragment {
    private Unbinder unbinder;

    /**
     * Valid only while bound. Unbind in onDestroyView resets it to null.
     */
    @BindView(R.id.webview)
    WebView webview;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video, container, false);
        unbinder = ButterKnife.bind(this, view);
        EventBus.getDefault().register(this);
        User.getInstance().setUrl("https://web.app.example/#/movie");
        initWeb();

        return view;
    }

    private void initWeb() {
        // Scripts on the loaded page see MainActivity.jsInterface as jsObj because it is added
        // before the first load.
        webview.addJavascriptInterface(MainActivity.jsInterface, "jsObj");
        AppUtil.setWebSetting(getActivity(), webview);
        loadWeb();
        User.getInstance().setWebView(webview);
    }

    private void loadWeb() {
        if (NetWorkUtil.isNetworkConnected(getActivity())) {
            // clearHistory runs 1500 ms later and removes the earlier back entries, so
            // BaseFragment.canGoBack cannot step back past this load.
            webview.loadUrl("https://web.app.example/#/movie");
            // 延迟清除浏览记录
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The view may be gone by then, and unbind has cleared the field.
                    if (webview != null) {
                        webview.clearHistory();
                    }
                }
            }, 1500);
        } else {
            // Offline, the bundled asset page is shown and history is not cleared.
            webview.loadUrl("file:///android_asset/index.html");
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden && webview != null) {
            // Every tab writes its own view to the same User slot, so the visible tab receives
            // back presses.
            User.getInstance().setWebView(webview);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void mainEvent(HomeEvent event) {
        // BACK_LOGIN_CANCEL: 退出登录, BACK_LOGIN: 登录成功
        if (event.getCode() == BACK_LOGIN_CANCEL || event.getCode() == BACK_LOGIN) {
            if (webview != null) {
                // Repeats the current page rather than the start URL after a login change.
                webview.reload();
            }
        }

        // RELOAD_VIDEO restarts this tab from its start URL with a fresh network check.
        if (event.getCode() == RELOAD_VIDEO) {
            loadWeb();
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Must come before unbind, which nulls webview. User's slot is cleared only if it still
        // holds this view.
        releaseWebView(webview);
        unbinder.unbind();
        // Matches the register in onCreateView, so a recreated view can register again.
        EventBus.getDefault().unregister(this);
    }


}
