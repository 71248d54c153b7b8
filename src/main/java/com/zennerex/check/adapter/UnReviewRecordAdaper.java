package com.zennerex.check.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zennerex.check.R;
import com.zennerex.check.model.ReviewInfo;
import com.zennerex.check.ui.view.swipemenulistview.BaseSwipListAdapter;
import com.zennerex.check.utils.TimeUtils;

import java.util.List;

/**
 * Rows of the appointments the user added: the date and the review status (1 success, 4 under
 * review, 5 failed, as on the home screen). Each row can be swiped to delete.
 */
public class UnReviewRecordAdaper extends BaseSwipListAdapter {

    private Context context;
    private List<ReviewInfo.UnNormalReviewBean> data;

    public UnReviewRecordAdaper(Context context, List<ReviewInfo.UnNormalReviewBean> data) {
        this.context = context;
        this.data = data;
    }

    @Override
    public int getCount() {
        return data == null ? 0 : data.size();
    }

    @Override
    public ReviewInfo.UnNormalReviewBean getItem(int position) {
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
            convertView = LayoutInflater.from(context).inflate(R.layout.un_review_record_list_item, parent, false);
            holder = new ViewHolder();
            holder.date = (TextView) convertView.findViewById(R.id.tv_date_un_review);
            holder.status = (TextView) convertView.findViewById(R.id.tv_status_un_review);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        ReviewInfo.UnNormalReviewBean bean = data.get(position);
        holder.date.setText(TimeUtils.getFormatedDateTime("yyyy-MM-dd", bean.getDate()));
        int s = bean.getStatus();
        if (s == 1) {
            holder.status.setText("预约成功");
        } else if (s == 4) {
            holder.status.setText("审核中");
        } else if (s == 5) {
            holder.status.setText("预约失败");
        } else {
            holder.status.setText("");
        }
        return convertView;
    }

    static class ViewHolder {
        TextView date;
        TextView status;
    }
}
