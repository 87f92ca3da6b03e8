/*
 * Keeps the Context it is given; it has no other members.
 */
package com.jalnovo.agent.db;

import android.content.Context;

/**
 * 用户数据访问对象，目前只保存创建它的 Context
 */
public class UserDao {
	private Context context;

	public UserDao(Context context) {
		this.context = context;
	}
}
