/*
 * Stand-in for the app host's Weex annotation (com.taobao.weex): marks a module method that
 * script calls, and whether it runs on the UI thread.
 */
package com.taobao.weex.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JSMethod {
	/**
	 * Weex's JSMethod also has an alias element; this stub has only uiThread.
	 */
	boolean uiThread() default true;
}
