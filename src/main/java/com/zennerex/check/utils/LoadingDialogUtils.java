/*
 * Keeps at most one shared loading dialog. showProgress creates and shows it only when none
 * exists, so the message of a second call is ignored. dismiss always clears the reference, so the
 * next call creates a new dialog.
 */
package com.zennerex.check.utils;

import android.content.Context;

import com.zennerex.check.ui.dialog.CustomProgressDialog;

public class LoadingDialogUtils {

    private static CustomProgressDialog loadingDialog;

    public static void showProgress(Context mContext, String msg) {
        if (loadingDialog == null) {
            try {
                loadingDialog = CustomProgressDialog.createDialog(mContext);
                loadingDialog.setMessage(msg);
                /** 设置为不可取消 **/
                loadingDialog.setCancelable(false);
                loadingDialog.show();
            } catch (Exception e) {
                // If creation or show throws, the reference is cleared so a later call can try
                // again.
                loadingDialog = null;
            }
        }
    }

    public static boolean showing() {
        return loadingDialog != null && loadingDialog.isShowing();
    }

    public static  void dismiss() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        loadingDialog = null;
    }
}
