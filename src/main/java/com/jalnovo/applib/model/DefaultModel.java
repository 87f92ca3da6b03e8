/*
 * Implements Model by storing each user value under its own key in the app's default
 * SharedPreferences file and reading it back from there on every get, with no in-memory copy.
 * Every save builds an editor, writes one key and calls commit, which writes synchronously and
 * returns whether the change reached storage; Helper uses that boolean to decide whether to update
 * its own field. When nothing was saved, gets return null for strings, 0 for the registration
 * status, false for the two flags and 0f for the version.
 */
package com.jalnovo.applib.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.jalnovo.applib.utils.HTAPreferenceUtils;

/**
 * 默认的数据模型，实现把一些数据项保存在shared preference里.
 */
public class DefaultModel extends Model {
    /**
     * These keys are private to this class and hold the account id and the password marker. All
     * keys share one preferences file with the rest of the app, so a key reused elsewhere with
     * another type would make the typed getter here throw ClassCastException.
     */
    private static final String PREF_USERNAME = "username";
    private static final String PREF_PWD = "pwd";
    /**
     * Used on every call to reach the default preferences; it is the context passed to
     * Helper.onInit.
     */
    protected Context context = null;

    /**
     * Changing any of these key strings leaves values saved under the old key unread, so an
     * updated app would treat them as never saved.
     */
    public static final String CURRENT_TOKEN = "token";
    public static final String USER_TYPE = "type";
    public static final String USER_NICKNAME = "nick";
    public static final String USER_SHARECODE = "code";
    public static final String USER_MOBILE = "mobile";
    public static final String USER_GENDER = "gender";
    public static final String USER_AGE = "age";
    public static final String USER_BRAND = "brand";
    public static final String USER_ID_NUMBER = "number";
    public static final String USER_INFO = "info";
    public static final String USER_REG_STATUS = "status";
    public static final String USER_LOCAL_PHOTO = "localphoto";
    public static final String USER_REMOTE_PHOTO = "remotephoto";
    public static final String USER_ALIPAY = "pay";
    public static final String USER_BANK = "bank";
    public static final String USER_VERSION = "version";

    public DefaultModel(Context ctx) {
        context = ctx;
        // HTAPreferenceUtils is initialised with the same context as soon as the model exists,
        // before any value is read or written here.
        HTAPreferenceUtils.init(context);
    }

    /**
     * 保存HTA ID
     */
    @Override
    public boolean saveHTAId(String htaId) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // putString with null would remove the key, though Helper.setHTAId never passes null.
        return preferences.edit().putString(PREF_USERNAME, htaId).commit();
    }

    @Override
    public String getHTAId() {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_USERNAME, null);
    }

    /**
     * 保存密码: only whether a password was saved is kept (Helper.isLogined checks that); the
     * plain password is never read back, so it is not written to disk.
     */
    @Override
    public boolean savePassword(String pwd) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // A null password removes the key, since putString with null acts as remove, so getPwd and
        // Helper.isLogined go back to the unsaved state; any other value, even an empty one,
        // stores "" as the marker.
        return preferences.edit().putString(PREF_PWD, pwd == null ? null : "").commit();
    }

    /** Returns "" once a password was saved, null before; never the password itself. */
    @Override
    public String getPwd() {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_PWD, null);
    }

    /**
     * 设置当前用户的token
     */
    @Override
    public boolean saveToken(String token) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // commit is used rather than apply, so the caller learns whether the write succeeded
        // before it updates its cached copy.
        return preferences.edit().putString(CURRENT_TOKEN, token).commit();
    }

    @Override
    public String getToken() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(CURRENT_TOKEN, null);
    }

    @Override
    public boolean saveUserType(String type) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The type is kept under a string key; Helper converts it to and from int around this
        // call.
        return preferences.edit().putString(USER_TYPE, type).commit();
    }

    @Override
    public String getUserType() {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(USER_TYPE, null);
    }

    @Override
    public boolean saveUserNickName(String nick) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Each save opens a fresh editor, so one call writes only its own key, and a failed commit
        // leaves the other keys unchanged.
        return preferences.edit().putString(USER_NICKNAME, nick).commit();
    }

    @Override
    public String getUserNick() {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(USER_NICKNAME, null);
    }

    @Override
    public boolean saveShareCode(String code) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.edit().putString(USER_SHARECODE, code).commit();
    }

    @Override
    public String getShareCode() {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(USER_SHARECODE, null);
    }

    @Override
    public boolean saveUserMobile(String mobile) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.edit().putString(USER_MOBILE, mobile).commit();
    }

    @Override
    public String getUserMobile() {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(USER_MOBILE, null);
    }

    @Override
    public boolean saveUserGender(String gender) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.edit().putString(USER_GENDER, gender).commit();
    }

    @Override
    public String getUserGender() {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(USER_GENDER, null);
    }

    @Override
    public boolean saveUserAge(String age) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.edit().putString(USER_AGE, age).commit();
    }

    @Override
    public String getUserAge() {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(USER_AGE, null);
    }

    @Override
    public boolean saveUserBrand(String brand) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.edit().putString(USER_BRAND, brand).commit();
    }

    @Override
    public String getUserBrand() {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(USER_BRAND, null);
    }

    @Override
    public boolean saveUserIDNumber(String number) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.edit().putString(USER_ID_NUMBER, number).commit();
    }

    @Override
    public String getUserIDNumber() {
        // Returns the stored string as written; no format is checked on save or read.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(USER_ID_NUMBER, null);
    }

    @Override
    public boolean saveUserInfo(String info) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.edit().putString(USER_INFO, info).commit();
    }

    @Override
    public String getUserInfo() {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(USER_INFO, null);
    }

    @Override
    public boolean saveUserRegStatus(int status) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Registration status is the one profile value stored as an int, so it needs getInt with a
        // numeric default below.
        return preferences.edit().putInt(USER_REG_STATUS, status).commit();
    }

    @Override
    public int getUserRegStatus() {
        // 0 stands for no saved status, the same as Helper's field default.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(USER_REG_STATUS, 0);
    }

    @Override
    public boolean saveUserLocalPhoto(String url) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.edit().putString(USER_LOCAL_PHOTO, url).commit();
    }

    @Override
    public String getUserLocalPhoto() {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(USER_LOCAL_PHOTO, null);
    }

    @Override
    public boolean saveUserRemotePhoto(String url) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.edit().putString(USER_REMOTE_PHOTO, url).commit();
    }

    @Override
    public String getUserRemotePhoto() {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(USER_REMOTE_PHOTO, null);
    }

    @Override
    public boolean saveUserAlipay(Boolean pay) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // putBoolean takes a primitive, so a null pay is unboxed and throws NullPointerException
        // before commit.
        return preferences.edit().putBoolean(USER_ALIPAY, pay).commit();
    }

    @Override
    public Boolean getUserAlipay() {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(USER_ALIPAY, false);
    }

    @Override
    public boolean saveUserBank(Boolean bank) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.edit().putBoolean(USER_BANK, bank).commit();
    }

    @Override
    public Boolean getUserBank() {
        // false is both the unsaved default and a saved false, so the two cannot be told apart.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(USER_BANK, false);
    }

    @Override
    public Float getCurrentVersion() {
        // Reads 0f when no version was saved, so a caller cannot tell an unsaved version from a
        // saved 0.
        return PreferenceManager.getDefaultSharedPreferences(context).getFloat(USER_VERSION, 0f);
    }

    @Override
    public boolean saveCurrentVersion(Float version) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The Float is unboxed for putFloat, so a null version throws NullPointerException.
        return preferences.edit().putFloat(USER_VERSION, version).commit();
    }
}
