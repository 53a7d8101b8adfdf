/*
 * Stand-in for the app host's Weex instance (com.taobao.weex): the page that modules run in.
 */
package com.taobao.weex;

import android.content.Context;

public class WXSDKInstance {
	private final Context mContext;

	public WXSDKInstance(Context context) {
		mContext = context;
	}

	public Context getContext() {
		return mContext;
	}
}
