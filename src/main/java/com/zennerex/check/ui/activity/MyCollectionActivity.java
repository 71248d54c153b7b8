/*
 * Lists the user's saved news items, which are loaded from the server into an adapter-backed list
 * and opened in NewsWebActivity on tap. The adapter shares the same newsList object, so every
 * update edits it in place and then notifies the adapter. The screen is subscribed to EventBus
 * from onCreate to onDestroy: a share event raises a local share count, and two other event types
 * reload the list. An empty-state view is shown when a load fails or returns no items.
 */
package com.zennerex.check.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zennerex.check.R;
import com.zennerex.check.adapter.NewsListAdapter;
import com.zennerex.check.base.BaseActivity;
import com.zennerex.check.model.Event;
import com.zennerex.check.model.NewsInfo;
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

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class MyCollectionActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    private static final String TAG = MyCollectionActivity.class.getSimpleName();

    private ListView listView;
    private TextView noInfo;
    private TitleBar titleBar;

    /**
     * Handed to the adapter and never replaced, only cleared and refilled, so the adapter always
     * sees the current contents.
     */
    private List<NewsInfo> newsList = new ArrayList<>();
    private NewsListAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_collection);
        // Registered before the first load so events can arrive while that request is pending;
        // unregistered in onDestroy.
        EventBus.getDefault().register(this);
        initView();
        initData();
    }

    private void initView() {
        titleBar = findViewById(R.id.titleBar_my_collection);
        listView = findViewById(R.id.lv_my_collection);
        noInfo = findViewById(R.id.no_info);
    }

    private void initData() {
        titleBar.setRbLeft(R.mipmap.ic_back, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        }, "");
        titleBar.setTvTitle("我的收藏", null);

        adapter = new NewsListAdapter(this, R.layout.news_frg_list_item, newsList);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(this);

        // Only this first load shows the dialog. Reloads triggered by events call getNewsData
        // alone, and its handlers still call dismiss.
        LoadingDialogUtils.showProgress(MyCollectionActivity.this, "正在加载");
        getNewsData();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Intent intent = new Intent(MyCollectionActivity.this, NewsWebActivity.class);
        // Each field of the tapped item is copied into its own extra for NewsWebActivity.
        intent.putExtra("url", adapter.getItem(position).getUrlStr());
        intent.putExtra("id", adapter.getItem(position).getNewsId());
        intent.putExtra("isCollection", adapter.getItem(position).getIsCollection());
        intent.putExtra("pictureUrlStr", adapter.getItem(position).getPictureUrlStr());
        intent.putExtra("title", adapter.getItem(position).getTitle());
        intent.putExtra("descriptionStr", adapter.getItem(position).getDescriptionStr());
        intent.putExtra("shareNum", adapter.getItem(position).getShareNum());
        intent.putExtra("collectionNum", adapter.getItem(position).getCollectionNum());
        startActivity(intent);
    }

    private void getNewsData() {
        Map<String, String> params = new HashMap<>();
        params.put("userId",  String.valueOf(UserInfoManager.getInstance().getUserInfo().getUserId()));

        MyOkHttp.getInstance().get(this, "http://api.example:88/app2/patient/getFav.shtml", params, new JsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                LoadingDialogUtils.dismiss();
                LogUtils.v(TAG, statusCode + " " + response);
                try {
                    if ("0".equals(response.optString("status"))) {
                        // A missing or empty collectionsArray is treated as having no favorites.
                        if (null != response.optJSONArray("collectionsArray") && response.optJSONArray("collectionsArray").length() > 0) {
                            Gson gson = new Gson();
                            // Gson turns the array's JSON text into NewsInfo objects through a
                            // TypeToken, since a generic List type cannot be passed as a plain
                            // class.
                            List<NewsInfo> lists = gson.fromJson(response.optJSONArray("collectionsArray").toString(),
                                    new TypeToken<List<NewsInfo>>() {
                                    }.getType());

                            if (null != lists && lists.size() > 0) {
                                newsList.clear();
                                newsList.addAll(lists);
                                adapter.notifyDataSetChanged();
                                noInfo.setVisibility(View.GONE);
                            } else {
                                noInfo.setVisibility(View.VISIBLE);
                            }
                        } else {
                            newsList.clear();
                            adapter.notifyDataSetChanged();
                            noInfo.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // Any status other than "0" empties the list, shows the empty view and
                        // shows a hint toast.
                        newsList.clear();
                        adapter.notifyDataSetChanged();
                        noInfo.setVisibility(View.VISIBLE);

                        ToastUtils.makeToastShort("没有更多收藏");
                    }
                } catch (Exception e) {
                    // A parse error, for example Gson rejecting the array, also leaves an empty
                    // list with the empty view.
                    newsList.clear();
                    adapter.notifyDataSetChanged();
                    noInfo.setVisibility(View.VISIBLE);

                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, String error_msg) {
                LoadingDialogUtils.dismiss();
                LogUtils.v(TAG, statusCode + " " + error_msg);

                newsList.clear();
                adapter.notifyDataSetChanged();
                noInfo.setVisibility(View.VISIBLE);
                ToastUtils.makeToastShort("数据加载错误，请查看网络");
            }
        });
    }

    /**
     * Delivered on the main thread, so the list and adapter can be changed here directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDataSynEvent(Event e) {
        switch (e.getEventType()) {
            // a news item was shared
            case 2:
                // The event data must be an Integer for this cast. Every item with that ID has its
                // count raised by one locally without a reload, for example from 4 to 5.
                int newsId = (int) e.getData();
                for (int i = 0; i < newsList.size(); i++) {
                    if (newsId == newsList.get(i).getNewsId()) {
                        int shareNum = newsList.get(i).getShareNum();
                        newsList.get(i).setShareNum(shareNum + 1);

                        adapter.notifyDataSetChanged();
                    }
                }

                break;

            // Both types trigger a full reload from the server without the loading dialog.
            case 3:
            case 4:
                getNewsData();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
