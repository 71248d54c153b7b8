package com.zennerex.check.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.zennerex.check.R;
import com.zennerex.check.model.NoticeInfo;
import com.zennerex.check.utils.TimeUtils;

import java.util.List;

/**
 * Rows of the notice list: title and time; an unread notice has a red dot and a dark title, a
 * read one no dot and a grey title.
 */
public class NoticeAdapter extends BaseAdapterEnhance<NoticeInfo> {

    public NoticeAdapter(Context context, List<NoticeInfo> data) {
        super(context, R.layout.notice_list_item, data);
    }

    @Override
    public void bindData(int position, ViewHolder holder, NoticeInfo info) {
        TextView title = (TextView) holder.getView(R.id.tv_title_notice);
        title.setText(info.getNoticeTitle());
        // noticeTime is in seconds.
        ((TextView) holder.getView(R.id.tv_time_notice)).setText(
                TimeUtils.getFormattedDateTime("yyyy-MM-dd HH:mm", info.getNoticeTime()));
        if (info.isReaded()) {
            holder.getView(R.id.view_dot_notice).setVisibility(View.GONE);
            title.setTextColor(Color.parseColor("#a5a5a5"));
        } else {
            holder.getView(R.id.view_dot_notice).setVisibility(View.VISIBLE);
            title.setTextColor(Color.parseColor("#333333"));
        }
    }
}
