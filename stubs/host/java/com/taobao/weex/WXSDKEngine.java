/*
 * Stand-in for the app host's Weex engine (com.taobao.weex), which is not served: only what
 * ICV2SDKWXModule uses.
 */
package com.taobao.weex;

public class WXSDKEngine {

	/**
	 * A module that the host creates for an instance and destroys with it.
	 */
	public abstract static class DestroyableModule {
		/**
		 * In Weex this field comes from WXModule, which DestroyableModule extends; this stub
		 * declares it here and extends nothing.
		 */
		public WXSDKInstance mWXSDKInstance;

		public abstract void destroy();
	}
}
