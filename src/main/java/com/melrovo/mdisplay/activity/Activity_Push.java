/*
 * Shows three switches, restores each from SpTool when the screen opens and writes every change
 * straight back, so the stored value follows the last toggle; the back arrow only closes the
 * screen.
 */
package com.melrovo.mdisplay.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;

import com.alanapi.switchbutton.SwitchButton;
import com.melrovo.mdisplay.R;
import com.melrovo.mdisplay.util.SpTool;

/**
 * Push settings: three switches whose states are kept with SpTool across visits.
 */
public class Activity_Push extends AppCompatActivity {

    @BindView(R.id.iv_back)
    ImageView ivBack;
    @BindView(R.id.switch_button1)
    SwitchButton switchButton1;
    @BindView(R.id.switch_button2)
    SwitchButton switchButton2;
    @BindView(R.id.switch_button3)
    SwitchButton switchButton3;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_push);
        // Binding must come before the setChecked calls below, since the switch fields stay null
        // until ButterKnife fills them.
        ButterKnife.bind(this);
        // These literal keys must equal the switches' resource entry names, because checkChange
        // saves under those names; a key never saved reads as false, and the cast needs a Boolean
        // back.
        switchButton1.setChecked((boolean) SpTool.getParam(this, "switch_button1", false));
        switchButton2.setChecked((boolean) SpTool.getParam(this, "switch_button2", false));
        switchButton3.setChecked((boolean) SpTool.getParam(this, "switch_button3", false));
    }

    @OnClick(R.id.iv_back)
    public void onViewClicked() {
        finish();
    }

    @OnCheckedChanged({R.id.switch_button1, R.id.switch_button2, R.id.switch_button3})
    public void checkChange(SwitchButton button, boolean isChecked) {
        // The key comes from the view's id, so switch_button2 saves under "switch_button2" and one
        // handler serves all three switches.
        SpTool.setParam(this, getResources().getResourceEntryName(button.getId()), isChecked);
    }
}
