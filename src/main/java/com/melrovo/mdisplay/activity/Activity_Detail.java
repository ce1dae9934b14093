/*
 * Shows the "hot" page of BASE_URL in a WebView with a JavaScript bridge named jsObj. The bridge
 * is a JsInterface that shares a JSharePop and the root layout. The back key walks the page
 * history before it leaves the activity.
 */
package com.melrovo.mdisplay.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melrovo.mdisplay.R;
import com.melrovo.mdisplay.util.AppUtil;
import com.melrovo.mdisplay.view.JSharePop;
import com.melrovo.mdisplay.view.JsInterface;

import static com.melrovo.mdisplay.Constant.BASE_URL;

public class Activity_Detail extends BaseActivity {

    @BindView(R.id.webview)
    WebView webView;
    @BindView(R.id.lay)
    RelativeLayout lay;
    /**
     * Passed to JSharePop; handleMessage only defers to the base class, so messages sent here have
     * no effect.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);
        ButterKnife.bind(this);

    }

    @Override
    protected void onInit() {
        super.onInit();
        initView();

    }

    private void initView() {
        JSharePop jSharePop = new JSharePop(this, handler, lay);
        JsInterface jsInterface = new JsInterface(this, jSharePop, lay);
        // Registered before loadUrl, because an added interface only becomes visible to pages
        // loaded after it.
        webView.addJavascriptInterface(jsInterface, "jsObj");
        AppUtil.setWebSetting(this, webView);
        webView.loadUrl(BASE_URL + "hot");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // system behavior (probably exit the activity)
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

}
