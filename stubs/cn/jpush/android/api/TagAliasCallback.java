/*
 * Stand-in for JPush's cn.jpush.android.api.TagAliasCallback (JPush Android SDK), a library not
 * served here. A plain stand-in with only what the app's code uses.
 */
package cn.jpush.android.api;

import java.util.Set;

/**
 * Told the outcome of JPushInterface.setAliasAndTags; responseCode 0 means success.
 */
public interface TagAliasCallback {
    void gotResult(int responseCode, String alias, Set<String> tags);
}
