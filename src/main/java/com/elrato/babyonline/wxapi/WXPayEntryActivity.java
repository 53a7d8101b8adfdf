/*
 * Adds no code of its own; every behavior comes from AbsWXPayCallbackActivity.
 */
package com.elrato.babyonline.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

public class WXPayEntryActivity extends AbsWXPayCallbackActivity {
}
