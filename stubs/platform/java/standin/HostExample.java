/*
 * The app host's part, as an example: the plug-in's start. It starts the stand-in platform on
 * loopback, creates a Weex instance on a page and the plug-in's module with it, calls startPlay
 * with options that point at the platform, opens the screen that the module starts, does the
 * device's part for its TextureView and decoder, lets the player run until video frames have
 * passed through, then calls closePlayView. Run by the README's start command.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.TextureView;

import com.alibaba.fastjson.JSONObject;
import com.elrato.icv2_sdk.ICV2SDKWXModule;
import com.elrato.icv2_sdk.PlayerActivity;
import com.elrato.icv2_sdk.R;
import com.taobao.weex.WXSDKInstance;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaCodec;

@RunWith(RobolectricTestRunner.class)
public class HostExample {
	public static final String USER = "admin", PASSWORD = "123456", PUID = "151000000000000001";

	@Test
	public void start() throws Exception {
		AtomicInteger frames = decodeCounting();
		try (Platform platform = new Platform(USER, PASSWORD, 0, 0)) {
			ICV2SDKWXModule module = module();
			ActivityController<PlayerActivity> screen = startPlay(module, options(platform, PASSWORD, true));
			await(() -> platform.last("C_MC_Login") != null);
			System.out.println("logged in to the platform at " + Platform.ADDRESS + ":" + platform.controlPort());
			SurfaceTexture texture = showSurface(screen.get());
			await(() -> platform.last("C_SCHEDULER_StartStream") != null);
			System.out.println("stream started: camera " + PUID + ", stream "
					+ platform.last("C_SCHEDULER_StartStream").getAttribute("Stream"));
			await(() -> frames.get() >= 10);
			System.out.println("video frames received and decoded: " + frames.get());
			module.closePlayView();
			await(() -> screen.get().isFinishing());
			System.out.println("player screen closed");
			hideSurface(screen.get(), texture);
			screen.pause().stop().destroy();
			await(() -> platform.last("C_MC_Logout") != null);
			System.out.println("platform saw the logout");
		} finally {
			ShadowMediaCodec.clearCodecs();
		}
	}

	/** The options that the host's page hands startPlay. */
	public static JSONObject options(Platform platform, String password, boolean autoplay) {
		JSONObject options = new JSONObject();
		options.put("address", Platform.ADDRESS);
		options.put("port", platform.controlPort());
		options.put("user", USER);
		options.put("password", password);
		options.put("epid", "system");
		options.put("fixaddress", false);
		options.put("puid", PUID);
		options.put("idx", 0);
		options.put("autoplay", autoplay);
		return options;
	}

	/** The plug-in's module on a Weex instance of a host page. */
	public static ICV2SDKWXModule module() {
		ICV2SDKWXModule module = new ICV2SDKWXModule();
		module.mWXSDKInstance = new WXSDKInstance(Robolectric.buildActivity(Activity.class).setup().get());
		return module;
	}

	/** Calls startPlay and opens the screen that it starts, or returns null when it starts none. */
	public static ActivityController<PlayerActivity> startPlay(ICV2SDKWXModule module, JSONObject options) {
		module.startPlay(options);
		Intent intent = shadowOf((Activity) module.mWXSDKInstance.getContext()).getNextStartedActivity();
		return Robolectric.buildActivity(PlayerActivity.class, intent).setup();
	}

	/** The device's decoder: passes each frame through and counts it. */
	public static AtomicInteger decodeCounting() {
		final AtomicInteger frames = new AtomicInteger();
		ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024,
				(in, out) -> {
					frames.incrementAndGet();
					out.put(in);
				}));
		return frames;
	}

	/** The device's part: once the player listens, the screen's TextureView gets its surface. */
	public static SurfaceTexture showSurface(Activity screen) {
		TextureView view = screen.findViewById(R.id.playerSurface);
		await(() -> view.getSurfaceTextureListener() != null);
		SurfaceTexture texture = new SurfaceTexture(0);
		view.setSurfaceTexture(texture);
		view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, Platform.WIDTH, Platform.HEIGHT);
		return texture;
	}

	/** The device's part when the surface goes: a listener that is left is told. */
	public static void hideSurface(Activity screen, SurfaceTexture texture) {
		TextureView view = screen.findViewById(R.id.playerSurface);
		if (view.getSurfaceTextureListener() != null) {
			view.getSurfaceTextureListener().onSurfaceTextureDestroyed(texture);
		}
	}

	/** Asserts that the count stays where it is for 400 ms. */
	public static void assertStill(AtomicInteger count) throws InterruptedException {
		int before = count.get();
		Thread.sleep(400);
		org.junit.Assert.assertEquals(before, count.get());
	}

	/** Runs the main looper until the condition holds; fails after 15 s. */
	public static void await(BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
