package com.zennerex.check.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zennerex.check.R;
import com.zennerex.check.model.NoticeInfo;
import com.zennerex.check.ui.view.swipemenulistview.BaseSwipListAdapter;
import com.zennerex.check.utils.TimeUtils;

import java.util.List;

/**
 * Rows of the notice list: title and time; an unread notice has a red dot and a dark title, a
 * read one no dot and a grey title.
 */
public class NoticeAdapter extends BaseSwipListAdapter {

    private Context context;
    private List<NoticeInfo> data;

    public NoticeAdapter(Context context, List<NoticeInfo> data) {
        this.context = context;
        this.data = data;
    }

    @Override
    public int getCount() {
        return data == null ? 0 : data.size();
    }

    @Override
    public NoticeInfo getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.notice_list_item, parent, false);
            holder = new ViewHolder();
            holder.dot = convertView.findViewById(R.id.view_dot_notice);
            holder.title = (TextView) convertView.findViewById(R.id.tv_title_notice);
            holder.time = (TextView) convertView.findViewById(R.id.tv_time_notice);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        NoticeInfo info = data.get(position);
        holder.title.setText(info.getNoticeTitle());
        // noticeTime is in seconds.
        holder.time.setText(TimeUtils.getFormatedDateTime("yyyy-MM-dd HH:mm", info.getNoticeTime()));
        if (info.isReaded()) {
            holder.dot.setVisibility(View.GONE);
            holder.title.setTextColor(Color.parseColor("#a5a5a5"));
        } else {
            holder.dot.setVisibility(View.VISIBLE);
            holder.title.setTextColor(Color.parseColor("#333333"));
        }
        return convertView;
    }

    static class ViewHolder {
        View dot;
        TextView title;
        TextView time;
    }
}
