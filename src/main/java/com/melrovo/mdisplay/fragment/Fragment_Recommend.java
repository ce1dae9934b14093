/*
 * Hosts the hot tab's page in a WebView and keeps the shared User record pointing at it while the
 * tab is visible. onCreateView binds the view, registers for HomeEvent, sets User's URL and runs
 * initWeb, which configures, loads and publishes the WebView. Login events reload the current page
 * and RELOAD_HOT restarts it. onDestroyView destroys the view before unbinding and unregistering.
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
import static com.melrovo.mdisplay.Constant.RELOAD_HOT;

/**
 * Hot tab. WebView setup like the other tabs, with its own start URL and reload code RELOAD_HOT.
 */
public class Fragment_Recommend extends BaseFragment {
    private Unbinder unbinder;
    /**
     * Bound in onCreateView and nulled by unbind, so delayed or event code checks it first.
     */
    @BindView(R.id.webview)
    WebView webview;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them from
     * saved state.
     */
    public Fragment_Recommend() {

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recommend, container, false);
        // Alpha 1 makes the root view fully opaque.
        view.setAlpha(1);
        unbinder = ButterKnife.bind(this, view);
        EventBus.getDefault().register(this);
        User.getInstance().setUrl("https://web.app.example/#/hot");
        initWeb();

        return view;
    }

    private void initWeb() {
        // Added before loading so the first page can call MainActivity.jsInterface under the name
        // jsObj.
        webview.addJavascriptInterface(MainActivity.jsInterface, "jsObj");
        AppUtil.setWebSetting(getActivity(), webview);
        loadWeb();
        User.getInstance().setWebView(webview);
    }

    private void loadWeb() {
        if (NetWorkUtil.isNetworkConnected(getActivity())) {
            // 1500 ms later clearHistory drops the earlier back entries, so back navigation cannot
            // reach pages from before this load.
            webview.loadUrl("https://web.app.example/#/hot");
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
            // With no connection the bundled asset page loads and no history clearing is
            // scheduled.
            webview.loadUrl("file:///android_asset/index.html");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void mainEvent(HomeEvent event) {
        // BACK_LOGIN_CANCEL: 退出登录, BACK_LOGIN: 登录成功
        if (event.getCode() == BACK_LOGIN_CANCEL || event.getCode() == BACK_LOGIN) {
            if (webview != null) {
                // Login or logout repeats whatever page is current in this tab.
                webview.reload();
            }
        }

        // RELOAD_HOT is this tab's own code. It re-checks the network and returns to the start URL.
        if (event.getCode() == RELOAD_HOT) {
            loadWeb();
        }

    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden && webview != null) {
            // Showing this tab makes its view the one BaseFragment.canGoBack and goBack use, since
            // all tabs share one User slot.
            User.getInstance().setWebView(webview);
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Runs before unbind, because unbind sets webview to null.
        releaseWebView(webview);
        unbinder.unbind();
        EventBus.getDefault().unregister(this);
    }
}
