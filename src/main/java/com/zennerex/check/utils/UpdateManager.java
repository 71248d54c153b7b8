/*
 * Checks a server for a newer app version and, if there is one, asks the user, downloads the APK
 * with a progress dialog and starts the installer. checkUpdate starts the chain: its response
 * handler compares versions and calls showNoticeDialog. That dialog's confirm button calls
 * showDownloadDialog and then downloadFile. The download callbacks read the shared progressDlg
 * field, so the dialog must be created first. The downloaded file is installed only if
 * hasSameSignature accepts it; otherwise it is deleted.
 */
package com.zennerex.check.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

import com.zennerex.check.model.UpdateInfo;
import com.zennerex.check.network.myokhttp.MyOkHttp;
import com.zennerex.check.network.myokhttp.response.DownloadResponseHandler;
import com.zennerex.check.network.myokhttp.response.JsonResponseHandler;
import com.zennerex.check.ui.view.ApkDownloadView;
import com.google.gson.Gson;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONObject;

/**
 * 更新管理
 */
public class UpdateManager {

    //上下文
    private Context mContext;
    /**
     * Must match the authority of a FileProvider the app declares, or FileProvider.getUriForFile
     * fails.
     */
    private String AUTHORITIES = "com.zennerex.check.fileprovider";
    private int progress;
    private ApkDownloadView progressDlg;

    public UpdateManager(Context context) {
        this.mContext = context;
    }

    /**
     * A failed request is ignored, so no update prompt appears.
     */
    public void checkUpdate() {

        Map<String, String> params = new HashMap<>();
        params.put("appid", "4");
        MyOkHttp.getInstance().get(mContext, "http://admin.vendor.example/app/appNewVersionNum.shtml", params, new JsonResponseHandler() {

            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                // Only a status of "0" is treated as a valid reply; the whole JSON is then mapped
                // onto UpdateInfo.
                if ("0".equals(response.optString("status"))) {
                    Gson gson = new Gson();
                    UpdateInfo updateInfo = gson.fromJson(response.toString(), UpdateInfo.class);
                    // Versions compare as floats; e.g. local "1.2" and server "1.3" give 1.2 <
                    // 1.3, so the dialog opens. An unparsable local version counts as 0 and
                    // prompts for any positive server version, while an unparsable server version
                    // counts as 0 and never prompts.
                    float localVersion = getVersionName(mContext);
                    float serverVersion = convertToFloat(updateInfo.getNew_version(), 0);
                    if (localVersion < serverVersion) {
                        showNoticeDialog(updateInfo);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, String error_msg) {
            }
        });
    }

    /**
     * 显示软件更新对话框
     */
    private void showNoticeDialog(UpdateInfo updateInfo) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("软件更新");
        final String apkName = updateInfo.getFileName();
        builder.setMessage(updateInfo.getBeizhu());
        builder.setPositiveButton("更新", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // showDownloadDialog runs before downloadFile because the download callbacks use
                // progressDlg.
                dialog.dismiss();
                showDownloadDialog();
                downloadFile("http://files.vendor.example/app/" + apkName, FileUtils.fileName(apkName));
            }
        });
        builder.setNegativeButton("稍后更新", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        Dialog noticeDialog = builder.create();
        noticeDialog.show();
    }

    private void downloadFile(String downloadUrl, String saveFile) {
        // Any old file at the same path is removed and the parent directory is created, so the
        // download writes a fresh file there.
        File downloadFile = new File(saveFile);
        if (downloadFile.exists()) {
            downloadFile.delete();
        }

        File downloadFileDir = downloadFile.getParentFile();
        if (!downloadFileDir.exists()) {
            downloadFileDir.mkdirs();
        }

        MyOkHttp.getInstance().download(mContext, downloadUrl, downloadFileDir.getAbsolutePath(), downloadFile.getName(), new DownloadResponseHandler() {
            @Override
            public void onFinish(File download_file) {
                // The dialog is closed before any checks; a null file ends the flow without a
                // message.
                progressDlg.dismiss();
                if (download_file != null) {
                    // A file with a different package name or signing set is deleted instead of
                    // installed.
                    if (hasSameSignature(download_file)) {
                        installApk(download_file);
                    } else {
                        download_file.delete();
                        ToastUtils.makeToastShort("更新失败");
                    }
                }
            }

            @Override
            public void onProgress(long currentBytes, long totalBytes) {

                // Turns bytes into a percent; e.g. 512 of 2048 bytes gives 0.25 × 100 = 25.
                progress = (int) (((float) currentBytes / totalBytes) * 100);
                if (progressDlg != null && progressDlg.isShowing()) {
                    progressDlg.setProgress(progress);
                }
            }

            @Override
            public void onFailure(String error_msg) {
                // The failure toast appears only while the progress dialog is still showing.
                if (progressDlg != null && progressDlg.isShowing()) {
                    progressDlg.dismiss();
                    ToastUtils.makeToastShort("更新失败");
                }
            }
        });
    }

    private void showDownloadDialog() {
        progressDlg = new ApkDownloadView(mContext, "更新进度");
        progressDlg.show();

        Window dialogWindow = progressDlg.getWindow();
        // mContext must be an Activity here, or the cast throws ClassCastException.
        WindowManager windowManager = ((Activity) mContext).getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        WindowManager.LayoutParams params = dialogWindow.getAttributes();
        // The dialog takes 25% of the display height and 80% of its width; e.g. 480 × 864 on a
        // 1920 × 1080 display.
        params.height = (int) (display.getHeight() * 0.25);
        params.width = (int) (display.getWidth() * 0.8);
        dialogWindow.setAttributes(params);
    }


    /**
     * 安装应用
     */
    private void installApk(File apkFile) {
        if (apkFile.exists()) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // From Android N, file URIs may not be passed to other apps, so a FileProvider content
            // URI with a read grant is used; older versions take the file URI directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri apkUri = FileProvider.getUriForFile(mContext, AUTHORITIES, apkFile);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            } else {
                intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
            }
            mContext.startActivity(intent);
        }
    }

    /* 检查安装包与当前程序的包名和签名是否一致 */
    private boolean hasSameSignature(File apk) {
        // Accepts the APK only if it declares this app's package name and its signatures equal the
        // installed app's. The signatures are compared as sets, so their order does not matter.
        // Missing data or any exception yields false.
        try {
            PackageManager pm = mContext.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || !mContext.getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES);
            if (installed.signatures == null || installed.signatures.length == 0) {
                return false;
            }
            return new HashSet<Signature>(Arrays.asList(archive.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
        } catch (Exception e) {
            return false;
        }
    }

    /* 获取当前程序的版本号 */
    private float getVersionName(Context ctx) {
        //获取packagemanager的实例
        float localVersion = 0;
        // Any failure, including a versionName that is not a plain number, leaves the result at 0.
        try {
            PackageManager packageManager = ctx.getApplicationContext()
                    .getPackageManager();
            // getPackageName()是当前应用的包名
            PackageInfo packInfo = packageManager.getPackageInfo(
                    ctx.getPackageName(), 0);
            localVersion = Float.valueOf(packInfo.versionName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return localVersion;
    }

    /**
     * Returns defaultValue for null, empty or unparsable text; e.g. "2.5" gives 2.5 and "abc"
     * gives defaultValue.
     */
    private float convertToFloat(String number, float defaultValue) {
        float result = defaultValue;
        if (!TextUtils.isEmpty(number)) {
            try {
                result = Float.parseFloat(number);
            } catch (Exception e) {

            }

        }
        return result;

    }
}
