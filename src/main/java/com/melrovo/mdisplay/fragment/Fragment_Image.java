/*
 * Shows the image tab's page in a WebView and records that view on the shared User record.
 * onCreateView binds the view, registers for HomeEvent, sets User's URL and runs initWeb to
 * configure, load and publish the WebView. loadWeb picks the online start page or a bundled
 * offline page. HomeEvents reload or restart it, and onDestroyView destroys the view before
 * unbinding and unregistering.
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
import static com.melrovo.mdisplay.Constant.RELOAD_IMAGE;

/**
 * Image tab. Same WebView setup as the other tabs, with its own URL and reload code RELOAD_IMAGE.
 */
public class Fragment_Image extends BaseFragment {
    private Unbinder unbinder;

    /**
     * Set by ButterKnife.bind and nulled again by unbind in onDestroyView, so later callbacks must
     * check it.
     */
    @BindView(R.id.webview)
    WebView webview;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_image, container, false);
        unbinder = ButterKnife.bind(this, view);
        EventBus.getDefault().register(this);
        User.getInstance().setUrl("https://web.app.example/#/image");
        initWeb();

        return view;
    }


    private void initWeb() {
        // Added before the first load so the loaded page can already call MainActivity.jsInterface
        // through jsObj.
        webview.addJavascriptInterface(MainActivity.jsInterface, "jsObj");
        AppUtil.setWebSetting(getActivity(), webview);
        loadWeb();
        User.getInstance().setWebView(webview);

    }

    private void loadWeb() {
        if (NetWorkUtil.isNetworkConnected(getActivity())) {
            // clearHistory fires 1500 ms later and removes earlier back entries, so back
            // navigation cannot return to pages from before this load.
            webview.loadUrl("https://web.app.example/#/image");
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
            // Offline, the bundled asset page is shown and the history is left as it is.
            webview.loadUrl("file:///android_asset/index.html");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void mainEvent(HomeEvent event) {
        // BACK_LOGIN_CANCEL: 退出登录, BACK_LOGIN: 登录成功
        if (event.getCode() == BACK_LOGIN_CANCEL || event.getCode() == BACK_LOGIN) {
            if (webview != null) {
                // A login change repeats the current page, wherever the user has navigated inside
                // the tab.
                webview.reload();
            }
        }

        // Only this tab reacts to RELOAD_IMAGE. It repeats the network check and the start URL,
        // while reload() keeps the current page.
        if (event.getCode() == RELOAD_IMAGE) {
            loadWeb();
        }

    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden && webview != null) {
            // When this tab becomes visible it takes over User's WebView slot, which
            // BaseFragment.canGoBack and goBack read.
            User.getInstance().setWebView(webview);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Runs before unbind, because unbind nulls webview and releaseWebView would then be handed
        // null.
        releaseWebView(webview);
        unbinder.unbind();
        // Matches the register in onCreateView, so each view registers once and unregisters once.
        EventBus.getDefault().unregister(this);
    }


}
