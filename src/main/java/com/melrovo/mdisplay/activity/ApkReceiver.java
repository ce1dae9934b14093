/*
 * Reads the package name from a broadcast's data URI and, when it equals this app's own package,
 * runs a reboot command.
 */
package com.melrovo.mdisplay.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.melrovo.mdisplay.util.LogUtil;

/**
 * 收到本应用的包事件时执行重启命令
 */

public class ApkReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtil.e("action", intent.getAction());
        String packageName = intent.getData().getSchemeSpecificPart();
        try{
            LogUtil.e("packageName",packageName);
            if(TextUtils.equals(packageName, context.getPackageName())){
                // The command runs in a separate process; if it cannot be started, the exception
                // is caught below and only printed.
                Runtime.getRuntime().exec(new String[]{"reboot"});
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
