/*
 * A SurfaceView that a player renders video on. It exposes its holder's Surface and sizes itself
 * from a stored scale mode and video size. Both values are kept here only so that onMeasure can
 * pass them to TSRenderView.measure, which returns the width and height to apply.
 */
package com.melraro.va;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceView;

/**
 * A SurfaceView to render on.
 */
public class TSSurfaceView extends SurfaceView implements TSRenderView {
	private byte mScaleMode = VAHelper.SCALE_MODE_FIT_RATIO;
	private int mVideoWidth, mVideoHeight;

	public TSSurfaceView(Context context) {
		super(context);
	}

	public TSSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public Surface getSurface() {
		return getHolder().getSurface();
	}

	@Override
	public void setScallMode(byte scaleMode) {
		mScaleMode = scaleMode;
	}

	@Override
	public byte getScallMode() {
		return mScaleMode;
	}

	/**
	 * Only stores the size. Nothing here requests a new layout, so the view keeps its measured
	 * size until the next measure pass.
	 */
	@Override
	public void setVideoSize(int width, int height) {
		mVideoWidth = width;
		mVideoHeight = height;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int[] size = TSRenderView.measure(widthMeasureSpec, heightMeasureSpec, mScaleMode, mVideoWidth, mVideoHeight);
		setMeasuredDimension(size[0], size[1]);
	}
}
