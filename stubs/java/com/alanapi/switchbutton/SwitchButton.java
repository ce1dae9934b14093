package com.alanapi.switchbutton;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * Stand-in for the SwitchButton library (not served by any registry): a CompoundButton that a
 * click toggles, showing its state as a word on a green (on) or grey (off) face.
 */
public class SwitchButton extends CompoundButton {

    public SwitchButton(Context context) {
        this(context, null);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setChecked(isChecked());
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        setText(checked ? "ON" : "OFF");
        setTextColor(Color.WHITE);
        setBackgroundColor(checked ? Color.parseColor("#2e9e4f") : Color.parseColor("#8a8f99"));
    }
}
