/*
 * Shows a paged, pull-to-refresh news list with an auto-scrolling ad pager as the list header, and
 * opens NewsWebActivity for a tapped item or ad. onCreateView inflates the layout, registers with
 * EventBus and requests page 1. Scrolling to the bottom raises Page and fetches the next page,
 * while a refresh resets Page to 1. The getNewsData callback replaces the list on page 1 and
 * appends on later pages, and rolls Page back when a page adds nothing or fails. EventBus events
 * update share and collection counts in the loaded items, and the pager plays only between onStart
 * and onStop.
 */
package com.zennerex.check.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zennerex.check.R;
import com.zennerex.check.adapter.NewsListAdapter;
import com.zennerex.check.base.BaseFragment;
import com.zennerex.check.model.Event;
import com.zennerex.check.model.NewsInfo;
import com.zennerex.check.model.ScrollAdInfo;
import com.zennerex.check.network.myokhttp.MyOkHttp;
import com.zennerex.check.network.myokhttp.response.JsonResponseHandler;
import com.zennerex.check.ui.activity.NewsWebActivity;
import com.zennerex.check.ui.view.AutoPlayingViewPager;
import com.zennerex.check.ui.view.TitleBar;
import com.zennerex.check.ui.view.VpSwipeRefreshLayout;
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

/**
 * @Description: 资讯fragment
 */

public class NewsFrg extends BaseFragment implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener, SwipeRefreshLayout.OnRefreshListener {


    private View view;
    public static final String TAG = NewsFrg.class.getSimpleName();
    private TitleBar titleBar;
    private ListView listView;
    /**
     * List handed to the adapter; it is changed in place, and each change is followed by
     * notifyDataSetChanged.
     */
    private List<NewsInfo> newsList = new ArrayList<>();
    private NewsListAdapter adapter;
    /**
     * 1-based page number of the latest request. It is raised before a next-page request and
     * lowered again when that page adds nothing or fails, so the following scroll retries the same
     * page.
     */
    private int Page = 1;
    private VpSwipeRefreshLayout refresh;
    /**
     * Set by onScroll when the last list row, header included, is visible, and read when scrolling
     * settles.
     */
    private boolean isBottom;
    /**
     * True from the start of getNewsData until either callback finishes; it keeps
     * onScrollStateChanged from stacking page requests and raising Page twice.
     */
    private boolean isLoading;
    /**
     * Current ad header, or null until a page-1 response carries ads; it is kept so it can be
     * removed before a replacement is added, and paused or resumed with the fragment.
     */
    private AutoPlayingViewPager headView;
    /**
     * Ads behind headView; the pager's click listener indexes into this list by page position.
     */
    private List<ScrollAdInfo> adInfoList = new ArrayList<>();

    public NewsFrg() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.news_frg, container, false);
        // Paired with the unregister in onDestroyView, so a recreated view registers again.
        EventBus.getDefault().register(this);
        initView();
        initData();
        return view;
    }

    private void initView() {

        titleBar = view.findViewById(R.id.titleBar_news);
        titleBar.setTvTitle("资讯", null);

        listView = view.findViewById(R.id.lv_news);

        adapter = new NewsListAdapter(getContext(), R.layout.news_frg_list_item, newsList);
        listView.setAdapter(adapter);

        // The fragment itself handles item taps and the scroll events that drive paging.
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(this);

        refresh = view.findViewById(R.id.refresh_news);
        refresh.setColorSchemeResources(R.color.BackgroundGreen);
        refresh.setProgressBackgroundColorSchemeResource(R.color.colorWhite);
        refresh.setOnRefreshListener(this);
    }

    private void initData() {
        // The progress dialog is shown only for the first load, but both callbacks dismiss it on
        // every request.
        LoadingDialogUtils.showProgress(getActivity(), "正在加载");
        getNewsData();
    }

    private void getNewsData() {
        Map<String, String> params = new HashMap<>();
        // getUserInfo must return a user here, since getUserId is called on it directly; user id
        // and page number are the only request parameters.
        params.put("userId", String.valueOf(UserInfoManager.getInstance().getUserInfo().getUserId()));
        params.put("page", String.valueOf(Page));
        isLoading = true;
        // Size before the response; the finally block compares against it to tell whether this
        // page added anything.
        final int count = newsList.size();

        MyOkHttp.getInstance().get(getActivity(), "http://news.example:88/app2/patient/news.shtml", params, new JsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                LoadingDialogUtils.dismiss();
                LogUtils.v(TAG, statusCode + " " + response);
                try {
                    // Only status "0" counts as success; any other status shows the no-more-news
                    // toast and leaves both lists untouched.
                    if ("0".equals(response.optString("status"))) {
                        if (response.optJSONArray("newsArray") != null && response.optJSONArray("newsArray").length() > 0) {
                            Gson gson = new Gson();
                            // Gson needs a TypeToken to keep the List element type when parsing
                            // the JSON array text.
                            List<NewsInfo> lists = gson.fromJson(response.optJSONArray("newsArray").toString(), new TypeToken<List<NewsInfo>>() {
                            }.getType());
                            if (lists != null && lists.size() > 0) {
                                // Page 1 replaces the list so a refresh drops old items, and later
                                // pages append. An empty newsArray leaves the current list as it
                                // is, even on page 1.
                                if (Page == 1) {
                                    newsList.clear();
                                    newsList.addAll(lists);
                                } else {
                                    newsList.addAll(lists);
                                }

                                adapter.notifyDataSetChanged();
                            }
                        }

                        if (response.optJSONArray("scrollAdArray") != null && response.optJSONArray("scrollAdArray").length() > 0) {
                            Gson gson = new Gson();
                            List<ScrollAdInfo> lists = gson.fromJson(response.optJSONArray("scrollAdArray").toString(), new TypeToken<List<ScrollAdInfo>>() {
                            }.getType());
                            // Ads are rebuilt only from page-1 responses; ad arrays on later pages
                            // are parsed and ignored.
                            if (Page == 1 && lists != null && lists.size() > 0) {
                                adInfoList.clear();
                                adInfoList.addAll(lists);
                                if (headView != null) {
                                    // Removing the old pager first keeps at most one ad header in
                                    // the list across refreshes.
                                    listView.removeHeaderView(headView);
                                }
                                headView = new AutoPlayingViewPager(getActivity());
                                headView.initialize(adInfoList).build();
                                listView.addHeaderView(headView);
                                headView.startPlaying();
                                headView.setOnPageItemClickListener(new AutoPlayingViewPager.OnPageItemClickListener() {
                                    @Override
                                    public void onPageItemClick(int position) {
                                        Intent intent = new Intent(getContext(), NewsWebActivity.class);
                                        intent.putExtra("url", adInfoList.get(position).getUrlStr());
                                        intent.putExtra("id", adInfoList.get(position).getNewsId());
                                        intent.putExtra("isCollection", adInfoList.get(position).getIsCollection());
                                        intent.putExtra("pictureUrlStr", adInfoList.get(position).getPictureUrlStr());
                                        intent.putExtra("title", adInfoList.get(position).getTitle());
                                        intent.putExtra("descriptionStr", adInfoList.get(position).getDescriptionStr());
                                        intent.putExtra("shareNum", adInfoList.get(position).getShareNum());
                                        intent.putExtra("collectionNum", adInfoList.get(position).getCollectionNum());
                                        startActivity(intent);
                                    }
                                });
                            }
                        }

                    } else {
                        ToastUtils.makeToastShort("没有更多资讯");
                    }
                } catch (Exception e) {
                    // Parsing errors are swallowed; the finally block still clears the loading
                    // flag, rolls back Page and stops the spinner.
                    e.printStackTrace();
                } finally {
                    isLoading = false;
                    // Example: at Page 3 with 40 items loaded, an empty page leaves the size at
                    // 40, so Page drops to 2 and the next bottom scroll asks for page 3 again.
                    // Page 1 is never lowered.
                    if (Page > 1 && newsList.size() == count) {//这一页没有资讯, 下次仍请求这一页
                        Page--;
                    }
                    // Stopping the spinner after every response keeps a pull-to-refresh from
                    // spinning forever.
                    if (refresh.isRefreshing()) {
                        refresh.setRefreshing(false);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, String error_msg) {
                LoadingDialogUtils.dismiss();
                LogUtils.v(TAG, statusCode + " " + error_msg);
                ToastUtils.makeToastShort("数据加载错误，请查看网络");
                isLoading = false;
                // A failed next page is rolled back so it is requested again; a failed page 1
                // keeps Page at 1.
                if (Page > 1) {
                    Page--;
                }
                if (refresh.isRefreshing()) {
                    refresh.setRefreshing(false);
                }
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // the ad pager is only added as a header when ads were returned
        int index = position - listView.getHeaderViewsCount();
        // ListView positions count header rows first. Example: with the ad header, position 0 is
        // the pager and gives index -1, while position 3 maps to newsList item 2. The upper check
        // rejects positions past the loaded items.
        if (index < 0 || index >= newsList.size()) {
            return;
        }
        Intent intent = new Intent(getContext(), NewsWebActivity.class);
        intent.putExtra("url", newsList.get(index).getUrlStr());
        intent.putExtra("id", newsList.get(index).getNewsId());
        intent.putExtra("isCollection", newsList.get(index).getIsCollection());
        intent.putExtra("pictureUrlStr", newsList.get(index).getPictureUrlStr());
        intent.putExtra("title", newsList.get(index).getTitle());
        intent.putExtra("descriptionStr", newsList.get(index).getDescriptionStr());
        intent.putExtra("shareNum", newsList.get(index).getShareNum());
        intent.putExtra("collectionNum", newsList.get(index).getCollectionNum());
        startActivity(intent);
    }

    @Override
    public void onRefresh() {
        // Resetting to page 1 makes the response replace the list and rebuild the ad header.
        Page = 1;
        getNewsData();
    }

    /**
     * Delivered on the main thread, so the list and adapter can be touched directly. The event
     * data must be an Integer news id or the cast throws, and every item with that id is updated
     * in place.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDataSynEvent(Event event) {
        switch (event.getEventType()) {
            // Type 2 adds one to the share count.
            case 2:
                int sharedId = (Integer) event.getData();
                for (int i = 0; i < newsList.size(); i++) {
                    if (sharedId == newsList.get(i).getNewsId()) {
                        int shareNum = newsList.get(i).getShareNum();
                        newsList.get(i).setShareNum(shareNum + 1);
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Type 3 adds one to the collection count and sets isCollection to 0.
            case 3:
                int collectedId = (Integer) event.getData();
                for (int i = 0; i < newsList.size(); i++) {
                    if (collectedId == newsList.get(i).getNewsId()) {
                        int collectNum = newsList.get(i).getCollectionNum();
                        newsList.get(i).setCollectionNum(collectNum + 1);
                        newsList.get(i).setIsCollection(0);
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Type 4 removes one from the collection count and sets isCollection to 1.
            case 4:
                int uncollectedId = (Integer) event.getData();
                for (int i = 0; i < newsList.size(); i++) {
                    if (uncollectedId == newsList.get(i).getNewsId()) {
                        int collectNum = newsList.get(i).getCollectionNum();
                        newsList.get(i).setCollectionNum(collectNum - 1);
                        newsList.get(i).setIsCollection(1);
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // A next page is fetched only when scrolling comes to rest at the bottom with no request
        // in flight; Page is raised first so getNewsData sends the new number.
        if (scrollState == SCROLL_STATE_IDLE && isBottom && !isLoading) {
            Page++;
            getNewsData();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Example: first visible row 5 plus 10 visible rows equals 15 total rows, so the last row
        // is on screen. The counts include the header, and an empty list with no header gives 0 +
        // 0 == 0, which counts as the bottom.
        if (firstVisibleItem + visibleItemCount == totalItemCount) {
            isBottom = true;
        } else {
            isBottom = false;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // headView stays null until ads arrive, so playback resumes only if a pager exists.
        if (headView != null) {
            headView.startPlaying();
        }
    }

    @Override
    public void onStop() {
        // Autoplay stops while the fragment is not visible and resumes in onStart.
        if (headView != null) {
            headView.stopPlaying();
        }
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // Unregistering together with the view keeps events from reaching a fragment whose list is
        // gone.
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }
}
