/*
 * Screen that shows the monitoring device ID stored for the current user, under a fixed title with
 * a back button that closes it. Views are looked up in initView before initData fills them, so
 * that order must hold.
 */
package com.zennerex.check.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zennerex.check.R;
import com.zennerex.check.base.BaseActivity;
import com.zennerex.check.ui.view.TitleBar;
import com.zennerex.check.utils.UserInfoManager;

public class EquipmentInfoActivity extends BaseActivity {
    private static final String TAG = EquipmentInfoActivity.class.getSimpleName();

    private TitleBar titleBar;

    private TextView equipmentId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_equipment_info);
        initView();
        initData();
    }

    private void initView() {
        titleBar = findViewById(R.id.titleBar_equipment_info);

        equipmentId = findViewById(R.id.equipment_id);
    }

    private void initData() {
        titleBar.setRbLeft(R.mipmap.ic_back, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        }, "");
        titleBar.setTvTitle("绑定角膜监控仪", null);

        // The ID comes from the cached user info, and getUserInfo() is dereferenced directly, so
        // user info must already be loaded when this screen opens.
        equipmentId.setText(UserInfoManager.getInstance().getUserInfo().getJiankongyiId());
    }

}
