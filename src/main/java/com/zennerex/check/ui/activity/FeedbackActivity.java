/*
 * Feedback screen: the user types up to 50 characters, a live counter shows the length, and the
 * submit button posts the text with the user's ID to the server. A TextWatcher keeps the counter
 * in step and trims input past the limit. Submission shows a loading dialog that both response
 * paths dismiss. A successful reply clears the text box, which also resets the counter through the
 * watcher.
 */
package com.zennerex.check.ui.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zennerex.check.R;
import com.zennerex.check.base.BaseActivity;
import com.zennerex.check.network.myokhttp.MyOkHttp;
import com.zennerex.check.network.myokhttp.response.JsonResponseHandler;
import com.zennerex.check.ui.view.TitleBar;
import com.zennerex.check.utils.LoadingDialogUtils;
import com.zennerex.check.utils.LogUtils;
import com.zennerex.check.utils.ToastUtils;
import com.zennerex.check.utils.UserInfoManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FeedbackActivity extends BaseActivity {
    private static final String TAG = FeedbackActivity.class.getSimpleName();

    private TitleBar titleBar;
    private EditText editText;
    private TextView textView;
    private Button button;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        initView();
    }

    private void initView() {
        titleBar = findViewById(R.id.titleBar_feedback);
        titleBar.setTvTitle("意见反馈", null);
        titleBar.setRbLeft(R.mipmap.ic_back, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        }, "");

        editText = findViewById(R.id.feedback_ed);
        editText.addTextChangedListener(textWatcher);

        textView = findViewById(R.id.count_txt);
        // The starting value matches an empty box; after that the watcher rewrites it on each
        // edit.
        textView.setText("0/50");

        button = findViewById(R.id.feedback_submit_btn);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // TextUtils.isEmpty only checks for zero length, so text made only of spaces is
                // still submitted.
                if (!TextUtils.isEmpty(editText.getText().toString())) {
                    submit();
                } else {
                    ToastUtils.makeToastShort("输入内容不能为空");
                }
            }
        });
    }

    /**
     * This is a field initializer, so it already exists when initView attaches it to the edit box
     * during onCreate.
     */
    TextWatcher textWatcher = new TextWatcher() {
        private int editStart;
        private int editEnd;
        private CharSequence temp;

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Keeps the changed text so afterTextChanged can measure it; onTextChanged always runs
            // before afterTextChanged for the same edit.
            temp = s;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            editStart = editText.getSelectionStart();
            editEnd = editText.getSelectionEnd();
            textView.setText(temp.length() + "/50");
            // Past 50 characters, the range from one before the selection start to the selection
            // end is removed, which with a plain cursor is the character just typed. For example,
            // typing a 51st character at position 20 leaves start and end at 21, so delete(20, 21)
            // brings the length back to 50. The text is then set again and the cursor is moved to
            // the saved start.
            if (temp.length() > 50) {
                ToastUtils.makeToastShort("输入的字数已经超过了限制！");
                s.delete(editStart - 1, editEnd);
                int tempSelection = editStart;
                editText.setText(s);
                editText.setSelection(tempSelection);
            }
        }
    };

    private void submit() {
        LoadingDialogUtils.showProgress(FeedbackActivity.this, "正在加载");

        Map<String, String> params = new HashMap<>();
        // Needs user info already loaded; the numeric ID is sent as a string field alongside the
        // feedback text.
        params.put("userId", String.valueOf(UserInfoManager.getInstance().getUserInfo().getUserId()));
        params.put("feedbackContent", editText.getText().toString());

        MyOkHttp.getInstance().post(this, "http://api.example:88/app2/patient/feedback.shtml", params, new JsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                LogUtils.v(TAG, statusCode + " " + response);
                try {
                    // A status of "0" in the reply means success; any other value, including a
                    // missing field, shows the failure toast.
                    if ("0".equals(response.optString("status"))) {
                        ToastUtils.makeToastShort("提交成功");
                        editText.setText("");
                    } else {
                        ToastUtils.makeToastShort("提交失败");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Dismissed in finally so the dialog closes even if handling the reply throws.
                    LoadingDialogUtils.dismiss();
                }
            }

            @Override
            public void onFailure(int statusCode, String error_msg) {
                LogUtils.v(TAG, statusCode + " " + error_msg);
                LoadingDialogUtils.dismiss();
                ToastUtils.makeToastShort("数据加载错误，请查看网络");
            }
        });
    }
}
