package com.zennerex.check.adapter;

import android.content.Context;
import android.widget.TextView;

import com.zennerex.check.R;
import com.zennerex.check.model.MyReviewInfo;
import com.zennerex.check.utils.TimeUtils;

import java.util.List;

/**
 * Rows of the review records: the review date and the two eyes' degrees.
 */
public class MyReviewAdapter extends BaseAdapterEnhance<MyReviewInfo> {

    public MyReviewAdapter(Context context, List<MyReviewInfo> data) {
        super(context, R.layout.my_review_list_item, data);
    }

    @Override
    public void bindData(int position, ViewHolder holder, MyReviewInfo data) {
        TextView tv_date = (TextView) holder.getView(R.id.tv_date_my_review);
        // reviewDate is in seconds; TimeUtils turns it into a date.
        tv_date.setText(TimeUtils.getFormattedDateTime("yyyy-MM-dd", data.getReviewDate()));
        TextView tv_left = (TextView) holder.getView(R.id.tv_left_my_review);
        tv_left.setText("左眼：" + data.getLeftEyeDegree());
        TextView tv_right = (TextView) holder.getView(R.id.tv_right_my_review);
        tv_right.setText("右眼：" + data.getRightEyeDegree());
    }
}
