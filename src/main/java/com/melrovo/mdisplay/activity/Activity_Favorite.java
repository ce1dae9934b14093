/*
 * Shows the favorites web page in a WebView, or a bundled local page when there is no network
 * connection. onCreate binds the views, registers for HomeEvent broadcasts and exposes a
 * JsInterface to page scripts. The JsInterface wraps a JSharePop, and JSharePop gets this
 * activity's handler so it can send strings back to be shown as toasts. The page loads again on
 * restart and on a RELOAD_WEB event. Back presses walk the WebView history first, and teardown
 * posts SHOW_RADIOGROUP to other subscribers before unregistering.
 */
package com.melrovo.mdisplay.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melrovo.mdisplay.R;
import com.melrovo.mdisplay.eventbus.HomeEvent;
import com.melrovo.mdisplay.util.AppUtil;
import com.melrovo.mdisplay.util.NetWorkUtil;
import com.melrovo.mdisplay.view.JSharePop;
import com.melrovo.mdisplay.view.JsInterface;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import static com.melrovo.mdisplay.Constant.FINISH_ACTIVITY;
import static com.melrovo.mdisplay.Constant.RELOAD_WEB;
import static com.melrovo.mdisplay.Constant.SHOW_RADIOGROUP;

/**
 * 收藏列表
 */
public class Activity_Favorite extends AppCompatActivity {
    @BindView(R.id.webview_favorite)
    WebView webView;
    @BindView(R.id.lay)
    RelativeLayout lay;
    /**
     * Shows a message's obj as a short toast. A null or empty string shows nothing, and an obj
     * that is not a String fails the cast.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String toast = (String) msg.obj;
            if (!TextUtils.isEmpty(toast)) {
                Toast.makeText(Activity_Favorite.this, toast, Toast.LENGTH_SHORT).show();
            }

        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorite);
        ButterKnife.bind(this);
        EventBus.getDefault().register(this);
        JSharePop jSharePop = new JSharePop(this, handler, lay);
        JsInterface jsInterface = new JsInterface(this, jSharePop, lay);
        // Scripts in the loaded page reach jsInterface under the name jsObj.
        webView.addJavascriptInterface(jsInterface, "jsObj");
        AppUtil.setWebSetting(this, webView);
        loadWeb();
    }

    /**
     * 加载网页
     */
    private void loadWeb() {
        // When online, loads the remote page and 1500 ms later clears the back/forward list, so
        // onBackPressed cannot step back into pages shown before this load. When offline, loads
        // the bundled asset page and keeps the existing history.
        if (NetWorkUtil.isNetworkConnected(this)) {
            webView.loadUrl("https://world.webshop.example/#/collect");
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    webView.clearHistory();
                }
            }, 1500);
        } else {
            webView.loadUrl("file:///android_asset/index.html");
        }
    }


    @Override
    public void onBackPressed() {
        // Pages inside the WebView are unwound first; the activity itself closes only when there
        // is no back history left.
        if (null != webView && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void homeEvent(HomeEvent event) {
        if (event.getCode() == FINISH_ACTIVITY) {
            finish();
        }
        if (event.getCode() == RELOAD_WEB) {
            loadWeb();
        }
    }

    @Override
    protected void onRestart() {
        // Coming back from the stopped state reloads the page, which also resets its history
        // through loadWeb.
        if (webView != null) {
            loadWeb();
        }
        super.onRestart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Posted while still registered, but homeEvent ignores SHOW_RADIOGROUP, so this screen does
        // not react to its own event.
        EventBus.getDefault().post(new HomeEvent(SHOW_RADIOGROUP));
        EventBus.getDefault().unregister(this);
    }
}
