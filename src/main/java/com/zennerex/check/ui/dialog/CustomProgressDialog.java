package com.zennerex.check.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import com.zennerex.check.R;

/**
 * Loading dialog: a spinning progress bar and a message.
 */
public class CustomProgressDialog extends Dialog {

    private final TextView tvMsg;

    public CustomProgressDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_progress_dialog);
        tvMsg = findViewById(R.id.tv_msg_progress_dialog);
    }

    public static CustomProgressDialog createDialog(Context context) {
        return new CustomProgressDialog(context);
    }

    public void setMessage(String strMessage) {
        tvMsg.setText(strMessage);
    }
}
