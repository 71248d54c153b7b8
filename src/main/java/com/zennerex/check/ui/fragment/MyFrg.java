/*
 * Shows the personal-center tab: the user's avatar, username and ypd name, plus rows that open
 * profile, order, equipment, review, collection, verification and settings screens. onCreateView
 * inflates the layout, registers with EventBus, and then runs initView to find the views and
 * initData to fill them and attach the row listeners. The profile text is read from
 * UserInfoManager only when the view is created; afterwards only the avatar changes, through an
 * EventBus event of type 8 that carries the new image URL. Two rows branch on stored user fields:
 * the order row checks getBianhao, and the equipment row checks getJiankongyiId.
 */
package com.zennerex.check.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zennerex.check.R;
import com.zennerex.check.app.App;
import com.zennerex.check.base.BaseFragment;
import com.zennerex.check.model.Event;
import com.zennerex.check.ui.activity.EquipmentInfoActivity;
import com.zennerex.check.ui.activity.MyCollectionActivity;
import com.zennerex.check.ui.activity.MyReviewActivity;
import com.zennerex.check.ui.activity.OrderInfoActivity;
import com.zennerex.check.ui.activity.SetBianhaoActivity;
import com.zennerex.check.ui.activity.SetEquipmentActivity;
import com.zennerex.check.ui.activity.SettingActivity;
import com.zennerex.check.ui.activity.UserInfoSettingActivity;
import com.zennerex.check.ui.activity.VerificationActivity;
import com.zennerex.check.ui.view.TitleBar;
import com.zennerex.check.utils.UserInfoManager;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MyFrg extends BaseFragment {
    public static final String TAG = MyFrg.class.getSimpleName();

    private View view;
    private TitleBar titleBar;
    private ImageView headImage;
    private TextView name;
    private TextView ypd;
    private RelativeLayout userLayout;
    private RelativeLayout orderInfoLayout;
    private RelativeLayout setEquipmentLayout;
    private RelativeLayout reviewLayout;
    private RelativeLayout favLayout;
    private RelativeLayout verificationLayout;
    private RelativeLayout settingLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment host adds the returned view to the container.
        view = inflater.inflate(R.layout.my_frg, container, false);
        // register this fragment for events
        EventBus.getDefault().register(this);
        // initData uses the views that initView assigns, so the calls must keep this order.
        initView();
        initData();
        return view;
    }

    private void initView() {

        /************************************************************************************************************************************
         * Note :                  titleBar
         * **********************************************************************************************************************************/
        titleBar = view.findViewById(R.id.titleBar_my);
        titleBar.setTvTitle("个人中心", null);


        headImage = view.findViewById(R.id.img_user);
        name = view.findViewById(R.id.username);
        ypd = view.findViewById(R.id.ypd);

        userLayout = view.findViewById(R.id.user_Layout);
        orderInfoLayout = view.findViewById(R.id.order_info_layout);
        setEquipmentLayout = view.findViewById(R.id.set_equipment_layout);
        reviewLayout = view.findViewById(R.id.review_check_layout);
        favLayout = view.findViewById(R.id.fav_layout);
        verificationLayout = view.findViewById(R.id.verification_layout);
        settingLayout = view.findViewById(R.id.setting_layout);
    }

    private void initData() {
        // The avatar, username and ypd name are read once per view creation; a later change to the
        // name shows only after onCreateView runs again, while the avatar can also change through
        // event 8.
        ImageLoader.getInstance().displayImage(UserInfoManager.getInstance().getUserInfo().getHeadImage(),headImage,App.yuanxingOptions);
        name.setText(UserInfoManager.getInstance().getUserInfo().getUsername());
        ypd.setText(UserInfoManager.getInstance().getUserInfo().getYpdname());
        // 用户信息
        userLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), UserInfoSettingActivity.class);
                startActivity(intent);
            }
        });
        // 订单信息
        orderInfoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null or empty bianhao sends the user to SetBianhaoActivity before the order
                // screen can open.
                if (TextUtils.isEmpty(UserInfoManager.getInstance().getUserInfo().getBianhao())) {
                    Intent intent = new Intent(getActivity(), SetBianhaoActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(getActivity(), OrderInfoActivity.class);
                    startActivity(intent);
                }
            }
        });
        // 设备设置
        setEquipmentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty or null getJiankongyiId opens SetEquipmentActivity to set up a device;
                // any other value opens EquipmentInfoActivity.
                if (TextUtils.isEmpty(UserInfoManager.getInstance().getUserInfo().getJiankongyiId())) {
                    Intent intent = new Intent(getActivity(), SetEquipmentActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(getActivity(), EquipmentInfoActivity.class);
                    startActivity(intent);
                }
            }
        });

        // 查看复查记录
        reviewLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The review, collection, verification and settings rows open their screens with
                // no check on stored user fields.
                Intent intent = new Intent(getActivity(), MyReviewActivity.class);
                startActivity(intent);
            }
        });


        // 我的收藏
        favLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), MyCollectionActivity.class);
                startActivity(intent);
            }
        });

        // 核销
        verificationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), VerificationActivity.class);
                startActivity(intent);
            }
        });

        // 设置
        settingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SettingActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Events are delivered on the main thread, so headImage can be updated directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDataSynEvent(Event event) {
        switch (event.getEventType()) {
            // 更新头像
            case 8:
                // For type 8, the event data must be a String URL; any other type makes this cast
                // throw ClassCastException.
                String url = (String) event.getData();
                // The image is loaded with the same App.yuanxingOptions as in initData, so the new
                // avatar is displayed the same way as the first one.
                ImageLoader.getInstance().displayImage(url,headImage,App.yuanxingOptions);
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroyView() {
        // Unregistering before super.onDestroyView stops avatar events reaching this fragment once
        // its view is gone; onCreateView registers it again.
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

}
