/*
 * Runs live video playback for one camera resource on a background thread. run gets a channel from
 * a subclass hook, works out how many streams the resource offers and which stream id to play,
 * fills the shared mParam and creates a VA bundle, then calls VAHelper.nextStep over and over.
 * pause, resume and switchStreamId are called from other threads and take effect at the top of
 * each loop pass, where the bundle is stopped and created again. Timeouts and unhandled error
 * codes also restart the bundle, and progress goes to the caller's ResultReceiver as codes 1001,
 * 1002 and 1100. The static helpers keep stream ids and stream counts in the default
 * SharedPreferences, keyed by prefix, puid and resIdx.
 */
package com.melraro.va.app;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import com.melraro.channel.TSChannel;
import com.melraro.client.InputVideo;
import com.melraro.client.MCHelper;
import com.melraro.client.TSNode;
import com.melraro.client.TSXMLHelper;
import com.melraro.log.Log;
import com.melraro.va.StreamParam;
import com.melraro.va.TSRenderView;
import com.melraro.va.VAHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.TimeoutException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class VideoThread extends RendThread2 implements ComponentCallbacks2 {

	public static final String TAG = "VideoThread";

	public static final String KEY_RESULT_RECEIVER = "result-receiver";
	public static final String KEY_CURRENT_PLAYING_STREAM_ID = "key-current-playing-stream-id";
	public static final String KEY_CAMERA_STREAM_NUMBER = "key-camera-stream-number";
	/**
	 * Sent with both KEY_CAMERA_STREAM_NUMBER and KEY_CURRENT_PLAYING_STREAM_ID in the extras,
	 * once at start and again after each restart that is not a pause.
	 */
	public static final int RESULT_INFO_CAMERA_STREAM_NUMBER_GOTTEN = 1100;

	/**
	 * Appended to each thread's name, so threads are named VIDEO_THREAD_0, VIDEO_THREAD_1 and so
	 * on.
	 */
	private static int sThreadId;

	/**
	 * Guarded by this object's monitor; pause and resume write it and the run loop reads it.
	 */
	private boolean mPaused;
	private final TSRenderView mRenderView;
	
	private final Bundle mExtra;

	private final ResultReceiver mVideoResultReceiver;
	
	private int mSupportedStreamNumber;

	/**
	 * run sends to the receiver without a null check, so extra must hold a ResultReceiver under
	 * KEY_RESULT_RECEIVER.
	 */
	public VideoThread(Context context, TSRenderView renderView, Bundle extra) {
		super(context, "VIDEO_THREAD_" + sThreadId++,extra);

		mVideoResultReceiver = (ResultReceiver) extra
				.getParcelable(KEY_RESULT_RECEIVER);

		mExtra = extra;
		mRenderView = renderView;
	}

	@Override
	protected void init() {
		super.init();

		SharedPreferences preferences = PreferenceManager
			.getDefaultSharedPreferences(mContext);
		mParam.setInteger("stream-type",helperGetStreamType());
		// The stored fix_delay is multiplied by 1000, so the default of 100 gives a video-delay of
		// 100000.
		mParam.setInteger("video-delay", preferences.getInt("fix_delay", 100)*1000);
		mParam.setParcelable("result-receiver", mVideoResultReceiver);
		
	}

	@Override
	public void run() {
		TSChannel iChannel = null;

		// set only for unexpected exceptions, which are reported to the bundle
		Exception failure = null;
		
		try {
			iChannel = onBackgroundInitChannel();
			
			if (iChannel == null) {
				Log.w(TAG, "channel init result null.");
				throw new NullPointerException("channel is null!");
			}
			
			// Needs the channel first, because a cache miss queries the device over it.
			mSupportedStreamNumber = helperGetSupportedStreamNumber(mPuid, mResIdx, null, iChannel);
			
			// The stored id is kept only if it is below the stream count; otherwise the default id
			// is used.
			mStreamId = helperGetStreamId(mContext, mPuid, mResIdx, mSupportedStreamNumber);
			
			Bundle extra = new Bundle();
			extra.putInt(VideoThread.KEY_CAMERA_STREAM_NUMBER, mSupportedStreamNumber);
			extra.putInt(VideoThread.KEY_CURRENT_PLAYING_STREAM_ID,mStreamId);
			//pass supported stream number to main ui thread.
			mVideoResultReceiver.send(VideoThread.RESULT_INFO_CAMERA_STREAM_NUMBER_GOTTEN, extra);
			
			
			mParam.setInteger("stream-id", mStreamId);
			mParam.setBoolean("forbid-hw-on-video",
				PreferenceManager.getDefaultSharedPreferences(mContext).
					getBoolean("key_forbid_hw_decode", false));
			
			mParam.setInteger("scall-mode", 2);
			
			initPullMode();

			// Values from the extra override the ones set above; forbid-hw-on-video is written
			// again as an integer.
			if (mExtra != null) {
				if (mExtra.containsKey("audio-enable")) {
					mParam.setInteger("audio-enable",
							mExtra.getInt("audio-enable"));
				}
				if (mExtra.containsKey("video-delay")) {
					mParam.setInteger("video-delay",
							mExtra.getInt("video-delay"));
				}
				if (mExtra.containsKey("stream-id")) {
					mParam.setInteger("stream-id", mExtra.getInt("stream-id"));
				}
				if (mExtra.containsKey("start-stream-transport-mode")) {
					mParam.setInteger("start-stream-transport-mode",
							mExtra.getInt("start-stream-transport-mode"));
				}
				if (mExtra.containsKey("forbid-hw-on-video")) {
					mParam.setInteger("forbid-hw-on-video",
							mExtra.getInt("forbid-hw-on-video"));
				}
				if (mExtra.containsKey("push-blank-buffers-on-stop")) {
					mParam.setInteger("push-blank-buffers-on-stop",
							mExtra.getInt("push-blank-buffers-on-stop"));
				}
				
				if (mExtra.containsKey("key-proxy")) {
					mParam.setParcelable("key-proxy", mExtra.getParcelable("key-proxy"));
				}
			}

			onBackgroundSetStreamParam(mParam);
			
			// Read back after the hook, so a stream id changed by the subclass does not trigger an
			// immediate restart at the top of the loop.
			mStreamId = mParam.getInteger("stream-id");

			synchronized (this) {
				createBundle(iChannel);
			}

			mVideoResultReceiver.send(1001,
					null);

			// Loops until mThread becomes null or a handled error code breaks out.
			while (mThread != null) {
				
				synchronized (this) {
					
					// A pause or a switchStreamId call restarts the bundle. Audio that was off or
					// unfocused stays off on the new bundle.
					if (mPaused
							|| mStreamId != mParam.getInteger("stream-id")) {
						
						mParam.setInteger("stream-id", mStreamId);
						
						boolean audioEnabled = VAHelper.isAudioEnabled(mBundle);
						boolean audioFocused = VAHelper.isAudioFocused(mBundle);

						VAHelper.stop(mBundle);

						createBundle(iChannel);
						
						if (!audioEnabled || !audioFocused) {
							VAHelper.enableAudio(mBundle, 0);
						}
						if (!mPaused) {
							Bundle vodextra = new Bundle();
							vodextra.putInt(VideoThread.KEY_CAMERA_STREAM_NUMBER, mSupportedStreamNumber);
							vodextra.putInt(VideoThread.KEY_CURRENT_PLAYING_STREAM_ID,mStreamId);
							//re-dispatch stream number broadcast
							mVideoResultReceiver.send(VideoThread.RESULT_INFO_CAMERA_STREAM_NUMBER_GOTTEN, vodextra);
						}
						// wait releases the monitor so resume can notify. The while guards against
						// wakeups while still paused.
						while (mPaused)
							wait();
					}
				}
				
				int result = 0;
				
				try  {
					result = VAHelper.nextStep(mBundle);
				}catch (TimeoutException e) {
					
					e.printStackTrace();
					
					boolean audioEnabled = VAHelper.isAudioEnabled(mBundle);
					
					synchronized (this) {
						VAHelper.stop(mBundle);
						
						// Post-decrement: every timeout lowers mDTCFlag, but it is saved only when
						// the old value was 2. For example, 3 becomes 2 with no write, and 2
						// becomes 1 and is stored with an expiry three days ahead.
						if (mDTCFlag-- == 2) {
							Calendar calendar = Calendar.getInstance();
							calendar.add(Calendar.DAY_OF_YEAR,3);
							mPref.edit().putInt("dtc-flag", mDTCFlag)
								.putLong("expire-time", calendar.getTimeInMillis())
								.commit();
						}
						
						initPullMode();
						
						createBundle(iChannel);
					}
					
					Log.w(TAG, String.format("bundle nextStep result timeout exception"));
					
					if (!audioEnabled){
						VAHelper.enableAudio(mBundle, 0);
					}
					
					continue;
				}
				
				// Code 4001 polls again after 10 ms without restarting.
				if (result == 4001) {
					Thread.sleep(10);
					continue;
				}
				
				if (result != 0) {
					Log.w(TAG,
							String.format("bundle nextStep result %d", result));

					// When handleErrorCode returns false, the thread reports 1002, rebuilds the
					// channel and bundle, reports 1001, and retries after a pause. When it returns
					// true, the loop ends.
					if (!handleErrorCode(result, null)) {
						mVideoResultReceiver
								.send(1002,
										null);

						boolean audioEnabled = VAHelper.isAudioEnabled(mBundle);
						synchronized (this) {
							
							VAHelper.stop(mBundle);
							
							// Short-circuiting means mDTCFlag is decremented only for codes -4010
							// to -4005 while it is at least 2, and it is persisted only on the
							// step from 2 to 1.
							if (result >= -4010 && result <= -4005 
									&& mDTCFlag >= 2 
									&& mDTCFlag-- == 2) {
	
								Calendar calendar = Calendar.getInstance();
								calendar.add(Calendar.DAY_OF_YEAR,3);
								mPref.edit().putInt("dtc-flag", mDTCFlag)
										.putLong("expire-time", calendar.getTimeInMillis()).commit();
							}
							
							initPullMode();
							
							iChannel = onBackgroundInitChannel();
							
							if (iChannel == null) {
								Log.w(TAG, "channel init result null.");
								// This escapes the loop to the generic catch, which reports the
								// error on the old bundle.
								throw new NullPointerException("channel is null!");
							}else{
								createBundle(iChannel);
							}
							
							if (!audioEnabled){
								VAHelper.enableAudio(mBundle, 0);
							}
							mVideoResultReceiver
							.send(1001,
									null);
							
						}

						// Sleeps outside the monitor so pause, resume and recording calls are not
						// blocked for the two seconds.
						Thread.sleep(2000);
						
						continue;
					}
					
					break;
				}
			}

		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception error) {
			// Only unexpected exceptions are recorded. Interrupts and XML or IO failures are only
			// printed and not reported to the bundle.
			failure = error;
			Log.println(error);
		} finally {
			if (failure != null && mBundle != null)
				VAHelper.reportVideoError(mBundle, failure);

			// The local copy lets mBundle be cleared under the lock before the bundle is stopped,
			// so startRecord, stopRecord and onTrimMemory see null afterwards.
			VAHelper.VABundle bundle = mBundle;

			if (bundle != null) {
				synchronized (this) {
					mBundle = null;

					// 1002 is sent only when the loop ended while the thread was still meant to
					// run, that is, not through mThread being cleared.
					if (mThread != null)
						mVideoResultReceiver.send(
								1002, null);

					// Clears the current thread's interrupt status so a pending interrupt does not
					// carry into VAHelper.stop.
					Thread.interrupted();

					VAHelper.stop(bundle);
				}
			}
		}
	}

	/**
	 * The default returns null, which makes run fail at once; subclasses supply the channel here.
	 */
	protected TSChannel onBackgroundInitChannel() {
		return null;
	}

	/**
	 * Called after every bundle creation, including each restart in the loop.
	 */
	protected void onBundleCreated(VAHelper.VABundle bundle, StreamParam param)
			throws IOException {

	}

	protected void onBackgroundSetStreamParam(StreamParam param) {

	}

	/**
	 * Every caller in run holds this object's monitor while the bundle is replaced.
	 */
	private void createBundle(TSChannel iChannel) throws IOException {
		mBundle = VAHelper.start(mContext, mRenderView, mPuid,
				"IV", mResIdx, iChannel, mParam);

		onBundleCreated(mBundle, mParam);
	}

	/**
	 * Takes effect at the next loop pass, after the current nextStep returns.
	 */
	public synchronized void pause() {
		mPaused = true;
	}

	public synchronized void resume() {
		mPaused = false;
		notify();
	}

	/**
	 * @return the mBundle
	 */
	public VAHelper.VABundle getBundle() {
		return mBundle;
	}
	
	static final String STREAM_ID_PREFIX = "STREA_ID_PREFIX_";
	private static final String STREAM_NUM_PREFIX = "STREA_NUMB_PREFIX_";
	
	/**
	 * Reads only the cache; a missing or zero entry gives 1.
	 */
	public static int helperGetSupportedStreamNumber(Context context, String puid, int resIdx) {
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		
		int streamNumber = preferences.getInt(String.format("%s-%s-%s",STREAM_NUM_PREFIX,puid,resIdx), 0);
		
		if (streamNumber == 0) {
			streamNumber = 1;
		}
		
		return streamNumber;
	}
	
	/**
	 * Stream type 1 returns 3 without a query. Otherwise a cached count is used, and on a miss the
	 * device is asked. Sibling input videos with other indices are added to the same request, so
	 * one round trip can fill the cache for several resources.
	 */
	public int helperGetSupportedStreamNumber(String puid, int resIdx, ArrayList<TSNode> sblings, TSChannel iChannel) 
		throws IOException, ParserConfigurationException, SAXException, InterruptedException{
		
		int streamType = helperGetStreamType();

		// stream type 1 always reports three streams
		if (streamType == 1) {
			return 3;
		}
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		
		int streamNumber = preferences.getInt(String.format("%s-%s-%s",STREAM_NUM_PREFIX,puid,resIdx), 0);
		
		// Stays 1 if the request fails. Nothing is cached then, so the next call queries again.
		if (streamNumber == 0) {
			
			// fallback when the device does not answer for this resource
			streamNumber = 1;
			
			Element element = MCHelper.generateCommonGETRoot(iChannel, "F_IV_SupportedStreamNum",
					new MCHelper.ResInfo(puid, "IV", resIdx));
			
			Element root = (Element) element.getParentNode();
			
			if (sblings != null) {
				for (TSNode sibling : sblings) {
					if (sibling instanceof InputVideo) {
						InputVideo iv = (InputVideo) sibling;
						if (iv.getResIdx() != resIdx) {
							TSXMLHelper.createElement(
									root, 
									"Res", 
									"Type", "IV", 
									"Idx", iv.getResIdx(), 
									"OptID", "F_IV_SupportedStreamNum"
							);
						}
					}
				}
			}

			Element[] args = new Element[]{root};
			
			// args[0] is read after the call as a node of the response.
			int result = MCHelper.requestCommonResp(args, (byte) -55, puid, null, iChannel);
			
			SharedPreferences.Editor edit = preferences.edit();
			
			if (result == 0) {
				
				Element node = args[0];
				
				Element instruction = (Element) node.getParentNode();
				
				// Walks each returned Res entry. A nonzero Error attribute caches a count of 1 for
				// that index.
				while(instruction != null){
					
					final int resIdxGot = Integer.parseInt(instruction.getAttribute("Idx"));
					final int error = Integer.parseInt(instruction.getAttribute("Error"));
					
					int temp = 1;
					
					if (error == 0) {
						
						Element data = TSXMLHelper.getFirstChildElement(instruction);
						
						int number = Integer.parseInt(data.getAttribute("Value"));
						
						temp = number;
					}
					
					if (resIdxGot == resIdx) {
						streamNumber = temp;
					}
					
					// Counts are stored for every returned index, not just the one requested.
					edit.putInt(String.format("%s-%s-%s",STREAM_NUM_PREFIX,puid,resIdxGot), temp);
					
					instruction = TSXMLHelper.getNextSibling(instruction);
				}
				
				edit.commit();
			}
		}
		
		return streamNumber;
	}
	
	public boolean helperScrollTurnPTZ(TSChannel iChannel, MotionEvent downEvent, MotionEvent currentEvent, float velocity) {
		float dx = currentEvent.getX() - downEvent.getX();
		float dy = currentEvent.getY() - downEvent.getY();
		
		float ax = Math.abs(dx);
		float ay = Math.abs(dy);
		
		return false;
	}

	public int helperGetStreamType() {
		// Throws NumberFormatException if key_stream_type holds a non-numeric string.
		return Integer.parseInt(
			PreferenceManager.getDefaultSharedPreferences(mContext).
				getString("key_stream_type", "0"));
	}

	public static int helperGetStreamId(Context context, String puid,int resIdx, int streamNumber) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);

		String key = String.format("%s-%s-%s", STREAM_ID_PREFIX, puid, resIdx);
		int streamId = preferences.getInt(key, -1);

		// For example, a stored id of 2 with a stream count of 2 fails the check.
		// key_default_stream_id is then used and written back.
		if (streamId == -1 || streamId >= streamNumber) {
			streamId = preferences.getInt("key_default_stream_id", 0);
			preferences.edit().putInt(key, streamId).commit();
		}

		return streamId;
	}
	
	/**
	 * Stores the id that helperGetStreamId reads on the next start.
	 */
	public static void helperSaveStreamId(Context context, String puid, int resIdx, int streamId) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);

		String key = String.format("%s-%s-%s", STREAM_ID_PREFIX, puid, resIdx);

		preferences.edit().putInt(key, streamId).commit();
	}
	
	/**
	 * Not synchronized. The run loop compares this value with mParam under the lock and restarts
	 * the bundle when they differ.
	 */
	public void switchStreamId(int streamId) {
		mStreamId = streamId;
	}

	/**
	 * Synchronized so the bundle cannot be swapped by the run loop during the call.
	 */
	public synchronized void startRecord(String recodFile) {
		if (mBundle != null) {
			VAHelper.startRecord(mBundle, recodFile);
		}
	}

	public synchronized void stopRecord() {
		if (mBundle != null) {
			VAHelper.stopRecord(mBundle);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	}

	@Override
	public void onTrimMemory(int level) {
		// mBundle is read once into a local so a concurrent clear cannot null it between the check
		// and the call.
		VAHelper.VABundle bundle = mBundle;
		if (bundle != null) {
			VAHelper.trimMemery(bundle, level);
		}
	}

	@Override
	public void onLowMemory() {
		// Under memory pressure the whole playback thread is stopped rather than just trimmed.
		try {
			stop();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
