/*
 * Gives Weex scripts two UI-thread calls: startPlay opens PlayerActivity with the options object
 * serialized as a string extra, and closePlayView sends the broadcast that makes PlayerActivity
 * finish.
 */
package com.elrato.icv2_sdk;

import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.annotation.JSMethod;

public class ICV2SDKWXModule extends WXSDKEngine.DestroyableModule {

	@JSMethod(uiThread = true)
	public void startPlay(JSONObject options) {
		Intent intent = new Intent(mWXSDKInstance.getContext(), PlayerActivity.class);
		intent.putExtra("options", options.toString());
		mWXSDKInstance.getContext().startActivity(intent);
	}

	@JSMethod(uiThread = true)
	public void closePlayView() {
		Intent intent = new Intent();
		intent.setAction("icv2_sdk.close");
		// This is a context-wide sendBroadcast, not LocalBroadcastManager, which matches the way
		// PlayerActivity registers its close receiver.
		mWXSDKInstance.getContext().sendBroadcast(intent);
	}

	@Override
	public void destroy() {
	}
}
