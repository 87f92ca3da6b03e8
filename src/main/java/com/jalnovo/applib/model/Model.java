/*
 * Declares paired save and get operations for each persisted user value; every save's boolean
 * reports whether the value was stored, and Helper updates its cached copy only on true.
 */
package com.jalnovo.applib.model;

/**
 * 数据模型抽象类.
 */
public abstract class Model {
    //begin for login

    /**
     * 设置当前登录的HTA id.
     */
    public abstract boolean saveHTAId(String htaId);

    /**
     * 获取当前登录的id.
     */
    public abstract String getHTAId();

    /**
     * 保存密码
     */
    public abstract boolean savePassword(String pwd);

    /**
     * Helper.isLogined treats any non-null result as a saved password, so an implementation may
     * return a marker instead of the password.
     */
    public abstract String getPwd();

    public abstract boolean saveToken(String token);

    public abstract String getToken();

    public abstract boolean saveUserType(String type);

    /**
     * Must return a decimal integer string, because Helper.getUserType passes it to
     * Integer.parseInt.
     */
    public abstract String getUserType();

    public abstract boolean saveUserNickName(String nick);

    public abstract String getUserNick();

    public abstract boolean saveShareCode(String code);

    public abstract String getShareCode();

    public abstract boolean saveUserMobile(String mobile);

    public abstract String getUserMobile();

    public abstract boolean saveUserGender(String gender);

    public abstract String getUserGender();

    public abstract boolean saveUserAge(String age);

    public abstract String getUserAge();

    public abstract boolean saveUserBrand(String brand);

    public abstract String getUserBrand();

    public abstract boolean saveUserIDNumber(String number);

    public abstract String getUserIDNumber();

    public abstract boolean saveUserInfo(String info);

    public abstract String getUserInfo();

    /**
     * Unlike the string-typed values, status is an int, so its getter cannot signal an unsaved
     * value with null.
     */
    public abstract boolean saveUserRegStatus(int status);

    public abstract int getUserRegStatus();

    public abstract boolean saveUserLocalPhoto(String url);

    public abstract String getUserLocalPhoto();

    public abstract boolean saveUserRemotePhoto(String url);

    public abstract String getUserRemotePhoto();

    public abstract boolean saveUserAlipay(Boolean pay);

    public abstract Boolean getUserAlipay();

    public abstract boolean saveUserBank(Boolean bank);

    public abstract Boolean getUserBank();

    /**
     * The version uses a boxed Float, which DefaultModel unboxes when saving.
     */
    public abstract boolean saveCurrentVersion(Float version);

    public abstract Float getCurrentVersion();
}
