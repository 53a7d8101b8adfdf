/*
 * Moves media frames over one TCP connection to the platform's media side. create starts a thread
 * that runs receive: it connects, sends the token, reads the status, then reads frames into a
 * bounded queue until an end frame or an error. recvFrame takes frames from that queue, and
 * sendFrame writes on the same socket through the shared mOut. The reader thread, sendFrame and
 * close all report through the volatile mStatus, which stays 4001 until the handshake ends.
 * getConnectStatus must show 0 before sendFrame sends anything.
 */
package com.melraro.channel;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Data transport to the platform's media side over one TCP connection. The connection opens with
 * the token (4-byte length and UTF-8) and the server's 4-byte status; after that each frame, in
 * both directions, is a head (type, key flag, frame number, timestamp in ms, width, height, length)
 * followed by its bytes. A head with type -1 ends the stream.
 */
public class DTC {
	public static final int RESULT_PENDING = 4001;
	public static final int RESULT_BUFFER_TOO_SMALL = 4002;
	public static final int RESULT_END = 4003;
	private static final int RESULT_BROKEN = -1;
	private static final int FRAME_END = -1;

	public static class FrameInfo {
		/** 1 video, 2 audio, 3 file data */
		public int mFrameType;
		public int mKeyFrame;
		public int mFrameNO;
		public int mFrameLen;
		public long mTimestampMillis;
		public int mVideoWidth;
		public int mVideoHeight;
	}

	private static class Received {
		final FrameInfo mInfo = new FrameInfo();
		byte[] mData;
	}

	/**
	 * Written by the reader thread, by sendFrame on a write error and by close. It is -1 after any
	 * failure or close, or the server's own code when it refuses the token.
	 */
	private volatile int mStatus = RESULT_PENDING;
	private volatile Socket mSocket;
	private DataOutputStream mOut;
	/**
	 * Holds at most 64 frames. When the caller falls behind, put blocks the reader thread, and the
	 * socket is not read again until recvFrame frees a place.
	 */
	private final LinkedBlockingQueue<Received> mReceived = new LinkedBlockingQueue<>(64);
	private Thread mThread;

	/**
	 * Starts connecting in the background; getConnectStatus tells when it is done.
	 */
	public int create(final String ip, final int port, final String token, String a, String b, String c) {
		// A null ip or token fails at once with -1, and no thread is started.
		if (ip == null || token == null) {
			return RESULT_BROKEN;
		}
		mThread = new Thread("DTC") {
			@Override
			public void run() {
				receive(ip, port, token);
			}
		};
		mThread.start();
		return 0;
	}

	/**
	 * 0 connected, 4001 still pending, otherwise the connection failed.
	 */
	public int getConnectStatus() {
		return mStatus;
	}

	/**
	 * Puts the next frame into buffer at its position: 0 a frame, 4001 nothing yet, 4002 buffer too
	 * small (mFrameLen holds the size needed and the frame stays), 4003 end of stream.
	 */
	public int recvFrame(ByteBuffer buffer, FrameInfo info) {
		// The frame is only peeked here and removed after the checks. A too-small buffer therefore
		// leaves it in place for a retry, and the end frame is never removed, so every later call
		// returns 4003 again.
		Received frame = mReceived.peek();
		if (frame == null) {
			// Frames queued before a failure are still handed out; only an empty queue reports the
			// failure, which is -1 after an error or close.
			return mStatus == 0 ? RESULT_PENDING : mStatus;
		}
		if (frame.mInfo.mFrameType == FRAME_END) {
			return RESULT_END;
		}
		info.mFrameLen = frame.mData.length;
		// Example: a 5000-byte frame and a buffer with 4096 bytes remaining gives 4002 with
		// mFrameLen 5000, and nothing is consumed.
		if (frame.mData.length > buffer.remaining()) {
			return RESULT_BUFFER_TOO_SMALL;
		}
		mReceived.poll();
		buffer.put(frame.mData);
		info.mFrameType = frame.mInfo.mFrameType;
		info.mKeyFrame = frame.mInfo.mKeyFrame;
		info.mFrameNO = frame.mInfo.mFrameNO;
		info.mTimestampMillis = frame.mInfo.mTimestampMillis;
		info.mVideoWidth = frame.mInfo.mVideoWidth;
		info.mVideoHeight = frame.mInfo.mVideoHeight;
		return 0;
	}

	/**
	 * Sends the buffer's remaining bytes as one frame described by info.
	 */
	public int sendFrame(ByteBuffer buffer, FrameInfo info) {
		// mOut is set before mStatus becomes 0, so this check also keeps the lock below off a null
		// stream.
		if (mStatus != 0) {
			return mStatus;
		}
		try {
			// Head and bytes go out under one lock, so frames sent from several threads never
			// interleave.
			synchronized (mOut) {
				writeHead(mOut, info.mFrameType, info.mKeyFrame, info.mFrameNO, info.mTimestampMillis,
						info.mVideoWidth, info.mVideoHeight, buffer.remaining());
				// Needs an array-backed buffer; the buffer's position is not moved.
				mOut.write(buffer.array(), buffer.arrayOffset() + buffer.position(), buffer.remaining());
				mOut.flush();
			}
			return 0;
		} catch (IOException e) {
			mStatus = RESULT_BROKEN;
			return mStatus;
		}
	}

	/**
	 * Frames are moved by the connection's own thread, so this only reports: 4001 while the
	 * connection is up or opening, the failure otherwise.
	 */
	public int run() {
		return mStatus == 0 ? RESULT_PENDING : mStatus;
	}

	public void close() {
		// Set before the socket closes, so the reader's resulting IOException only confirms -1.
		mStatus = RESULT_BROKEN;
		Socket socket = mSocket;
		if (socket != null) {
			try {
				// Closing the socket ends a blocking read in the reader thread; the interrupt
				// below ends a blocking put on a full queue.
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (mThread != null) {
			mThread.interrupt();
		}
	}

	/**
	 * Writes a 32-byte big-endian head (six ints and the long timestamp) in the order receive
	 * reads it.
	 */
	public static void writeHead(DataOutputStream out, int type, int key, int frameNo, long timestamp,
			int width, int height, int length) throws IOException {
		out.writeInt(type);
		out.writeInt(key);
		out.writeInt(frameNo);
		out.writeLong(timestamp);
		out.writeInt(width);
		out.writeInt(height);
		out.writeInt(length);
	}

	private void receive(String ip, int port, String token) {
		try {
			mSocket = new Socket(ip, port);
			mOut = new DataOutputStream(new BufferedOutputStream(mSocket.getOutputStream()));
			byte[] tokenBytes = token.getBytes(StandardCharsets.UTF_8);
			mOut.writeInt(tokenBytes.length);
			mOut.write(tokenBytes);
			mOut.flush();
			DataInputStream in = new DataInputStream(new BufferedInputStream(mSocket.getInputStream()));
			// Any nonzero status is kept as it stands, so getConnectStatus returns the server's
			// own code.
			int status = in.readInt();
			if (status != 0) {
				mStatus = status;
				mSocket.close();
				return;
			}
			mStatus = 0;
			while (true) {
				Received frame = new Received();
				FrameInfo info = frame.mInfo;
				info.mFrameType = in.readInt();
				info.mKeyFrame = in.readInt();
				info.mFrameNO = in.readInt();
				info.mTimestampMillis = in.readLong();
				info.mVideoWidth = in.readInt();
				info.mVideoHeight = in.readInt();
				frame.mData = new byte[in.readInt()];
				in.readFully(frame.mData);
				// The end frame (type -1) is queued too, after its bytes are read, so recvFrame
				// can see it; reading stops after it.
				mReceived.put(frame);
				if (info.mFrameType == FRAME_END) {
					return;
				}
			}
		} catch (IOException | InterruptedException e) {
			mStatus = RESULT_BROKEN;
		}
	}
}
