package com.melrovo.mdisplay.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melrovo.mdisplay.R;

public class Activity_Favorite_ViewBinding implements Unbinder {
  private Activity_Favorite target;

  @UiThread
  public Activity_Favorite_ViewBinding(Activity_Favorite target) {
    // Uses the window's decor view as the root for the lookups.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public Activity_Favorite_ViewBinding(Activity_Favorite target, View source) {
    this.target = target;

    // Throws if the id is missing from the layout or is not of the expected type.
    target.webView = Utils.findRequiredViewAsType(source, R.id.webview_favorite, "field 'webView'", WebView.class);
    target.lay = Utils.findRequiredViewAsType(source, R.id.lay, "field 'lay'", RelativeLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    Activity_Favorite target = this.target;
    // A second unbind is an error rather than a no-op.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulls the fields so the activity no longer holds its views after unbinding.
    target.webView = null;
    target.lay = null;
  }
}
