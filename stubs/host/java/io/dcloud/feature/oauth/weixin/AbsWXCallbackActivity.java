/*
 * Stand-in for the app host's WeChat sign-in callback screen (io.dcloud): sign-in is not rebuilt,
 * so the screen finishes at once.
 */
package io.dcloud.feature.oauth.weixin;

import android.app.Activity;
import android.os.Bundle;

public class AbsWXCallbackActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
