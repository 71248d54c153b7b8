/*
 * Shows the signed-in user's notices in a swipe-to-delete list that is loaded from the server when
 * the activity is created. mInfos is the one list shared by the adapter, the click handlers and
 * the network callbacks, and each change to it is followed by notifyDataSetChanged so the rows
 * match. Tapping a row opens the notice in OtherWebActivity and marks it read in memory. Swiping a
 * row reveals a single delete button; the row is removed only after the server reports success.
 * The noNotice view is shown when a load fails or returns nothing, and when the last row is
 * deleted.
 */
package com.zennerex.check.ui.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.zennerex.check.R;
import com.zennerex.check.adapter.NoticeAdapter;
import com.zennerex.check.base.BaseActivity;
import com.zennerex.check.model.NoticeInfo;
import com.zennerex.check.network.myokhttp.MyOkHttp;
import com.zennerex.check.network.myokhttp.response.JsonResponseHandler;
import com.zennerex.check.ui.view.TitleBar;
import com.zennerex.check.ui.view.swipemenulistview.SwipeMenu;
import com.zennerex.check.ui.view.swipemenulistview.SwipeMenuCreator;
import com.zennerex.check.ui.view.swipemenulistview.SwipeMenuItem;
import com.zennerex.check.ui.view.swipemenulistview.SwipeMenuListView;
import com.zennerex.check.utils.DisplayUtils;
import com.zennerex.check.utils.LoadingDialogUtils;
import com.zennerex.check.utils.LogUtils;
import com.zennerex.check.utils.ToastUtils;
import com.zennerex.check.utils.UserInfoManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class NoticeActivity extends BaseActivity{
    private static final String TAG = NoticeActivity.class.getSimpleName();

    private TitleBar mTitleBar;
    private SwipeMenuListView mListView;
    private NoticeAdapter mAdapter;

    /**
     * The list handed to NoticeAdapter. The callbacks change it in place with clear, addAll and
     * remove and never replace it, so the list the adapter was given stays the one that changes.
     */
    private List<NoticeInfo> mInfos ;
    private TextView noNotice;

    /**
     * Created before onCreate runs, so initView can pass it straight to the adapter.
     */
    public NoticeActivity(){
        mInfos = new ArrayList<>();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice);

        // initView must run first, because the load callbacks started by initData use mAdapter and
        // noNotice, which initView assigns.
        initView();
        initData();
    }

    private void initView(){
        mTitleBar = findViewById(R.id.titleBar_notice);
        mTitleBar.setTvTitle("通知公告",null);
        mTitleBar.setRbLeft(R.mipmap.ic_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        }, "");


        //滑动删除相关
        mListView = findViewById(R.id.review_notice);
        // step 1. create a MenuCreator
        creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                // create "delete" item
                SwipeMenuItem openItem = new SwipeMenuItem(NoticeActivity.this);
                openItem.setBackground(new ColorDrawable(Color.rgb(255,
                        0, 0)));
                // One sixth of the screen width; for example, a 1080 px wide screen gives a 180 px
                // delete button.
                openItem.setWidth(DisplayUtils.getScreenWidth() / 6);
                openItem.setTitle("删除");
                openItem.setTitleSize(18);
                openItem.setTitleColor(Color.WHITE);
                menu.addMenuItem(openItem);
            }
        };
        // set creator
        mListView.setMenuCreator(creator);
        // step 2. listener item click event
        mListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                // Index 0 is the only menu item, which is the delete button added by the creator
                // above.
                switch (index) {
                    case 0:
                        // The position is captured now and reused in the delete callback to remove
                        // that same row from mInfos.
                        deleteNotice(String.valueOf(mInfos.get(position).getNoticeID()),position);
                        break;
                }
                return false;
            }
        });

        mAdapter = new NoticeAdapter(this,mInfos);
        mListView.setAdapter(mAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(NoticeActivity.this,OtherWebActivity.class);
                intent.putExtra("url", "http://app.example:88/app2/patient/lookNotice.shtml?userId="
                        + UserInfoManager.getInstance().getUserInfo().getUserId() + "&noticeId="
                        + mInfos.get(position).getNoticeID());
                intent.putExtra("title",mInfos.get(position).getNoticeTitle());
                startActivity(intent);

                // The read flag changes only in memory, and this class sends nothing to the server
                // for it. The check skips the redraw for rows that are already read.
                if(!mInfos.get(position).isReaded()){
                    mInfos.get(position).setReaded(true);
                    mAdapter.notifyDataSetChanged();
                }
            }
        });

        noNotice = findViewById(R.id.no_notice);


    }

    private void initData(){
        getNotice();
    }


    /**
     * Built in initView and passed to the list view as its menu creator.
     */
    SwipeMenuCreator creator;

    /**
     * 删除公告
     * @param noticeId
     */
    private void deleteNotice(String noticeId, final int position){
        // Both callbacks dismiss this dialog; on success it is dismissed before the status is
        // checked.
        LoadingDialogUtils.showProgress(NoticeActivity.this,"正在删除");
        Map<String,String> params = new HashMap<>();
        params.put("userId", String.valueOf(UserInfoManager.getInstance().getUserInfo().
                getUserId()));
        params.put("noticeId", noticeId);

        MyOkHttp.getInstance().post(NoticeActivity.this,
                "http://app.example:88/app2/patient/deleteNotice.shtml", params, new JsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                LogUtils.v(TAG,statusCode+" "+response);
                LoadingDialogUtils.dismiss();

                // A status of 0 means deleted and 1 means refused. A missing status reads as -1
                // and, like any other value, only closes the dialog and shows no toast.
                int status = response.optInt("status",-1);
                if(status == 0){
                    // Drops the row at the tapped position. For example, deleting the only notice
                    // leaves size 0, and the empty view appears.
                    mInfos.remove(position);
                    if(mInfos.size() == 0){
                        noNotice.setVisibility(View.VISIBLE);
                    }
                    mAdapter.notifyDataSetChanged();
                    ToastUtils.makeToastShort("删除成功");
                }else if(status == 1){
                    ToastUtils.makeToastShort("删除失败");
                }
            }

            @Override
            public void onFailure(int statusCode, String error_msg) {
                LogUtils.v(TAG,statusCode + " " + error_msg);
                ToastUtils.makeToastShort("删除失败，请检查网络");
                LoadingDialogUtils.dismiss();
            }
        });

    }

    /**
     * 获取公告
     */
    private void getNotice(){
        // The list is replaced only when a non-empty result comes back.
        LoadingDialogUtils.showProgress(NoticeActivity.this,"正在加载");

        Map<String,String> params = new HashMap<>();
        params.put("userId", String.valueOf(UserInfoManager.getInstance().getUserInfo().
                getUserId()));

        MyOkHttp.getInstance().get(NoticeActivity.this,
                "http://app.example:88/app2/patient/getNoticesList.shtml", params, new JsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                LogUtils.v(TAG,statusCode+" "+response);
                LoadingDialogUtils.dismiss();

                int status = response.optInt("status",-1);
                if(status == 0){
                    String json = response.optString("notices");
                    Gson gson = new Gson();
                    // The notices field is read as a JSON string and parsed by Gson. The TypeToken
                    // keeps the NoticeInfo element type, which erasure would otherwise lose.
                    List<NoticeInfo> infos = gson.fromJson(json,new TypeToken<List<NoticeInfo>>(){}.
                            getType());

                    // A null or empty array leaves the earlier rows in mInfos untouched and only
                    // shows the empty view. A non-empty array replaces the whole list and hides
                    // the empty view.
                    if(infos != null && infos.size() > 0){
                        mInfos.clear();
                        mInfos.addAll(infos);
                        mAdapter.notifyDataSetChanged();
                        noNotice.setVisibility(View.GONE);
                    }else {
                        noNotice.setVisibility(View.VISIBLE);
                    }
                }else if(status == 1){
                    // Status 1 and a network failure both show the empty view; any other status
                    // leaves it as it was.
                    noNotice.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(int statusCode, String error_msg) {
                LogUtils.v(TAG,statusCode + " " + error_msg);
                LoadingDialogUtils.dismiss();

                noNotice.setVisibility(View.VISIBLE);
            }
        });
    }


}
