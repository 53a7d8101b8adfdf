/*
 * Drives the PlayerActivity through ICV2SDKWXModule against a local Platform that records every
 * telegram it receives. It checks what reaches the platform, the screen's views and its
 * broadcasts. setUp creates the platform and a counter of decoded frames. open starts the screen
 * with options built for that platform, and play makes its texture available, which is what lets
 * frames flow. tearDown undoes these in reverse order.
 */
package com.elrato.icv2_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.HostExample.assertStill;
import static standin.HostExample.await;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elrato.babyonline.wxapi.WXEntryActivity;
import com.elrato.babyonline.wxapi.WXPayEntryActivity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Element;

import standin.HostExample;
import standin.Platform;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
	private Platform platform;
	private AtomicInteger frames;
	private ICV2SDKWXModule module;
	private ActivityController<PlayerActivity> screen;
	private SurfaceTexture texture;

	@Before
	public void setUp() throws Exception {
		platform = new Platform(HostExample.USER, HostExample.PASSWORD, 0, 0);
		frames = HostExample.decodeCounting();
		module = HostExample.module();
	}

	/**
	 * The surface is hidden before the activity is destroyed. Tests that already tore the screen
	 * down null these fields so nothing runs twice. Clearing the codecs keeps one test's decoders
	 * from reaching the next.
	 */
	@After
	public void tearDown() throws Exception {
		if (texture != null) {
			HostExample.hideSurface(screen.get(), texture);
		}
		if (screen != null) {
			screen.pause().stop().destroy();
		}
		platform.close();
		ShadowMediaCodec.clearCodecs();
	}

	private void open(String password, boolean autoplay) {
		screen = HostExample.startPlay(module, HostExample.options(platform, password, autoplay));
	}

	private void play() {
		texture = HostExample.showSurface(screen.get());
	}

	private int visibility(int id) {
		return screen.get().findViewById(id).getVisibility();
	}

	@Test
	public void livePlayLogsInAndDecodesTheCamerasVideo() {
		open(HostExample.PASSWORD, true);
		play();
		// Five decoded frames show the stream played, and by then the play button is hidden. The
		// login telegram carries the user and the EPID system, and the camera asked for is the
		// first child of the stream start's OSets.
		await(() -> frames.get() >= 5);
		assertEquals(View.GONE, visibility(R.id.playImage));
		assertEquals(HostExample.USER, platform.last("C_MC_Login").getAttribute("User"));
		assertEquals("system", platform.last("C_MC_Login").getAttribute("EPID"));
		Element camera = (Element) platform.last("C_SCHEDULER_StartStream").getOwnerDocument()
				.getElementsByTagName("OSets").item(0).getFirstChild();
		assertEquals(HostExample.PUID, camera.getAttribute("OID"));
	}

	@Test
	public void wrongPasswordIsRefusedAndNothingPlays() throws Exception {
		open("wrong", true);
		// The login attempt is awaited first. The sleep and the main looper idle then let any
		// queued answer run before the test checks that no stream was started and the screen
		// stayed open.
		await(() -> platform.last("C_MC_Login") != null);
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(platform.last("C_SCHEDULER_StartStream"));
		assertFalse(screen.get().isFinishing());
	}

	@Test
	public void withoutOptionsNothingStarts() throws Exception {
		// Built with no intent extras: after 300 ms the platform has received nothing and the play
		// button still shows.
		screen = Robolectric.buildActivity(PlayerActivity.class).setup();
		Thread.sleep(300);
		assertTrue(platform.telegrams.isEmpty());
		assertEquals(View.VISIBLE, visibility(R.id.playImage));
	}

	@Test
	public void withoutAutoplayThePlayButtonStartsPlayback() {
		// options without autoplay, idx or fixaddress take their defaults
		com.alibaba.fastjson.JSONObject options = HostExample.options(platform, HostExample.PASSWORD, false);
		for (String key : new String[] { "autoplay", "idx", "fixaddress" }) {
			options.remove(key);
		}
		screen = HostExample.startPlay(module, options);
		// With the keys removed, no stream starts on its own. Only the click followed by an
		// available surface leads to frames.
		await(() -> platform.last("C_MC_Login") != null && visibility(R.id.playImage) == View.VISIBLE);
		assertNull(platform.last("C_SCHEDULER_StartStream"));
		screen.get().findViewById(R.id.playImage).performClick();
		play();
		await(() -> frames.get() >= 3);
	}

	@Test
	public void streamChoiceRestartsOnTheChosenStream() {
		open(HostExample.PASSWORD, true);
		play();
		await(() -> platform.last("C_SCHEDULER_StartStream") != null);
		PlayerActivity activity = screen.get();
		// Opening the list shows streamView. A choice hides it, changes the label and restarts
		// with the chosen index in the Stream attribute. Choosing stream2 sends no telegram at
		// all, as the unchanged count shows.
		activity.findViewById(R.id.streamText).performClick();
		assertEquals(View.VISIBLE, visibility(R.id.streamView));
		activity.findViewById(R.id.stream1).performClick();
		assertEquals(View.GONE, visibility(R.id.streamView));
		assertEquals("标清", ((android.widget.TextView) activity.findViewById(R.id.streamText)).getText().toString());
		await(() -> "1".equals(platform.last("C_SCHEDULER_StartStream").getAttribute("Stream")));
		activity.findViewById(R.id.stream0).performClick();
		assertEquals("高清", ((android.widget.TextView) activity.findViewById(R.id.streamText)).getText().toString());
		await(() -> "0".equals(platform.last("C_SCHEDULER_StartStream").getAttribute("Stream")));
		int telegrams = platform.telegrams.size();
		activity.findViewById(R.id.streamText).performClick();
		activity.findViewById(R.id.stream2).performClick();
		assertEquals(View.GONE, visibility(R.id.streamView));
		assertEquals(telegrams, platform.telegrams.size());
	}

	@Test
	public void closePlayViewFinishesTheScreenAndDestroyLogsOut() {
		open(HostExample.PASSWORD, true);
		play();
		await(() -> frames.get() >= 1);
		// closePlayView only finishes the screen. The logout is sent once the activity is
		// destroyed, after its surface is hidden, and both fields are nulled so tearDown skips
		// them.
		module.closePlayView();
		await(() -> screen.get().isFinishing());
		HostExample.hideSurface(screen.get(), texture);
		texture = null;
		screen.pause().stop().destroy();
		screen = null;
		await(() -> platform.last("C_MC_Logout") != null);
	}

	@Test
	public void backActionFinishesTheScreen() {
		open(HostExample.PASSWORD, false);
		// backAction finishes at once, and after destroy no receiver is left registered for
		// icv2_sdk.close.
		screen.get().backAction(null);
		assertTrue(screen.get().isFinishing());
		screen.pause().stop().destroy();
		screen = null;
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent("icv2_sdk.close")).isEmpty());
	}

	@Test
	public void channelEventsAreBroadcastAndABrokenChannelStopsThePlayer() throws Exception {
		// Keeps the channel broadcasts in the order they arrive.
		final List<Intent> received = new CopyOnWriteArrayList<>();
		IntentFilter filter = new IntentFilter("action_mc_created");
		filter.addAction("action_receive_event");
		filter.addAction("action_channel_broken");
		Context context = RuntimeEnvironment.getApplication();
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				received.add(intent);
			}
		}, filter);
		open(HostExample.PASSWORD, true);
		play();
		// The first broadcast is the channel's creation. A pushed alarm arrives second, with its
		// name in the event body. Dropping the platform's connections gives the third, a broken
		// channel, after which the play button returns, frames stop and exactly one toast has been
		// shown.
		await(() -> frames.get() >= 1 && !received.isEmpty());
		assertEquals("action_mc_created", received.get(0).getAction());
		platform.pushEvent("C_CAMERA_Alarm");
		await(() -> received.size() >= 2);
		assertTrue(received.get(1).getStringExtra("extra_event_body").contains("C_CAMERA_Alarm"));
		platform.dropConnections();
		await(() -> received.size() >= 3 && visibility(R.id.playImage) == View.VISIBLE);
		assertEquals("action_channel_broken", received.get(2).getAction());
		assertStill(frames);
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void restartWithAKeptChannelStartsAFreshPlayer() throws Exception {
		open(HostExample.PASSWORD, true);
		play();
		await(() -> platform.last("C_SCHEDULER_StartStream") != null);
		Element first = platform.last("C_SCHEDULER_StartStream");
		// Pausing, stopping and restarting the same activity makes a new stream start, a different
		// telegram element from the first.
		screen.pause().stop().restart();
		await(() -> platform.last("C_SCHEDULER_StartStream") != first);
		// the player before the restart was stopped: none plays once the surface goes
		HostExample.hideSurface(screen.get(), texture);
		texture = null;
		assertStill(frames);
	}

	@Test
	public void handWrittenIdsNameTheResourcesOfTheirNames() throws Exception {
		android.content.res.Resources resources = RuntimeEnvironment.getApplication().getResources();
		// Each field of each nested class of R must hold a resource whose entry name is the
		// field's name and whose type name is the class's name.
		for (Class<?> type : R.class.getDeclaredClasses()) {
			for (java.lang.reflect.Field field : type.getDeclaredFields()) {
				assertEquals(field.getName(), resources.getResourceEntryName(field.getInt(null)));
				assertEquals(type.getSimpleName(), resources.getResourceTypeName(field.getInt(null)));
			}
		}
	}

	@Test
	public void weChatCallbackScreensOpenAndAnswerUnpaid() throws Exception {
		// Both WeChat callback activities finish as soon as they are set up, the pay one with
		// RESULT_CANCELED. Both are declared exported, so other apps can start them.
		Activity entry = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
		assertTrue(entry.isFinishing());
		Activity pay = Robolectric.buildActivity(WXPayEntryActivity.class).setup().get();
		assertTrue(pay.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(pay).getResultCode());
		Context context = RuntimeEnvironment.getApplication();
		for (String name : new String[] { "WXEntryActivity", "WXPayEntryActivity" }) {
			assertTrue(context.getPackageManager().getActivityInfo(
					new ComponentName(context, "com.elrato.babyonline.wxapi." + name), 0).exported);
		}
	}
}
