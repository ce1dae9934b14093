package com.melrovo.mdisplay.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alanapi.switchbutton.SwitchButton;
import com.melrovo.mdisplay.R;

/**
 * Connects Activity_Push's views and listeners to the decor view and releases them again in
 * unbind.
 */
public class Activity_Push_ViewBinding implements Unbinder {
  private Activity_Push target;

  private View ivBackView;
  private View switchButton1View;
  private View switchButton2View;
  private View switchButton3View;

  @UiThread
  public Activity_Push_ViewBinding(Activity_Push target) {
    // Uses the activity's decor view as the root for every lookup.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public Activity_Push_ViewBinding(final Activity_Push target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws if the id is missing, and castView throws if the view has the wrong
    // type.
    view = Utils.findRequiredView(source, R.id.iv_back, "field 'ivBack' and method 'onViewClicked'");
    target.ivBack = Utils.castView(view, R.id.iv_back, "field 'ivBack'", ImageView.class);
    ivBackView = view;
    // The debouncing listener drops repeat clicks that arrive before the previous one is handled.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.switch_button1, "field 'switchButton1' and method 'checkChange'");
    target.switchButton1 = Utils.castView(view, R.id.switch_button1, "field 'switchButton1'", SwitchButton.class);
    switchButton1View = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton p0, boolean p1) {
        // All three switches call checkChange; the cast gives it the SwitchButton so it can tell
        // which one changed.
        target.checkChange(Utils.castParam(p0, "onCheckedChanged", 0, "checkChange", 0, SwitchButton.class), p1);
      }
    });
    view = Utils.findRequiredView(source, R.id.switch_button2, "field 'switchButton2' and method 'checkChange'");
    target.switchButton2 = Utils.castView(view, R.id.switch_button2, "field 'switchButton2'", SwitchButton.class);
    switchButton2View = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton p0, boolean p1) {
        target.checkChange(Utils.castParam(p0, "onCheckedChanged", 0, "checkChange", 0, SwitchButton.class), p1);
      }
    });
    view = Utils.findRequiredView(source, R.id.switch_button3, "field 'switchButton3' and method 'checkChange'");
    target.switchButton3 = Utils.castView(view, R.id.switch_button3, "field 'switchButton3'", SwitchButton.class);
    switchButton3View = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton p0, boolean p1) {
        target.checkChange(Utils.castParam(p0, "onCheckedChanged", 0, "checkChange", 0, SwitchButton.class), p1);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    Activity_Push target = this.target;
    // A second unbind throws, because target is cleared first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivBack = null;
    target.switchButton1 = null;
    target.switchButton2 = null;
    target.switchButton3 = null;

    // The views are kept only so their listeners can be removed here, which stops them calling
    // into the activity.
    ivBackView.setOnClickListener(null);
    ivBackView = null;
    ((CompoundButton) switchButton1View).setOnCheckedChangeListener(null);
    switchButton1View = null;
    ((CompoundButton) switchButton2View).setOnCheckedChangeListener(null);
    switchButton2View = null;
    ((CompoundButton) switchButton3View).setOnCheckedChangeListener(null);
    switchButton3View = null;
  }
}
