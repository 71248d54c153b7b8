/*
 * Stand-in for Umeng share's com.umeng.socialize.bean.SHARE_MEDIA (Umeng social share SDK), a
 * library not served here. A plain stand-in with only the platforms the app shares to.
 */
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    QQ,
    QZONE,
    WEIXIN,
    WEIXIN_CIRCLE
}
