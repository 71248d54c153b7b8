/*
 * Shows the signed-in user's review records as a list fetched from the server, and opens a detail
 * screen for the tapped record. onCreate builds the views first, which binds the adapter to the
 * reviewList field. initData then starts the request and registers the click handler. The network
 * callback refills that same list object in place and notifies the adapter, so the adapter and the
 * click handler always read the same rows. A no-info view is shown when the server reports a
 * non-"0" status, returns no records, or sends data that cannot be parsed.
 */
package com.zennerex.check.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zennerex.check.R;
import com.zennerex.check.adapter.MyReviewAdapter;
import com.zennerex.check.base.BaseActivity;
import com.zennerex.check.model.MyReviewInfo;
import com.zennerex.check.network.myokhttp.MyOkHttp;
import com.zennerex.check.network.myokhttp.response.JsonResponseHandler;
import com.zennerex.check.ui.view.TitleBar;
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

public class MyReviewActivity extends BaseActivity {

    private static final String TAG = MyReviewActivity.class.getSimpleName();
    private TitleBar titleBar;
    private ListView listView;
    private TextView noInfo;
    private MyReviewAdapter adapter;
    /**
     * The adapter and the item click handler both hold this reference, so it is changed in place
     * with clear and addAll and never reassigned.
     */
    private List<MyReviewInfo> reviewList = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_review);
        // initView must run before initData, because the request callback and the click handler
        // use listView, noInfo and adapter, which initView assigns.
        initView();
        initData();
    }

    private void initView() {
        titleBar = findViewById(R.id.titleBar_my_review);
        titleBar.setRbLeft(R.mipmap.ic_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        }, "");
        titleBar.setTvTitle("我的复查", null);
        listView = findViewById(R.id.lv_reviwew);
        noInfo = findViewById(R.id.no_info);
        adapter = new MyReviewAdapter(this, reviewList);
        listView.setAdapter(adapter);
    }

    private void initData() {
        getMyReview();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes reviewList directly, which matches the rows because the adapter
                // was built over this same list.
                MyReviewInfo info = reviewList.get(position);
                Intent intent = new Intent(MyReviewActivity.this, MyReviewDetailActivity.class);
                Bundle bundle = new Bundle();
                // The record is passed as a Serializable extra under the key "info", the key
                // MyReviewDetailActivity reads it back with.
                bundle.putSerializable("info", info);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
    }

    private void getMyReview() {
        // onSuccess and onFailure both dismiss this dialog, so it closes however the request ends.
        LoadingDialogUtils.showProgress(this, "正在加载");
        Map<String, String> params = new HashMap<>();
        // userId and phoneNumber both come from the cached user info held by UserInfoManager.
        params.put("userId", String.valueOf(UserInfoManager.getInstance().getUserInfo().getUserId()));
        params.put("phoneNumber", UserInfoManager.getInstance().getUserInfo().getMobile());
        MyOkHttp.getInstance().get(this, "http://app-server.example:88/app2/patient/myReviewList" +
                ".shtml", params, new JsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                LogUtils.v(TAG, statusCode + " " + response);
                LoadingDialogUtils.dismiss();
                try {
                    // Any status other than "0", including a missing one, falls to the else
                    // branch, which shows the no-info view and a toast.
                    if ("0".equals(response.optString("status"))) {
                        if (response.optJSONArray("reviewList") != null && response.optJSONArray
                                ("reviewList").length() > 0) {
                            Gson gson = new Gson();
                            // Gson parses the array's JSON text into a typed list; the anonymous
                            // TypeToken subclass keeps the List<MyReviewInfo> element type that
                            // erasure would otherwise drop.
                            List<MyReviewInfo> lists = gson.fromJson(response.optJSONArray
                                            ("reviewList").toString(), new TypeToken<List<MyReviewInfo>>() {
                                    }
                                            .getType());
                            // Rows are replaced only when parsing yields at least one record;
                            // otherwise reviewList keeps its earlier contents.
                            if (lists != null && lists.size() > 0) {
                                reviewList.clear();
                                reviewList.addAll(lists);
                                adapter.notifyDataSetChanged();
                            }
                            noInfo.setVisibility(View.GONE);
                        } else {
                            noInfo.setVisibility(View.VISIBLE);
                        }
                    } else {
                        noInfo.setVisibility(View.VISIBLE);
                        ToastUtils.makeToastShort("暂无复查记录");
                    }
                } catch (Exception e) {
                    noInfo.setVisibility(View.VISIBLE);
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, String error_msg) {
                LogUtils.v(TAG, statusCode + " " + error_msg);
                LoadingDialogUtils.dismiss();
                ToastUtils.makeToastShort("数据加载错误，请查看网络");
            }
        });
    }
}
