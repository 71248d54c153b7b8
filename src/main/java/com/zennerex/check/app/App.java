/*
 * Sets up process-wide state once at start-up: a static handle to the application, the login
 * preferences, the date at launch, the Universal Image Loader and two shared display option sets,
 * then the share library. Every value is a public static that other classes read directly, so none
 * of them is valid until onCreate has run.
 */
package com.zennerex.check.app;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.umeng.socialize.UMShareAPI;
import com.zennerex.check.R;
import com.zennerex.check.utils.DisplayUtils;

import java.util.Calendar;

/**
 * The application: global context, the stored login, today's date and the image options.
 */
public class App extends Application {

    /**
     * Assigned in onCreate, so getApplication returns null before the application has been
     * created.
     */
    private static App instance;

    /** The logged-in user's stored profile (see StartActivity for the keys). */
    public static SharedPreferences loginMessage;

    /** Today's date; month is 0-based. */
    public static int year;
    public static int month;
    public static int day;

    /** Round pictures (avatars). */
    public static DisplayImageOptions yuanxingOptions;
    /** Pictures with rounded corners. */
    public static DisplayImageOptions yuantuOptions;

    public static Context getApplication() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // MODE_PRIVATE limits the file to this app, and every class reads and writes the login
        // through this one static reference.
        loginMessage = getSharedPreferences("loginMessage", Context.MODE_PRIVATE);

        Calendar calendar = Calendar.getInstance();
        // Read only once, so year, month and day keep the launch date if the process stays alive
        // past midnight.
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);

        // The loader has to be initialised before any displayImage call that uses the option sets
        // below, and this uses the library's default configuration.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        // The same placeholder covers loading, an empty URI and a failed load, and the result is
        // cached in memory and on disk; CircleBitmapDisplayer crops it to a circle.
        yuanxingOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.img_default)
                .showImageForEmptyUri(R.mipmap.img_default)
                .showImageOnFail(R.mipmap.img_default)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(new CircleBitmapDisplayer())
                .build();
        // The corner radius is 5 dp converted to pixels by DisplayUtils.dp2px, so the rounding
        // looks the same on screens of different density.
        yuantuOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.img_default)
                .showImageForEmptyUri(R.mipmap.img_default)
                .showImageOnFail(R.mipmap.img_default)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(new RoundedBitmapDisplayer(DisplayUtils.dp2px(this, 5)))
                .build();

        // start-up of the share library
        UMShareAPI.get(this);
    }
}
