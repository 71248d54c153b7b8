/*
 * Shows the current user's order details, read from UserInfoManager, and lets the user tap the
 * listed phone number to open the dialer. On Android M and above the tap first asks
 * PermissionsChecker whether CALL_PHONE is missing. If it is, PermissionsActivity is started for a
 * result, and onActivityResult dials once that activity reports the permission granted. The
 * checker is created in onCreate before initData sets up the listener that reads it.
 */
package com.zennerex.check.ui.activity;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.zennerex.check.R;
import com.zennerex.check.base.BaseActivity;
import com.zennerex.check.ui.view.TitleBar;
import com.zennerex.check.utils.PermissionsChecker;
import com.zennerex.check.utils.ToastUtils;
import com.zennerex.check.utils.UserInfoManager;

public class OrderInfoActivity extends BaseActivity {
    private static final String TAG = OrderInfoActivity.class.getSimpleName();

    private TitleBar mTitleBar;
    private TextView serialNumber,ypd,ypdPhoneNum,type;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_info);

        // Must exist before initData, because the phone-number click listener set up there calls
        // lacksPermissions on it.
        mPermissionsChecker = new PermissionsChecker(this);
        initView();
        initData();
    }

    private void initView(){
        mTitleBar = findViewById(R.id.titleBar_order_info);
        serialNumber = findViewById(R.id.serial_number);
        ypd = findViewById(R.id.ypd);
        ypdPhoneNum = findViewById(R.id.ypd_phone_num);
        type = findViewById(R.id.type);
    }

    private void initData(){
        mTitleBar.setRbLeft(R.mipmap.ic_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        },"");
        mTitleBar.setTvTitle("订片信息",null);
        // Each value is read once here, so later changes to the stored user info show only when
        // the activity is created again.
        serialNumber.setText(UserInfoManager.getInstance().getUserInfo().getBianhao());
        ypd.setText(UserInfoManager.getInstance().getUserInfo().getYpdname());
        ypdPhoneNum.setText(UserInfoManager.getInstance().getUserInfo().getYpdtel());
        type.setText(UserInfoManager.getInstance().getUserInfo().getLensType());


        ypdPhoneNum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null or empty number makes the tap do nothing at all.
                if(!TextUtils.isEmpty(UserInfoManager.getInstance().getUserInfo().getYpdtel())){

                    // Below M, permissions are granted at install time, so only newer versions go
                    // through the runtime check.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && mPermissionsChecker.lacksPermissions(PERMISSIONS)) {
                        startPermissionsActivity();
                    } else {
                        // ACTION_DIAL opens the dialer with the number filled in, started in a new
                        // task.
                        Intent dialIntent =  new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"
                                + UserInfoManager.getInstance().getUserInfo().getYpdtel()));
                        dialIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(dialIntent);
                    }
                }
            }
        });
    }


    // 所需的全部权限
    static final String[] PERMISSIONS = new String[]{
            Manifest.permission.CALL_PHONE
    };

    /**
     * The code passed to PermissionsActivity. onActivityResult ignores any result that carries a
     * different code.
     */
    private static final int REQUEST_CODE = 0; // 请求码

    private PermissionsChecker mPermissionsChecker; // 权限检测器

    private void startPermissionsActivity() {
        PermissionsActivity.startActivityForResult(this, REQUEST_CODE, PERMISSIONS);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 拒绝时提示无法拨打电话, 授权后拨号
        if (requestCode == REQUEST_CODE && resultCode == PermissionsActivity.PERMISSIONS_DENIED) {
            ToastUtils.makeToastShort("未获取权限，无法拨打电话");
        }else if(requestCode == REQUEST_CODE && resultCode == PermissionsActivity.PERMISSIONS_GRANTED){
            // The number is read again when the result arrives; it is the same number the tap
            // already found non-empty.
            Intent dialIntent =  new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"
                    + UserInfoManager.getInstance().getUserInfo().getYpdtel()));
            dialIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(dialIntent);
        }
    }

}
