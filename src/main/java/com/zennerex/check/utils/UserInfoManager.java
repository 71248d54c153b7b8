/*
 * Lazily created single holder for the current UserInfo, shared through getInstance; getUserInfo
 * returns null until setUserInfo is called.
 */
package com.zennerex.check.utils;

import com.zennerex.check.model.UserInfo;

public class UserInfoManager {

    private UserInfo userInfo;
    private static UserInfoManager userInfoManager;

    public static UserInfoManager getInstance() {

        if (userInfoManager == null) {
            userInfoManager = new UserInfoManager();
        }
        return userInfoManager;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

}
