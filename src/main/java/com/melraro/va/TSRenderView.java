/*
 * Render target contract for VAHelper, with measure as the shared sizing rule.
 */
package com.melraro.va;

import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;

/**
 * A view that VAHelper renders video on: the codec draws on getSurface(), the software decoder on
 * getHolder(). Scale mode and video size decide how the view measures.
 */
public interface TSRenderView {

	SurfaceHolder getHolder();

	Surface getSurface();

	void setScallMode(byte scaleMode);

	byte getScallMode();

	void setVideoSize(int width, int height);

	void requestLayout();

	int getWidth();

	/**
	 * The size within the measure specs: with SCALE_MODE_FIT_RATIO and a known video size the
	 * largest one of the video's ratio, otherwise the whole space.
	 */
	static int[] measure(int widthSpec, int heightSpec, byte scaleMode, int videoWidth, int videoHeight) {
		int width = View.MeasureSpec.getSize(widthSpec);
		int height = View.MeasureSpec.getSize(heightSpec);
		if (scaleMode == VAHelper.SCALE_MODE_FIT_RATIO && videoWidth > 0 && videoHeight > 0) {
			// Compares the ratios by cross-multiplying, staying in integers. A 1600x600 space with
			// 640x480 video is wider, so width = 600*640/480 = 800. A 1000x1000 space with
			// 1920x1080 video gives height = 1000*1080/1920 = 562.
			if (width * videoHeight > height * videoWidth) {
				width = height * videoWidth / videoHeight;
			} else {
				height = width * videoHeight / videoWidth;
			}
		}
		return new int[] { width, height };
	}
}
