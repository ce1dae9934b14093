package net.lemonsoft.lemonhello;

import android.app.Dialog;

/**
 * Stand-in for LemonHello's dialog view: hide closes the shown dialog.
 */
public class LemonHelloView {
    Dialog dialog;

    public void hide() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
