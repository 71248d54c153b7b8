/*
 * Fills each news row from one NewsInfo, using the layout and list handed to BaseAdapterEnhance.
 * bindData writes the picture, title, date and the collection and share counts into the holder's
 * views.
 */
package com.zennerex.check.adapter;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennerex.check.R;
import com.zennerex.check.app.App;
import com.zennerex.check.model.NewsInfo;
import com.zennerex.check.utils.TimeUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class NewsListAdapter extends BaseAdapterEnhance<NewsInfo> {

    private Context context;

    public NewsListAdapter(Context context, int layoutId, List<NewsInfo> data) {
        super(context, layoutId, data);
        this.context = context;
    }

    /**
     * The timestamp is formatted with the "yyyy-MM-dd" pattern. Each count gets a Chinese suffix
     * meaning collections or shares, so a collection count of 12 shows as "12收藏".
     */
    @Override
    public void bindData(int position, ViewHolder holder, NewsInfo data) {
        ImageView img_news = (ImageView) holder.getView(R.id.img_news);
        ImageLoader.getInstance().displayImage(data.getPictureUrlStr(), img_news, App.yuantuOptions);
        TextView tv_body_news = (TextView) holder.getView(R.id.tv_body_news);
        tv_body_news.setText(data.getTitle());
        TextView tv_time_news = (TextView) holder.getView(R.id.tv_time_news);
        tv_time_news.setText(TimeUtils.getFormattedDateTime("yyyy-MM-dd", data.getTime()));
        TextView tv_collect_news = (TextView) holder.getView(R.id.tv_collect_news);
        tv_collect_news.setText(data.getCollectionNum() + "收藏");
        TextView tv_share_news = (TextView) holder.getView(R.id.tv_share_news);
        tv_share_news.setText(data.getShareNum() + "分享");
    }

}
