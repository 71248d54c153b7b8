/*
 * Binds each regular appointment, a ReviewInfo.NormalReviewBean, to a review_record_list_item row
 * that shows only its date as yyyy-MM-dd, while BaseAdapterEnhance handles inflating rows and
 * caching their views.
 */
package com.zennerex.check.adapter;

import android.content.Context;
import android.widget.TextView;

import com.zennerex.check.R;
import com.zennerex.check.model.ReviewInfo;
import com.zennerex.check.utils.TimeUtils;

import java.util.List;

/**
 * Rows of the regular review appointments: the appointment date.
 */
public class ReviewRecordAdapter extends BaseAdapterEnhance<ReviewInfo.NormalReviewBean> {

    public ReviewRecordAdapter(Context context, List<ReviewInfo.NormalReviewBean> data) {
        super(context, R.layout.review_record_list_item, data);
    }

    @Override
    public void bindData(int position, ViewHolder holder, ReviewInfo.NormalReviewBean data) {
        TextView tv_date = (TextView) holder.getView(R.id.tv_date_review_record);
        // getDate is in seconds, like every date in ReviewInfo, and TimeUtils formats it for
        // display.
        tv_date.setText(TimeUtils.getFormattedDateTime("yyyy-MM-dd", data.getDate()));
    }
}
