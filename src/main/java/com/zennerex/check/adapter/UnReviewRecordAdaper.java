package com.zennerex.check.adapter;

import android.content.Context;
import android.widget.TextView;

import com.zennerex.check.R;
import com.zennerex.check.model.ReviewInfo;
import com.zennerex.check.utils.TimeUtils;

import java.util.List;

/**
 * Rows of the appointments the user added: the date and the review status (1 success, 4 under
 * review, 5 failed, as on the home screen). Each row can be swiped to delete.
 */
public class UnReviewRecordAdaper extends BaseAdapterEnhance<ReviewInfo.UnNormalReviewBean> {

    public UnReviewRecordAdaper(Context context, List<ReviewInfo.UnNormalReviewBean> data) {
        super(context, R.layout.un_review_record_list_item, data);
    }

    @Override
    public void bindData(int position, ViewHolder holder, ReviewInfo.UnNormalReviewBean bean) {
        ((TextView) holder.getView(R.id.tv_date_un_review)).setText(
                TimeUtils.getFormattedDateTime("yyyy-MM-dd", bean.getDate()));
        TextView status = (TextView) holder.getView(R.id.tv_status_un_review);
        int reviewStatus = bean.getStatus();
        if (reviewStatus == 1) {
            status.setText("预约成功");
        } else if (reviewStatus == 4) {
            status.setText("审核中");
        } else if (reviewStatus == 5) {
            status.setText("预约失败");
        } else {
            status.setText("");
        }
    }
}
