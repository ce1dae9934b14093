/*
 * Runs one tab as a WebView page and keeps the shared User record pointing at the visible tab's
 * view. onCreateView binds the views, registers on EventBus, stores the tab URL on User and calls
 * initWeb, which configures the WebView, loads it and stores it on User. Login events reload the
 * page and RELOAD_GAME restarts it. onDestroyView destroys the view, then unbinds and unregisters.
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
import com.melrovo.mdisplay.util.LogUtil;
import com.melrovo.mdisplay.util.NetWorkUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import static com.melrovo.mdisplay.Constant.BACK_LOGIN;
import static com.melrovo.mdisplay.Constant.BACK_LOGIN_CANCEL;
import static com.melrovo.mdisplay.Constant.RELOAD_GAME;

public class Fragment_Game extends BaseFragment {
    private Unbinder unbinder;

    /**
     * Non-null only between ButterKnife.bind in onCreateView and unbind in onDestroyView, which
     * sets it back to null.
     */
    @BindView(R.id.webview)
    WebView webview;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_game, container, false);
        unbinder = ButterKnife.bind(this, view);
        EventBus.getDefault().register(this);
        User.getInstance().setUrl("https://web.app.example/#/game");
        initWeb();

        return view;
    }

    private void initWeb() {
        // Page scripts reach MainActivity.jsInterface under the name jsObj. It is added before
        // loadWeb so that the first page already has it.
        webview.addJavascriptInterface(MainActivity.jsInterface, "jsObj");
        AppUtil.setWebSetting(getActivity(), webview);
        loadWeb();
        User.getInstance().setWebView(webview);
    }

    private void loadWeb() {
        if (NetWorkUtil.isNetworkConnected(getActivity())) {
            // The delayed clearHistory runs 1500 ms after the load starts. It drops the older back
            // entries, so BaseFragment.canGoBack cannot step back to pages from before this load.
            webview.loadUrl("https://web.app.example/#/game");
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
            // With no connection the bundled asset page loads, and no history clearing is
            // scheduled.
            webview.loadUrl("file:///android_asset/index.html");
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void mainEvent(HomeEvent event) {
        // BACK_LOGIN_CANCEL: 退出登录, BACK_LOGIN: 登录成功
        if (event.getCode() == BACK_LOGIN_CANCEL || event.getCode() == BACK_LOGIN) {
            LogUtil.e("mainEvent", "login_back");
            if (webview != null) {
                webview.reload();
            }
        }

        // RELOAD_GAME loads the start URL again and re-checks the network. The reload() above only
        // repeats the current page.
        if (event.getCode() == RELOAD_GAME) {
            LogUtil.e("mainEvent", "RELOAD_GAME");
            loadWeb();
        }

    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden && webview != null) {
            // Every tab writes its view to the same User slot, so showing this tab makes
            // BaseFragment's back navigation act on it.
            User.getInstance().setWebView(webview);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // This must run before unbind, which nulls webview. User's reference is cleared only if it
        // still holds this view.
        releaseWebView(webview);
        unbinder.unbind();
        // Pairs with the register in onCreateView, so a recreated view can register again without
        // EventBus refusing a second registration.
        EventBus.getDefault().unregister(this);
    }


}
