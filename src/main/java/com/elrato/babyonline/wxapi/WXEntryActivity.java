/*
 * Adds no code of its own; every behavior comes from AbsWXCallbackActivity.
 */
package com.elrato.babyonline.wxapi;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {
}
