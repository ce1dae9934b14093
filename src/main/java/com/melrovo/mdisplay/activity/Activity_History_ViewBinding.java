package com.melrovo.mdisplay.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melrovo.mdisplay.R;

public class Activity_History_ViewBinding implements Unbinder {
  private Activity_History target;

  @UiThread
  public Activity_History_ViewBinding(Activity_History target) {
    // Uses the window's decor view as the root for the lookups.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public Activity_History_ViewBinding(Activity_History target, View source) {
    this.target = target;

    // Throws if the id is absent from the layout or is not a WebView.
    target.webview = Utils.findRequiredViewAsType(source, R.id.webview_histiiry, "field 'webview'", WebView.class);
    target.lay = Utils.findRequiredViewAsType(source, R.id.lay, "field 'lay'", RelativeLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    Activity_History target = this.target;
    // Calling unbind twice is an error, not a no-op.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clears the fields so the activity stops holding its views.
    target.webview = null;
    target.lay = null;
  }
}
