/*
 * Shows the browsing-history web page in a WebView and falls back to a bundled asset page when
 * offline. Its flow matches the favorites screen: bind views, register for HomeEvent, expose a
 * JsInterface built around a JSharePop as jsObj, then load. Here the bridge objects are kept in
 * fields so onDestroy can drop them. Restarts and RELOAD_WEB events reload the page, and
 * FINISH_ACTIVITY closes the screen.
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
import com.melrovo.mdisplay.util.LogUtil;
import com.melrovo.mdisplay.util.NetWorkUtil;
import com.melrovo.mdisplay.view.JSharePop;
import com.melrovo.mdisplay.view.JsInterface;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import static com.melrovo.mdisplay.Constant.FINISH_ACTIVITY;
import static com.melrovo.mdisplay.Constant.RELOAD_WEB;
import static com.melrovo.mdisplay.Constant.SHOW_RADIOGROUP;

//历史界面
public class Activity_History extends AppCompatActivity {
    @BindView(R.id.lay)
    RelativeLayout lay;
    /**
     * JSharePop posts to this handler. A String obj becomes a short toast, while a null or empty
     * string is ignored and a non-String obj fails the cast.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String toast = (String) msg.obj;
            if (!TextUtils.isEmpty(toast)) {
                Toast.makeText(Activity_History.this, toast, Toast.LENGTH_SHORT).show();
            }

        }
    };
    @BindView(R.id.webview_histiiry)
    WebView webview;
    /**
     * Created in onCreate and set to null in onDestroy, so they are only non-null while the
     * activity is alive.
     */
    JSharePop jSharePop;
    JsInterface jsInterface;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history);
        ButterKnife.bind(this);
        EventBus.getDefault().register(this);
        jSharePop = new JSharePop(this, handler, lay);
        jsInterface = new JsInterface(this, jSharePop, lay);
        // Page JavaScript calls into jsInterface through the global name jsObj.
        webview.addJavascriptInterface(jsInterface, "jsObj");
        AppUtil.setWebSetting(this, webview);
        loadWeb();
    }

    /**
     * 加载网页
     */
    private void loadWeb() {
        // Online, loads the remote history page, then clears the WebView back/forward list 1500 ms
        // later so earlier pages are not reachable with Back. Offline, loads the local asset page
        // instead.
        if (NetWorkUtil.isNetworkConnected(this)) {
            webview.loadUrl("https://world.webshop.example/#/history");
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    webview.clearHistory();
                }
            }, 1500);
        } else {
            webview.loadUrl("file:///android_asset/index.html");
        }
    }

    /**
     * Runs on the main thread since it touches the WebView and finishes the activity.
     * FINISH_ACTIVITY closes and RELOAD_WEB reloads; other codes are ignored.
     */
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
    public void onBackPressed() {
        // Back first goes back inside the WebView and only leaves the activity once the WebView
        // has no earlier page.
        if (null != webview && webview.canGoBack()) {
            webview.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        LogUtil.e("----", "onDestroy");
        super.onDestroy();
        // Releases this activity's references to the bridge objects created in onCreate.
        jsInterface = null;
        jSharePop = null;
        // Sent before unregistering; this screen's own handler ignores SHOW_RADIOGROUP.
        EventBus.getDefault().post(new HomeEvent(SHOW_RADIOGROUP));
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onRestart() {
        // The null check guards against a restart before binding; otherwise returning to the
        // screen refreshes the page.
        if (webview != null) {
            loadWeb();
        }
        super.onRestart();
    }
}
