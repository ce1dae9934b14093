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

/**
 * Video tab. Same WebView setup as the other tabs, with its own URL and reload code 16384.
 */
public class Fragment_Video extends BaseFragment {
    private Unbinder unbinder;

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
        // The bridge must exist before loadWeb so the first page sees "jsObj".
        webview.addJavascriptInterface(MainActivity.jsInterface, "jsObj");
        AppUtil.setWebSetting(getActivity(), webview);
        loadWeb();
        User.getInstance().setWebView(webview);
    }

    private void loadWeb() {
        if (NetWorkUtil.isNetworkConnected(getActivity())) {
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
            // The bundled offline page loads, and its history is not cleared.
            webview.loadUrl("file:///android_asset/index.html");
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Switching back to this tab makes its WebView the target of BaseFragment's back handling.
        if (!hidden && webview != null) {
            User.getInstance().setWebView(webview);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void mainEvent(HomeEvent event) {
        // 518: 退出登录, 515: 登录成功
        if (event.getCode() == 518 || event.getCode() == 515) {
            if (webview != null) {
                webview.reload();
            }
        }

        // 16384 restarts this tab from its start URL with a fresh network check.
        if (event.getCode() == 16384) {
            loadWeb();
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        releaseWebView(webview);
        unbinder.unbind();
        // Pairs with the register in onCreateView. Skipping it makes the next register throw.
        EventBus.getDefault().unregister(this);
    }


}
