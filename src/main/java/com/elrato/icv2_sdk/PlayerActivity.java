/*
 * Plays a camera stream full screen from connection options passed as a JSON string in the
 * "options" extra. onCreate parses the options and registers a receiver for the context-wide
 * "icv2_sdk.close" broadcast. startPlay then logs in on a background thread through MCHelper to
 * get an MC channel; with autoplay set, startRend builds a TSPlayer on that channel drawing into
 * the texture view. mMC, mPlayer and mThread are shared between the login thread and the UI
 * thread, and view changes made from other threads are posted with runOnUiThread. onDestroy
 * unregisters the receivers and logs the channel out.
 */
package com.elrato.icv2_sdk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaCodec;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alibaba.fastjson.JSONObject;
import com.melraro.channel.MC;
import com.melraro.client.MCHelper;
import com.melraro.va.TSDataCallback;
import com.melraro.va.TSRenderView;
import com.melraro.va.TSTextureView;
import com.melraro.va.VAHelper;
import com.melraro.va.app.TSPlayer;

import java.nio.ByteBuffer;

public class PlayerActivity extends Activity{
	private static final String TAG = "PlayerActivity";

	public static final String ADDRESS_KEY = "address";
	public static final String PORT_KEY = "port";
	public static final String USER_KEY = "user";
	public static final String PASSWORD_KEY = "password";
	public static final String EPID_KEY = "epid";
	public static final String FIXADDRESS_KEY = "fixaddress";
	public static final String AUTO_PLAY_KEY = "autoplay";
	public static final String REND_PUID_KEY = "puid";
	public static final String REND_IDX_KEY = "idx";

	/**
	 * Connection and camera settings, filled from the options in onCreate; puid and idx choose
	 * what startRend plays.
	 */
	public int idx = 0;
	public String address;
	public int port;
	public String user;
	public String password;
	public String epid;
	public boolean fixaddress;
	public boolean autoplay;
	public String puid;

	/**
	 * startRend casts this view to TSTextureView, so the layout's playerSurface must be one.
	 */
	private TSRenderView mSurfaceView;
	private TSPlayer mPlayer;

	private BroadcastReceiver mReceiver;
	/**
	 * Non-null while a login runs; startPlay starts a new login only while both this and mMC are
	 * null.
	 */
	private Thread mThread;
	/**
	 * Channel from a successful login, written on the login thread and read on the UI thread; null
	 * means not logged in.
	 */
	private MC mMC;

	private ImageView playImage;
	private LinearLayout streamView;
	private TextView streamText;
	private TextView modeText;

	private TextView stream0;
	private TextView stream1;
	private TextView stream2;

	/**
	 * Either 0 or 1, set by changeStream and handed to each new player.
	 */
	private int streamId = 0;

	private VAHelper.VABundle mBundle;

	private BroadcastReceiver closeReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.e(TAG, "Method onCreate");

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_player);

		mSurfaceView = findViewById(R.id.playerSurface);
		playImage = findViewById(R.id.playImage);
		streamText = findViewById(R.id.streamText);
		modeText = findViewById(R.id.modeText);
		streamView = findViewById(R.id.streamView);
		stream0 = findViewById(R.id.stream0);
		stream1 = findViewById(R.id.stream1);
		stream2 = findViewById(R.id.stream2);

		String options = getIntent().getStringExtra("options");
		// Without options nothing is registered or started, and the screen only shows its layout.
		if(options != null){
			JSONObject optionsObj = JSONObject.parseObject(options);
			address = optionsObj.getString(ADDRESS_KEY);
			// A missing port or idx is 0, and a missing fixaddress or autoplay is false.
			port = optionsObj.getIntValue(PORT_KEY);
			user = optionsObj.getString(USER_KEY);
			password = optionsObj.getString(PASSWORD_KEY);
			epid = optionsObj.getString(EPID_KEY);
			fixaddress = optionsObj.getBooleanValue(FIXADDRESS_KEY);
			puid = optionsObj.getString(REND_PUID_KEY);
			idx = optionsObj.getIntValue(REND_IDX_KEY);
			autoplay = optionsObj.getBooleanValue(AUTO_PLAY_KEY);

			// The close receiver is registered before login starts, so a close broadcast sent
			// during login already finishes the screen.
			initViewAndSdk();
			startPlay();
		}
	}

	private void initViewAndSdk(){
		Log.e(TAG, "Method initViewAndSdk");

		IntentFilter filter = new IntentFilter();
		filter.addAction("icv2_sdk.close");
		if (closeReceiver == null){
			closeReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// Unregisters itself before finishing, so a second close broadcast is not
					// handled. The screen itself finishes: the context handed in need not be it.
					unregisterReceiver(this);
					closeReceiver = null;
					finish();
				}
			};
		}

		// This is a context-wide receiver, so it gets the plain sendBroadcast from
		// ICV2SDKWXModule.closePlayView.
		registerReceiver(closeReceiver, filter);
	}

	/**
	 * Registers the channel receiver, then takes one of three paths: with no login thread and no
	 * channel it starts a login; with a channel but no thread it starts rendering on the UI
	 * thread; with a thread set it does nothing more.
	 */
	private void startPlay(){
		Log.e(TAG, "Method startPlay");

		// A second call, after login, replaces the receiver that the first one registered.
		if (mReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
		}
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if("action_channel_broken".equals(intent.getAction())) {
					Toast.makeText(PlayerActivity.this, "通道异常断开", Toast.LENGTH_SHORT).show();
					stopRend();

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							playImage.setVisibility(View.VISIBLE);
						}
					});

				} else if("action_receive_event".equals(intent.getAction())) {
					Log.i(TAG, intent.getStringExtra("extra_event_body"));
				}
            }
        };

		IntentFilter filter = new IntentFilter("action_channel_broken");
		filter.addAction("action_receive_event");
		filter.addAction("action_mc_created");
		LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filter);

		if (mThread == null && mMC == null) {
			mThread = new Thread("LOGIN") {
				public void run() {
					boolean success = false;
					try {
						// One-slot array that login fills with the new channel; a return value of
						// 0 means success.
						MC[] mcs = new MC[1];
						if (MCHelper.login(PlayerActivity.this, address, port, user, password, epid, fixaddress, mcs) == 0) {
							mMC = mcs[0];
							// once logged in, the thread reference is kept
							success = true;
						} else {
							// Failure leaves success false, so finally clears mThread and a later
							// startPlay call may log in again.
							return;
						}
						if (autoplay) {
							// With mThread and mMC both set, this call only swaps in a fresh
							// channel receiver and starts neither a second login nor a render;
							// rendering starts in the runnable posted below.
							startPlay();
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									startRend(puid, idx);
									playImage.setVisibility(View.GONE);
								}
							});
						}else{
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									playImage.setVisibility(View.VISIBLE);
								}
							});
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}finally {
						if (!success) {
							mThread = null;
						}
					}
				}
			};
			mThread.start();

		} else if (mThread == null && mMC != null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					startRend(puid, idx);
				}
			});
		}
	}

	private ResultReceiver receiver;
	/**
	 * Builds and starts a new TSPlayer on mMC on each call without stopping the old one, so
	 * playAction, changeStream and onRestart stop the old player first. The result receiver is
	 * made once and reused by every player.
	 */
	private void startRend(String puid, int idx) {

		if(null == receiver) {
			// The Handler binds to the looper of the thread calling startRend, normally the UI
			// thread. A displayed video hides the play button and an offline camera shows it; a size
			// change and other codes change nothing.
			receiver = new ResultReceiver(new Handler()) {
				@Override
				protected void onReceiveResult(final int resultCode, Bundle resultData) {
					switch(resultCode) {
						case TSPlayer.ERROR_VIDEO_DISPLAYED:
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									playImage.setVisibility(View.GONE);
								}
							});
							break;
						case TSPlayer.ERROR_VIDEO_SIZE_CHANGED:
							break;
						case TSPlayer.ERROR_PLAY_CAMERA_OFFLINE:

							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									playImage.setVisibility(View.VISIBLE);
								}
							});
							break;
						default:
							break;
					}

				}
			};
		}

		// Uses the channel from login, the current streamId, audio on, hardware decoding and no
		// audio focus.
		TSPlayer.TSPlayerBuilder builder = new TSPlayer.TSPlayerBuilder()
				.setContext(PlayerActivity.this)
				.setPuid(puid)
				.setIdx(idx)
				.setPushBlackBuffersOnStop(false)
				.setChannel(mMC)
				.setStream(streamId)
				.setAudioEnabled(true)
				.setResultReceiver(receiver)
				.setSoftwareCodec(false)
				.setUseAudioFocus(false)
				.setTSDataCallback(new TSDataCallback() {
					@Override
					public int onVideoFrame(byte[] buff, int offset, int length, long timestamp, int frameIndex) {
						MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
						info.offset = offset + 40;
						info.size = length - 40;
						info.presentationTimeUs = (1000L * timestamp);
						// A nonzero header byte 8 sets MediaCodec's key-frame flag.
						if(buff[8+offset] == 0) {
							info.flags = 0;
						}else {
							info.flags = MediaCodec.BUFFER_FLAG_KEY_FRAME;
						}
						ByteBuffer buffer = ByteBuffer.wrap(buff, info.offset, info.size);

						return 0;
					}

					@Override
					public int onPCMFrame(byte[] buff, int length, long timestamp) {
						return 0;
					}

					@Override
					public void setPCMFormat(int sampleRate, int bitWidth, int channelNum) {

					}
				});
		builder.setTextureView((TSTextureView) mSurfaceView);
		mPlayer = builder.play();
		mSurfaceView.setScallMode((byte)0);
		mSurfaceView.requestLayout();
	}

	/**
	 * Works with or without a running player and always ends with the play button visible.
	 */
	private void stopRend() {

		Log.e(TAG, "Method stopRend");

		playImage.setVisibility(View.GONE);
		if (mPlayer != null) {
			mPlayer.stop();
			mPlayer = null;
		}
		playImage.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Builds a fresh player on return to the foreground when a channel is kept, in place of
		// the one that played before.
		if (mMC != null) {
			// startRend overwrites mPlayer, so the old player is stopped here first.
			if (mPlayer != null) {
				mPlayer.stop();
			}
			startRend(puid, idx);
		}
	}

	/**
	 * Toggles playback; does nothing before login.
	 */
	public void switchState() {
		if (mMC != null) {
			// A running player is stopped; without one, rendering starts.
			if (mPlayer != null) {
				stopRend();
			} else {
				startRend(puid, idx);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Both receivers are set together, and only when options were given, so one null check
		// covers both.
		if(mReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
			// The close receiver is registered on this screen, not on LocalBroadcastManager.
			if (closeReceiver != null) {
				unregisterReceiver(closeReceiver);
			}
			mReceiver = null;
			closeReceiver = null;
		}

		// The channel from login is logged out once and then cleared.
		if(mMC != null) {
			MCHelper.logout(mMC);
			mMC = null;
		}
	}

	/**
	 * Finishing runs onDestroy, which unregisters the receivers and logs out.
	 */
	public void backAction(View view){
		finish();
	}

	/**
	 * Restarts playback from scratch: stopRend stops any player and startRend builds a new one
	 * with the current stream.
	 */
	public void playAction(View view){

		Log.e(TAG, "Method playAction");

		playImage.setVisibility(View.GONE);

		stopRend();
		startRend(puid, idx);
	}

	/**
	 * Shows the stream choice; changeStream hides it again.
	 */
	public void streamAction(View view){

		Log.e(TAG, "Method streamAction");

		streamView.setVisibility(View.VISIBLE);
	}

	/**
	 * Hides the stream choice. stream0 and stream1 set streamId to 0 or 1, relabel streamText and
	 * rebuild the player; any other view, stream2 included, only hides the choice.
	 */
	public void changeStream(View view){

		Log.e(TAG, "Method changeStream");

		streamView.setVisibility(View.GONE);
		if(view.getId() == R.id.stream0){
			playImage.setVisibility(View.GONE);
			streamId = 0;
			streamText.setText("高清");
			stopRend();
			startRend(puid, idx);
		}else if(view.getId() == R.id.stream1){
			playImage.setVisibility(View.GONE);
			streamId = 1;
			streamText.setText("标清");
			stopRend();
			startRend(puid, idx);
		}
	}

	public void modeAction(View view){
	}
}
