/*
 * Popup that shares a fixed title and text plus a caller-set URL as a web link to WeChat, WeChat
 * Moments, QQ or QZone through JShare. Each platform button fills the same ShareParams and starts
 * the share, and the listener reports the outcome as a String in Message.obj on the caller's
 * Handler. Whenever the popup closes or a share finishes, the alpha of the passed layout is set
 * back to 1. setShareUrl must be called before a button is pressed, otherwise the URL sent is
 * null.
 */
package com.melrovo.mdisplay.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jiguang.share.android.api.JShareInterface;
import cn.jiguang.share.android.api.PlatActionListener;
import cn.jiguang.share.android.api.Platform;
import cn.jiguang.share.android.api.ShareParams;
import cn.jiguang.share.qqmodel.QQ;
import cn.jiguang.share.qqmodel.QZone;
import cn.jiguang.share.wechat.Wechat;
import cn.jiguang.share.wechat.WechatMoments;

import com.melrovo.mdisplay.R;
import com.melrovo.mdisplay.util.LogUtil;

import java.util.HashMap;

public class JSharePop extends PopupWindow implements View.OnClickListener {
    private TextView tvWx, tvWxf, tvQq, tvQqz, tvPopCancel;
    private View view;
    private Handler handler;
    private Context context;
    private ShareParams shareParams;
    private RelativeLayout layout;
    private String url;

    /**
     * The handler and the layout may be null, because every use checks them first. Focusable lets
     * the popup take key events, including back, so it can close itself.
     */
    public JSharePop(Context mcontext, Handler h, RelativeLayout rlayout) {
        super(mcontext);
        this.context = mcontext;
        this.handler = h;
        this.layout = rlayout;
        view = LayoutInflater.from(mcontext).inflate(R.layout.popwindow, null);
        tvWx = view.findViewById(R.id.tv_wx);
        tvWxf = view.findViewById(R.id.tv_wxf);
        tvQq = view.findViewById(R.id.tv_qq);
        tvQqz = view.findViewById(R.id.tv_qqz);
        tvPopCancel = view.findViewById(R.id.tv_pop_cancel);
        tvWx.setOnClickListener(this);
        tvWxf.setOnClickListener(this);
        tvQq.setOnClickListener(this);
        tvQqz.setOnClickListener(this);
        tvPopCancel.setOnClickListener(this);
        shareParams = new ShareParams();
        setContentView(view);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setAnimationStyle(R.style.Animation);
        // Restoring the alpha here covers closing by any path that ends in dismiss, not only the
        // buttons.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                light_bg();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // 分享类型：网页链接
        shareParams.setShareType(3);
        shareParams.setTitle("3D世界");
        shareParams.setText("3D世界，享受精彩、刺激无极限的视觉盛宴！！！");
        shareParams.setUrl(url);
        switch (v.getId()) {
            case R.id.tv_wx:       //微信分享
                LogUtil.e("url", url);
                JShareInterface.share(Wechat.Name, shareParams, mShareListener);
                dismiss();
                break;
            case R.id.tv_wxf:      //朋友圈
                JShareInterface.share(WechatMoments.Name, shareParams, mShareListener);
                dismiss();
                break;
            case R.id.tv_qq:      //QQ
                JShareInterface.share(QQ.Name, shareParams, mShareListener);
                dismiss();
                break;
            case R.id.tv_qqz:      //QQ空间
                JShareInterface.share(QZone.Name, shareParams, mShareListener);
                dismiss();
                break;
            case R.id.tv_pop_cancel:    //取消
                // The dismiss listener also calls light_bg, so it runs twice on cancel; setting
                // alpha to 1 a second time changes nothing.
                light_bg();
                dismiss();
                break;
        }
    }

    /**
     * Each callback restores the background and, when a handler exists, sends one message whose
     * obj is a String the receiver can show.
     */
    private PlatActionListener mShareListener = new PlatActionListener() {
        @Override
        public void onComplete(Platform platform, int action, HashMap<String, Object> data) {
            light_bg();
            if (handler != null) {
                Message m = handler.obtainMessage();
                m.obj = "分享成功";
                handler.sendMessage(m);
            }
        }

        @Override
        public void onError(Platform platform, int action, int errorCode, Throwable error) {
            LogUtil.e("share_code", "error:" + errorCode + ",msg:" + (error != null ? error.getMessage() : ""));
            light_bg();
            if (handler != null) {
                Message message = handler.obtainMessage();
                // The SDK error message "not install app" is matched exactly to give a shorter
                // text; any other failure includes the message and the code, with an empty message
                // when error is null.
                if (error != null && "not install app".equals(error.getMessage())) {
                    message.obj = "分享失败: 应用未安装";
                } else {
                    message.obj = "分享失败:" + (error != null ? error.getMessage() : "") + "---" + errorCode;
                }
                handler.sendMessage(message);
            }
        }

        @Override
        public void onCancel(Platform platform, int action) {
            light_bg();
            if (handler != null) {
                Message message = handler.obtainMessage();
                // An empty string marks a cancelled share, so the receiver can tell it apart from
                // the success and failure texts.
                message.obj = "";
                handler.sendMessage(message);
            }
        }
    };

    private void light_bg() {
        if (layout != null) {
            layout.setAlpha(1.f);
        }
    }

    public void setShareUrl(String urls) {
        this.url = urls;
    }

    /**
     * Only delegates to PopupWindow.dismiss, which fires the listener set in the constructor.
     */
    @Override
    public void dismiss() {
        super.dismiss();
    }

}
