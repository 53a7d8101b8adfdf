/*
 * Callback interface for stream data: whole video frames with timestamp and index, decoded PCM,
 * and the PCM format.
 */
package com.melraro.va;

/**
 * Receives the stream's data as it plays: each video frame whole (its 40-byte head included) and
 * the decoded PCM audio.
 */
public interface TSDataCallback {

	int onVideoFrame(byte[] buff, int offset, int length, long timestamp, int frameIndex);

	int onPCMFrame(byte[] buff, int length, long timestamp);

	void setPCMFormat(int sampleRate, int bitWidth, int channelNum);
}
