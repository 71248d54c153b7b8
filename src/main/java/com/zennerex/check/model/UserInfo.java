/*
 * A plain bean with no logic that holds the logged-in user's profile. Eleven fields have both a
 * getter and a setter. yzm, openid, isSetBianhao and isSetEquipment have only setters, so values
 * can be written into the object but this class never reads them back.
 */
package com.zennerex.check.model;

/**
 * The logged-in user's profile, kept by UserInfoManager and stored in App.loginMessage.
 */
public class UserInfo {

    /**
     * 0 until it is set, and it is an int, so an id that arrives as a string must be parsed before
     * calling setUserId.
     */
    private int userId;
    private String bianhao;
    private String jiankongyiId;
    private String headImage;
    private String mobile;
    private String username;
    private int sex; // 1 male, 2 female
    private String lensType;
    private long birthday; // seconds
    private String ypdname;
    private String ypdtel;
    private String yzm;
    private String openid;
    private int isSetBianhao;
    private int isSetEquipment;

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getBianhao() {
        return bianhao;
    }

    public void setBianhao(String bianhao) {
        this.bianhao = bianhao;
    }

    public String getJiankongyiId() {
        return jiankongyiId;
    }

    public void setJiankongyiId(String jiankongyiId) {
        this.jiankongyiId = jiankongyiId;
    }

    public String getHeadImage() {
        return headImage;
    }

    public void setHeadImage(String headImage) {
        this.headImage = headImage;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * Returns 0 when the value was never set, which is neither coded value, so callers should
     * treat 0 as unknown.
     */
    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public String getLensType() {
        return lensType;
    }

    public void setLensType(String lensType) {
        this.lensType = lensType;
    }

    /**
     * In seconds, so multiply by 1000 before building a Date or Calendar; 0 means it was never
     * set.
     */
    public long getBirthday() {
        return birthday;
    }

    public void setBirthday(long birthday) {
        this.birthday = birthday;
    }

    public String getYpdname() {
        return ypdname;
    }

    public void setYpdname(String ypdname) {
        this.ypdname = ypdname;
    }

    public String getYpdtel() {
        return ypdtel;
    }

    public void setYpdtel(String ypdtel) {
        this.ypdtel = ypdtel;
    }

    public void setYzm(String yzm) {
        this.yzm = yzm;
    }

    public void setOpenid(String openid) {
        this.openid = openid;
    }

    public void setIsSetBianhao(int isSetBianhao) {
        this.isSetBianhao = isSetBianhao;
    }

    public void setIsSetEquipment(int isSetEquipment) {
        this.isSetEquipment = isSetEquipment;
    }
}
