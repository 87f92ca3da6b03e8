/*
 * Android application class that, at process start, initialises one shared Helper, starts JPush
 * push messaging and reads the device ID. It then offers getters and setters for user profile
 * fields, each of which logs under one tag and forwards straight to that Helper. The static fields
 * htaHelper, applicationContext and instance are the state shared by all callers;
 * applicationContext and instance stay null until onCreate has run.
 */
package com.jalnovo.applib.utils;

import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.jalnovo.applib.controller.Helper;

public class HtaApplication extends Application {

	private static final String TAG = "AppInit";
	/**
	 * Set only in onCreate, so getInstance returns null if called earlier.
	 */
	private static HtaApplication instance;
	public static Context applicationContext;
	public static String CURRENT_URL = "m.carmall.example";
	/**
	 * Built once when the class loads, as an anonymous subclass with no overrides. Every accessor
	 * below reads or writes through this one object, so static methods can reach it before
	 * onCreate, but before onInit has been called.
	 */
	public static Helper htaHelper= new Helper() {
	};
	public final String PREF_USERNAME = "username";
	
	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "onCreate");
		// Assigned before htaHelper.onInit so that the Helper and static callers see a context
		// during initialisation.
		applicationContext = this;
		instance = this;
		//  初始化参数
		
		htaHelper.onInit(applicationContext);
		// Debug mode is set before JPush init, which is given this application as its context.
		JPushInterface.setDebugMode(true);
		JPushInterface.init(this);
		// 获取用户IMEI号
		getImei(getApplicationContext(), "");

	}

	/**
	 * Asks TelephonyManager for the device ID. If the lookup throws, for example through a missing
	 * permission, the exception is swallowed and the passed-in imei is returned unchanged.
	 * getDeviceId may itself return null.
	 */
	public static String getImei(Context context, String imei) {
		try {
			TelephonyManager telephonyManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			imei = telephonyManager.getDeviceId();
		} catch (Exception e) {
		}

		return imei;
	}

	/**
	 * Returns the object stored by onCreate.
	 */
	public static HtaApplication getInstance() {
		Log.d(TAG, "getInstance");
		return instance;
	}

	// 获取当前的服务器地址
	public static String getCurrentUrl() {
		Log.d(TAG, "getCurrentUrl");
		return CURRENT_URL;
	}

	//获取用户类型
	public static int getUserType() {
		Log.d(TAG, "getUserNameMain");
		// Unlike most accessors this is static, so callers need no instance.
		return htaHelper.getUserType();
	}
	
	//获取用户名
	public static String getUserName() {
		Log.d(TAG, "getUserName");
		return htaHelper.getHTAId();
	}
	//获取用户密码
	public String getPassword() {
		Log.d(TAG, "getPassword");
		return htaHelper.getPassword();
	}
	//获取用户token
	public String getToken() {

		Log.d(TAG, "getToken");
		return htaHelper.getToken();
	}
	//获取用户昵称
	public String getUserNick() {
		Log.d(TAG, "getUserNick");
		return htaHelper.getUserNick();
	}
	/**
	 * Reads the value written by setShareCode through the Helper's Sharecode field.
	 */
	public String getUserShareCode() {
		Log.d(TAG, "getUserNick");
		return htaHelper.getUserSharecode();
	}
	
	public String getUserMobile() {
		Log.d(TAG, "getUseMobile");
		return htaHelper.getUserMobile();
	}
	
	public String getUserGender() {
		Log.d(TAG, "getUseGender");
		return htaHelper.getUserGender();
	}
	
	public String getUserAge() {
		Log.d(TAG, "getUserSge");
		return htaHelper.getUserAge();
	}
	
	public String getUserBrand() {
		Log.d(TAG, "getUserBrand");
		return htaHelper.getUserBrand();
	}
	
	/**
	 * Paired with setUserIDNum, which writes the same Helper field under a shorter name.
	 */
	public String getUserIDNumber() {
		Log.d(TAG, "getUserIDNumber");
		return htaHelper.getUserIDNumber();
	}
	
	public String getUserInfo() {
		Log.d(TAG, "getUserInfo");
		return htaHelper.getUserInfo();
	}
	
	public int getUserRegStatus() {
		Log.d(TAG, "getUserRegStatus");
		return htaHelper.getUserRegStatus();
	}
	
	public String getUserLocalPhoto() {
		Log.d(TAG, "getUserLocalPhoto");
		return htaHelper.getUserLocalPhoto();
	}
	
	public String getUserRemotePhoto() {
		Log.d(TAG, "getUserRemotePhoto");
		return htaHelper.getUserRemotePhoto();
	}
	
	public Boolean getUserAlipay() {
		Log.d(TAG, "getUserAlipay");
		return htaHelper.getUserAlipay();
	}
	
	public Boolean getUserBank() {
		Log.d(TAG, "getUserBank");
		return htaHelper.getUserBank();
	}
	
	public Float getCurrentVersion() {
		Log.d(TAG, "getCurrentVersion");
		return htaHelper.getCurrentVersion();
	}
	
	//存储用户token
	public void setToken(String token) {
		Log.d(TAG, "setToken");
		htaHelper.setToken(token);
	}
	
	/**
	 * Static like getUserType, so the type can be set without getInstance.
	 */
	public static void setUserType(int usertype) {
		Log.d(TAG, "setUserType");
		htaHelper.setUserType(usertype);
	}

	/**
	 * The username is kept as the Helper's HTAId, which getUserName reads back.
	 */
	public void setUserName(String username) {

		Log.d(TAG, "setUserName");
		htaHelper.setHTAId(username);
	}

	public void setPassword(String pwd) {
		Log.d(TAG, "setPassword");
		htaHelper.setPassword(pwd);
	}

	public void setUserNick(String nick) {
		Log.d(TAG, "setUerNick");
		htaHelper.setUserNick(nick);
	}

	public void setShareCode(String code) {
		Log.d(TAG, "setShareCode");
		htaHelper.setUserSharecode(code);
	}

	public void setUserMobile(String mobile) {
		Log.d(TAG, "setUerMobile");
		htaHelper.setUserMobile(mobile);
	}
	
	public void setUserGender(String gender) {
		Log.d(TAG, "setUserGender");
		htaHelper.setUserGender(gender);
	}
	
	public void setUserAge(String age) {
		Log.d(TAG, "setUserAge");
		htaHelper.setUserAge(age);
	}
	
	public void setUserBrand(String brand) {
		Log.d(TAG, "setUserBrand");
		htaHelper.setUserBrand(brand);
	}
	
	public void setUserIDNum(String number) {
		Log.d(TAG, "setUserIDNum");
		htaHelper.setUserIDNum(number);
	}
	
	public void setUserInfo(String info) {
		Log.d(TAG, "setUserInfo");
		htaHelper.setUserInfo(info);
	}
	
	public void setUserRegStatus(int status) {
		Log.d(TAG, "setUserRegStatus");
		htaHelper.setUserRegStatus(status);
	}
	
	public void setUserLocalPhoto(String url) {
		Log.d(TAG, "setUserLocalPhoto");
		htaHelper.setUserLocalPhoto(url);
	}
	
	public void setUserRemotePhoto(String url) {
		Log.d(TAG, "setUserRemotePhoto");
		htaHelper.setUserRemotePhoto(url);
	}
	
	public void setUserAlipay(Boolean pay) {
		Log.d(TAG, "setUserAlipay");
		htaHelper.setUserAlipay(pay);
	}
	
	public void setUserBank(Boolean bank) {
		Log.d(TAG, "setUserBank");
		htaHelper.setUserBank(bank);
	}
	
	/**
	 * Stored as a boxed Float, matching getCurrentVersion.
	 */
	public void setCurrentVersion(Float version) {
		Log.d(TAG, "setCurrentVersion");
		htaHelper.setCurrentVersion(version);
	}
			

}
