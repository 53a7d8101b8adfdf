/*
 * Keeps the decoder's state across calls. Each encode writes the current predictor and step index
 * as the head, then quantizes every sample against them. It advances them exactly as
 * TSAudioDecoder will, so decoding the packet alone reproduces the same predictor track. create
 * resets both to zero.
 */
package com.melraro.va.libs;

import static com.melraro.va.libs.TSAudioDecoder.HEAD_LENGTH;
import static com.melraro.va.libs.TSAudioDecoder.INDEX_TABLE;
import static com.melraro.va.libs.TSAudioDecoder.STEP_TABLE;

/**
 * Encodes 16-bit PCM (8 kHz mono) into the IMA ADPCM packets that TSAudioDecoder reads. The
 * predictor and step index go on from packet to packet, and each packet's head carries them.
 */
public class TSAudioEncoder {
	private int mPredictor;
	private int mIndex;
	private boolean mOpen;

	public int create() {
		mPredictor = 0;
		mIndex = 0;
		mOpen = true;
		return 0;
	}

	/**
	 * Encodes an even number of samples pcm[offset, offset + count) into out from outOffset;
	 * length[0] holds the room in out on entry and the bytes written on return. 0 on success.
	 */
	public int encode(short[] pcm, int offset, int count, byte[] out, int outOffset, int[] length) {
		// A packet is HEAD_LENGTH bytes plus one byte per two samples, so 480 samples need 4 + 240
		// = 244 bytes. An odd count is refused because it would leave a byte half filled.
		int bytes = HEAD_LENGTH + count / 2;
		if (!mOpen || count % 2 != 0 || bytes > length[0] || outOffset + bytes > out.length) {
			return -1;
		}
		out[outOffset] = (byte) mPredictor;
		out[outOffset + 1] = (byte) (mPredictor >> 8);
		out[outOffset + 2] = (byte) mIndex;
		out[outOffset + 3] = 0;
		for (int i = 0; i < count; i++) {
			int step = STEP_TABLE[mIndex];
			int delta = pcm[offset + i] - mPredictor;
			int code = 0;
			if (delta < 0) {
				code = 8;
				delta = -delta;
			}
			int diff = step >> 3;
			// Each test peels off step, step/2 and step/4 greedily. With step 16 and a difference
			// of 13, code becomes 3 and diff 2 + 8 + 4 = 14.
			if (delta >= step) { code |= 4; delta -= step; diff += step; }
			if (delta >= step >> 1) { code |= 2; delta -= step >> 1; diff += step >> 1; }
			if (delta >= step >> 2) { code |= 1; diff += step >> 2; }
			mPredictor += (code & 8) != 0 ? -diff : diff;
			mPredictor = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, mPredictor));
			mIndex = Math.max(0, Math.min(STEP_TABLE.length - 1, mIndex + INDEX_TABLE[code]));
			int at = outOffset + HEAD_LENGTH + i / 2;
			// Even samples write the low nibble and clear the high one. Odd samples keep that low
			// nibble and add theirs above it.
			out[at] = (byte) (i % 2 == 0 ? code : (out[at] & 0x0f) | (code << 4));
		}
		length[0] = bytes;
		return 0;
	}

	public void close() {
		mOpen = false;
	}
}
