/*
 * Builds its content in code as a vertical, centred column with a ProgressBar above a TextView,
 * and setMessage and getMessage read and write that TextView, so the message can change while the
 * dialog is showing.
 */
package com.tortarix.mobile.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A small borderless dialog with a spinner and a message, shown while an action runs.
 */
public class ProgressHUD extends Dialog {
    TextView messageView;

    public ProgressHUD(Context context) {
        super(context);
        // Dialog window features must be requested before setContentView below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        // 16 density-independent pixels turned into pixels, e.g. 32 px at density 2.
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);
        layout.addView(new ProgressBar(context));
        this.messageView = new TextView(context);
        this.messageView.setGravity(Gravity.CENTER);
        layout.addView(this.messageView);
        setContentView(layout);
    }

    public void setMessage(CharSequence message) {
        this.messageView.setText(message);
    }

    public CharSequence getMessage() {
        return this.messageView.getText();
    }
}
