/*
 * Runs the replay screen under Robolectric through CameraReplay, which logs in to the test's
 * Platform on its first query, answers queries from a static file list and plays files over that
 * login. setUp resets the shared statics and computes today's noon in seconds. Each test opens the
 * screen with open(), drives its views, and waits with HostExample.await on the time label, the
 * toasts or the platform's last C_SG_VODFile request. tearDown destroys the render surface, takes
 * the activity through pause, stop and destroy (which closes the login), closes the platform and
 * clears the shadow codecs.
 */
package com.melraro.va.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.HostExample.await;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.melraro.android.mymodule.app2.R;
import com.melraro.channel.MC;
import com.melraro.client.MCHelper;
import com.melraro.client.StoredFileInfo;
import com.melraro.common.DisplayFilter;
import com.melraro.va.TSRenderView;
import com.melraro.va.VAHelper;
import com.melraro.va.app.view.TimeLineScrollView;
import com.melraro.va.app.view.TimeLineView;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.w3c.dom.Element;

import standin.HostExample;
import standin.Platform;

@RunWith(RobolectricTestRunner.class)
public class ReplayScreenTest {

	/** A caller's screen: logs in, lists the platform's files and plays them on its channel. */
	public static class CameraReplay extends ReplayActivity {
		/**
		 * Static because Robolectric constructs the activity itself, so a test cannot hand it an
		 * instance; setUp assigns it before open().
		 */
		static Platform platform;
		/**
		 * setUp clears this list and twoFiles fills it before the screen opens; every query scans
		 * it.
		 */
		static final List<StoredFileInfo> files = new CopyOnWriteArrayList<>();
		/**
		 * Holds the begin second of every query, failed ones included, so tests can count queries
		 * and compare their days.
		 */
		static final List<Long> queriedDays = new CopyOnWriteArrayList<>();
		/** failNext: the next query fails; holdAfterFirst: the next query stops after its first file. */
		static volatile boolean failNext, holdAfterFirst, holding;
		/**
		 * Logged in by the first query that gets past failNext, then reused by later queries and
		 * by playback; closed in onDestroy.
		 */
		private volatile MC mc;

		@Override
		protected int onBackgroundQuery(MCHelper.ResInfo res, long begin, long end, boolean isDay,
				List<StoredFileInfo> container) throws InterruptedException {
			// Recorded before the failure check, so a failed query still counts in queriedDays.
			queriedDays.add(begin);
			if (failNext) {
				failNext = false;
				// The flag clears itself, so only one query fails; the screen then shows its
				// no-recording toast.
				return -1;
			}
			// A failed login returns its nonzero code and leaves mc null, so the next query tries
			// to log in again.
			if (mc == null) {
				MC[] out = new MC[1];
				int result = MCHelper.login(this, Platform.ADDRESS, platform.controlPort(), HostExample.USER,
						HostExample.PASSWORD, "system", false, out);
				if (result != 0) {
					return result;
				}
				mc = out[0];
			}
			for (StoredFileInfo file : files) {
				// Overlap test with strict bounds: a file ending exactly at begin, or starting
				// exactly at end, is left out.
				if (file.mEndUTCSecond > begin && file.mBeginUTCSecond < end) {
					container.add(file);
					if (holdAfterFirst) {
						holdAfterFirst = false;
						holding = true;
						// Keeps the query in progress after its first file, so a scroll can finish
						// meanwhile; an interrupt ends the sleep with InterruptedException out of
						// this method.
						Thread.sleep(60000);
					}
				}
			}
			return 0;
		}

		@Override
		protected VAHelper.VABundle onBackgrondStartRend(Context context, TSRenderView view, StoredFileInfo info) {
			// Plays over the login made by the queries.
			return VAHelper.start(context, view, info, mc, null);
		}

		@Override
		protected void onDestroy() {
			super.onDestroy();
			// Null when no query got as far as logging in.
			if (mc != null) {
				mc.close();
			}
		}
	}

	private Platform platform;
	private ActivityController<CameraReplay> screen;
	private long noon;
	/**
	 * Computed once per test instance and compared with the day label.
	 */
	private final String today = new SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());

	@Before
	public void setUp() throws Exception {
		platform = new Platform(HostExample.USER, HostExample.PASSWORD, 0, 0);
		CameraReplay.platform = platform;
		CameraReplay.files.clear();
		CameraReplay.queriedDays.clear();
		// Statics outlive each test instance, so every flag is reset here.
		CameraReplay.failNext = CameraReplay.holdAfterFirst = CameraReplay.holding = false;
		HostExample.decodeCounting();
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 12);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		// The milliseconds field is not cleared, but the division drops it.
		noon = calendar.getTimeInMillis() / 1000;
	}

	@After
	public void tearDown() throws Exception {
		if (screen != null) {
			// The surface goes first, then the lifecycle calls, whose onDestroy closes the login.
			screen.get().surfaceDestroyed(null);
			screen.pause().stop().destroy();
		}
		platform.close();
		ShadowMediaCodec.clearCodecs();
	}

	/** Files a.h264 (12:00:00 to 12:00:03) and b.h264 (12:00:10 to 12:00:15), on the platform when kept. */
	private void twoFiles(boolean kept) {
		// With kept false the query still lists both files but the platform lacks them, so playing
		// fails.
		String[] names = { "a.h264", "b.h264" };
		long[][] times = { { noon, noon + 3 }, { noon + 10, noon + 15 } };
		for (int i = 0; i < 2; i++) {
			Platform.RecordedFile file = new Platform.RecordedFile(HostExample.PUID, names[i], times[i][0], times[i][1]);
			if (kept) {
				platform.addFile(file.puid, file.name, file.begin, file.end);
			}
			CameraReplay.files.add(Platform.info(file));
		}
	}

	private CameraReplay open() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CameraReplay.class)
				.putExtra(ReplayActivity.EXTRA_SOURCE, new MCHelper.ResInfo(HostExample.PUID, "IV", 0));
		// setup() takes the activity through create, start and resume to visible.
		screen = Robolectric.buildActivity(CameraReplay.class, intent).setup();
		return screen.get();
	}

	private String text(int id) {
		return ((TextView) screen.get().findViewById(id)).getText().toString();
	}

	private static List<?> markers(TimeLineView view) {
		// Private field read by reflection; null counts as no markers.
		List<?> markers = ReflectionHelpers.getField(view, "mMarkers");
		return markers == null ? new ArrayList<>() : markers;
	}

	/** The Param of the last file request: Name and Offset. */
	private Element lastFileRequest() {
		// The platform's last C_SG_VODFile request, or null if none has arrived; its first Param
		// names the file and offset.
		Element res = platform.last("C_SG_VODFile");
		return res == null ? null : (Element) res.getElementsByTagName("Param").item(0);
	}

	private void playing(String name) {
		await(() -> lastFileRequest() != null && lastFileRequest().getAttribute("Name").endsWith(name));
	}

	private void idle() {
		// Runs the main looper's queued tasks at once, such as layout after a mode change.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void opensOnNoonMarksTheDaysFilesAndPlaysThemInTurn() {
		twoFiles(true);
		CameraReplay activity = open();
		assertEquals("12:00:00", text(R.id.time_displayer));
		assertEquals(today, text(R.id.history_video_render_time_day));
		// Both files fall in today's query, so the day timeline gets two marks.
		await(() -> markers(activity.findViewById(R.id.time_line)).size() == 2);
		playing("a.h264");
		assertEquals("0", lastFileRequest().getAttribute("Offset"));
		// HH:mm:ss is fixed width, so string comparison orders times; passing 12:00:01 shows a is
		// playing before b is asked for.
		await(() -> text(R.id.time_displayer).compareTo("12:00:01") >= 0);
		playing("b.h264");
		await(() -> text(R.id.time_displayer).compareTo("12:00:11") >= 0);
		// After b, the last file, the finished toast appears.
		await(() -> "文件播放结束".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void scrollingPicksAnotherTimeAndATimeWithoutAFileSaysSo() {
		twoFiles(true);
		CameraReplay activity = open();
		playing("a.h264");
		((RadioButton) activity.findViewById(R.id.time_line_show_day)).setChecked(false);
		idle();
		TimeLineScrollView scroller = activity.findViewById(R.id.time_line_scroller);
		TimeLineScrollView.TimeLineScrollChangeListener listener = scroller.getScrollChangeListener();
		// One hour spans 24 px a minute: 5 px is 12.5 s past 12:00.
		listener.onScrollBegin();
		scroller.scrollTo(5, 0);
		listener.onScrollFinish();
		// 12.5 s past noon falls in b (12:00:10 to 12:00:15), so b is requested with an offset
		// into it.
		await(() -> "3".equals(lastFileRequest().getAttribute("Offset")));
		assertTrue(lastFileRequest().getAttribute("Name").endsWith("b.h264"));
		listener.onScrollBegin();
		// 2 px is 2 / 24 × 60 = 5 s, in the gap between a's end at 3 s and b's start at 10 s, so
		// finishing there finds no file.
		scroller.scrollTo(2, 0);
		assertEquals("12:00:05", text(R.id.time_displayer));
		listener.onScrollFinish();
		assertEquals("在这个时间段没有录像", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aFailedQueryIsMadeAgainOnTheNextScroll() {
		twoFiles(true);
		CameraReplay.failNext = true;
		CameraReplay activity = open();
		await(() -> "在这个时间段没有录像".equals(ShadowToast.getTextOfLatestToast()));
		((TimeLineScrollView) activity.findViewById(R.id.time_line_scroller)).getScrollChangeListener().onScrollFinish();
		playing("a.h264");
	}

	@Test
	public void aScrollThatEndsDuringTheQueryQueriesAgain() {
		twoFiles(true);
		CameraReplay.holdAfterFirst = true;
		CameraReplay activity = open();
		// Waits until the query has added a and is sleeping, then finishes a scroll to 12.5 s
		// while it is still running.
		await(() -> CameraReplay.holding);
		((RadioButton) activity.findViewById(R.id.time_line_show_day)).setChecked(false);
		idle();
		TimeLineScrollView scroller = activity.findViewById(R.id.time_line_scroller);
		scroller.getScrollChangeListener().onScrollBegin();
		scroller.scrollTo(5, 0);
		scroller.getScrollChangeListener().onScrollFinish();
		playing("b.h264");
	}

	@Test
	public void previousNextAndTheDayHourToggleMoveTheTimeline() {
		CameraReplay activity = open();
		await(() -> "在这个时间段没有录像".equals(ShadowToast.getTextOfLatestToast()));
		activity.findViewById(R.id.time_line_next).performClick();
		await(() -> CameraReplay.queriedDays.size() == 2);
		// One day apart, with an hour's tolerance for a day that daylight saving makes 23 or 25
		// hours long.
		assertEquals(86400, CameraReplay.queriedDays.get(1) - CameraReplay.queriedDays.get(0), 3600);
		await(() -> ShadowToast.shownToastCount() == 2);
		activity.findViewById(R.id.time_line_previous).performClick();
		// Going back shows today again, and the third toast shows that day was queried anew.
		assertEquals(today, text(R.id.history_video_render_time_day));
		await(() -> ShadowToast.shownToastCount() == 3);
		((RadioButton) activity.findViewById(R.id.time_line_show_day)).setChecked(false);
		TimeLineView timeLine = activity.findViewById(R.id.time_line);
		// Hour mode starts at the hour of the current time, noon.
		assertEquals(12 * 3600, timeLine.getOffsetSecond());
		activity.findViewById(R.id.time_line_next).performClick();
		assertEquals("13:00:00", text(R.id.time_displayer));
		assertEquals(13 * 3600, timeLine.getOffsetSecond());
		assertEquals(13 * 3600 + 3600, timeLine.getEndSecond());
		// Moving within the day changes the hour but makes no new query.
		assertEquals(3, CameraReplay.queriedDays.size());
		// past 23:00 the hour mode moves on to the next day and queries it
		for (int hour = 13; hour < 24; hour++) {
			activity.findViewById(R.id.time_line_next).performClick();
		}
		assertEquals("00:00:00", text(R.id.time_displayer));
		await(() -> CameraReplay.queriedDays.size() == 4);
		assertEquals(CameraReplay.queriedDays.get(1), CameraReplay.queriedDays.get(3));
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(tomorrow.getTime()), text(R.id.history_video_render_time_day));
	}

	@Test
	public void theDateMenuShowsThePickerAndReloadsThePickedDay() {
		CameraReplay activity = open();
		await(() -> "在这个时间段没有录像".equals(ShadowToast.getTextOfLatestToast()));
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_set_query_date));
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		dialog.updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
		// The positive button confirms yesterday; idle runs the work it posts.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(yesterday.getTime()), text(R.id.history_video_render_time_day));
		await(() -> CameraReplay.queriedDays.size() == 2);
	}

	@Test
	public void speedPlayPauseAndRotateControls() throws Exception {
		twoFiles(true);
		CameraReplay activity = open();
		// Waits until playback has moved the label past noon.
		await(() -> !"12:00:00".equals(text(R.id.time_displayer)));
		activity.findViewById(R.id.history_video_play_or_pause).performClick();
		// Frames already in the codec still show.
		Thread.sleep(2000);
		idle();
		String paused = text(R.id.time_displayer);
		Thread.sleep(800);
		idle();
		// Once frames already queued have shown, the label stays put for a further 800 ms.
		assertEquals(paused, text(R.id.time_displayer));
		View faster = activity.findViewById(R.id.history_video_faster_forward);
		View slower = activity.findViewById(R.id.history_video_slower_forward);
		// The speed tops out at 8×, so the fourth click leaves it there; going down it bottoms out
		// at 1/8.
		String[] up = { "2倍速度", "4倍速度", "8倍速度", "8倍速度" };
		for (String label : up) {
			faster.performClick();
			assertEquals(label, text(R.id.history_video_forward_speed));
		}
		String[] down = { "4倍速度", "2倍速度", "正常播放", "1/2速度", "1/4速度", "1/8速度", "1/8速度" };
		for (String label : down) {
			slower.performClick();
			assertEquals(label, text(R.id.history_video_forward_speed));
		}
		activity.findViewById(R.id.history_video_play_or_pause).performClick();
		await(() -> !paused.equals(text(R.id.time_displayer)));
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_rotate_screen));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		// The menu item turns the screen landscape and this button turns it back to portrait.
		activity.findViewById(R.id.live_video_rotate_screen).performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
	}

	@Test
	public void aFailedPlayShowsTheSystemMessage() {
		twoFiles(false);
		CameraReplay activity = open();
		// The files are listed but not on the platform, so the play fails and the toast carries
		// the platform's translated error.
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("播放视频不成功，系统信息:" + DisplayFilter.translate(activity, Platform.ERROR_NOT_FOUND),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void timeLineClipsMarksToItsDayOrHour() {
		TimeLineView view = new TimeLineView(RuntimeEnvironment.getApplication());
		// Height exactly 60, width left unconstrained.
		view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
		float perPixel = view.getSecondsPerPixel();
		// Day mode: 60 s per pixel, so a day is 1440 px.
		assertEquals(3600f / 60, perPixel, 0.01f);
		// 3600 to 5400 s gives pixels 60 to 90; -600 to 600 is clipped to 0 to 10; 86000 to 87000
		// starts at 1433 and is cut to the day's last pixel 1439; 90000 lies wholly past the day
		// and is dropped.
		view.markInterval(3600, 1800, 0xff0000ff, false);
		view.markInterval(-600, 1200, 0xff0000ff, false);
		view.markInterval(86000, 1000, 0xff0000ff, false);
		view.markInterval(90000, 10, 0xff0000ff, false);
		List<?> marks = markers(view);
		int[][] expected = { { 60, 90 }, { 0, 10 }, { 1433, 1439 } };
		assertEquals(3, marks.size());
		for (int i = 0; i < 3; i++) {
			assertEquals(expected[i][0], (int) ReflectionHelpers.getField(marks.get(i), "mBegin"));
			assertEquals(expected[i][1], (int) ReflectionHelpers.getField(marks.get(i), "mEnd"));
		}
		view.clearMarker(false);
		view.setShowOneHour(true);
		view.setOffsetSecond(12 * 3600);
		view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
		// Hour mode at the same height gives 0.4 px a second, 1440 px for the hour.
		assertEquals(0.4f, view.getLengthPerSecond(), 0.001f);
		// 11:59 to 12:01 is clipped to start at 12:00, so its end lands at 60 × 0.4 = 24 px; the
		// 11:00 mark lies wholly before the hour and is dropped.
		view.markInterval(12 * 3600 - 60, 120, 0xff0000ff, false);
		view.markInterval(11 * 3600, 60, 0xff0000ff, false);
		assertEquals(1, markers(view).size());
		assertEquals(24, (int) ReflectionHelpers.getField(markers(view).get(0), "mEnd"));
	}

	@Test
	public void scrollViewReportsBeginChangeAndFinish800MillisAfterTheLastChange() {
		final List<String> events = new ArrayList<>();
		TimeLineScrollView scroller = new TimeLineScrollView(RuntimeEnvironment.getApplication());
		scroller.addView(new TimeLineView(RuntimeEnvironment.getApplication()));
		Robolectric.buildActivity(android.app.Activity.class).setup().get().setContentView(scroller);
		idle();
		scroller.setOnScrollChangeListener(new TimeLineScrollView.TimeLineScrollChangeListener() {
			@Override
			public void onScrollChanged(int l, int t, int oldl, int oldt) {
				events.add("change " + l);
			}

			@Override
			public void onScrollBegin() {
				events.add("begin");
			}

			@Override
			public void onScrollFinish() {
				events.add("finish");
			}
		});
		scroller.scrollTo(50, 0);
		// A scroll with no touch reports only the change.
		assertEquals("[change 50]", events.toString());
		// The touch-down starts the scroll, so begin comes before change 100.
		scroller.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		scroller.scrollTo(100, 0);
		scroller.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 10, 10, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		scroller.scrollTo(120, 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
		// 120 came after 500 ms and only 700 ms have passed since, under the 800 ms quiet time, so
		// no finish yet.
		assertEquals("[change 50, begin, change 100, change 120]", events.toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		// After 900 ms without a change the finish arrives.
		assertEquals("finish", events.get(events.size() - 1));
	}
}
