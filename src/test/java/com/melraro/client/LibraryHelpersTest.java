/*
 * Tests the helpers built on a logged-in channel: DownloadHelper writing a stored file to disk,
 * DTCHelper data channels, the domain tree built by DomainRoadSets, and StoredFileInfo parceling.
 * setUp logs in to a local Platform and keeps the channel in mc. tearDown closes it before the
 * platform.
 */
package com.melraro.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import com.melraro.channel.DTC;
import com.melraro.channel.MC;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.InvalidParameterException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.HostExample;
import standin.Platform;

@RunWith(RobolectricTestRunner.class)
public class LibraryHelpersTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Platform platform;
	private MC mc;
	private Context context;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		platform = new Platform(HostExample.USER, HostExample.PASSWORD, 0, 0);
		MC[] out = new MC[1];
		MCHelper.login(context, Platform.ADDRESS, platform.controlPort(), HostExample.USER, HostExample.PASSWORD,
				"system", false, out);
		mc = out[0];
	}

	@After
	public void tearDown() throws Exception {
		mc.close();
		platform.close();
	}

	/**
	 * Calls nextStep until it answers anything but 0, and returns that answer. A finished download
	 * answers 4003.
	 */
	private static int runDownload(DownloadHelper.DownloadContext ctx) throws Exception {
		int result;
		do {
			result = DownloadHelper.nextStep(ctx);
		} while (result == 0);
		return result;
	}

	@Test
	public void downloadWritesThePlatformsCopyOfAFile() throws Exception {
		Platform.RecordedFile file = platform.addFile(HostExample.PUID, "c.h264", 1000, 1005);
		File target = new File(folder.getRoot(), "c.h264");
		// A 5-second file is downloaded. The written bytes must equal the platform's copy, and the
		// counted bytes must equal its length.
		DownloadHelper.DownloadContext ctx = DownloadHelper.start(context, Platform.info(file), mc, target.getPath(), null);
		assertEquals(4003, runDownload(ctx));
		byte[] expected = platform.fileBytes(file);
		assertArrayEquals(expected, Files.readAllBytes(target.toPath()));
		assertEquals(expected.length, DownloadHelper.getDownloadedBytes(ctx));
	}

	@Test
	public void aPrivateFileNeedsItsPassword() throws Exception {
		Platform.RecordedFile file = platform.addFile(HostExample.PUID, "d.h264", 1000, 1001);
		platform.setFilePassword("secret");
		File target = new File(folder.getRoot(), "d.h264");
		// With the wrong password the download ends short of 4003 and leaves no file behind. With
		// the right one it writes the whole file.
		assertNotEquals(4003, runDownload(DownloadHelper.start(context, Platform.info(file), mc, target.getPath(), "wrong")));
		assertFalse(target.exists());
		assertEquals(4003, runDownload(DownloadHelper.start(context, Platform.info(file), mc, target.getPath(), "secret")));
		assertEquals(platform.fileBytes(file).length, target.length());
	}

	@Test
	public void stopDeletesAPartialDownload() throws Exception {
		Platform.RecordedFile file = platform.addFile(HostExample.PUID, "e.h264", 1000, 1005);
		File target = new File(folder.getRoot(), "e.h264");
		DownloadHelper.DownloadContext ctx = DownloadHelper.start(context, Platform.info(file), mc, target.getPath(), null);
		// Two steps are enough for the target file to exist, and stop then removes the partial
		// file.
		assertEquals(0, DownloadHelper.nextStep(ctx));
		assertEquals(0, DownloadHelper.nextStep(ctx));
		assertTrue(target.exists());
		DownloadHelper.stop(ctx);
		assertFalse(target.exists());
	}

	@Test(expected = InvalidParameterException.class)
	public void anEmptyDownloadPathIsRefused() {
		// An empty target path is rejected with InvalidParameterException.
		DownloadHelper.start(context, new StoredFileInfo(), mc, "", null);
	}

	private void exchange(DTCHelper.DTCContext ctx) throws Exception {
		final List<byte[]> received = new CopyOnWriteArrayList<>();
		// The callback copies from the buffer's backing array between its position and limit, so
		// the delivered buffer must be array-backed.
		DTCHelper.setDTCDataCallback(ctx, (bb, frameInfo) ->
				received.add(Arrays.copyOfRange(bb.array(), bb.position(), bb.limit())));
		byte[] hello = "hello camera".getBytes(StandardCharsets.UTF_8);
		assertTrue(DTCHelper.postBuffer(ctx, ByteBuffer.wrap(hello)));
		// Steps the channel for up to 10 seconds until something comes back. Every step must
		// answer 0 or 4001, the same no-data-yet answer DTC.recvFrame gives.
		long deadline = System.currentTimeMillis() + 10000;
		while (received.isEmpty() && System.currentTimeMillis() < deadline) {
			int result = DTCHelper.nextStep(ctx);
			assertTrue("nextStep " + result, result == 0 || result == 4001);
			Thread.sleep(5);
		}
		DTCHelper.unInitDTCContext(ctx);
		// The platform's first received frame and the first frame returned must both be the exact
		// bytes posted.
		assertArrayEquals(hello, platform.receivedFrames.get(0));
		assertArrayEquals(hello, received.get(0));
	}

	@Test
	public void dataChannelFromAMediaServerSendsAndReceives() throws Exception {
		DTCHelper.DTCContext ctx = new DTCHelper.DTCContext(context);
		// This channel is opened from a name, a byte argument and a token rather than from a
		// resource.
		assertEquals(0, DTCHelper.initDTCContext(ctx, "media-1", (byte) 34, "token", mc));
		exchange(ctx);
	}

	@Test
	public void dataChannelToAResourceSendsAndReceives() throws Exception {
		DTCHelper.DTCContext ctx = new DTCHelper.DTCContext(context);
		// This channel is opened from a camera resource, type SP index 0, instead of a media
		// server name.
		assertEquals(0, DTCHelper.initDTCContext(ctx, new MCHelper.ResInfo(HostExample.PUID, "SP", 0), 0, mc));
		exchange(ctx);
	}

	@Test
	public void formatBuildsTheDomainTreeFromDottedNames() {
		// Names run child first, with parents after the dots, and each ID ends with its parent's
		// ID. format must nest china under the root, guangdong and beijing under china, and
		// shenzhen under guangdong, naming each node by its first part.
		DomainRoadSets sets = new DomainRoadSets();
		sets.mName = "root";
		sets.domainRoads.add(new DomainRoadSets.DomainRoad("china", "01"));
		sets.domainRoads.add(new DomainRoadSets.DomainRoad("guangdong.china", "0201"));
		sets.domainRoads.add(new DomainRoadSets.DomainRoad("shenzhen.guangdong.china", "030201"));
		sets.domainRoads.add(new DomainRoadSets.DomainRoad("beijing.china", "0401"));
		DomainNode root = new DomainNode(null, "");
		sets.format(root);
		// format also gives the root the sets' own name.
		assertEquals("root", root.mName);
		assertEquals(1, root.mID2NodeChildren.size());
		DomainNode china = (DomainNode) root.mID2NodeChildren.get("01");
		assertEquals("china", china.getName());
		assertEquals(2, china.mID2NodeChildren.size());
		DomainNode guangdong = (DomainNode) china.mID2NodeChildren.get("0201");
		assertEquals("guangdong", guangdong.getName());
		assertEquals("shenzhen", guangdong.mID2NodeChildren.get("030201").getName());
		assertEquals("beijing", china.mID2NodeChildren.get("0401").getName());
	}

	@Test
	public void storedFileInfoParcelsEveryFieldAndShowsItsTimeRange() {
		StoredFileInfo sfi = new StoredFileInfo();
		sfi.bTime = true;
		sfi.mName = "n";
		sfi.mPath = "/p/";
		sfi.mInCloud = true;
		sfi.mSize = 7;
		sfi.mBeginUTCSecond = 1000;
		sfi.mEndUTCSecond = 2000;
		sfi.mReasons.add("alarm");
		sfi.mOffset = 3;
		sfi.mProgress = 4;
		sfi.mSrcPuid = "src";
		sfi.mSrcResType = "IV";
		sfi.mSrcResIdx = 5;
		sfi.mID = "id";
		sfi.mRequestPlaySpeed = 2f;
		sfi.mDstPuid = "dst";
		sfi.mDstResType = "SG";
		sfi.mDstIdx = 6;
		sfi.mExtended = "x";
		sfi.mFirstFrameStamp = 8;
		sfi.getExtra().putString("k", "v");
		Parcel parcel = Parcel.obtain();
		// Every field and the extra Bundle are written, read back from position 0 and compared in
		// one array.
		sfi.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		StoredFileInfo back = StoredFileInfo.CREATOR.createFromParcel(parcel);
		Object[] expected = { true, "n", "/p/", true, 7L, 1000L, 2000L, Arrays.asList("alarm"), 3, 4, "src", "IV", 5,
				"id", 2f, "dst", "SG", 6, "x", 8L, "v" };
		Object[] actual = { back.bTime, back.mName, back.mPath, back.mInCloud, back.mSize, back.mBeginUTCSecond,
				back.mEndUTCSecond, back.mReasons, back.mOffset, back.mProgress, back.mSrcPuid, back.mSrcResType,
				back.mSrcResIdx, back.mID, back.mRequestPlaySpeed, back.mDstPuid, back.mDstResType, back.mDstIdx,
				back.mExtended, back.mFirstFrameStamp, back.getExtra().getString("k") };
		assertArrayEquals(expected, actual);
		// toString begins with the start time, 1000 seconds after the epoch in the default time
		// zone, formatted as MM-dd HH:mm:ss. The length is 2000 - 1000 = 1000 seconds.
		String from = new java.text.SimpleDateFormat("MM-dd HH:mm:ss").format(new java.util.Date(1000 * 1000L));
		assertTrue(sfi.toString().startsWith("[" + from + "-"));
		assertEquals(1000, sfi.lengthInSecond());
	}
}
