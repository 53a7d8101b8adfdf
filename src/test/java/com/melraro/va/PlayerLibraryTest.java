/*
 * Tests TSPlayer and the VAHelper steps it is built on against a local Platform. It covers texture
 * and surface views, hardware and software decoding, audio both ways, reconnection, replay,
 * recording and snapshots. Results sent to the ResultReceiver and frames given to the
 * TSDataCallback are collected in thread-safe lists that the tests poll with await. Tests either
 * let TSPlayer run its own thread, or start a VABundle with VAHelper and step it on a thread of
 * their own through drive. tearDown stops whichever was used.
 */
package com.melraro.va;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static standin.HostExample.assertStill;
import static standin.HostExample.await;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.melraro.channel.MC;
import com.melraro.client.MCHelper;
import com.melraro.client.StoredFileInfo;
import com.melraro.va.app.TSPlayer;
import com.melraro.va.libs.TSAudioDecoder;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaMuxer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import standin.HostExample;
import standin.Platform;

@RunWith(RobolectricTestRunner.class)
public class PlayerLibraryTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Platform platform;
	private MC mc;
	private Context context;
	private final List<Integer> results = new CopyOnWriteArrayList<>();
	private final List<Bundle> resultData = new CopyOnWriteArrayList<>();
	/**
	 * With a null handler, onReceiveResult runs on the sending thread. A null Bundle is stored as
	 * an empty one, so resultData stays index-aligned with results.
	 */
	private final ResultReceiver receiver = new ResultReceiver(null) {
		@Override
		protected void onReceiveResult(int resultCode, Bundle data) {
			results.add(resultCode);
			resultData.add(data == null ? new Bundle() : data);
		}
	};
	private final Frames frames = new Frames();
	private TSPlayer player;
	private Thread driver;
	private VAHelper.VABundle bundle;
	private AtomicInteger decoded;

	/** Keeps what the data callback receives. */
	static class Frames implements TSDataCallback {
		final AtomicInteger video = new AtomicInteger();
		final List<Integer> pcm = new CopyOnWriteArrayList<>();
		/**
		 * A copy of the bytes of the first video frame only; later frames are only counted.
		 */
		volatile byte[] first;

		@Override
		public int onVideoFrame(byte[] buff, int offset, int length, long timestamp, int frameIndex) {
			if (video.getAndIncrement() == 0) {
				first = java.util.Arrays.copyOfRange(buff, offset, offset + length);
			}
			return 0;
		}

		@Override
		public int onPCMFrame(byte[] buff, int length, long timestamp) {
			pcm.add(length);
			return 0;
		}

		@Override
		public void setPCMFormat(int sampleRate, int bitWidth, int channelNum) {
		}
	}

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		platform = new Platform(HostExample.USER, HostExample.PASSWORD, 0, 0);
		MC[] out = new MC[1];
		assertEquals(0, MCHelper.login(context, Platform.ADDRESS, platform.controlPort(), HostExample.USER,
				HostExample.PASSWORD, "system", false, out));
		mc = out[0];
		decoded = HostExample.decodeCounting();
	}

	@After
	public void tearDown() throws Exception {
		// The player is stopped first. A driven bundle is stopped only after its thread has been
		// interrupted and joined, so nextStep is no longer running on it. The preferences are
		// cleared because some tests set key_decoder_crashed.
		if (player != null) {
			player.stop();
		}
		if (driver != null) {
			driver.interrupt();
			driver.join();
			VAHelper.stop(bundle);
		}
		mc.close();
		platform.close();
		ShadowMediaCodec.clearCodecs();
		ShadowAudioRecord.clearSource();
		PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
	}

	private TSPlayer.TSPlayerBuilder builder() {
		return new TSPlayer.TSPlayerBuilder().setContext(context).setPuid(HostExample.PUID).setIdx(0)
				.setChannel(mc).setResultReceiver(receiver).setTSDataCallback(frames);
	}

	/** A TSSurfaceView whose holder counts the pictures posted on it. */
	private TSSurfaceView countingSurfaceView(final AtomicInteger drawn) {
		// Each canvas is a fresh bitmap of the platform's picture size, and each post counts one
		// drawn picture.
		final ShadowSurfaceView.FakeSurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
			@Override
			public Canvas lockCanvas() {
				return new Canvas(Bitmap.createBitmap(Platform.WIDTH, Platform.HEIGHT, Bitmap.Config.RGB_565));
			}

			@Override
			public void unlockCanvasAndPost(Canvas canvas) {
				drawn.incrementAndGet();
			}
		};
		return new TSSurfaceView(context) {
			@Override
			public SurfaceHolder getHolder() {
				return holder;
			}
		};
	}

	/** Plays on the view, then creates its surface as the device does. */
	private void playOn(TSSurfaceView view, TSPlayer.TSPlayerBuilder playerBuilder) {
		// The player is built before the surface exists, so it must wait for surfaceCreated, the
		// order a device follows.
		player = playerBuilder.setSurfaceView(view).play();
		surfaceCreated(view, true);
	}

	/** The device creates or destroys the view's surface. */
	private static void surfaceCreated(TSSurfaceView view, boolean created) {
		// Works only on views whose holder is a FakeSurfaceHolder, and calls every callback the
		// player registered on it.
		for (SurfaceHolder.Callback callback : ((ShadowSurfaceView.FakeSurfaceHolder) view.getHolder()).getCallbacks()) {
			if (created) {
				callback.surfaceCreated(view.getHolder());
			} else {
				callback.surfaceDestroyed(view.getHolder());
			}
		}
	}

	private static TSTextureView availableTexture(Context context) {
		TSTextureView view = new TSTextureView(context);
		// The texture is set before the player is built, so playback can start at once.
		view.setSurfaceTexture(new SurfaceTexture(0));
		return view;
	}

	/** Drives the bundle as a player's thread does. */
	private void drive(final VAHelper.VABundle started) {
		bundle = started;
		driver = new Thread() {
			@Override
			public void run() {
				try {
					// Runs nextStep until interrupted: 4001 waits 3 ms and tries again, 0 steps
					// again at once, and any other answer ends the thread. An interrupt during the
					// sleep also ends it, through the catch.
					while (!isInterrupted()) {
						int result = VAHelper.nextStep(bundle);
						if (result == 4001) {
							Thread.sleep(3);
						} else if (result != 0) {
							return;
						}
					}
				} catch (Exception e) {
					// interrupted by tearDown
				}
			}
		};
		driver.start();
	}

	@Test
	public void textureViewPlayerPlaysOnceAvailablePausesResumesAndStopsWhenTheSurfaceGoes() throws Exception {
		TSTextureView view = new TSTextureView(context);
		// No stream is asked for while the view has no texture. Making the texture available
		// through the view's listener starts the frames.
		player = builder().setSurfaceView(null).setTextureView(view).play();
		Thread.sleep(300);
		assertNull(platform.last("C_SCHEDULER_StartStream"));
		SurfaceTexture texture = new SurfaceTexture(0);
		view.setSurfaceTexture(texture);
		view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 160, 120);
		await(() -> frames.video.get() >= 3);
		assertEquals(1, frames.first[8]);
		assertTrue(frames.first.length > 40);
		// Pausing stops new frames within 200 ms. After resume, more than two further frames must
		// arrive, and destroying the texture stops them again.
		player.pause();
		Thread.sleep(200);
		assertStill(frames.video);
		player.resume();
		int paused = frames.video.get();
		await(() -> frames.video.get() > paused + 2);
		view.getSurfaceTextureListener().onSurfaceTextureDestroyed(texture);
		assertStill(frames.video);
	}

	@Test
	public void surfaceViewPlayerPlaysOnceTheSurfaceIsCreatedAndNotAgainAfterStop() throws Exception {
		// as on a device, the holder hands out its surface before the surface is created
		final Surface[] surface = { new Surface(new SurfaceTexture(0)) };
		// Released at once, so the holder hands out an unusable surface until the test replaces it
		// just before surfaceCreated.
		surface[0].release();
		final ShadowSurfaceView.FakeSurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
			@Override
			public Surface getSurface() {
				return surface[0];
			}
		};
		TSSurfaceView view = new TSSurfaceView(context) {
			@Override
			public SurfaceHolder getHolder() {
				return holder;
			}
		};
		player = builder().setSurfaceView(view).play();
		Thread.sleep(300);
		assertNull(platform.last("C_SCHEDULER_StartStream"));
		surface[0] = new Surface(new SurfaceTexture(0));
		surfaceCreated(view, true);
		await(() -> frames.video.get() >= 3);
		// After stop, destroying and recreating the surface must not start another stream: the
		// last start telegram stays the same element.
		player.stop();
		org.w3c.dom.Element last = platform.last("C_SCHEDULER_StartStream");
		surfaceCreated(view, false);
		surfaceCreated(view, true);
		Thread.sleep(300);
		assertEquals(last, platform.last("C_SCHEDULER_StartStream"));
	}

	@Test
	public void aSoftwareCodecPlayerDrawsOnTheHolderAndLeavesTheDeviceDecoderIdle() {
		AtomicInteger drawn = new AtomicInteger();
		// The software codec draws on the holder's canvases, so the counting holder sees pictures
		// while the device decoder counter stays at 0.
		playOn(countingSurfaceView(drawn), builder().setSoftwareCodec(true));
		await(() -> drawn.get() >= 5);
		assertEquals(0, decoded.get());
	}

	@Test
	public void aPlayerPlaysTheCamerasAudioOnlyWhenAskedTo() throws Exception {
		player = builder().setTextureView(availableTexture(context)).play();
		// Ten frames with no PCM show that audio is off by default. With setAudioEnabled, each PCM
		// callback carries 960 bytes, that is 480 16-bit samples.
		await(() -> frames.video.get() >= 10);
		assertTrue(frames.pcm.isEmpty());
		player.stop();
		player = builder().setTextureView(availableTexture(context)).setAudioEnabled(true).play();
		await(() -> frames.pcm.size() >= 3);
		assertEquals(960, (int) frames.pcm.get(0));
	}

	@Test
	public void aDecoderThatRefusesConfigureFallsBackToSoftwareDecoding() {
		ShadowMediaCodec.clearCodecs();
		// This decoder accepts data but throws from configure. The player must then draw on the
		// holder in software without starting the stream again, since the start telegram stays the
		// same element.
		ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024,
				new ShadowMediaCodec.CodecConfig.Codec() {
					@Override
					public void process(java.nio.ByteBuffer in, java.nio.ByteBuffer out) {
						out.put(in);
					}

					@Override
					public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
						throw new IllegalStateException("refused");
					}
				}));
		AtomicInteger drawn = new AtomicInteger();
		playOn(countingSurfaceView(drawn), builder());
		await(() -> platform.last("C_SCHEDULER_StartStream") != null);
		org.w3c.dom.Element start = platform.last("C_SCHEDULER_StartStream");
		await(() -> drawn.get() >= 5);
		assertEquals(start, platform.last("C_SCHEDULER_StartStream"));
	}

	@Test
	public void aFailedStreamReconnects() throws Exception {
		player = builder().setTextureView(availableTexture(context)).play();
		await(() -> frames.video.get() >= 2);
		org.w3c.dom.Element first = platform.last("C_SCHEDULER_StartStream");
		// Dropping the media connection must lead to a new stream start and to more frames after
		// it.
		platform.dropMedia();
		await(() -> platform.last("C_SCHEDULER_StartStream") != first);
		int before = frames.video.get();
		await(() -> frames.video.get() > before + 2);
	}

	@Test
	public void anOfflineCameraSendsResult13AndIsRetriedAfterTheWait() {
		platform.setCameraOnline(HostExample.PUID, false);
		// The offline result is awaited, then the camera comes back online. The retry after the
		// 300 ms wait must then bring frames.
		player = builder().setTextureView(availableTexture(context)).setWaitingMillisWhenCameraOffline(300).play();
		await(() -> results.contains(TSPlayer.ERROR_PLAY_CAMERA_OFFLINE));
		platform.setCameraOnline(HostExample.PUID, true);
		await(() -> frames.video.get() >= 2);
	}

	@Test
	public void storedFileReplaysAtTheSetSpeedWithProgressToTheEnd() {
		long now = System.currentTimeMillis() / 1000;
		// A 3-second file at speed 4 needs about 750 ms of playing, well inside the 2500 ms
		// allowed. Progress values must lie after the file's begin and not beyond its end.
		Platform.RecordedFile file = platform.addFile(HostExample.PUID, "a.h264", now - 60, now - 57);
		StoredFileInfo sfi = Platform.info(file);
		final List<Long> progress = new CopyOnWriteArrayList<>();
		long start = System.currentTimeMillis();
		player = builder().setTextureView(availableTexture(context)).setStoreFile(sfi).setSpeed(4)
				.setOnProgressChangedListener((begin, current, end, fromUser) -> progress.add(current)).play();
		await(() -> results.contains(TSPlayer.ERROR_REPLAY_EOF));
		long elapsed = System.currentTimeMillis() - start;
		assertTrue("took " + elapsed, elapsed < 2500);
		assertTrue(progress.size() >= 1);
		assertTrue(progress.get(0) > file.begin && progress.get(progress.size() - 1) <= file.end);
	}

	@Test
	public void recordingWritesAnMp4UntilStopped() throws Exception {
		File mp4 = new File(folder.getRoot(), "record.mp4");
		player = builder().setTextureView(availableTexture(context)).play();
		await(() -> frames.video.get() >= 1);
		// postRecord answers 0, and the file grows while frames arrive. After stopRecord its
		// length must not change over 300 ms, showing the file is no longer being written.
		assertEquals(0, player.postRecord(mp4.getPath()));
		int recorded = frames.video.get();
		await(() -> frames.video.get() > recorded + 12);
		player.stopRecord();
		long length = mp4.length();
		assertTrue(length > 0);
		Thread.sleep(300);
		assertEquals(length, mp4.length());
		// a second player of the camera shares the next recording; stopping it closes the file
		assertEquals(0, player.postRecord(new File(folder.getRoot(), "shared.mp4").getPath()));
		int again = frames.video.get();
		await(() -> frames.video.get() > again + 12);
		org.w3c.dom.Element first = platform.last("C_SCHEDULER_StartStream");
		// The second player of the same camera starts its own stream. Once it stops, the muxer
		// shadow holds no open output stream.
		TSPlayer second = builder().setTextureView(availableTexture(context)).play();
		await(() -> platform.last("C_SCHEDULER_StartStream") != first);
		second.stop();
		assertTrue(ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(ShadowMediaMuxer.class, "outputStreams").isEmpty());
	}

	@Test
	public void postSnapshotWritesAJpegAndTellsTheReceiver() {
		File jpeg = new File(folder.getRoot(), "snap.jpg");
		player = builder().setTextureView(availableTexture(context)).play();
		await(() -> frames.video.get() >= 1);
		player.postSnapshot(jpeg.getPath());
		// The path comes in the Bundle sent with ERRRO_TAKE_PICTURE_DONE, found at the same index
		// in resultData as in results.
		await(() -> results.contains(TSPlayer.ERRRO_TAKE_PICTURE_DONE));
		assertEquals(jpeg.getPath(), resultData.get(results.indexOf(TSPlayer.ERRRO_TAKE_PICTURE_DONE))
				.getString("extra-picture-path"));
		assertTrue(jpeg.length() > 0);
	}

	@Test
	public void postSnapAsksForAKeyFrameAndWritesTheDecodedPicture() throws Exception {
		File jpeg = new File(folder.getRoot(), "snap.jpg");
		drive(VAHelper.start(context, availableTexture(context), HostExample.PUID, VAHelper.RES_IV, 0, mc, null));
		// The snap is posted only after the bundle reports a key frame. It must ask the platform
		// for a key frame and write a JPEG as wide as the stream, whose pixels are not all alike.
		await(() -> VAHelper.getState(bundle) == VAHelper.STEP_KEY_FRAME_GOTTEN);
		VAHelper.postSnap(bundle, jpeg.getPath());
		await(() -> platform.last("C_IV_StartKeyFrame") != null && jpeg.length() > 0);
		byte[] bytes = java.nio.file.Files.readAllBytes(jpeg.toPath());
		Bitmap picture = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		assertEquals(Platform.WIDTH, picture.getWidth());
		assertTrue(picture.getPixel(5, 5) != picture.getPixel(Platform.WIDTH - 5, 5));
	}

	@Test
	public void softwareDecodingDrawsEveryVideoFrameAndPlaysOnlyTheCamerasAudio() {
		// With key_decoder_crashed set, decoding is done in software. Every video frame must be
		// drawn, allowing three still in flight, and every PCM callback carries 960 bytes.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("key_decoder_crashed", true).commit();
		AtomicInteger drawn = new AtomicInteger();
		VAHelper.VABundle started = VAHelper.start(context, countingSurfaceView(drawn), HostExample.PUID, VAHelper.RES_IV, 0, mc, null);
		VAHelper.setTSDataCallBack(frames, started);
		drive(started);
		await(() -> frames.video.get() >= 20);
		assertTrue(drawn.get() + " of " + frames.video.get(), drawn.get() >= frames.video.get() - 3);
		assertTrue(frames.pcm.size() >= 10);
		for (int length : frames.pcm) {
			assertEquals(960, length);
		}
	}

	@Test
	public void aReplayShowsEveryFrameBeforeItsEnd() throws Exception {
		long now = System.currentTimeMillis() / 1000;
		// A 2-second file gives 20 pictures, all drawn before ERROR_REPLAY_EOF reaches the
		// receiver.
		StoredFileInfo sfi = Platform.info(platform.addFile(HostExample.PUID, "b.h264", now - 60, now - 58));
		// software decoding: all 20 pictures are drawn before the end reaches the receiver
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("key_decoder_crashed", true).commit();
		AtomicInteger drawn = new AtomicInteger();
		playOn(countingSurfaceView(drawn), builder().setStoreFile(sfi));
		await(() -> results.contains(TSPlayer.ERROR_REPLAY_EOF));
		assertEquals(20, drawn.get());
		player.stop();
		results.clear();
		// hardware decoding: the nine frames after the second one's first are still shown, 100 ms apart
		PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
		final long[] secondOneShownAt = new long[1];
		// The progress listener keeps the time of its latest call, and the end must come at least
		// 600 ms after it.
		player = builder().setTextureView(availableTexture(context)).setStoreFile(sfi)
				.setOnProgressChangedListener((begin, current, end, fromUser) -> secondOneShownAt[0] = System.currentTimeMillis())
				.play();
		await(() -> results.contains(TSPlayer.ERROR_REPLAY_EOF));
		assertTrue(System.currentTimeMillis() - secondOneShownAt[0] >= 600);
	}

	@Test
	public void cameraAudioIsDecodedAndWrittenToTheTrack() {
		final List<short[]> written = new CopyOnWriteArrayList<>();
		AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, 4096, AudioTrack.MODE_STREAM) {
			@Override
			public int write(short[] data, int offset, int size) {
				written.add(java.util.Arrays.copyOfRange(data, offset, offset + size));
				return size;
			}
		};
		// Started on an AudioTrack with RES_IA, the decoded audio is written in chunks of 480
		// samples. The third chunk's peak above 4000 shows it is not silence.
		drive(VAHelper.start(context, track, HostExample.PUID, VAHelper.RES_IA, 0, mc, null));
		await(() -> written.size() >= 3);
		assertEquals(480, written.get(0).length);
		assertTrue(peak(written.get(2)) > 4000);
	}

	@Test
	public void talkSendsTheMicrophonesAudioWhileEnabled() throws Exception {
		// A 300 Hz sine of amplitude 6000 sampled at 8000 Hz. The field at counts samples across
		// reads, so the wave stays continuous.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			private int at;

			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				for (int i = 0; i < size; i++, at++) {
					data[offset + i] = (short) (6000 * Math.sin(2 * Math.PI * 300 * at / 8000.0));
				}
				return size;
			}
		});
		drive(VAHelper.startTalk(context, HostExample.PUID, VAHelper.RES_OA, 0, receiver, mc));
		await(() -> results.contains(VAHelper.ERROR_SUCCESS));
		// Until enableAudio is called nothing may be sent, even after ERROR_SUCCESS has arrived.
		Thread.sleep(200);
		assertTrue(platform.receivedFrames.isEmpty());
		VAHelper.enableAudio(bundle, 1);
		await(() -> platform.receivedFrames.size() >= 3);
		byte[] frame = platform.receivedFrames.get(2);
		short[] pcm = new short[480];
		// Room for 480 samples fits a packet of 4 + 240 bytes. The frame's ADPCM packet starts at
		// byte 12, and a peak above 3000 of the 6000 sent shows the microphone's wave survived
		// encoding and decoding.
		int[] samples = { pcm.length };
		TSAudioDecoder decoder = new TSAudioDecoder();
		decoder.create();
		assertEquals(0, decoder.decode(frame, 12, frame.length - 12, pcm, 0, samples));
		assertTrue(peak(pcm) > 3000);
	}

	/**
	 * Returns the largest absolute sample. The short is widened to int first, so -32768 gives
	 * 32768.
	 */
	private static int peak(short[] pcm) {
		int peak = 0;
		for (short s : pcm) {
			peak = Math.max(peak, Math.abs(s));
		}
		return peak;
	}
}
