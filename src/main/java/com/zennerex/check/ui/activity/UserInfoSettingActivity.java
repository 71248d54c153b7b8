/*
 * Shows the signed-in user's avatar, name, birthday, sex and phone from UserInfoManager, and lets
 * the user change every one of them except the name. Each editable row opens a picker, popup or
 * photo chooser. A confirmed value that differs from the current one goes to one of four server
 * calls. When the server reports success, the new value is written to the App.loginMessage
 * preferences, to the in-memory user info and to the screen. Photo choice goes through the event
 * bus: the avatar sheet is given codes 5 and 6, and onDataSynEvent turns those codes into
 * PhotoSelectUtils calls, whose finish callback starts the upload.
 */
package com.zennerex.check.ui.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zennerex.check.R;
import com.zennerex.check.app.App;
import com.zennerex.check.base.BaseActivity;
import com.zennerex.check.model.Event;
import com.zennerex.check.network.myokhttp.MyOkHttp;
import com.zennerex.check.network.myokhttp.response.JsonResponseHandler;
import com.zennerex.check.ui.view.TitleBar;
import com.zennerex.check.ui.view.UploadPhotoView;
import com.zennerex.check.ui.view.pickaddress.DatePickerDialog;
import com.zennerex.check.utils.LoadingDialogUtils;
import com.zennerex.check.utils.LogUtils;
import com.zennerex.check.utils.PhotoSelectUtils;
import com.zennerex.check.utils.PopupUtils;
import com.zennerex.check.utils.TimeUtils;
import com.zennerex.check.utils.ToastUtils;
import com.zennerex.check.utils.UserInfoManager;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * 用户信息
 */
public class UserInfoSettingActivity extends BaseActivity {

    private static final String TAG = UserInfoSettingActivity.class.getSimpleName();
    private TitleBar titleBar;
    private RelativeLayout headImageLayout;
    private RelativeLayout nameLayout;
    private RelativeLayout birthdayLayout;
    private RelativeLayout sexLayout;
    private RelativeLayout phoneLayout;

    private ImageView headImg;
    private TextView nameTv;
    private TextView birthdayTv;
    private TextView sexTv;
    private TextView phoneTv;

    /**
     * Popup shared by the sex and phone rows. Each click on either row replaces it with a new
     * instance, and the cancel and confirm listeners dismiss whichever instance was created last.
     */
    private PopupUtils popUserInfo;
    /**
     * Pending sex choice, either "1" (male) or "2" (female). It is set when the sex popup opens,
     * updated by the popup's radio group and read by its confirm button.
     */
    private String sex;
    /**
     * Built in initData, so onActivityResult and onDataSynEvent both depend on initData having run
     * first.
     */
    private PhotoSelectUtils photoSelectUtils;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info_setting);
        // Registered here and unregistered in onDestroy, so photo events reach onDataSynEvent only
        // while this screen exists.
        EventBus.getDefault().register(this);
        initView();
        initData();
    }

    private void initView() {
        titleBar = findViewById(R.id.titleBar_user_info_setting);
        headImageLayout = findViewById(R.id.user_head_img_Layout);
        nameLayout = findViewById(R.id.name_layout);
        birthdayLayout = findViewById(R.id.user_birthday_layout);
        sexLayout = findViewById(R.id.user_sex_layout);
        phoneLayout = findViewById(R.id.user_phone_num_layout);

        headImg = findViewById(R.id.img_user);
        nameTv = findViewById(R.id.user_name);
        birthdayTv = findViewById(R.id.user_birthday);
        sexTv = findViewById(R.id.user_sex);
        phoneTv = findViewById(R.id.user_phone_num);
    }

    private void initData() {
        titleBar.setRbLeft(R.mipmap.ic_back, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        }, "");
        titleBar.setTvTitle("个人信息", null);


        // The avatar uses App.yuanxingOptions; the upload callback reuses the same options, so a
        // new image renders the same way.
        ImageLoader.getInstance().displayImage(UserInfoManager.getInstance().getUserInfo().getHeadImage(), headImg, App.yuanxingOptions);
        nameTv.setText(UserInfoManager.getInstance().getUserInfo().getUsername());
        // A stored birthday of 0 means unset and shows "请设置". Any other value is formatted with
        // the pattern "yyyy年MM月dd日".
        long time = UserInfoManager.getInstance().getUserInfo().getBirthday();
        birthdayTv.setText(time == 0 ?  "请设置" : TimeUtils.getFormattedDateTime("yyyy年MM月dd日", time));
        // Sex codes are 1 for male and 2 for female. Any other value, including 0, shows "未设置".
        int userSex = UserInfoManager.getInstance().getUserInfo().getSex();
        if (userSex == 1) {
            sexTv.setText("男");
        } else if (userSex == 2) {
            sexTv.setText("女");
        } else {
            sexTv.setText("未设置");
        }
        phoneTv.setText(UserInfoManager.getInstance().getUserInfo().getMobile());

        // The finish callback links photo selection to the upload; the output Uri is not used.
        photoSelectUtils = new PhotoSelectUtils(this, new PhotoSelectUtils.PhotoSelectListener() {
            @Override
            public void onFinish(File outputFile, Uri outputUri) {
                uploadHeadImg(outputFile);
            }
        }, true);

        //头像
        headImageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 5: take photo, 6: select photo
                UploadPhotoView uploadPhotoView = new UploadPhotoView(UserInfoSettingActivity.this, (byte) 5,
                        (byte) 6);
                // The sheet and both popups are anchored on the root view of the content area.
                View rootView = findViewById(android.R.id.content).getRootView();
                uploadPhotoView.setTitle("请选择图片");
                uploadPhotoView.showUploadPhotoView(rootView);
            }
        });

        //生日
        birthdayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final DatePickerDialog datePickerDialog = new DatePickerDialog(UserInfoSettingActivity.this);
                datePickerDialog.setDialogMode(0);
                datePickerDialog.show();
                // The dialog stays open when the picked date matches the stored one, so the user
                // can pick again. It closes only once a change request has been sent.
                datePickerDialog.setDatePickListener(new DatePickerDialog.OnDatePickListener() {
                    @Override
                    public void onClick(String year, String month, String day) {
                        // Plain concatenation, sent to the server as is. For example, "1990", "05"
                        // and "20" give "1990年05月20日".
                        String date = year + "年" + month + "月" + day + "日";
                        // The pick is compared with the stored birthday formatted as "yyyy年MM月d日".
                        // A match only shows a toast, and no request is made.
                        if (date.equals(TimeUtils.getFormattedDateTime("yyyy年MM月d日", UserInfoManager.getInstance()
                                .getUserInfo().getBirthday()))) {
                            ToastUtils.makeToastShort("和原生日相同");
                        } else {
                            setBirthday(date);
                            datePickerDialog.dismiss();
                        }
                    }
                });

            }
        });
        // 性别
        sexLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh view is inflated on every click, so all listeners below are attached
                // anew each time.
                View view = LayoutInflater.from(UserInfoSettingActivity.this).inflate(R.layout
                        .user_sex_setting, null);
                popUserInfo = new PopupUtils(UserInfoSettingActivity.this, view);
                popUserInfo.show(findViewById(android.R.id.content).getRootView(),
                        2);

                RadioGroup radioGroup = view.findViewById(R.id.sex_rg);
                final RadioButton male = view.findViewById(R.id.male);
                final RadioButton female = view.findViewById(R.id.female);

                // The listener is attached before the preselection below, so radioGroup.check also
                // passes through it and keeps sex in step.
                radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                        if (male.getId() == checkedId) {
                            sex = "1";
                        }
                        if (female.getId() == checkedId) {
                            sex = "2";
                        }

                    }
                });
                view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popUserInfo.dismiss();
                    }
                });
                view.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The choice is compared with the stored int as a string. For example,
                        // stored 2 and chosen "2" shows a toast and the popup stays open. Stored 0
                        // with the default "1" differs, so the request is sent.
                        if (sex.equals(String.valueOf(UserInfoManager.getInstance().getUserInfo().getSex()))) {
                            ToastUtils.makeToastShort("和原性别相同");
                        } else {
                            popUserInfo.dismiss();
                            setSex(sex);
                        }
                    }
                });

                // Preselection: a stored 2 selects female, and every other value (1, 0 or unset)
                // selects male.
                int userSex = UserInfoManager.getInstance().getUserInfo().getSex();
                if (userSex == 2) {
                    sex = "2";
                    radioGroup.check(female.getId());
                } else {
                    sex = "1";
                    radioGroup.check(male.getId());
                }

            }
        });
        //手机号码
        phoneLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View view = LayoutInflater.from(UserInfoSettingActivity.this).inflate(R.layout
                        .user_phone_num_setting, null);
                popUserInfo = new PopupUtils(UserInfoSettingActivity.this, view);
                popUserInfo.show(findViewById(android.R.id.content).getRootView(),
                        2);
                final EditText phone = view.findViewById(R.id.input_birthday);

                view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popUserInfo.dismiss();
                    }
                });
                view.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The number must be non-empty and pass isMobile. If it equals the current
                        // number, a toast appears and the popup stays open; otherwise the popup
                        // closes and the change request is sent.
                        if (!TextUtils.isEmpty(phone.getText().toString()) && isMobile(phone.getText().toString
                                ())) {
                            if (phone.getText().toString().equals(UserInfoManager.getInstance().getUserInfo()
                                    .getMobile())) {
                                ToastUtils.makeToastShort("和原手机号码相同");
                            } else {
                                popUserInfo.dismiss();
                                setPhoneNum(phone.getText().toString());
                            }

                        } else {
                            ToastUtils.makeToastShort("请输入正确的手机号");
                        }

                    }
                });

            }
        });
    }

    /**
     * Sends the chosen image as a multipart upload together with userId and phoneNumber. A loading
     * dialog is shown first; the success path closes it in the finally block and the failure path
     * closes it directly.
     */
    private void uploadHeadImg(File imageFile) {
        LoadingDialogUtils.showProgress(UserInfoSettingActivity.this, "正在上传");
        Map<String, String> stringParams = new HashMap<>();
        stringParams.put("userId", String.valueOf(UserInfoManager.getInstance().getUserInfo().getUserId()));
        stringParams.put("phoneNumber", UserInfoManager.getInstance().getUserInfo().getMobile());
        Map<String, File> fileParams = new HashMap<>();
        // If the file does not exist, the request is still sent, carrying only the string fields.
        if (imageFile.exists()) {
            fileParams.put("file", imageFile);
        }

        MyOkHttp.getInstance().upload(this, "http://api.example:88/app2/patient/uploadHeadImage.shtml", stringParams, fileParams, new JsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                LogUtils.v(TAG, statusCode + " " + response);
                try {
                    // The status is read as a string, and only "0" counts as success. A success
                    // with an empty headImage leaves everything unchanged and shows no toast.
                    if ("0".equals(response.optString("status"))) {
                        final String url = response.optString("headImage");
                        if (!TextUtils.isEmpty(url)) {
                            ImageLoader.getInstance().displayImage(url, headImg, App.yuanxingOptions);
                            // 共享首选项保存头像地址
                            SharedPreferences.Editor editor = App.loginMessage.edit();
                            editor.putString("headImage", url);
                            editor.commit();
                            UserInfoManager.getInstance().getUserInfo().setHeadImage(url);
                            ToastUtils.makeToastShort("头像修改成功");
                            // Posts the new URL on the bus with type 8. This activity's own
                            // subscriber handles only 5 and 6, so it ignores this event.
                            EventBus.getDefault().post(new Event(8, url));
                        }
                    } else {
                        ToastUtils.makeToastShort("上传失败失败,请查看网络");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    LoadingDialogUtils.dismiss();
                }

            }

            @Override
            public void onFailure(int statusCode, String error_msg) {

                // A failed upload gives no toast; it only closes the loading dialog.
                LoadingDialogUtils.dismiss();

            }
        });

    }

    /**
     * Sends the picked date string. On success, it stores and shows the birthday value the server
     * returns, not the string that was sent.
     */
    private void setBirthday(final String date) {
        Map<String, String> params = new HashMap<>();
        params.put("userId", String.valueOf(UserInfoManager.getInstance().getUserInfo().getUserId()));
        params.put("birthday", date);
        MyOkHttp.getInstance().post(this, "http://api.example:88/app2/patient/changeBirthday.shtml", params, new JsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                LogUtils.v(TAG, statusCode + " " + response);
                // A default of -1 makes a missing or non-numeric status count as a failure.
                int status = response.optInt("status", -1);
                if (status == 0) {
                    long birthday = response.optLong("birthday");
                    // The returned value is reformatted with the same pattern that initData uses
                    // for display.
                    String date = TimeUtils.getFormattedDateTime("yyyy年MM月dd日", birthday);
                    SharedPreferences.Editor editor = App.loginMessage.edit();
                    editor.putLong("birthday", birthday);
                    editor.commit();
                    UserInfoManager.getInstance().getUserInfo().setBirthday(birthday);
                    birthdayTv.setText(date);
                    ToastUtils.makeToastShort("生日修改成功");
                } else {
                    ToastUtils.makeToastShort("生日修改失败");
                }
            }

            @Override
            public void onFailure(int statusCode, String error_msg) {
                LogUtils.v(TAG, statusCode + " " + error_msg);
                ToastUtils.makeToastShort("生日修改失败，请检查网络");
            }
        });
    }

    /**
     * The parameter shadows the sex field. It is the string "1" or "2" chosen in the popup.
     */
    private void setSex(final String sex) {
        Map<String, String> params = new HashMap<>();
        params.put("userId", String.valueOf(UserInfoManager.getInstance().getUserInfo().getUserId()));
        params.put("sex", sex);
        MyOkHttp.getInstance().post(this, "http://api.example:88/app2/patient/changeSex.shtml", params, new JsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                LogUtils.v(TAG, statusCode + " " + response);
                int status = response.optInt("status", -1);
                if (status == 0) {
                    // 修改成功,保存到共享首选项
                    int sex = response.optInt("sex");
                    SharedPreferences.Editor editor = App.loginMessage.edit();
                    editor.putInt("sex", sex);
                    editor.commit();
                    UserInfoManager.getInstance().getUserInfo().setSex(sex);
                    // This display maps 1 to "男" and every other value to "女", without the "未设置"
                    // case that initData has.
                    sexTv.setText(sex == 1 ? "男" : "女");
                    ToastUtils.makeToastShort("性别修改成功");
                } else {
                    ToastUtils.makeToastShort("性别修改失败");
                }
            }

            @Override
            public void onFailure(int statusCode, String error_msg) {
                LogUtils.v(TAG, statusCode + " " + error_msg);
                ToastUtils.makeToastShort("性别修改失败，请检查网络");
            }
        });
    }

    /**
     * Changes the account's phone number. On success, it closes every open activity and opens
     * LoginActivity.
     */
    private void setPhoneNum(final String phoneNum) {
        Map<String, String> params = new HashMap<>();
        params.put("userId", String.valueOf(UserInfoManager.getInstance().getUserInfo().getUserId()));
        params.put("phoneNumber", phoneNum);
        MyOkHttp.getInstance().post(this, "http://api.example:88/app2/patient/changePhoneNumber.shtml", params, new JsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                LogUtils.v(TAG, statusCode + " " + response);
                int status = response.optInt("status", -1);
                if (status == 0) {
                    String phone = response.optString("phoneNumber");
                    SharedPreferences.Editor editor = App.loginMessage.edit();
                    editor.putString("mobile", phone);
                    // Along with the new mobile number, the stored userId is set to -1 before the
                    // app moves to the login screen.
                    editor.putInt("userId", -1);
                    editor.commit();
                    UserInfoManager.getInstance().getUserInfo().setMobile(phone);
                    ToastUtils.makeToastShort("电话号码修改成功");
                    // Runs only after the preferences commit, so the login screen opens with the
                    // new number and the userId of -1 already saved.
                    BaseActivity.finishAllActivity();
                    Intent exitIntent = new Intent(UserInfoSettingActivity.this, LoginActivity.class);
                    startActivity(exitIntent);
                } else {
                    ToastUtils.makeToastShort("电话号码修改失败");
                }
            }

            @Override
            public void onFailure(int statusCode, String error_msg) {
                LogUtils.v(TAG, statusCode + " " + error_msg);
                ToastUtils.makeToastShort("电话号码修改失败，请检查网络");
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards camera and gallery results so PhotoSelectUtils can produce its file and call
        // onFinish, which starts uploadHeadImg.
        photoSelectUtils.attachToActivityForResult(requestCode, resultCode, data);

    }

    /**
     * Runs on the main thread because takePhoto and selectPhoto start UI work. Event types other
     * than 5 and 6 are ignored here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDataSynEvent(Event event) {
        switch (event.getEventType()) {
            case 5:

                photoSelectUtils.takePhoto();
                break;
            case 6:

                photoSelectUtils.selectPhoto();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Accepts exactly 11 characters: "1", then a digit from 3 to 9, then nine more digits, because
     * matches() must cover the whole string. "13812345678" passes, while "12812345678" and the
     * 10-digit "1381234567" fail. A null or empty input returns false before any matching.
     */
    public static boolean isMobile(String number) {
        String regex = "[1][3-9]\\d{9}";
        if (TextUtils.isEmpty(number)) {
            return false;
        } else {
            return number.matches(regex);
        }
    }
}
