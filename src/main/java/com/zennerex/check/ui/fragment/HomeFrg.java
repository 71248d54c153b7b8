/*
 * Shows the home tab: a chat summary card, a review (appointment) card, the notice bell in the
 * title bar and fixed entry points to video and web guides. onCreateView inflates the layout,
 * registers with EventBus, finds the views in initView and then attaches click handlers in
 * initData. Every onResume sends two requests: getInfo fills or hides the two cards according to
 * the response status, and getUnReadNotice swaps the bell icon. The chat, review and card handlers
 * first check UserInfoManager's getBianhao and send the user to SetBianhaoActivity while it is
 * empty. EventBus events of type 1 re-run getInfo, and events of type 7 switch the bell to its
 * red-dot image without a request.
 */
package com.zennerex.check.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zennerex.check.R;
import com.zennerex.check.app.App;
import com.zennerex.check.base.BaseFragment;
import com.zennerex.check.model.ConversationAndReviewInfo;
import com.zennerex.check.model.Event;
import com.zennerex.check.network.myokhttp.MyOkHttp;
import com.zennerex.check.network.myokhttp.response.JsonResponseHandler;
import com.zennerex.check.ui.activity.ChatActivity;
import com.zennerex.check.ui.activity.NoticeActivity;
import com.zennerex.check.ui.activity.OtherWebActivity;
import com.zennerex.check.ui.activity.ReviewRecordActivity;
import com.zennerex.check.ui.activity.SetBianhaoActivity;
import com.zennerex.check.ui.activity.VideoPlayActivity;
import com.zennerex.check.ui.view.TitleBar;
import com.zennerex.check.utils.LoadingDialogUtils;
import com.zennerex.check.utils.LogUtils;
import com.zennerex.check.utils.TimeUtils;
import com.zennerex.check.utils.ToastUtils;
import com.zennerex.check.utils.UserInfoManager;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class HomeFrg extends BaseFragment {

    public static final String TAG = HomeFrg.class.getSimpleName();
    private View view;
    private TitleBar titleBar;
    private RelativeLayout yanshiVideoLayout;
    private RelativeLayout noChatLayout;
    private TextView chatDate;
    private TextView unReadMessageNum;
    private TextView reviewDate;
    private TextView reviewStatus;
    private RelativeLayout chatLayout;
    private RelativeLayout noReviewLayout;
    private RelativeLayout reviewLayout;
    private ImageView headImg;
    private TextView chatContent;
    private Button toChat;
    private Button toReview;
    private RelativeLayout introduceLayout;
    private RelativeLayout jiaomoLayout;
    /**
     * Holds the model Gson parsed in the latest getInfo response with status 0, 2 or 3; each such
     * response overwrites it.
     */
    private ConversationAndReviewInfo info;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment host adds the returned view to the container
        // itself.
        view = inflater.inflate(R.layout.home_frg, container, false);

        // register this class for events
        EventBus.getDefault().register(this);

        // initView must run first, because initData attaches listeners to the fields that initView
        // assigns; swapping the calls would fail on null views.
        initView();
        initData();
        return view;
    }

    private void initView() {
        /************************************************************************************************************************************
         * Note :                  titleBar
         * **********************************************************************************************************************************/
        titleBar = view.findViewById(R.id.titleBar_home);
        titleBar.setTvTitle(getResources().getString(R.string.tab_one), null);
        // 设置消息
        titleBar.setRbRight(R.mipmap.bell_notification, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), NoticeActivity.class);
                startActivity(intent);
            }
        },"", 0);

        // 演示视频
        yanshiVideoLayout = view.findViewById(R.id.yanshi_video);
        yanshiVideoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), VideoPlayActivity.class);
                // Passes a fixed remote video address to VideoPlayActivity under the extra key
                // "path".
                intent.putExtra("path", "http://video.example/wearGlasses.mp4");
                getActivity().startActivity(intent);
            }
        });
        // 无聊天记录 layout
        noChatLayout = view.findViewById(R.id.no_chat_layout);
        // 聊天记录 layout
        chatLayout = view.findViewById(R.id.chat_layout);
        // 未预约Layout
        noReviewLayout = view.findViewById(R.id.no_review_layout);
        // 已预约 layout
        reviewLayout = view.findViewById(R.id.review_layout);
        // 聊天图片
        headImg = view.findViewById(R.id.img_user_head);
        // 聊天内容
        chatContent = view.findViewById(R.id.content);
        // 聊天 时间
        chatDate = view.findViewById(R.id.tv_time);
        unReadMessageNum = view.findViewById(R.id.tv_count);
        // 上次复查时间
        reviewDate = view.findViewById(R.id.recntedate);
        // 预约状态
        reviewStatus = view.findViewById(R.id.review_status);
        // 跳转到聊天
        toChat = view.findViewById(R.id.btn_to_chat);
        toReview = view.findViewById(R.id.btn_to_review);
        introduceLayout = view.findViewById(R.id.use_introduce);
        jiaomoLayout = view.findViewById(R.id.jiaomo_introduce);
        // Starts in the empty state, with both placeholder layouts shown and both cards hidden,
        // until getInfo replies; status 1, an unknown status or a failed request leave it
        // unchanged.
        chatLayout.setVisibility(View.GONE);
        reviewLayout.setVisibility(View.GONE);
        noChatLayout.setVisibility(View.VISIBLE);
        noReviewLayout.setVisibility(View.VISIBLE);
    }

    private void initData() {
        // The progress dialog opened here is closed only in getInfo's onSuccess and onFailure;
        // onResume runs getInfo after the view is created, so the first fetch closes it.
        LoadingDialogUtils.showProgress(getContext(),"正在加载");

        introduceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), OtherWebActivity.class);
                // Both guide rows open OtherWebActivity with a "title" extra and a "url" extra;
                // the two rows differ only in the id query value, 1 or 2.
                intent.putExtra("title", "梦戴维使用说明");
                intent.putExtra("url", "http://api.example:88/app2/patient/getDescription.shtml?id=1");
                startActivity(intent);
            }
        });

        jiaomoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), OtherWebActivity.class);
                intent.putExtra("title", "角膜监控仪使用说明");
                intent.putExtra("url", "http://api.example:88/app2/patient/getDescription.shtml?id=2");
                startActivity(intent);
            }
        });

        /********************************************************************************************************************************
         * Note :                          按钮跳转到聊天
         * ******************************************************************************************************************************/
        toChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // TextUtils.isEmpty is true for both null and "", so a missing or blank bianhao
                // sends the user to SetBianhaoActivity instead of the chat screen.
                if (TextUtils.isEmpty(UserInfoManager.getInstance().getUserInfo().getBianhao())) {
                    Intent intent = new Intent(getActivity(), SetBianhaoActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(getActivity(), ChatActivity.class);
                    startActivity(intent);
                }
            }
        });

        /********************************************************************************************************************************
         * Note :                          按钮跳转到预约记录
         * ******************************************************************************************************************************/
        toReview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the same bianhao check; once the value is set, this button opens
                // ReviewRecordActivity.
                if (TextUtils.isEmpty(UserInfoManager.getInstance().getUserInfo().getBianhao())) {
                    Intent intent = new Intent(getActivity(), SetBianhaoActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(getActivity(), ReviewRecordActivity.class);
                    startActivity(intent);
                }
            }
        });

        chatLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the filled chat card behaves the same as the chat button.
                if (TextUtils.isEmpty(UserInfoManager.getInstance().getUserInfo().getBianhao())) {
                    Intent intent = new Intent(getActivity(), SetBianhaoActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(getActivity(), ChatActivity.class);
                    startActivity(intent);
                }

            }
        });

        reviewLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the filled review card behaves the same as the review button.
                if (TextUtils.isEmpty(UserInfoManager.getInstance().getUserInfo().getBianhao())) {
                    Intent intent = new Intent(getActivity(), SetBianhaoActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(getActivity(), ReviewRecordActivity.class);
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetching on every resume means the cards show changes made in the chat, review or notice
        // screens after the user returns.
        getInfo();
        // 查询消息中心是否有未读消息，用来改变消息中心的小图标
        getUnReadNotice();
    }

    private void getInfo() {
        Map<String, String> params = new HashMap<>();
        // The server gets the numeric user id as a string under the form key "userId".
        params.put("userId", String.valueOf(UserInfoManager.getInstance().getUserInfo().getUserId()));

        MyOkHttp.getInstance().post(getActivity(), "http://api.example:88/app2/patient/getConversationAndReviewRecord.shtml", params, new JsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                // The dialog is closed before the status is checked, so it closes for every
                // status, including ones that match no branch.
                LoadingDialogUtils.dismiss();
                LogUtils.v(TAG, statusCode + " " + response);
                // optInt returns -1 when "status" is missing or not numeric; -1 matches no branch,
                // so the views stay as they were.
                int status = response.optInt("status", -1);
                if (status == 0){
                    // 聊天记录与预约信息都有
                    Gson gson = new Gson();
                    // The whole response object is parsed, so ConversationAndReviewInfo must take
                    // its conversation and review fields from the top level of the JSON.
                    info = gson.fromJson(response.toString(), ConversationAndReviewInfo.class);
                    if (info != null) {
                        chatLayout.setVisibility(View.VISIBLE);
                        reviewLayout.setVisibility(View.VISIBLE);
                        noChatLayout.setVisibility(View.GONE);
                        noReviewLayout.setVisibility(View.GONE);
                        // Status 0 means both parts are present: both cards are shown, both
                        // placeholders are hidden, and the avatar, the "name:last message" text,
                        // the time and the unread badge are filled.
                        ImageLoader.getInstance().displayImage(info.getConversationRecord().getHeadImageUrl(),headImg,App.yuanxingOptions);
                        chatContent.setText(info.getConversationRecord().getUsernameStr() + ":" + info.getConversationRecord().getLastMessage());
                        // The reference date is built from App.year, App.month plus one and
                        // App.day, joined with "-" and no zero padding, and timeRule formats the
                        // last-message time against it.
                        String date = TimeUtils.timeRule(info.getConversationRecord().getTimeOfLastMessage(), App.year + "-" + (App.month+1) + "-" +App.day);
                        chatDate.setText(date);
                        showUnreadCount(info.getConversationRecord().getCountOfUnreadMessage());
                        int appointmentStatus = info.getAppointment_status();
                        // Only appointment statuses 1, 4 and 5 set a label; any other value leaves
                        // whatever text reviewStatus already holds.
                        if (appointmentStatus == 1){
                            reviewStatus.setText("预约成功");
                        }else if (appointmentStatus == 4){
                            reviewStatus.setText("审核中");
                        }else if (appointmentStatus == 5){
                            reviewStatus.setText("预约失败");
                        }
                        // The recent review time is shown as year-month-day using the pattern
                        // yyyy-MM-dd.
                        reviewDate.setText(TimeUtils.getFormattedDateTime("yyyy-MM-dd", info.getRecentReview()));
                    }
                }else if (status == 1){
                    // Status 1 shows only a toast; the cards keep the state from the previous
                    // load.
                    ToastUtils.makeToastShort("获取信息失败");
                }else if (status == 2){ // 只显示预约信息
                    // Status 2 has review data only: the review card is filled and the chat
                    // placeholder is shown instead of the chat card.
                    Gson gson = new Gson();
                    info = gson.fromJson(response.toString(), ConversationAndReviewInfo.class);
                    if (info != null) {
                        chatLayout.setVisibility(View.GONE);
                        reviewLayout.setVisibility(View.VISIBLE);
                        noChatLayout.setVisibility(View.VISIBLE);
                        noReviewLayout.setVisibility(View.GONE);
                        int appointmentStatus = info.getAppointment_status();
                        if (appointmentStatus == 1){
                            reviewStatus.setText("预约成功");
                        }else if (appointmentStatus == 4){
                            reviewStatus.setText("审核中");
                        }else if (appointmentStatus == 5){
                            reviewStatus.setText("预约失败");
                        }
                        reviewDate.setText(TimeUtils.getFormattedDateTime("yyyy-MM-dd", info.getRecentReview()));
                    }
                }else if (status == 3){ // 只显示聊天记录
                    // Status 3 has chat data only: the chat card is filled the same way as in
                    // status 0, and the review placeholder is shown.
                    Gson gson = new Gson();
                    info = gson.fromJson(response.toString(), ConversationAndReviewInfo.class);
                    if (info != null) {
                        chatLayout.setVisibility(View.VISIBLE);
                        reviewLayout.setVisibility(View.GONE);
                        noChatLayout.setVisibility(View.GONE);
                        noReviewLayout.setVisibility(View.VISIBLE);
                        ImageLoader.getInstance().displayImage(info.getConversationRecord().getHeadImageUrl(),headImg,App.yuanxingOptions);
                        chatContent.setText(info.getConversationRecord().getUsernameStr() + ":" + info.getConversationRecord().getLastMessage());
                        String date = TimeUtils.timeRule(info.getConversationRecord().getTimeOfLastMessage(), App.year + "-" + (App.month+1) + "-" +App.day);
                        chatDate.setText(date);
                        showUnreadCount(info.getConversationRecord().getCountOfUnreadMessage());
                    }
                }else if (status == 4){ // 两者都不显示
                    // Status 4 parses nothing and restores the empty state set in initView.
                    chatLayout.setVisibility(View.GONE);
                    reviewLayout.setVisibility(View.GONE);
                    noChatLayout.setVisibility(View.VISIBLE);
                    noReviewLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(int statusCode, String error_msg) {
                // The dialog is closed here too, so a failed request never leaves it open.
                LoadingDialogUtils.dismiss();
                LogUtils.v(TAG, statusCode + " " + error_msg);
                ToastUtils.makeToastShort("请求数据失败" + error_msg);
            }
        });
    }

    /**
     * A count of 0 hides the badge with INVISIBLE, so it still takes up its space; a count from 1
     * to 99 is shown as is, and anything above, such as 150, is shown as "99+". A negative count
     * reaches the else branch and is shown as a number.
     */
    private void showUnreadCount(int count) {
        if (count == 0){
            unReadMessageNum.setVisibility(View.INVISIBLE);
        }else {
            unReadMessageNum.setVisibility(View.VISIBLE);
            if (count > 99){
                unReadMessageNum.setText("99+");
            }else {
                unReadMessageNum.setText(String.valueOf(count));
            }
        }
    }

    private void getUnReadNotice() {
        Map<String, String> params = new HashMap<>();
        params.put("userId", String.valueOf(UserInfoManager.getInstance().getUserInfo().getUserId()));
        // Unlike getInfo, this GET request opens no progress dialog, so it has nothing to close.
        MyOkHttp.getInstance().get(getActivity(), "http://api.example:88/app2/patient/haveUnReadedNotice.shtml", params,new JsonResponseHandler(){

            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                LogUtils.v(TAG, statusCode + " " + response);
                try {
                    // optString turns a numeric or string status into text, so 0 and "0" both
                    // match; any value other than "0" or "1" leaves the bell icon unchanged.
                    if ("0".equals(response.optString("status"))){
                        //有未读数据
                        titleBar.setRbRightImg(R.mipmap.bell_red_point_notification);
                    }else if ("1".equals(response.optString("status"))){
                        //无
                        titleBar.setRbRightImg(R.mipmap.bell_notification);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, String error_msg) {
                LogUtils.v(TAG, statusCode + " " + error_msg);
                // A failed request only shows a toast; the bell keeps its current image.
                ToastUtils.makeToastShort("数据加载错误，请查看网络");
            }
        });
    }

    /**
     * ThreadMode.MAIN delivers events on the UI thread, so the handlers can change views directly
     * even when the post came from a background thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDataSynEvent(Event event) {
        switch (event.getEventType()) {
            // 刷新首页信息
            case 1:
                // This reload runs without showing the dialog; getInfo's callbacks still call
                // dismiss.
                getInfo();
                break;
            // 显示未读小红点
            case 7:
                // Event 7 sets the red dot locally; the next onResume calls getUnReadNotice again,
                // which can switch the bell back to the plain image.
                titleBar.setRbRightImg(R.mipmap.bell_red_point_notification);
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroyView() {
        // Unregistering before super.onDestroyView stops events reaching this fragment once its
        // view is gone; onCreateView registers it again.
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

}
