/*
 * Stand-in for the app host's WeChat payment callback screen (io.dcloud): payment is not rebuilt;
 * the screen answers unpaid (RESULT_CANCELED) and finishes.
 */
package io.dcloud.feature.payment.weixin;

import android.app.Activity;
import android.os.Bundle;

public class AbsWXPayCallbackActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
		finish();
	}
}
