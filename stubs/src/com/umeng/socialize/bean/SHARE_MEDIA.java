// Plain stand-in for the outside share SDK, written from the app's callers; no share cloud behind it.
package com.umeng.socialize.bean;

/** The platforms a share can go to; the name is what the share panel lists. */
public enum SHARE_MEDIA {
	WEIXIN("微信"), WEIXIN_CIRCLE("微信朋友圈"), QQ("QQ"), QZONE("QQ空间"), SINA("新浪微博");

	private final String name;

	SHARE_MEDIA(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
