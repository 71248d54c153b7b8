/*
 * Displays one review record that MyReviewActivity passes under the "info" extra: the degree and
 * cornea condition for each eye, plus the advice text. initView looks the views up first, then
 * initData sets up the title bar and fills in the text fields.
 */
package com.zennerex.check.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zennerex.check.R;
import com.zennerex.check.base.BaseActivity;
import com.zennerex.check.model.MyReviewInfo;
import com.zennerex.check.ui.view.TitleBar;

public class MyReviewDetailActivity extends BaseActivity {

    private static final String TAG = MyReviewDetailActivity.class.getSimpleName();
    private TitleBar titleBar;
    private MyReviewInfo info;
    /**
     * leftEye1 and rightEye1 receive the degree values, leftEye2 and rightEye2 receive the cornea
     * conditions, and yizhu receives the advice text, as assigned in initData.
     */
    private TextView leftEye1, leftEye2, rightEye1, rightEye2, yizhu;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_review_detail);
        initView();
        initData();
    }

    private void initView() {
        titleBar = findViewById(R.id.titleBar_my_review_detail);
        leftEye1 = findViewById(R.id.left_eye1);
        leftEye2 = findViewById(R.id.left_eye2);
        rightEye1 = findViewById(R.id.right_eye1);
        rightEye2 = findViewById(R.id.right_eye2);
        yizhu = findViewById(R.id.yizhu_text);
    }

    private void initData() {
        titleBar.setRbLeft(R.mipmap.ic_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        }, "");
        titleBar.setTvTitle("复查详情", null);
        // If the extra is missing, info is null and the text views keep their layout defaults
        // instead of throwing.
        info = (MyReviewInfo) getIntent().getSerializableExtra("info");
        if (info != null) {
            leftEye1.setText(info.getLeftEyeDegree());
            leftEye2.setText(info.getCorneaCondition_left());
            rightEye1.setText(info.getRightEyeDegree());
            rightEye2.setText(info.getCorneaCondition_right());
            yizhu.setText(info.getContentOfAdvice());
        }
    }
}
