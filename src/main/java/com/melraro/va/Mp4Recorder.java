/*
 * Records video into MP4. open creates the muxer, pumpVideoFrame adds the track at the first key
 * frame and then writes every frame, and close stops and releases the muxer. All three are
 * synchronized, so frames and close from different threads never overlap.
 */
package com.melraro.va;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.melraro.log.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Writes received video frames into an MP4 file through MediaMuxer. A frame arrives whole: the
 * 12-byte storage head (seconds, milliseconds, key flag), the 0x1C-byte video head (width, height)
 * and the H.264 access unit. The track starts at the first key frame. MediaMuxer takes no ADPCM,
 * so the camera's audio is not written.
 */
public class Mp4Recorder {
	private static final String TAG = "Mp4Recorder";
	/**
	 * The 12-byte storage head plus the 0x1C-byte video head, 40 bytes in all before the H.264
	 * data.
	 */
	private static final int HEAD_LENGTH = 12 + 0x1C;

	private MediaMuxer mMuxer;
	private int mVideoTrack = -1;
	private long mFirstMillis;
	private VAHelper.VABundle mOwner;

	public synchronized int open(String path) {
		try {
			mMuxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
			return 0;
		} catch (IOException e) {
			Log.w(TAG, "open " + path + ": " + e);
			return -1;
		}
	}

	public synchronized void pumpVideoFrame(byte[] data, int offset, int length) {
		if (mMuxer == null || length <= HEAD_LENGTH) {
			return;
		}
		ByteBuffer head = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
		boolean key = data[offset + 8] != 0;
		// Little-endian seconds, taken unsigned, times 1000 plus the milliseconds: 5 s and 250 ms
		// give 5250.
		long millis = (head.getInt(offset) & 0xffffffffL) * 1000 + head.getInt(offset + 4);
		if (mVideoTrack < 0) {
			// Frames before the first key frame are dropped, since no track exists yet.
			if (!key) {
				return;
			}
			MediaFormat format = MediaFormat.createVideoFormat("video/avc", head.getInt(offset + 12), head.getInt(offset + 16));
			// NAL type 7 (SPS) goes to csd-0 and type 8 (PPS) to csd-1 when VAHelper.getXPS
			// returns 0. xpsLen starts as the 128-byte capacity and holds the found length
			// afterwards.
			for (int type = 7; type <= 8; type++) {
				byte[] xps = new byte[128];
				int[] xpsLen = { xps.length };
				if (VAHelper.getXPS(data, offset + HEAD_LENGTH, length - HEAD_LENGTH, xps, xpsLen, type) == 0) {
					format.setByteBuffer(type == 7 ? "csd-0" : "csd-1", ByteBuffer.wrap(xps, 0, xpsLen[0]));
				}
			}
			mVideoTrack = mMuxer.addTrack(format);
			mMuxer.start();
			// Timestamps are counted from this first key frame.
			mFirstMillis = millis;
		}
		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
		// The offset counts from the start of data, matching the wrapped whole array. Time is in
		// microseconds: 250 ms after the first frame gives 250000.
		info.set(offset + HEAD_LENGTH, length - HEAD_LENGTH, (millis - mFirstMillis) * 1000,
				key ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
		mMuxer.writeSampleData(mVideoTrack, ByteBuffer.wrap(data), info);
	}

	/**
	 * Audio is not written (see the class comment).
	 */
	public void pumpAudioFrame(byte[] data, int offset, int length) {
	}

	public synchronized void close() {
		if (mMuxer != null) {
			// stop is called only when a track has started the muxer.
			if (mVideoTrack >= 0) {
				mMuxer.stop();
			}
			mMuxer.release();
			mMuxer = null;
		}
	}

	public void setOwner(VAHelper.VABundle owner) {
		mOwner = owner;
	}
}
