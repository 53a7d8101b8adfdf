/*
 * Describes one received frame as a slice of a shared byte array; only width and height can change
 * after construction.
 */
package com.melraro.va;

/**
 * One received frame: type 1 video, 2 audio; data[offset, offset + length) is its payload.
 */
public class Frame {
	public final byte type;
	public final byte[] data;
	public final int offset;
	public final int length;
	public final byte keyFlag;
	public final long timeStamp;
	public int width;
	public int height;

	public Frame(byte type, byte[] data, int offset, int length, byte keyFlag, long timeStamp) {
		this.type = type;
		this.data = data;
		this.offset = offset;
		this.length = length;
		this.keyFlag = keyFlag;
		this.timeStamp = timeStamp;
	}
}
