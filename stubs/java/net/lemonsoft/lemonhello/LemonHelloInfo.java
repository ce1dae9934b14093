package net.lemonsoft.lemonhello;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for LemonHello's dialog description: title, content and up to three actions, shown as
 * the positive, negative and neutral buttons of an AlertDialog.
 */
public class LemonHelloInfo {
    private final String title;
    private final String content;
    private final List<LemonHelloAction> actions = new ArrayList<>();

    LemonHelloInfo(String title, String content) {
        this.title = title;
        this.content = content;
    }

    public LemonHelloInfo addAction(LemonHelloAction action) {
        actions.add(action);
        return this;
    }

    public void show(Context context) {
        final LemonHelloView helloView = new LemonHelloView();
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(content)
                .setCancelable(false);
        for (int i = 0; i < actions.size(); i++) {
            final LemonHelloAction action = actions.get(i);
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    action.getDelegate().onClick(helloView, LemonHelloInfo.this, action);
                }
            };
            if (i == 0) {
                builder.setPositiveButton(action.getTitle(), listener);
            } else if (i == 1) {
                builder.setNegativeButton(action.getTitle(), listener);
            } else {
                builder.setNeutralButton(action.getTitle(), listener);
            }
        }
        helloView.dialog = builder.show();
    }
}
