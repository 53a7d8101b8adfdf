/*
 * Typed get and set over a Bundle, so VAHelper.start can look up its settings by name.
 */
package com.melraro.va;

import android.os.Bundle;
import android.os.Parcelable;

/**
 * Named settings handed to VAHelper.start.
 */
public class StreamParam {
	private final Bundle mValues = new Bundle();

	public int getInteger(String key, int defaultValue) {
		return mValues.getInt(key, defaultValue);
	}

	/**
	 * An absent key gives 0, as Bundle.getInt does without a default.
	 */
	public int getInteger(String key) {
		return mValues.getInt(key);
	}

	/**
	 * An absent key gives null.
	 */
	public String getString(String key) {
		return mValues.getString(key);
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		return mValues.getBoolean(key, defaultValue);
	}

	public <T extends Parcelable> T getParcelable(String key) {
		return mValues.getParcelable(key);
	}

	public void setInteger(String key, int value) {
		mValues.putInt(key, value);
	}

	public void setBoolean(String key, boolean value) {
		mValues.putBoolean(key, value);
	}

	public void setString(String key, String value) {
		mValues.putString(key, value);
	}

	public void setParcelable(String key, Parcelable value) {
		mValues.putParcelable(key, value);
	}
}
