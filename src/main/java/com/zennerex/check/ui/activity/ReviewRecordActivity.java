/*
 * Shows the user's review appointments in two lists, a routine list and a swipe-to-delete
 * non-routine list, and lets the user add or delete appointments on the server. initData wires the
 * title bar, the adapters and the swipe menu, then calls getReviewInfo for the first load.
 * getReviewInfo fetches the appointment list, refills the two backing lists in place, sets the
 * header texts and notifies both adapters. updateReview sends an add (from the date picker) or a
 * delete (from the swipe menu). After a status 0 reply it calls getReviewInfo again, so the screen
 * is always rebuilt from the server rather than edited locally.
 */
package com.zennerex.check.ui.activity;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zennerex.check.R;
import com.zennerex.check.adapter.ReviewRecordAdapter;
import com.zennerex.check.adapter.UnReviewRecordAdaper;
import com.zennerex.check.base.BaseActivity;
import com.zennerex.check.model.Event;
import com.zennerex.check.model.ReviewInfo;
import com.zennerex.check.network.myokhttp.MyOkHttp;
import com.zennerex.check.network.myokhttp.response.JsonResponseHandler;
import com.zennerex.check.ui.view.ListViewForScrollView;
import com.zennerex.check.ui.view.NoScrollSwipeMenuListView;
import com.zennerex.check.ui.view.TitleBar;
import com.zennerex.check.ui.view.pickaddress.DatePickerDialog;
import com.zennerex.check.ui.view.swipemenulistview.SwipeMenu;
import com.zennerex.check.ui.view.swipemenulistview.SwipeMenuCreator;
import com.zennerex.check.ui.view.swipemenulistview.SwipeMenuItem;
import com.zennerex.check.ui.view.swipemenulistview.SwipeMenuListView;
import com.zennerex.check.utils.DisplayUtils;
import com.zennerex.check.utils.LoadingDialogUtils;
import com.zennerex.check.utils.LogUtils;
import com.zennerex.check.utils.TimeUtils;
import com.zennerex.check.utils.ToastUtils;
import com.zennerex.check.utils.UserInfoManager;
import com.google.gson.Gson;
import com.umeng.socialize.utils.DeviceConfig;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class ReviewRecordActivity extends BaseActivity {

    private static final String TAG = ReviewRecordActivity.class.getSimpleName();

    private TitleBar titleBar;
    private ListViewForScrollView normalReviewListView;
    private NoScrollSwipeMenuListView unNormalReviewListView;
    private TextView normalReview;
    private TextView unNormalReview;
    private ReviewInfo info;
    /**
     * Backing lists given to the two adapters in initData; getReviewInfo clears and refills these
     * same objects before notifying the adapters.
     */
    private List<ReviewInfo.NormalReviewBean> normalReviewBeanList = new ArrayList<>();
    private List<ReviewInfo.UnNormalReviewBean> unNormalReviewBeanList = new ArrayList<>();
    private ReviewRecordAdapter reviewRecordAdapter;
    private UnReviewRecordAdaper unReviewRecordAdaper;
    /**
     * Builds the single swipe action for each non-routine row: a red delete item one sixth of the
     * screen wide, for example 180 px on a 1080 px screen. Because it is the only item, it always
     * arrives as index 0 in the menu click listener.
     */
    SwipeMenuCreator creator = new SwipeMenuCreator() {

        @Override
        public void create(SwipeMenu menu) {
            // create "delete" item
            SwipeMenuItem item = new SwipeMenuItem(
                    DeviceConfig.context);
            item.setBackground(new ColorDrawable(Color.rgb(0xFF, 0x00, 0x00)));
            item.setWidth(DisplayUtils.getScreenWidth() / 6);
            item.setTitle("删除");
            item.setTitleSize(18);
            item.setTitleColor(Color.WHITE);
            menu.addMenuItem(item);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_review_record);
        initView();
        initData();
    }

    private void initView() {
        titleBar = findViewById(R.id.titleBar_review);
        normalReviewListView = findViewById(R.id.normal_review_list);
        unNormalReviewListView = findViewById(R.id.un_normal_review_list);
        normalReview = findViewById(R.id.normal_review_txt);
        unNormalReview = findViewById(R.id.un_normal_review_txt);
    }

    private void initData() {
        titleBar.setTvTitle("我的预约列表", null);
        titleBar.setRbLeft(R.mipmap.ic_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        }, "");
        // The right title button opens a date picker, and a picked date becomes an add request.
        titleBar.setRbRight(0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final DatePickerDialog datePickerDialog = new DatePickerDialog(ReviewRecordActivity.this);
                datePickerDialog.setDialogMode(0);
                datePickerDialog.show();
                datePickerDialog.setDatePickListener(new DatePickerDialog.OnDatePickListener() {
                    @Override
                    public void onClick(String year, String month, String day) {
                        // The picked day and today are both parsed with the same day-only pattern,
                        // so both values stand for local midnight and the comparison ignores the
                        // time of day.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        try {
                            Date dt1 = sdf.parse(year + "-" + month + "-" + day);
                            String today = sdf.format(new Date());
                            Date dt2 = sdf.parse(today);
                            // Picking today gives equal values and passes, so only an earlier day
                            // is refused; the early return skips dismiss, so the dialog stays open
                            // for another pick.
                            if (dt1.getTime() < dt2.getTime()) {   //比较时间大小
                                ToastUtils.makeToastShort("预约时间必须在今天之后");
                                return;
                            }
                            // reviewDate is the value strToTime gives for the start of that day,
                            // divided by 1000 and sent as a string; the appointment id is blank
                            // for an add.
                            updateReview(true, String.valueOf(TimeUtils.strToTime(year + "-" + month + "-" + day + " 00:00:00") / 1000), "");
                        } catch (Exception exception) {

                        }
                        // Reached after a request is sent and also after any parse exception,
                        // which the empty catch swallows without sending anything.
                        datePickerDialog.dismiss();
                    }
                });

            }
        }, "添加", 0);
        reviewRecordAdapter = new ReviewRecordAdapter(this, normalReviewBeanList);
        normalReviewListView.setAdapter(reviewRecordAdapter);
        unReviewRecordAdaper = new UnReviewRecordAdaper(this, unNormalReviewBeanList);
        unNormalReviewListView.setAdapter(unReviewRecordAdaper);
        // The creator must be set so that every row of the non-routine list offers the delete
        // action.
        unNormalReviewListView.setMenuCreator(creator);
        unNormalReviewListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                // position indexes unNormalReviewBeanList, the list this view's adapter shows, so
                // the clicked row's id is sent as a delete.
                switch (index) {
                    case 0:
                        updateReview(false, "", String.valueOf(unNormalReviewBeanList.get(position).getId()));
                        break;
                }
                return false;
            }
        });
        // The first load runs only after both adapters exist, because its response handler
        // notifies them.
        getReviewInfo();
    }

    /**
     * Posts one change for the current user. With isAdd, it sends reviewDate and operationType 0
     * and ignores reviewId; otherwise it sends appointmentId and operationType 1 and ignores date.
     */
    private void updateReview(boolean isAdd, String date, String reviewId) {
        Map<String, String> params = new HashMap<>();
        params.put("userId", String.valueOf(UserInfoManager.getInstance().getUserInfo().getUserId()));
        if (isAdd) {
            params.put("reviewDate", date);
            params.put("operationType", "0");
        } else {
            params.put("appointmentId", reviewId);
            params.put("operationType", "1");
        }
        MyOkHttp.getInstance().post(this, "http://app.example:88/app2/patient/updateReview.shtml", params,
                new JsonResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, final JSONObject response) {
                        LogUtils.v(TAG, statusCode + " " + response);
                        LoadingDialogUtils.dismiss();
                        final int status = response.optInt("status", -1);
                        // A missing status reads as -1. Only 0 counts as success and triggers a
                        // fresh getReviewInfo, so both lists show the added or removed
                        // appointment.
                        if (status == 0) {
                            getReviewInfo();
                            ToastUtils.makeToastShort("设置成功");
                        } else {
                            ToastUtils.makeToastShort("设置失败");
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String error_msg) {
                        LogUtils.v(TAG, statusCode + " " + error_msg);
                        ToastUtils.makeToastShort("设置失败" + error_msg);
                    }
                });
    }

    /**
     * Shows a progress dialog that both response handlers dismiss, then requests the current
     * user's appointments.
     */
    private void getReviewInfo() {
        LoadingDialogUtils.showProgress(this, "正在加载");
        Map<String, String> params = new HashMap<>();
        params.put("userId", String.valueOf(UserInfoManager.getInstance().getUserInfo().getUserId()));
        MyOkHttp.getInstance().get(this, "http://app.example:88/app2/patient/myAppointmentList.shtml", params,
                new JsonResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, final JSONObject response) {
                        LoadingDialogUtils.dismiss();
                        LogUtils.v(TAG, statusCode + " " + response);
                        final int status = response.optInt("status", -1);
                        // Both lists are cleared before the status check, so a non-zero status
                        // leaves them empty and the else branch shows both "none" headers.
                        normalReviewBeanList.clear();
                        unNormalReviewBeanList.clear();
                        if (status == 0) {

                            Gson gson = new Gson();
                            // The whole response object maps onto ReviewInfo. If Gson returns
                            // null, the lists stay empty and the header texts keep their previous
                            // values.
                            info = gson.fromJson(response.toString(), ReviewInfo.class);
                            if (info != null) {
                                // A null or empty section leaves its list empty and switches that
                                // header to its "none" wording; each section is judged on its own.
                                if (info.getNormalReview() != null && info.getNormalReview().size() > 0) {
                                    normalReviewBeanList.addAll(info.getNormalReview());
                                    normalReview.setText("常规复查");
                                } else {
                                    normalReview.setText("无常规复查");
                                }


                                if (info.getUnNormalReview() != null && info.getUnNormalReview().size() > 0) {
                                    unNormalReviewBeanList.addAll(info.getUnNormalReview());
                                    unNormalReview.setText("非常规复查");
                                } else {
                                    unNormalReview.setText("无非常规复查");
                                }
                            }
                        } else {
                            normalReview.setText("无常规复查");
                            unNormalReview.setText("无非常规复查");
                        }
                        reviewRecordAdapter.notifyDataSetChanged();
                        unReviewRecordAdaper.notifyDataSetChanged();
                        // Event(1) is posted after every successful HTTP response, whatever the
                        // status field holds, but not from onFailure.
                        EventBus.getDefault().post(new Event(1));
                    }

                    @Override
                    public void onFailure(int statusCode, String error_msg) {
                        LoadingDialogUtils.dismiss();
                        LogUtils.v(TAG, statusCode + " " + error_msg);
                        // A failed request also empties both lists, so rows from an earlier load
                        // do not stay on screen. The header texts are left as they were.
                        normalReviewBeanList.clear();
                        unNormalReviewBeanList.clear();
                        reviewRecordAdapter.notifyDataSetChanged();
                        unReviewRecordAdaper.notifyDataSetChanged();
                        ToastUtils.makeToastShort("获取信息失败" + error_msg);
                    }
                });
    }
}
