/*
 * Exercises MCHelper and DTC directly against a local Platform: logins, a stream start, and
 * reading a stored file frame by frame over a DTC. login signs in through the platform's control
 * port and returns the channel. Each test closes what it opened.
 */
package com.melraro.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.os.Bundle;

import com.melraro.client.MCHelper;
import com.melraro.client.StoredFileInfo;

import java.nio.ByteBuffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.HostExample;
import standin.Platform;

@RunWith(RobolectricTestRunner.class)
public class PlatformClientTest {
	private Platform platform;
	private Context context;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		platform = new Platform(HostExample.USER, HostExample.PASSWORD, 0, 0);
	}

	@After
	public void tearDown() throws Exception {
		platform.close();
	}

	/**
	 * Fails the test unless MCHelper.login returns 0. The channel comes back through the
	 * one-element out array.
	 */
	private MC login(String address, boolean fixAddress) throws InterruptedException {
		MC[] out = new MC[1];
		assertEquals(0, MCHelper.login(context, address, platform.controlPort(), HostExample.USER,
				HostExample.PASSWORD, "system", fixAddress, out));
		return out[0];
	}

	@Test
	public void refusedOrUnreachableLoginsLeaveNoChannel() throws Exception {
		MC[] out = new MC[1];
		// A wrong password yields the platform's refusal code and leaves out[0] null.
		assertEquals(Platform.ERROR_LOGIN_REFUSED, MCHelper.login(context, Platform.ADDRESS, platform.controlPort(),
				HostExample.USER, "wrong", "system", false, out));
		assertNull(out[0]);
		// Port 1: nothing listens there, and no client port can be it.
		assertEquals(-1, MCHelper.login(context, Platform.ADDRESS, 1, HostExample.USER, HostExample.PASSWORD,
				"system", false, out));
		assertNull(out[0]);
	}

	@Test
	public void answersAreReadBackAndFixAddressReplacesTheMediaAddress() throws Exception {
		MC mc = login("localhost", true);
		MCHelper.StreamInfo info = new MCHelper.StreamInfo();
		// Logged in with fixAddress, the media address in the answer is replaced by the login
		// address, localhost. The last argument, 1, becomes the Stream attribute.
		assertEquals(0, MCHelper.startStream(mc, new MCHelper.ResInfo(HostExample.PUID, "IV", 0), info, 1));
		assertEquals("localhost", info.mIP);
		assertEquals("1", platform.last("C_SCHEDULER_StartStream").getAttribute("Stream"));
		mc.close();
		mc = login(Platform.ADDRESS, false);
		// An offline camera turns the stream start into ERROR_CAMERA_OFFLINE.
		platform.setCameraOnline(HostExample.PUID, false);
		assertEquals(Platform.ERROR_CAMERA_OFFLINE,
				MCHelper.startStream(mc, new MCHelper.ResInfo(HostExample.PUID, "IV", 0), info, 0));
		mc.close();
	}

	@Test
	public void dtcReportsPendingTooSmallFramesAndTheEnd() throws Exception {
		MC mc = login(Platform.ADDRESS, false);
		platform.addFile(HostExample.PUID, "f.h264", 1000, 1001);
		Bundle tokens = new Bundle();
		// The token pair Bundle carries Token1 for the file request, and Token2, IP and Port for
		// the DTC that reads the file.
		assertEquals(0, MCHelper.requestTokenPair(mc, tokens));
		StoredFileInfo sfi = new StoredFileInfo();
		sfi.mPath = "/";
		sfi.mName = "f.h264";
		MCHelper.StreamInfo info = new MCHelper.StreamInfo();
		info.mToken = tokens.getString("Token1");
		assertEquals(0, MCHelper.voidFile(mc, sfi, info));
		DTC dtc = new DTC();
		assertEquals(0, dtc.create(tokens.getString("IP"), tokens.getInt("Port"), tokens.getString("Token2"), "", "", ""));
		DTC.FrameInfo frame = new DTC.FrameInfo();
		ByteBuffer small = ByteBuffer.allocate(16);
		// recvFrame returns 4001 while no frame is ready. It returns 4002 once a frame is longer
		// than the 16-byte buffer, with mFrameLen set so that a buffer of exactly that size can
		// take it.
		int result = dtc.recvFrame(small, frame);
		assertEquals(4001, result);
		while (result == 4001) {
			Thread.sleep(5);
			result = dtc.recvFrame(small, frame);
		}
		assertEquals(4002, result);
		ByteBuffer big = ByteBuffer.allocate(frame.mFrameLen);
		assertEquals(0, dtc.recvFrame(big, frame));
		assertEquals(1, frame.mFrameType);
		assertEquals(1, frame.mKeyFrame);
		assertEquals(Platform.WIDTH, frame.mVideoWidth);
		// The file begins at 1000 seconds, so the first frame's stamp is 1000 * 1000 = 1,000,000
		// milliseconds.
		assertEquals(1000_000L, frame.mTimestampMillis);
		assertEquals(big.capacity(), big.position());
		int frames = 1;
		// Counts the remaining frames until 4003 ends the file. One second of recording gives 1000
		// / FRAME_MILLIS frames in all, the first included.
		do {
			big = ByteBuffer.allocate(64 * 1024);
			result = dtc.recvFrame(big, frame);
			frames += result == 0 ? 1 : 0;
		} while (result == 0 || result == 4001);
		assertEquals(4003, result);
		assertEquals(1000 / Platform.FRAME_MILLIS, frames);
		dtc.close();
		mc.close();
	}
}
