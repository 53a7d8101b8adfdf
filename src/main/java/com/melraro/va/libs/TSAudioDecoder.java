/*
 * Turns one ADPCM packet at a time into 16-bit samples. create must be called before decode, which
 * returns -1 until it is and again after close. The predictor and step index come from each
 * packet's own head, so packets decode independently of one another.
 */
package com.melraro.va.libs;

/**
 * Decodes the camera's IMA ADPCM packets (8 kHz mono) into 16-bit PCM. A packet is a 4-byte head
 * (predictor as a little-endian short, step index, 0) and two samples a byte, low nibble first.
 */
public class TSAudioDecoder {
	static final int HEAD_LENGTH = 4;

	static final int[] INDEX_TABLE = { -1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8 };

	static final int[] STEP_TABLE = { 7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34,
			37, 41, 45, 50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253,
			279, 307, 337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411,
			1552, 1707, 1878, 2066, 2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484,
			7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899, 15289, 16818, 18500, 20350, 22385, 24623,
			27086, 29794, 32767 };

	private boolean mOpen;

	public int create() {
		mOpen = true;
		return 0;
	}

	/**
	 * Decodes data[offset, offset + length) into out from outOffset; samples[0] holds the room in
	 * out on entry and the number of samples written on return. 0 on success, -1 otherwise.
	 */
	public int decode(byte[] data, int offset, int length, short[] out, int outOffset, int[] samples) {
		// Two samples come from each byte after the head: a 244-byte packet gives (244 - 4) * 2 =
		// 480 samples. When length is under HEAD_LENGTH the count is negative, but the length test
		// returns -1 before the head is read.
		int count = (length - HEAD_LENGTH) * 2;
		if (!mOpen || length < HEAD_LENGTH || count > samples[0] || outOffset + count > out.length) {
			return -1;
		}
		// The low byte is masked and the cast to short keeps the sign, so head bytes 0xFF 0xFF
		// give a predictor of -1.
		int predictor = (short) ((data[offset] & 0xff) | (data[offset + 1] << 8));
		int index = data[offset + 2];
		if (index < 0 || index >= STEP_TABLE.length) {
			return -1;
		}
		for (int i = 0; i < count; i++) {
			int b = data[offset + HEAD_LENGTH + i / 2] & 0xff;
			int code = (i % 2 == 0) ? b & 0x0f : b >> 4;
			// The 3-bit magnitude rebuilds the difference from fractions of the step. With a step
			// of 16 and code 5, diff = 2 + 16 + 4 = 22, added because bit 8 is clear.
			int step = STEP_TABLE[index];
			int diff = step >> 3;
			if ((code & 4) != 0) diff += step;
			if ((code & 2) != 0) diff += step >> 1;
			if ((code & 1) != 0) diff += step >> 2;
			predictor += (code & 8) != 0 ? -diff : diff;
			predictor = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, predictor));
			index = Math.max(0, Math.min(STEP_TABLE.length - 1, index + INDEX_TABLE[code]));
			out[outOffset + i] = (short) predictor;
		}
		samples[0] = count;
		return 0;
	}

	public void close() {
		mOpen = false;
	}
}
