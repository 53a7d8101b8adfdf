/*
 * A TextureView that a player renders video on, with the same scale mode and video size handling
 * as TSSurfaceView. It also offers a SurfaceHolder adapter for code written against holders.
 * Drawing calls on that holder go straight to the view's lockCanvas and unlockCanvasAndPost, while
 * sizing, format and callback calls are ignored.
 */
package com.melraro.va;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.TextureView;

/**
 * A TextureView to render on. Its holder draws on the texture; the texture's life is told by the
 * TextureView's own listener, so holder callbacks are not called.
 */
public class TSTextureView extends TextureView implements TSRenderView {
	private byte mScaleMode = VAHelper.SCALE_MODE_FIT_RATIO;
	private int mVideoWidth, mVideoHeight;

	/**
	 * Callbacks added here are dropped, so holder users never learn that the texture came or went,
	 * and isCreating always answers false.
	 */
	private final SurfaceHolder mHolder = new SurfaceHolder() {
		@Override
		public void addCallback(Callback callback) {
		}

		@Override
		public void removeCallback(Callback callback) {
		}

		@Override
		public boolean isCreating() {
			return false;
		}

		@Override
		public void setType(int type) {
		}

		@Override
		public void setFixedSize(int width, int height) {
		}

		@Override
		public void setSizeFromLayout() {
		}

		@Override
		public void setFormat(int format) {
		}

		@Override
		public void setKeepScreenOn(boolean screenOn) {
			TSTextureView.this.setKeepScreenOn(screenOn);
		}

		@Override
		public Canvas lockCanvas() {
			return TSTextureView.this.lockCanvas();
		}

		@Override
		public Canvas lockCanvas(Rect dirty) {
			return TSTextureView.this.lockCanvas(dirty);
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			TSTextureView.this.unlockCanvasAndPost(canvas);
		}

		// Reports the view's current size from 0,0, whatever setFixedSize was asked for.
		@Override
		public Rect getSurfaceFrame() {
			return new Rect(0, 0, getWidth(), getHeight());
		}

		@Override
		public Surface getSurface() {
			return TSTextureView.this.getSurface();
		}
	};

	public TSTextureView(Context context) {
		super(context);
	}

	public TSTextureView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public SurfaceHolder getHolder() {
		return mHolder;
	}

	/**
	 * Null until the TextureView has a SurfaceTexture. After that, each call wraps the texture in
	 * a new Surface, so two calls give two distinct Surface objects over one texture.
	 */
	@Override
	public Surface getSurface() {
		SurfaceTexture texture = getSurfaceTexture();
		return texture == null ? null : new Surface(texture);
	}

	@Override
	public void setScallMode(byte scaleMode) {
		mScaleMode = scaleMode;
	}

	@Override
	public byte getScallMode() {
		return mScaleMode;
	}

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
