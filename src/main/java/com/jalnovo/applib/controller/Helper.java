/*
 * Keeps the user's account and profile values for the whole app behind one static instance, which
 * each constructor call sets, so a subclass must be constructed before getInstance returns
 * anything but null. onInit must then run once with a context, because it creates the DefaultModel
 * that every getter and setter calls; before that they throw NullPointerException. Each getter
 * reads its value back from the model and overwrites its field with it, so the fields only mirror
 * the last read or successful write. Each setter saves through the model first and updates its
 * field only when the save reports success, which keeps field and storage in step.
 */
package com.jalnovo.applib.controller;

import android.content.Context;

import com.jalnovo.applib.model.DefaultModel;
import com.jalnovo.applib.model.Model;

/**
 * 全局管理类.
 */
public abstract class Helper {
    private static final String TAG = "Helper";
    /**
     * Holds the most recently constructed instance; a second subclass instance would replace the
     * first.
     */
    private static Helper me = null;
    protected Context appContext = null;
    protected DefaultModel htaModel = null;
    //huitao account name.
    protected String htaId = "";
    //huitao account password.
    protected String password = "";
    protected String token = "";
    protected int user_type = 0;//用户类型
    protected String nickName = "";
    protected String shareCode = "";
    protected String user_mobile = "";
    protected String user_gender = "";
    protected String user_age = "";
    protected String user_brand = "";
    protected String user_id_num = "";
    protected String user_info = "";
    protected int user_reg_status = 0;//认证状态
    protected String user_local_photo_url = "";//用户上传的本地图片
    protected String user_remote_photo_url = "";//用户远程服务器上的图片
    protected Boolean user_alipay = false;
    protected Boolean user_bank = false;
    protected Float user_version = 1.0f;

    /**
     * Guards onInit so that only the first call binds a context; later calls, even with another
     * context, change nothing.
     */
    private boolean sdkInited = false;

    public Helper() {
        me = this;
    }

    /**
     * 初始化 返回值表示SDK是否初始化成功
     */
    public synchronized boolean onInit(Context context) {
        if (!sdkInited) {
            appContext = context;
            // A subclass that assigns its own model before onInit keeps it; only a null model is
            // replaced by DefaultModel.
            if (htaModel == null) {
                htaModel = new DefaultModel(appContext);
            }
            sdkInited = true;
        }
        // Returns true on every call, whether or not this call did the work.
        return true;
    }

    public static Helper getInstance() {
        return me;
    }

    public Model getModel() {
        return htaModel;
    }

    /**
     * 获取HTA账号
     */
    public String getHTAId() {
        htaId = htaModel.getHTAId();
        return htaId;
    }

    public String getToken() {
        token = htaModel.getToken();
        return token;
    }

    public int getUserType() {
        String user_type_s = htaModel.getUserType();
        // The type is stored as a decimal string, so a saved 2 comes back as "2" and parses to 2;
        // before any type is saved, the model returns null and parseInt throws
        // NumberFormatException.
        user_type = Integer.parseInt(user_type_s);
        return user_type;
    }

    public String getPassword() {
        // With DefaultModel this replaces the field with the stored marker, which is "" after a
        // password was saved and null before, not the password passed to setPassword.
        password = htaModel.getPwd();
        return password;
    }

    public String getUserNick() {
        nickName = htaModel.getUserNick();
        return nickName;
    }

    public String getUserSharecode() {
        shareCode = htaModel.getShareCode();
        return shareCode;
    }

    public String getUserMobile() {
        user_mobile = htaModel.getUserMobile();
        return user_mobile;
    }

    public String getUserGender() {
        user_gender = htaModel.getUserGender();
        return user_gender;
    }

    public String getUserAge() {
        user_age = htaModel.getUserAge();
        return user_age;
    }

    public String getUserBrand() {
        user_brand = htaModel.getUserBrand();
        return user_brand;
    }

    public String getUserIDNumber() {
        user_id_num = htaModel.getUserIDNumber();
        return user_id_num;
    }

    public String getUserInfo() {
        user_info = htaModel.getUserInfo();
        return user_info;
    }

    public int getUserRegStatus() {
        user_reg_status = htaModel.getUserRegStatus();
        return user_reg_status;
    }

    public String getUserLocalPhoto() {
        user_local_photo_url = htaModel.getUserLocalPhoto();
        return user_local_photo_url;
    }

    public String getUserRemotePhoto() {
        user_remote_photo_url = htaModel.getUserRemotePhoto();
        return user_remote_photo_url;
    }

    public Boolean getUserAlipay() {
        user_alipay = htaModel.getUserAlipay();
        return user_alipay;
    }

    public Boolean getUserBank() {
        user_bank = htaModel.getUserBank();
        return user_bank;
    }

    public Float getCurrentVersion() {
        user_version = htaModel.getCurrentVersion();
        // With DefaultModel this yields 0f when no version was saved, which overwrites the field's
        // initial 1.0f.
        return user_version;
    }

    /**
     * 设置HTA账号
     */
    public void setHTAId(String htaId) {
        // A null id is ignored here and never reaches the model, unlike the other setters, which
        // pass null through.
        if (htaId != null && htaModel.saveHTAId(htaId)) {
            this.htaId = htaId;
        }
    }

    public void setToken(String token) {
        if (htaModel.saveToken(token)) {
            this.token = token;
        }
    }

    public void setUserType(int type) {
        // The type is stored as text, so 3 becomes "3", which is the form getUserType expects to
        // parse.
        String type_s = String.valueOf(type);
        if (htaModel.saveUserType(type_s)) {
            this.user_type = type;
        }
    }

    public void setPassword(String password) {
        if (htaModel.savePassword(password)) {
            this.password = password;
        }
    }

    public void setUserNick(String nick) {
        if (htaModel.saveUserNickName(nick)) {
            this.nickName = nick;
        }
    }

    public void setUserSharecode(String code) {
        if (htaModel.saveShareCode(code)) {
            this.shareCode = code;
        }
    }

    public void setUserMobile(String mobile) {
        if (htaModel.saveUserMobile(mobile)) {
            this.user_mobile = mobile;
        }
    }

    public void setUserGender(String gender) {
        if (htaModel.saveUserGender(gender)) {
            this.user_gender = gender;
        }
    }

    public void setUserAge(String age) {
        if (htaModel.saveUserAge(age)) {
            this.user_age = age;
        }
    }

    public void setUserBrand(String brand) {
        if (htaModel.saveUserBrand(brand)) {
            this.user_brand = brand;
        }
    }

    public void setUserIDNum(String number) {
        if (htaModel.saveUserIDNumber(number)) {
            this.user_id_num = number;
        }
    }

    public void setUserInfo(String info) {
        if (htaModel.saveUserInfo(info)) {
            this.user_info = info;
        }
    }

    public void setUserRegStatus(int status) {
        if (htaModel.saveUserRegStatus(status)) {
            this.user_reg_status = status;
        }
    }

    public void setUserLocalPhoto(String url) {
        if (htaModel.saveUserLocalPhoto(url)) {
            this.user_local_photo_url = url;
        }
    }

    public void setUserRemotePhoto(String url) {
        if (htaModel.saveUserRemotePhoto(url)) {
            this.user_remote_photo_url = url;
        }
    }

    public void setUserAlipay(Boolean pay) {
        // With DefaultModel a null Boolean is unboxed by putBoolean and throws
        // NullPointerException before anything is saved.
        if (htaModel.saveUserAlipay(pay)) {
            this.user_alipay = pay;
        }
    }

    public void setUserBank(Boolean bank) {
        if (htaModel.saveUserBank(bank)) {
            this.user_bank = bank;
        }
    }

    public void setCurrentVersion(Float version) {
        if (htaModel.saveCurrentVersion(version)) {
            this.user_version = version;
        }
    }
    /**
     * 检查用户是否已经被登录
     */
    public boolean isLogined() {
        // Both entries must exist; with DefaultModel, setPassword(null) removes the password entry
        // and makes this false, while setHTAId(null) cannot clear the id.
        return htaModel.getHTAId() != null && htaModel.getPwd() != null;
    }
}
