/*
 * Main container screen: a radio group switches between three fragments in one frame, keeping each
 * one alive and hiding the others. On creation it registers the user with JPush under the user ID
 * as alias. It also listens for in-process push-message broadcasts, which it turns into EventBus
 * events, and schedules an update check after three seconds. Each resume re-checks runtime
 * permissions on Android 6.0 and later, closing the screen if the permission screen reports
 * denial. Back must be pressed twice within two seconds to leave.
 */
package com.zennerex.check.ui.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.IdRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.zennerex.check.R;
import com.zennerex.check.base.BaseActivity;
import com.zennerex.check.base.BaseFragment;
import com.zennerex.check.model.Event;
import com.zennerex.check.network.myokhttp.MyOkHttp;
import com.zennerex.check.ui.fragment.HomeFrg;
import com.zennerex.check.ui.fragment.MyFrg;
import com.zennerex.check.ui.fragment.NewsFrg;
import com.zennerex.check.utils.PermissionsChecker;
import com.zennerex.check.utils.PhotoSelectUtils;
import com.zennerex.check.utils.ToastUtils;
import com.zennerex.check.utils.UpdateManager;
import com.zennerex.check.utils.UserInfoManager;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements BaseFragment.IFragmentListener, RadioGroup.OnCheckedChangeListener {
    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * The fragment currently shown; switchPage hides it before showing or adding the next one. It
     * becomes null only if creating a fragment fails.
     */
    private Fragment cacheFragment;
    private RadioGroup radioGroup;
    /**
     * True during the two seconds after a first back press; a second press in that window finishes
     * the activity.
     */
    private boolean isExit;
    /**
     * Main-thread handler for the delayed update check; onDestroy clears all its callbacks so the
     * check cannot run after the screen is gone.
     */
    private Handler handler = new Handler();
    /**
     * Public and static so other code can tell whether this screen is visible: set true in
     * onResume and false in onPause.
     */
    public static boolean isForeground = false;

    /**
     * The receiver only handles a broadcast with this action, and it reads the payload from the
     * extra named by KEY_EXTRAS.
     */
    public static final String MESSAGE_RECEIVED_ACTION = "COM.ZENNEREX.CHECK.MESSAGE_RECEIVED_ACTION.MAINACTIVITY";
    public static final String KEY_EXTRAS = "extras";

    private MessageReceiver mMessageReceiver;

    private PermissionsChecker mPermissionsChecker;

    /**
     * Checked on each resume; if any one is missing, the permission screen is opened.
     */
    static final String[] PERMISSIONS = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO
    };

    /**
     * Request code for the permission screen; onActivityResult uses it to tell that result apart
     * from photo selection results.
     */
    private static final int REQUEST_CODE = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        JPushInterface.setDebugMode(false);
        JPushInterface.init(this);
        // The alias is the user ID as a string, so user info must be loaded before this screen
        // opens; no tags are set.
        JPushInterface.setAliasAndTags(this, String.valueOf(UserInfoManager.getInstance().getUserInfo().getUserId()), null, null);

        initView();
        initData();
    }

    private PhotoSelectUtils photoSelectUtils;

    private TextView tv_main;

    private void initView() {
        radioGroup = findViewById(R.id.rg_main);

        // The home fragment is added under HomeFrg.TAG, so switchPage later finds it by that tag
        // and shows it instead of creating a second one.
        cacheFragment = new HomeFrg();
        getSupportFragmentManager().beginTransaction()
                .add(R.id.fl_main, cacheFragment, HomeFrg.TAG)
                .commit();

        radioGroup.setOnCheckedChangeListener(this);
    }

    private void initData() {
        registerMessageReceiver();

        mPermissionsChecker = new PermissionsChecker(this);

        // Its finish callback does nothing here; the object is kept so onActivityResult can pass
        // results to it.
        photoSelectUtils = new PhotoSelectUtils(this, new PhotoSelectUtils.PhotoSelectListener() {
            @Override
            public void onFinish(File outputFile, Uri outputUri) {

            }
        }, true);

        // The update check runs 3000 ms after startup.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkUpdate();
            }
        }, 3000);
    }

    private void checkUpdate() {
        UpdateManager manager = new UpdateManager(this);
        manager.checkUpdate();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {

        // Any other checked ID changes nothing.
        switch (checkedId) {
            case R.id.rb_homeFrg:
                switchPage(HomeFrg.TAG, HomeFrg.class);
                break;
            case R.id.rb_newsFrg:
                switchPage(NewsFrg.TAG, NewsFrg.class);
                break;
            case R.id.rb_myFrg:
                switchPage(MyFrg.TAG, MyFrg.class);
                break;
        }
    }

    /**
     * Example: switching from home to news the first time hides home, finds no fragment tagged for
     * news, builds one through its public no-argument constructor and adds it. Going back then
     * hides news and shows the existing home. If reflection fails, the exception is only printed
     * and cacheFragment stays null. The commit then just hides the old page, and the next switch
     * has nothing to hide.
     */
    public void switchPage(String tag, Class<? extends Fragment> fragmentClass) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        if (cacheFragment != null) {
            transaction.hide(cacheFragment);
        }

        cacheFragment = fm.findFragmentByTag(tag);
        if (cacheFragment != null) {
            transaction.show(cacheFragment);
        } else {
            try {
                cacheFragment = fragmentClass.getConstructor().newInstance();
                transaction.add(R.id.fl_main, cacheFragment, tag);
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        transaction.commit();
    }

    @Override
    public void setCallBackClick(int viewId, Bundle b) {

    }

    public class MessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Parses the extras string as JSON and maps type "0" to an Event(1) and type "1" to an
            // Event(7) on the default EventBus. Other types, or JSON that fails to parse, post
            // nothing.
            if (MESSAGE_RECEIVED_ACTION.equals(intent.getAction())) {
                String extras = intent.getStringExtra(KEY_EXTRAS);
                try {
                    JSONObject jsonObject = new JSONObject(extras);
                    if ("0".equals(jsonObject.optString("type"))) {
                        EventBus.getDefault().post(new Event(1));
                    } else if ("1".equals(jsonObject.optString("type"))) {
                        EventBus.getDefault().post(new Event(7));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void registerMessageReceiver() {
        mMessageReceiver = new MessageReceiver();
        IntentFilter filter = new IntentFilter();
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        filter.addAction(MESSAGE_RECEIVED_ACTION);
        // Registered with LocalBroadcastManager, so only broadcasts sent through
        // LocalBroadcastManager inside this app reach it; onDestroy unregisters the same instance.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, filter);
    }

    @Override
    protected void onResume() {
        isForeground = true;
        super.onResume();
        MobclickAgent.onResume(this);

        // Runtime permissions exist only from API 23. Because this runs on every resume, returning
        // from the permission screen triggers the check again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (mPermissionsChecker.lacksPermissions(PERMISSIONS)) {
                startPermissionsActivity();
            }
        }
    }

    private void startPermissionsActivity() {
        PermissionsActivity.startActivityForResult(this, REQUEST_CODE, PERMISSIONS);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A denial from the permission screen closes this activity. Every other result, including
        // other result codes for request code 0, goes to photo selection.
        if (requestCode == REQUEST_CODE && resultCode == PermissionsActivity.PERMISSIONS_DENIED) {
            finish();
        } else {
            photoSelectUtils.attachToActivityForResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onPause() {
        isForeground = false;
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        MyOkHttp.getInstance().cancel(this);
        handler.removeCallbacksAndMessages(null);
        // This matches registerMessageReceiver and stops broadcasts from reaching a destroyed
        // activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // First press: set the flag, show the hint and consume the key. A Timer thread clears
            // the flag after 2000 ms and then cancels itself.
            if (!isExit) {
                isExit = true;
                ToastUtils.makeToastShort("再按一次退出");
                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        isExit = false;
                        timer.cancel();
                    }
                }, 2000);
                return true;
            } else {
                // Second press within the window: finish, after which the key still goes on to the
                // default handling below.
                finish();
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
