/*
 * A caller starts it through the static startActivityForResult with the permission names. onResume
 * either finishes at once with PERMISSIONS_GRANTED when none is missing, or sends one request
 * whose answer, in onRequestPermissionsResult, decides the result. It sets no layout of its own.
 */
package com.zennerex.check.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;

import com.zennerex.check.base.BaseActivity;
import com.zennerex.check.utils.PermissionsChecker;

/**
 * Asks for the permissions it is started with that are still missing, and returns result 0 when
 * all are granted, 1 when one is denied.
 */
public class PermissionsActivity extends BaseActivity {

    /**
     * Package-private so callers in this package can compare the returned result code against
     * them.
     */
    static final int PERMISSIONS_GRANTED = 0;
    static final int PERMISSIONS_DENIED = 1;
    private static final int PERMISSION_REQUEST_CODE = 0;
    private static final String EXTRA_PERMISSIONS = "permissions";

    private PermissionsChecker mChecker;
    // false while a request is showing, so that onResume does not ask twice
    private boolean isRequireCheck;

    public static void startActivityForResult(Activity activity, int requestCode, String... permissions) {
        Intent intent = new Intent(activity, PermissionsActivity.class);
        // The varargs array travels as a String[] extra and is read back by getPermissions.
        intent.putExtra(EXTRA_PERMISSIONS, permissions);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mChecker = new PermissionsChecker(this);
        isRequireCheck = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isRequireCheck) {
            String[] permissions = getPermissions();
            if (mChecker.lacksPermissions(permissions)) {
                // Never set back to true, so each instance sends at most one request and then only
                // waits for its answer.
                isRequireCheck = false;
                // The full array is passed, granted ones included; those come back granted.
                ActivityCompat.requestPermissions(this, permissions, PERMISSION_REQUEST_CODE);
            } else {
                finishWith(PERMISSIONS_GRANTED);
            }
        }
    }

    private String[] getPermissions() {
        return getIntent().getStringArrayExtra(EXTRA_PERMISSIONS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Other request codes are ignored and the screen stays open.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            finishWith(hasAllPermissionsGranted(grantResults) ? PERMISSIONS_GRANTED : PERMISSIONS_DENIED);
        }
    }

    // an empty result means the request was interrupted, which counts as denied
    private boolean hasAllPermissionsGranted(int[] grantResults) {
        if (grantResults.length == 0) {
            return false;
        }
        for (int grantResult : grantResults) {
            // For example {GRANTED, DENIED} returns false at the second entry, so one refusal
            // among several permissions yields PERMISSIONS_DENIED.
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    private void finishWith(int resultCode) {
        setResult(resultCode);
        finish();
    }
}
