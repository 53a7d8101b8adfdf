/*
 * Runs live, stored-file, call and talk media sessions, each held in a VABundle that is registered
 * in a shared list while it is active. A caller builds the bundle with one of the start methods
 * and then calls nextStep repeatedly. nextStep fetches a stream address and token, creates and
 * connects a DTC, and then performs one read and/or write round per call. doRead fills reused
 * buffers and routes video either to a MediaCodec input buffer or to a queue drained by a
 * software-decoding consumer thread. It routes audio to a queue played through an AudioTrack. Talk
 * and call sessions also run an AudioRecord producer whose encoded packets doWrite sends, and stop
 * interrupts and joins every thread before it releases the codec, the DTC and the queues.
 */
package com.melraro.va;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.Process;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.melraro.channel.DTC;
import com.melraro.channel.TSChannel;
import com.melraro.client.MCHelper;
import com.melraro.client.StoredFileInfo;
import com.melraro.log.Log;
import com.melraro.va.libs.H264Decoder;
import com.melraro.va.libs.TSAudioDecoder;
import com.melraro.va.libs.TSAudioEncoder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class VAHelper {
	private final static String TAG = "VAHelper";
	private final static boolean VERBOSE = true;

	/**
	 * Result codes sent through the bundle's ResultReceiver. The audio producer sends
	 * ERROR_SUCCESS or ERROR_START_RECORDING, and the audio consumer sends ERROR_START_AUDIO_TRACK
	 * when creating or starting its track throws IllegalArgumentException.
	 */
	public final static int ERROR_SUCCESS = 0;
	public final static int ERROR_START_RECORDING = 1;
	public final static int ERROR_START_AUDIO_TRACK = 2;
	/**
	 * 单位us，对应30fps
	 */
	public static final long LEAST_FRAME_INTERVAL = 33333;

	/**
	 * Passed to TSRenderView.setScallMode; a bundle starts with SCALE_MODE_FIT_RATIO unless the
	 * "scall-mode" parameter says otherwise.
	 */
	public final static byte SCALE_MODE_FIT_RATIO = 0x1;
	public final static byte SCALE_MODE_FILL_WINDOW = 0x2;

	/**
	 * nextStep advances mState by one with ++ on each successful transition: 0 token request, 1
	 * DTC creation, 2 connection wait, 3 established, 4 first usable frame seen.
	 */
	public final static int STEP_BEGIN = 0;
	/**
	 * step1:获取视频流的IP地址、端口号、TOKEN等
	 */
	public final static int STEP_TOKEN_GOTTEN = 1;
	/**
	 * step2:DTC已创建
	 */
	public final static int STEP_DTC_CREATED = 2;
	/**
	 * step3:DTC连接已建立
	 */
	public final static int STEP_DTC_ESTABLISHED = 3;

	/**
	 * These three constants share the value 4. For video, mState reaching 4 therefore means the
	 * first key frame arrived. For audio-only sessions it means the first audio frame arrived, and
	 * getVideoSize reports a size only from then on.
	 */
	public final static int STEP_KEY_FRAME_GOTTEN = 4;
	/**
	 * 视频渲染已经准备就绪
	 */
	public final static int STEP_KEY_REND_BEGIN = 4;
	public final static int STEP_EOS = 4;

	/**
	 * The audio consumer's PCM output array holds twice this many 16-bit samples, 2048 in all.
	 */
	private static final int ENC_DATA_LEN = 1024;

	/**
	 * RES_IV puts the render object in mVideoRender, creates a MediaCodec when allowed and makes
	 * doRead allocate 1 MB buffers. RES_IA puts it in mAudioRender, and other types get 2 KB
	 * buffers.
	 */
	public static final String RES_IV = "IV";

	public final static String RES_OA = "OA";

	public final static String RES_IA = "IA";

	private static final String MIME_TYPE = "video/avc"; // H.264 Advanced
															// Video

	static final String KEY_DECODER_CRASHED = "key_decoder_crashed";

	/**
	 * Every bundle from a start method until stop removes it. Access is guarded by synchronizing
	 * on the list itself, and it is searched to share one Mp4Recorder between bundles with the
	 * same puid and resource index.
	 */
	private static ArrayList<VABundle> sRendingBundles = new ArrayList<VABundle>();

	/**
	 * mAudioEncFlag picks the producer's packet length: 1440 samples for AMR, 480 otherwise.
	 */
	private static final int AUDIO_FRAMEALG_ADPCM = 0x01;
	private static final int AUDIO_FRAMEALG_AMR = 0x05;

	/**
	 * Keys into the bundle's mThreads SparseArray. Consumers are created by createConsumer and
	 * producers by createProducer, and the video producer key gets a Thread with no body.
	 */
	private static final int THREAD_TYPE_CONSUMER_VIDEO = 0;
	private static final int THREAD_TYPE_CONSUMER_AUDIO = 1;
	private static final int THREAD_TYPE_PRODUCER_VIDIEO = 2;
	private static final int THREAD_TYPE_PRODUCER_AUDIO = 3;

	/**
	 * Received buffers start with this 12-byte header. Audio payload starts at offset 12, and
	 * video payload at 12 + 0x1C = 40. The producer writes the same 12 bytes: int, int, byte,
	 * byte, short (4 + 4 + 1 + 1 + 2).
	 */
	private static final int FRAME_STORAGE_HEAD_LENGTH = 0x0C;//帧存储时的头长度
	
	// default video delay, in us
	private static final int DEFAULT_DELAY_VALUE = 100 * 1000;

	/**
	 * 启动一个流，供读写线程使用
	 */
	public static VABundle start(Context context, Object to, String puid,
			String resType, int resIdx, TSChannel channel, StreamParam param) {
		// Only builds and registers the bundle; no network work happens until nextStep is called.
		final VABundle bundle = new VABundle();
		bundle.mContext = context.getApplicationContext();
		if (resType.equals(RES_IV)) {
			bundle.mVideoRender = to;
		} else if (resType.equals(RES_IA)) {
			bundle.mAudioRender = to;
		}
		bundle.mChannel = channel;
		bundle.mPuid = puid;
		bundle.mResType = resType;
		bundle.mResIdx = resIdx;
		// Hardware decoding starts enabled and is then cleared by the "forbid-hw-on-video"
		// parameter or by the crash flag in preferences; either one alone disables it.
		bundle.mHWDecode = true;
		if (null != param) {
			// "video-fixed-time" replaces the elapsed-time term in the live sleep calculation.
			// "audio-enable" defaults to 2, which plays received audio.
			bundle.mRTFixTimeUs = param.getInteger("video-fixed-time", 0);
			bundle.mScaleMode = (byte) param.getInteger("scall-mode", VAHelper.SCALE_MODE_FIT_RATIO);
			bundle.mStreamId = (byte) param.getInteger("stream-id", 0);
			bundle.mFixedIP = param.getString("fixed-address");
			bundle.mVideoDelayTimeUS = param.getInteger("video-delay", DEFAULT_DELAY_VALUE);
			bundle.mHWDecode &= !param.getBoolean("forbid-hw-on-video", false);
			bundle.mAudioEnableFlag = param.getInteger("audio-enable", 2);
			bundle.mRR = param.getParcelable("result-receiver");
		}
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Once KEY_DECODER_CRASHED is set in the default SharedPreferences, every new bundle uses
		// software decoding.
		if (preferences.getBoolean(KEY_DECODER_CRASHED, false)) {
			bundle.mHWDecode = false;
		}

		// The surface callback only matters for software decoding, where frames are drawn with
		// mMatrix. A width change rescales it, for example view width 1080 over video width 720
		// gives 1.5 on both axes.
		if (to instanceof SurfaceView) {
			SurfaceView renderView = (SurfaceView) to;
			bundle.mSurfaceCallback = new SurfaceHolder.Callback() {

				@Override
				public void surfaceDestroyed(SurfaceHolder holder) {
				}

				@Override
				public void surfaceCreated(SurfaceHolder holder) {
				}

				@Override
				public void surfaceChanged(SurfaceHolder holder, int format,
						int width, int height) {
					// Locked on the bundle because decodeAndSnapAndDisplay reads mMatrix under the
					// same lock while drawing.
					synchronized (bundle) {
						if (bundle.mMediaCodec == null) {// 说明硬解不可用
							Matrix matrix = new Matrix();
							// Before the first video frame mVideoWidth is 0, so this float
							// division gives an infinite scale. initCodec recomputes the matrix
							// when the first frame arrives.
							float scale = width * 1.0f / bundle.mVideoWidth;
							matrix.preScale(scale, scale);
							bundle.mMatrix = matrix;
						}
					}
				}
			};
			renderView.getHolder().addCallback(bundle.mSurfaceCallback);
		}
		// Looks for a registered bundle on the same device resource that already records, so both
		// bundles pump frames into one MP4.
		synchronized (sRendingBundles) {
			/**
			 * 尝试取到另外一个VABundle,以期共享MP4句柄
			 */
			for (VABundle vaBundle : sRendingBundles) {
				if (puid.equals(vaBundle.mPuid)
						&& resIdx == vaBundle.mResIdx && null != vaBundle.mMp4) {
					bundle.mMp4 = vaBundle.mMp4;
				}
			}
			sRendingBundles.add(bundle);
		}

		return bundle;
	}

	public static VABundle start(Context context, Object to,
			StoredFileInfo sfi, TSChannel channel, StreamParam param) {
		// Stored-file playback: mPuid and mResType stay null. nextStep therefore takes the mSfi
		// branch, and startRecord does not share the recorder with other bundles.
		final VABundle bundle = new VABundle();
		bundle.mContext = context.getApplicationContext();
		bundle.mVideoRender = to;

		bundle.mChannel = channel;

		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		// mHWDecode keeps its field default of true unless this flag or the parameter below clears
		// it.
		if (preferences.getBoolean(KEY_DECODER_CRASHED, false)) {
			bundle.mHWDecode = false;
		}

		// A non-null mSfi switches nextStep to the token-pair request, gives doRead 1 MB buffers,
		// and makes the video consumer pace by real elapsed time. It also gives progress callbacks
		// file-relative begin and end times.
		bundle.mSfi = sfi;
		if (null != param) {
			// Unlike the live start, "video-fixed-time" and "stream-id" are not read, so both stay
			// 0.
			bundle.mScaleMode = (byte) param.getInteger("scall-mode", VAHelper.SCALE_MODE_FIT_RATIO);
			bundle.mFixedIP = param.getString("fixed-address");
			bundle.mVideoDelayTimeUS = param.getInteger("video-delay", DEFAULT_DELAY_VALUE);
			bundle.mHWDecode &= !param.getBoolean("forbid-hw-on-video", false);
			bundle.mAudioEnableFlag = param.getInteger("audio-enable", 2);
			bundle.mRR = param.getParcelable("result-receiver");
		}
		if (to instanceof SurfaceView) {
			SurfaceView renderView = (SurfaceView) to;
			bundle.mSurfaceCallback = new SurfaceHolder.Callback() {

				@Override
				public void surfaceDestroyed(SurfaceHolder holder) {
				}

				@Override
				public void surfaceCreated(SurfaceHolder holder) {
				}

				@Override
				public void surfaceChanged(SurfaceHolder holder, int format,
						int width, int height) {
					synchronized (bundle) {
						if (bundle.mMediaCodec == null) {// 说明硬解不可用
							Matrix matrix = new Matrix();
							float scale = width * 1.0f / bundle.mVideoWidth;
							matrix.preScale(scale, scale);
							bundle.mMatrix = matrix;
						}
					}
				}
			};
			renderView.getHolder().addCallback(bundle.mSurfaceCallback);
		}
		// The scale mode is pushed to the view at once here; the live start only stores it.
		if (bundle.mScaleMode != 0x0) {
			if (to instanceof TSRenderView) {
				((TSRenderView) to).setScallMode(bundle.mScaleMode);
			}
		}
		synchronized (sRendingBundles) {
			sRendingBundles.add(bundle);
		}

		return bundle;
	}

	/**
	 * mTalk 2 makes nextStep start the audio producer and call doReadWrite each round. rr receives
	 * ERROR_SUCCESS or ERROR_START_RECORDING from the producer.
	 */
	public static VABundle startTalk(Context context, String puid,
			String resType, int resIdx, ResultReceiver rr, TSChannel channel) {
		final VABundle bundle = new VABundle();
		bundle.mContext = context.getApplicationContext();
		bundle.mChannel = channel;
		bundle.mPuid = puid;
		bundle.mResType = resType;
		bundle.mResIdx = resIdx;
		bundle.mTalk = 0x02;
		bundle.mRR = rr;

		synchronized (sRendingBundles) {
			sRendingBundles.add(bundle);
		}

		return bundle;
	}

	/**
	 * mTalk 1 makes nextStep start the audio producer and only send (doWrite). No ResultReceiver
	 * is set, so recorder start results go nowhere.
	 */
	public static VABundle startCall(Context context, String puid,
			String resType, int resIdx, TSChannel channel) {
		final VABundle bundle = new VABundle();
		bundle.mContext = context.getApplicationContext();
		bundle.mChannel = channel;
		bundle.mPuid = puid;
		bundle.mResType = resType;
		bundle.mResIdx = resIdx;
		bundle.mTalk = 0x01;

		synchronized (sRendingBundles) {
			sRendingBundles.add(bundle);
		}

		return bundle;
	}

	/**
	 * On a nonzero open result the bundle is left without a recorder and the code is returned. On
	 * success this bundle becomes the owner and the recorder is handed to matching bundles that
	 * have none.
	 */
	public static int startRecord(VABundle bundle, String path) {
		final Mp4Recorder recoder = new Mp4Recorder();
		int ret = recoder.open(path);
		if (ret == 0) {
			bundle.mMp4 = recoder;
			/**
			 * 标记设置MP4 owner为当前方法启动者
			 */
			recoder.setOwner(bundle);
			/**
			 * 尝试查询是否有其他VAbundler可以复用该MP4，如有则给出。
			 */
			synchronized (sRendingBundles) {
				for (VABundle vaBundle : sRendingBundles) {
					// The bundle itself is already registered in the list, so it is skipped.
					if (vaBundle == bundle) {
						continue;
					}
					// Stored-file bundles have no puid, so nothing is shared for them.
					if (null == bundle.mPuid) {
						break;
					}
					if (bundle.mPuid.equals(vaBundle.mPuid)
							&& bundle.mResIdx == vaBundle.mResIdx
							&& null == vaBundle.mMp4) {
						vaBundle.mMp4 = recoder;
					}
				}
			}
		}
		return ret;
	}

	/**
	 * The MP4 holds the video alone (see Mp4Recorder), so withAudio changes nothing.
	 */
	public static int startRecord(VABundle bundle, String path, boolean withAudio) {
		return startRecord(bundle, path);
	}

	/**
	 * The callback receives each video frame with its header (offset 0, length mFrameLen) from
	 * doRead and decoded PCM from the audio consumer.
	 */
	public static void setTSDataCallBack(TSDataCallback callback, VABundle bundle) {
		bundle.mDataCallback = callback;
	}

	public static void setOnProgressChangedListener(VABundle bundle,
			OnProgressChangedListener listener) {
		bundle.mProgressChangedListener = listener;
	}

	/**
	 * API 16 is where MediaCodec is available. Unlike isMediaCodecAvailable, this ignores the
	 * per-bundle parameter and checks only the platform level and the crash flag.
	 */
	public static boolean checkHWEnable(Context context) {
		return Build.VERSION.SDK_INT >= 16
				&& !PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_DECODER_CRASHED, false);
	}

	/**
	 * Takes the bundle lock, which doRead also holds while pumping frames, so this bundle's reader
	 * cannot be mid-pump when its recorder is detached and closed.
	 */
	public static void stopRecord(VABundle bundle) {
		// stop bundle's recoder if any, and it's recoder's other bundle if any
		// as well
		synchronized (bundle) {
			if (null != bundle.mMp4) {
				Mp4Recorder recoder = bundle.mMp4;
				bundle.mMp4 = null;

				synchronized (sRendingBundles) {
					/**
					 * 尝试查询是否有其他VAbundler可以复用该MP4，如有则摘除。
					 */
					for (VABundle vaBundle : sRendingBundles) {
						if (vaBundle.mMp4 == recoder) {
							vaBundle.mMp4 = null;
						}
					}
				}
				
				// Every bundle is detached from the recorder, so it is closed whichever bundle owns it.
				recoder.close();
				recoder.setOwner(null);
			}
		}
	}

	/**
	 * The path is consumed by hwSnapshot on the next key frame when hardware decoding is used, or
	 * by decodeAndSnapAndDisplay on the next decoded frame otherwise. A key frame is requested so
	 * the snapshot comes soon, and request errors are only printed while the path stays set.
	 */
	public static void postSnap(VABundle bundle, String path) {
		if (null != bundle.mSnapPath) {
			Log.w(TAG,
					String.format("old snapshot path is not null:%s",
							bundle.mSnapPath));
		}
		bundle.mSnapPath = path;

		if (null != bundle.mChannel) {
			try {
				requestIFrame(bundle.mChannel);
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 
	 * @param bundle
	 * @param flag
	 *            1: send recorded audio, 2: play received audio
	 */
	public static void enableAudio(VABundle bundle, int flag) {
		// mAudioEnableFlag is volatile and read per packet by the producer, by doWrite and by the
		// audio consumer, so a change takes effect within one frame.
		bundle.mAudioEnableFlag = flag;
	}

	/**
	 * 终止该流，其中线程中断只调用一次，等待它结束后再返回
	 * 
	 * @param bundle
	 */
	public static void stop(VABundle bundle) throws InterruptedException {
		// The order matters: worker threads are joined before the codec, DTC and queues they use
		// are released.
		Log.i(TAG, String.format("stop stream : %s", bundle.mResType));

		if (null != bundle.mThreads) {
			SparseArray<Thread> sparseArray = bundle.mThreads;
			// Nulling mThreads first is the stop signal that the consumer and producer loops
			// check; the interrupt then wakes threads blocked in take, poll or sleep.
			bundle.mThreads = null;
			for (int i = 0; i < sparseArray.size(); i++) {
				Thread th = sparseArray.valueAt(i);
				if (null != th) {
					th.interrupt();
					// If the calling thread is itself interrupted during join, the exception is
					// printed and join repeated, so stop never returns while a worker is still
					// running.
					while (true) {
						try {
							th.join();
							break;
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
			sparseArray.clear();
		}

		// A codec whose video consumer never ran was not released by it; a second release is a
		// no-op.
		if (bundle.mMediaCodec != null) {
			getMediaCodec(bundle).release();
			bundle.mMediaCodec = null;
		}

		// Closed only after the threads are gone, because the reader path and doWrite use it.
		if (null != bundle.mDTC) {
			bundle.mDTC.close();
			bundle.mDTC = null;
		}

		if (bundle.mFrameCache != null) {
			bundle.mFrameCache.clear();
			bundle.mFrameCache = null;
		}

		if (null != bundle.mFrameQueue) {
			bundle.mFrameQueue.clear();
			bundle.mFrameQueue = null;
		}

		if (null != bundle.mAudioFrameQueue) {
			bundle.mAudioFrameQueue.clear();
			bundle.mAudioFrameQueue = null;
		}

		// Drops the bundle's references to the context, views, renders and decoder so they are not
		// kept alive through it.
		bundle.mPuid = null;
		bundle.mResType = null;
		bundle.mFrameInfo = null;
		bundle.mContext = null;
		// The callback was added in start only for a SurfaceView render, so it is removed under
		// the same condition.
		if (bundle.mVideoRender instanceof SurfaceView) {
			SurfaceView renderView = (SurfaceView) bundle.mVideoRender;
			renderView.getHolder().removeCallback(bundle.mSurfaceCallback);
			bundle.mSurfaceCallback = null;
		}
		bundle.mVideoRender = null;
		bundle.mAudioRender = null;
		bundle.mState = STEP_BEGIN;
		bundle.mIP = null;
		bundle.mToken = null;
		bundle.mCurrentFrameNO = -1;
		bundle.mLeastFrameIntervalUs = LEAST_FRAME_INTERVAL;
		bundle.mEndFlagReceived = false;
		bundle.mTalk = 0x00;
		bundle.mAudioEnableFlag = 2;
		bundle.mAudioEncFlag = AUDIO_FRAMEALG_ADPCM;
		bundle.mVideoWidth = bundle.mVideoHeight = 0;
		bundle.mMatrix = null;
		bundle.mDecoder = null;
		bundle.mLastQueuedTimeUs = 0;
		bundle.mRTFixTimeUs = 0;
		bundle.mLastProgressChange = -1;
		bundle.mTimeStampOffset = -1;
		bundle.mProgressChangedListener = null;
		bundle.mVideoDelayTimeUS = 0;

		// A bundle not found in the list is only logged.
		synchronized (sRendingBundles) {
			if (!sRendingBundles.remove(bundle)) {
				Log.println(String
						.format("bundle not successfully removed!"));
			}
		}

		// stop the recorder and detach it from other bundle
		stopRecord(bundle);
	}

	/**
	 * advance the stream by one step
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public static int nextStep(VABundle bundle) throws InterruptedException,
			ParserConfigurationException, SAXException, IOException {
		// One call performs one state transition or one I/O round. A nonzero result leaves mState
		// unchanged, so the caller can call again to retry the same step.
		int ret = 0;
		switch (bundle.mState) {
		case STEP_BEGIN: {
			MCHelper.StreamInfo streamInfo = new MCHelper.StreamInfo();
			// Stored files use two tokens: Token1 goes with the voidFile request, and only after
			// it succeeds is Token2 kept for the data connection.
			if (null != bundle.mSfi) {
				Bundle extra = new Bundle();
				ret = MCHelper.requestTokenPair(bundle.mChannel, extra);
				if (ret == 0) {
					streamInfo.mIP = extra.getString("IP");
					streamInfo.mPort = extra.getInt("Port");
					streamInfo.mToken = extra.getString("Token1");
					ret = MCHelper.voidFile(bundle.mChannel, bundle.mSfi,
							streamInfo);
					if (ret == 0) {
						streamInfo.mToken = extra.getString("Token2");
					}
				}
			} else if (bundle.mTalk == 0x00) {
				ret = MCHelper
						.startStream(
								bundle.mChannel,
								new MCHelper.ResInfo(bundle.mPuid,
										bundle.mResType, bundle.mResIdx),
								streamInfo, bundle.mStreamId);
			} else if (bundle.mTalk == 0x01) {
				ret = MCHelper.startCall(bundle.mChannel, new MCHelper.ResInfo(
						bundle.mPuid, bundle.mResType, bundle.mResIdx),
						streamInfo);
			} else {
				ret = MCHelper
						.startTalk(bundle.mChannel,
								new MCHelper.ResInfo(bundle.mPuid,
										bundle.mResType, bundle.mResIdx),
								streamInfo);
			}

			if (ret == 0) {
				// A "fixed-address" parameter replaces only the IP; port and token still come from
				// the server reply.
				bundle.mIP = null == bundle.mFixedIP ? streamInfo.mIP : bundle.mFixedIP;
				bundle.mPort = streamInfo.mPort;
				bundle.mToken = streamInfo.mToken;
				++bundle.mState;
				Log.i(TAG, "state changed, TOKEN_GOTTEN");
			}
		}
			break;
		case STEP_TOKEN_GOTTEN: {
			// The DTC is kept only if create returns 0, so a failed attempt is retried with a new
			// DTC on the next call.
			DTC dtc = new DTC();
			ret = dtc.create(bundle.mIP, bundle.mPort, bundle.mToken, "", "", "");
			if (ret == 0) {
				++bundle.mState;
				bundle.mDTC = dtc;
				Log.i(TAG, "state changed, DTC CREATE");
			}
		}
			break;
		case STEP_DTC_CREATED: {
			DTC dtc = bundle.mDTC;
			// Any nonzero connect status keeps mState at STEP_DTC_CREATED, so the next call polls
			// again.
			ret = dtc.getConnectStatus();
			if (ret == 0) {
				++bundle.mState;
				Log.i(TAG, "state changed, DTC ESTABLISHED");

				bundle.mDTC = dtc;
				// Capacity 20 throughout. offer on a full cache drops the buffer, while put on a
				// full frame queue blocks the reader until a consumer catches up.
				bundle.mFrameCache = new ArrayBlockingQueue<ByteBuffer>(20);
				bundle.mFrameInfo = new DTC.FrameInfo();
				// The codec is only created here. It is configured in initCodec once the first key
				// frame supplies SPS and PPS.
				if (null != bundle.mSfi || RES_IV.equals(bundle.mResType)) {
					if (isMediaCodecAvailable(bundle)
							&& bundle.mMediaCodec == null) {
						bundle.mMediaCodec = MediaCodec
								.createDecoderByType(MIME_TYPE);
					}
				}
				bundle.mFrameQueue = new ArrayBlockingQueue<Frame>(20);
				bundle.mAudioFrameQueue = new ArrayBlockingQueue<Frame>(20);

				// Send queue capacity is 10; the producer uses offer, so packets beyond ten
				// pending are dropped.
				if (bundle.mTalk != 0x0) {
					// init pipe between producer thread and DTC
					bundle.mSendQueue = new ArrayBlockingQueue<ByteBuffer>(10);

					bundle.mSendFrameInfo = new DTC.FrameInfo();
					// audio frame
					bundle.mSendFrameInfo.mFrameType = 2;
				}
				// A non-null mThreads marks the session as running for all worker loops.
				bundle.mThreads = new SparseArray<Thread>();
			}
		}
			break;
		case STEP_DTC_ESTABLISHED:
		case STEP_EOS:
			// Only checked while mState is still 3, so the producer is created and started on the
			// first established round.
			if (bundle.mState == STEP_DTC_ESTABLISHED) {// 只会被启动一次
				if (bundle.mTalk != 0x00) {
					boolean producerIsNull = null == bundle.mThreads.get(THREAD_TYPE_PRODUCER_AUDIO);
					if (producerIsNull) {
						createProducer(bundle, THREAD_TYPE_PRODUCER_AUDIO);
						bundle.mThreads.get(THREAD_TYPE_PRODUCER_AUDIO).start();
					}
				}
			}

			// While paused, DTC.run services the connection without reading or sending frames.
			if (bundle.mPaused) {
				ret = bundle.mDTC.run();
			} else {
				if (bundle.mTalk == 0x00) {
					ret = doRead(bundle);
				} else if (bundle.mTalk == 0x01) {
					ret = doWrite(bundle);
				} else {
					ret = doReadWrite(bundle);
				}
			}
			break;
		}
		return ret;
	}

	public static void pause(VABundle bundle) {
		bundle.mPaused = true;
	}

	public static void resume(VABundle bundle) {
		bundle.mPaused = false;
	}
	
	public static void setSpeed(VABundle bundle, float speed) {
		bundle.mSpeed = speed;
	}
	
	public static float getSpeed(VABundle bundle) {
		return bundle.mSpeed;
	}

	/**
	 * A RESULT_PENDING from the send is not treated as an error, so the read still runs in the
	 * same round.
	 */
	private static int doReadWrite(VABundle bundle)
			throws InterruptedException {
		int ret = doWrite(bundle);
		if (ret != 0 && ret != DTC.RESULT_PENDING) {
			return ret;
		}
		return doRead(bundle);
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private static int doRead(VABundle bundle) throws InterruptedException {
		DTC dtc = bundle.mDTC;
		int ret = -1;
		/**
		 * 复用缓存中的buffer，没有则重新分配：视频1M，音频2K
		 */
		ByteBuffer buffer = bundle.mFrameCache.poll();
		if (buffer == null) {
			if (null != bundle.mSfi
					|| RES_IV.equals(bundle.mResType)) {
				buffer = ByteBuffer.allocate(1024 * 1024);
			} else {
				buffer = ByteBuffer.allocate(1024 * 2);
			}
			// Little-endian order matches the header the producer writes with putInt and putShort.
			buffer.order(ByteOrder.LITTLE_ENDIAN);
		} else {
			buffer.clear();
		}

		// The loop repeats only after a buffer has been grown; every other outcome returns. An
		// interrupt before or between tries ends in InterruptedException.
		while (!Thread.interrupted()) {
			ret = dtc.recvFrame(buffer, bundle.mFrameInfo);

			// mFrameLen carries the needed size. The buffer is replaced by one twice that size,
			// for example 1.5 MB for a 1 MB buffer becomes 3 MB. The range check keeps frameLen *
			// 2 within int (Integer.MAX_VALUE / 2 is 1073741823).
			if (ret == DTC.RESULT_BUFFER_TOO_SMALL) {
				int frameLen = bundle.mFrameInfo.mFrameLen;
				if (frameLen <= buffer.capacity() || frameLen > Integer.MAX_VALUE / 2) {
					Log.w(TAG, String.format("invalid frame length : %d", frameLen));
					bundle.mFrameCache.offer(buffer);
					return ret;
				}
				Log.w(TAG, String.format(
						"the buffer size : %d is too small! need:%d",
						buffer.capacity(), frameLen));
				buffer = ByteBuffer.allocate(frameLen * 2);
				buffer.order(ByteOrder.LITTLE_ENDIAN);
			}

			// The finally below runs on every return from this block and decides where the buffer
			// goes.
			if (ret != DTC.RESULT_BUFFER_TOO_SMALL) {
				try {
					if (ret != 0) {
						if (ret == DTC.RESULT_END) {
							/**
							 * stream has readed to the end,but this does not means that
							 * frame has been played to the end
							 */
							Log.w(TAG, "DTC recvd end, block util video thread play done.");
							bundle.mEndFlagReceived = true;

							if (null != bundle.mThreads) {
								Thread th = bundle.mThreads.get(THREAD_TYPE_CONSUMER_VIDEO);
								if (th == null) {
									Log.w(TAG, "the video thread is null !!!");
								} else {
									// Once the stream end is received, the reader waits for the
									// video thread to finish before returning RESULT_END.
									th.join();
								}
							}
						} else if (ret != DTC.RESULT_PENDING) {
							Log.w(TAG, String.format("DTC recv result : %d", ret));
						}
						return ret;
					}
					switch (bundle.mFrameInfo.mFrameType) {
					case 1: {// video
						// The size is taken from the first video frame while mState is still 3. A
						// later mismatch is only logged, and only when both dimensions differ.
						if (bundle.mState == STEP_DTC_ESTABLISHED) {
							bundle.mVideoWidth = bundle.mFrameInfo.mVideoWidth;
							bundle.mVideoHeight = bundle.mFrameInfo.mVideoHeight;
						} else if (bundle.mVideoWidth != bundle.mFrameInfo.mVideoWidth
								&& bundle.mVideoHeight != bundle.mFrameInfo.mVideoHeight) {
							Log.wtf(TAG, "video size changed!!!");
						}
						boolean consumerIsNull = null == bundle.mThreads.get(THREAD_TYPE_CONSUMER_VIDEO);
						// Non-key frames are skipped until the first key frame. The finally still
						// records and reports them, then returns their buffer to the cache.
						if (bundle.mFrameInfo.mKeyFrame != 0x01
								&& bundle.mState != STEP_KEY_FRAME_GOTTEN) {
							Log.w(TAG, "video key frame has not gotten yet!!");
							return ret;
						}
						if (bundle.mState == STEP_DTC_ESTABLISHED) {
							++bundle.mState;
						}
						// The video render must be a TSRenderView here; the cast fails otherwise.
						final TSRenderView view = getSurface(bundle);
						// The consumer thread is created here but started by initCodec, after the
						// codec is configured or the software matrix is built. The relayout is
						// posted to the main looper so the view lays out on its UI thread.
						if (consumerIsNull) {
							createConsumer(bundle, THREAD_TYPE_CONSUMER_VIDEO);
							view.setVideoSize(bundle.mVideoWidth, bundle.mVideoHeight);
							new Handler(Looper.getMainLooper()).post(new Runnable() {

								@Override
								public void run() {
									view.requestLayout();
								}
							});
						}
						// flip sets the limit to the received length.
						buffer.flip();
						if (bundle.mMediaCodec != null) {
							// Skips the 40-byte header so the codec reads H.264 data.
							buffer.position(FRAME_STORAGE_HEAD_LENGTH + 0x1C);
							if (consumerIsNull) {
								// Only the first key frame configures the codec, since it carries
								// the SPS and PPS that configCodec searches for.
								initCodec(bundle, buffer);
							}
							MediaCodec codec = getMediaCodec(bundle);
							if (null == codec) {
								// configure was refused and initCodec fell back to software decoding,
								// so the frame goes to mFrameQueue below
								buffer.position(0);
								return ret;
							}
							while (true) {
								// Waits up to 20 ms per try and keeps retrying while the thread is
								// not interrupted. On interruption it gives up with RESULT_PENDING, which
								// callers treat as a timeout.
								int index = codec.dequeueInputBuffer(20000);
								Log.w(TAG, "consumer too slow!!!!");
								if (index < 0 && !Thread.currentThread().isInterrupted()) {
									continue;
								}
								if (index < 0) {
									buffer.position(0);
									return DTC.RESULT_PENDING;
								}
								// The consumer compares this with output timestamps to estimate
								// how much video is buffered inside the codec.
								bundle.mLastQueuedTimeUs = bundle.mFrameInfo.mTimestampMillis * 1000L;
								ByteBuffer inputBuffer = codec.getInputBuffers()[index];
								inputBuffer.clear();
								// An oversized frame is queued as an empty input, so the buffer
								// index is handed back and that frame is not decoded.
								if (buffer.remaining() > inputBuffer.remaining()) {
									Log.w(TAG, String.format("frame is larger than buffer! %d>%d",
											buffer.remaining(), inputBuffer.remaining()));
									codec.queueInputBuffer(index, 0, 0,
											bundle.mFrameInfo.mTimestampMillis * 1000L, 0);
								} else {
									inputBuffer.put(buffer);
									codec.queueInputBuffer(index, 0, inputBuffer.position(),
											bundle.mFrameInfo.mTimestampMillis * 1000L, 0);
								}
								// Resetting the position makes remaining() equal the full frame
								// again for the finally block and hwSnapshot, which both subtract
								// the 40-byte header.
								buffer.position(0);
								return ret;
							}
						}
						// Software path: initCodec builds the scale matrix and starts the consumer
						// thread.
						if (consumerIsNull) {
							initCodec(bundle, buffer);
						}
						return ret;
					}
					case 2: {// audio
						boolean consumerIsNull = null == bundle.mThreads.get(THREAD_TYPE_CONSUMER_AUDIO);
						// Advances the state only when there is no video render, so audio-only
						// streams also reach state 4.
						if (bundle.mState == STEP_DTC_ESTABLISHED && bundle.mVideoRender == null) {
							++bundle.mState;
						}
						buffer.flip();
						// Unlike video, the audio consumer needs no setup from the frame and
						// starts at once.
						if (consumerIsNull) {
							createConsumer(bundle, THREAD_TYPE_CONSUMER_AUDIO);
							bundle.mThreads.get(THREAD_TYPE_CONSUMER_AUDIO).start();
							Log.i(TAG, "audio consumer started!");
						}
						return ret;
					}
					default:
						return ret;
					}
				} finally {
					// On success the buffer's owner depends on the path. Software video goes to
					// mFrameQueue and audio to mAudioFrameQueue, and the consumer thread returns it
					// to mFrameCache.
					// Hardware video and dropped frames return it to the cache here. On any
					// failure the buffer goes straight back to the cache. A frame number of 0 is
					// never reported as a gap.
					if (ret == 0) {
						/*
						 * frame no that readed is not continue, it definite that frame
						 * loss been happened!
						 */
						if (bundle.mCurrentFrameNO != -1
								&& bundle.mFrameInfo.mFrameNO != bundle.mCurrentFrameNO + 1
								&& bundle.mFrameInfo.mFrameNO != 0x00) {
							Log.w(TAG,String.format(
									"frame (%d) is not continues(%d-%d), maybe lost frame(s),last frame KEY FLAG is %d",
									bundle.mFrameInfo.mFrameType,
									bundle.mCurrentFrameNO, bundle.mFrameInfo.mFrameNO,
									bundle.mFrameInfo.mKeyFrame));
						}
						// One counter serves both frame types, so the gap check compares
						// consecutive frames of any type.
						bundle.mCurrentFrameNO = bundle.mFrameInfo.mFrameNO;
						switch (bundle.mFrameInfo.mFrameType) {
						case 1: {// video
							// Read under the bundle lock, the same lock stopRecord holds while
							// detaching the recorder.
							synchronized (bundle) {
								Mp4Recorder recorder = bundle.mMp4;
								if (null != recorder) {
									// The recorder gets the whole buffer from offset 0, header
									// included, for mFrameLen bytes.
									recorder.pumpVideoFrame(buffer.array(), 0,
											bundle.mFrameInfo.mFrameLen);
								}
							}
							TSDataCallback callback = bundle.mDataCallback;
							if (null != callback) {
								callback.onVideoFrame(buffer.array(), 0, bundle.mFrameInfo.mFrameLen,
										bundle.mFrameInfo.mTimestampMillis, bundle.mFrameInfo.mFrameNO);
							}
							// The Frame wraps the buffer's array without copying, so the buffer
							// now belongs to the consumer until it returns it. Payload length is
							// remaining minus 40, for example a limit of 5040 gives 5000.
							if (null == bundle.mMediaCodec
									&& (bundle.mFrameInfo.mKeyFrame == 0x01//关键帧
											|| bundle.mState == STEP_KEY_FRAME_GOTTEN)) {
								Frame frame = new Frame((byte) 1,
										buffer.array(), FRAME_STORAGE_HEAD_LENGTH + 0x1C,
										buffer.remaining() - (FRAME_STORAGE_HEAD_LENGTH + 0x1C),
										(byte) bundle.mFrameInfo.mKeyFrame,
										bundle.mFrameInfo.mTimestampMillis);
								frame.width = bundle.mVideoWidth;
								frame.height = bundle.mVideoHeight;
								bundle.mFrameQueue.put(frame);
							} else {
								// Hardware snapshots need a key frame because hwSnapshot decodes a
								// single frame on its own.
								if (bundle.mSnapPath != null // 有截屏任务
										&& bundle.mMediaCodec != null//硬解可用
										&& bundle.mFrameInfo.mKeyFrame == 0x01) {//是关键帧
									hwSnapshot(buffer, bundle);
								}
								// The codec input was given a copy, so the buffer can go back to
								// the cache at once.
								bundle.mFrameCache.offer(buffer);
							}
							break;
						}
						case 2: {// audio
							synchronized (bundle) {
								Mp4Recorder recorder = bundle.mMp4;
								if (null != recorder) {
									recorder.pumpAudioFrame(buffer.array(), 0,
											bundle.mFrameInfo.mFrameLen);
								}
							}
							// Audio payload starts right after the 12-byte header; the audio
							// consumer returns this buffer to the cache.
							Frame frame = new Frame((byte) 2,
									buffer.array(), FRAME_STORAGE_HEAD_LENGTH,
									buffer.remaining() - FRAME_STORAGE_HEAD_LENGTH,
									(byte) bundle.mFrameInfo.mKeyFrame,
									bundle.mFrameInfo.mTimestampMillis);
							bundle.mAudioFrameQueue.put(frame);
							break;
						}
						default:
							break;
						}
					} else {
						bundle.mFrameCache.offer(buffer);
					}
				}
			}
		}
		throw new InterruptedException();
	}

	/**
	 * If configure throws, the codec is released and nulled and initCodec runs again. With no
	 * codec left, the second run takes the software branch, so it recurses only once.
	 */
	private static void initCodec(VABundle bundle, ByteBuffer bb) {
		MediaCodec codec = getMediaCodec(bundle);
		if (null != codec) {
			try {
				configCodec(bundle.mContext, bb, bundle.mVideoWidth, bundle.mVideoHeight,
						codec, getSurface(bundle).getSurface());
			} catch (Exception e) {
				// 配置codec失败，改用软解
				e.printStackTrace();
				codec.release();
				bundle.mMediaCodec = null;
				initCodec(bundle, bb);// 重新走一遍init流程，把初始化到bitmap部分先做了
				return;
			}
			// 启动显示线程
			bundle.mThreads.get(THREAD_TYPE_CONSUMER_VIDEO).start();
			Log.i(TAG, "video consumer started!");
		} else {
			// 硬解不可用的状态下创建解码器
			Matrix matrix = new Matrix();
			// Scales by view width only, for example view 1080 over video 1920 gives 0.5625 on
			// both axes.
			float scale = getSurface(bundle).getWidth() * 1.0f / bundle.mVideoWidth;
			matrix.preScale(scale, scale);
			bundle.mMatrix = matrix;
			// 启动显示线程
			bundle.mThreads.get(THREAD_TYPE_CONSUMER_VIDEO).start();
			Log.i(TAG, "video consumer started!");
		}
	}

	private static int doWrite(VABundle bundle) throws InterruptedException {
		int ret = 0;
		DTC dtc = bundle.mDTC;

		// peek leaves the buffer queued until a send succeeds, so a failed send is retried on the
		// next round.
		ByteBuffer buffer = bundle.mSendQueue.peek();
		if (buffer != null) {// 可以发送数据
			++bundle.mSendFrameInfo.mFrameNO;

			if (bundle.mSendFrameInfo.mFrameType == 2) {
				// audio is only sent while enabled, otherwise it is dropped
				if (bundle.mAudioEnableFlag == 1) {
					ret = dtc.sendFrame(buffer, bundle.mSendFrameInfo);
				}
			} else {
				ret = dtc.sendFrame(buffer, bundle.mSendFrameInfo);
			}

			// Sent or dropped packets are recycled into mFrameCache, the same pool doRead and the
			// producer draw from.
			if (ret == 0) {
				// returned buffer, for producer reuse
				bundle.mSendQueue.poll();
				bundle.mFrameCache.offer(buffer);
			}
		} else {
			 // Nothing to send: DTC.run services the connection instead.
			 ret = dtc.run();
		}
		return ret;
	}

	/**
	 * Uses the software decoder that the video consumer thread creates. Until that thread has run,
	 * the method returns and the snapshot stays pending for a later key frame.
	 */
	private static void hwSnapshot(ByteBuffer bb, VABundle bundle) {
		String snapPath = bundle.mSnapPath;
		if (null == snapPath) {
			return;
		}

		H264DecoderLite decoder = bundle.mDecoder;
		if (null == decoder) {
			return;
		}

		// doRead reset the position to 0, so remaining() is the frame length and the payload is
		// remaining minus 40 bytes from offset 40.
		Frame frame = new Frame((byte) 1, bb.array(),
				FRAME_STORAGE_HEAD_LENGTH + 0x1C, bb.remaining()
						- (FRAME_STORAGE_HEAD_LENGTH + 0x1C),
				(byte) bundle.mFrameInfo.mKeyFrame,
				bundle.mFrameInfo.mTimestampMillis);
		frame.width = bundle.mVideoWidth;
		frame.height = bundle.mVideoHeight;
		// RGB565 needs two bytes per pixel, for example 1280 x 720 gives 1,843,200 bytes.
		byte[] imgRGB = new byte[frame.width * frame.height * 2];// RGB565格式，占空间2字节
		int[] imageSize = new int[2];
		int ret = decoder.decodeFrame(frame, imgRGB, imageSize);
		if (ret != 0) {
			Log.w(TAG, String.format("decode frame result %d !", ret));
			return;
		}
		FileOutputStream outputStream = null;
		Bitmap bitmap = null;
		try {
			bitmap = Bitmap.createBitmap(imageSize[0], imageSize[1],
					Bitmap.Config.RGB_565);
			bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(imgRGB, 0,
					imageSize[0] * imageSize[1] * 2));
			outputStream = new FileOutputStream(snapPath);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
			outputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (null != outputStream) {
				try {
					outputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (null != bitmap) {
				bitmap.recycle();
			}
		}
		// Reached after a decoded frame, even if writing failed; a decode failure returns earlier
		// and leaves the path for the next key frame.
		bundle.mSnapPath = null;
	}

	/**
	 * The view is changed and relaid out on the main looper only when the mode differs from the
	 * view's current one.
	 */
	public static void postNewScallMode(final VABundle bundle, final byte scaleMode) {
		bundle.mScaleMode = scaleMode;

		TSRenderView render = getSurface(bundle);
		if (render.getScallMode() != scaleMode) {
			render.setScallMode(bundle.mScaleMode);

			new Handler(Looper.getMainLooper()).post(new Runnable() {

				@Override
				public void run() {
					getSurface(bundle).requestLayout();
				}
			});
		}
	}

	public static byte getState(VABundle bundle) {
		return bundle.mState;
	}

	/**
	 * create the video or audio consumer thread
	 * 
	 * @param type
	 */
	private static void createConsumer(final VABundle bundle, int type) {
		// Creates the thread and registers it in mThreads under its type without starting it; the
		// caller decides when it starts.
		Thread th;
		if (type == THREAD_TYPE_CONSUMER_VIDEO) {
			th = new Thread("VIDEO_CONSUMER") {

				@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
				@Override
				public void run() {
					Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);
					/**
					 * 到这里表示bundle维护的变量也已经确定<br/>
					 * 按照需求，决定一帧RGB565的位图
					 */
					bundle.mBitmap = Bitmap.createBitmap(bundle.mVideoWidth,
							bundle.mVideoHeight, Bitmap.Config.RGB_565);
					// The software decoder is created in both modes, because hwSnapshot uses it
					// for snapshots while MediaCodec renders.
					bundle.mDecoder = new H264DecoderLite();
					bundle.mDecoder.create(bundle.mVideoWidth,
							bundle.mVideoHeight);
					/**
					 * hardware decoding [use MediaCodec]
					 */
					if (bundle.mMediaCodec != null) {
						// Hardware path: output frames are paced by their presentation timestamps
						// before release to the surface.
						long thisPresentationTimeUs = 0;
						long lastReleaseTimeMillis = 0;//上次释放输出buffer的时间
						long costTimeUs, frameIntervalUs;
						long newSleepTime, sleepTime;
						long timeIntervalInCache;
						int index = 0;

						MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
						MediaCodec codec = getMediaCodec(bundle);
						codec.getOutputBuffers();
						// The loop ends when stop clears mThreads, or when the end of the stream
						// has been received and the codec has no frame left to show.
						boolean drained = false;
						// Ends when stop nulls mThreads, or when the end flag was set and the
						// codec has no output left.
						while (bundle.mThreads != null && !drained) {
							// The end flag is read before dequeueing, so a timeout counts as
							// drained only if the end was already seen before that wait began.
							boolean end = bundle.mEndFlagReceived;
							// Times out after mLeastFrameIntervalUs, 33333 us by default, so the
							// loop conditions are checked about 30 times a second.
							index = codec.dequeueOutputBuffer(info,
									bundle.mLeastFrameIntervalUs);
							switch (index) {
							case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
								Log.d(TAG,
										"INFO_OUTPUT_BUFFERS_CHANGED");
								break;
							case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED: // such as
																		// resolution
																		// changed
								Log.d(TAG,
										"INFO_OUTPUT_FORMAT_CHANGED");
								break;
							case MediaCodec.INFO_TRY_AGAIN_LATER:
								Log.d(TAG,
										"dequeueOutputBuffer return INFO_TRY_AGAIN_LATER");
								drained = end;
								break;
							default:
								// The first output frame is released without sleeping and anchors
								// the timestamp chain.
								if (thisPresentationTimeUs == 0) {
									// 获取第一帧并且不sleep
									thisPresentationTimeUs = info.presentationTimeUs;
								} else {
									// 距上次释放输出buffer所用的时间
									costTimeUs = (SystemClock.uptimeMillis() - lastReleaseTimeMillis) * 1000;
									// 两帧之间的时间间隔
									frameIntervalUs = info.presentationTimeUs - thisPresentationTimeUs;
									// Media time queued but not yet shown. For example, last
									// queued 10,000,000 us and this frame at 9,800,000 us gives
									// 200,000 us cached.
									timeIntervalInCache = bundle.mLastQueuedTimeUs - info.presentationTimeUs;
									if(timeIntervalInCache < 0) {
										Log.wtf(TAG, String.format("see timestamp error!!! i'll fix the interval."));
										timeIntervalInCache = 0;
									}
									thisPresentationTimeUs = info.presentationTimeUs;
									// Stored files subtract the real time since the last release,
									// and live streams subtract mRTFixTimeUs instead.
									sleepTime = frameIntervalUs - costTimeUs;
									if (null == bundle.mSfi) {
										sleepTime = frameIntervalUs - bundle.mRTFixTimeUs;
									}

									if (sleepTime > 0) {
										// Sleeps are capped at 100,000 us (100 ms).
										if (sleepTime > 1000 * 1000 / 10) {// 如果时间间隔太大，不睡这么长
											Log.w(TAG,
													String.format(
															"frame interval is too large : %d",
															frameIntervalUs));
											sleepTime = 1000 * 1000 / 10;
										}

										// Only live streams adjust the sleep by how much video is
										// cached; stored files sleep the plain interval.
										if(null != bundle.mSfi) {
											newSleepTime = sleepTime;
										} else {
											newSleepTime = fixSleepTime(sleepTime,timeIntervalInCache,bundle.mVideoDelayTimeUS);
										}
										Log.i(TAG, String.format("index : %d,newSleepTime is %d,sleepTime is %d, timeIntervalInCache is %d", index, newSleepTime,sleepTime,timeIntervalInCache));

										// From here on newSleepTime is in milliseconds.
										newSleepTime /= 1000;//convert from us to ms
										try {
											// 回放时处理相应的加减速
											if(bundle.mSpeed != 1.f && bundle.mSpeed != 0) {
												// Divides by the speed and rounds, for example 40 ms
												// at speed 2 gives 20 ms and at 0.5 gives 80 ms.
												newSleepTime = (long) ((newSleepTime / bundle.mSpeed) + 0.5f);
											}
											Thread.sleep(newSleepTime);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
									}
								}
								OnProgressChangedListener listener = bundle.mProgressChangedListener;
								if(null != listener) {
									// Presentation time is in microseconds, so this passes whole
									// seconds.
									doCallback(listener,info.presentationTimeUs / 1000000,bundle);
								}
								lastReleaseTimeMillis = SystemClock.uptimeMillis();
								// true renders the buffer to the surface given to configCodec.
								codec.releaseOutputBuffer(index, true);
							}
						}
						releaseCodec(codec);
					} else {
						// Software path: frames come from mFrameQueue, filled by doRead.
						while (bundle.mThreads != null) {// 工作状态进行解码
							try {
								// After the end, an empty queue means every frame has been shown.
								boolean end = bundle.mEndFlagReceived;
								// The timed poll lets the loop notice a null mThreads or the end
								// of stream within about one frame interval.
								final Frame frame = bundle.mFrameQueue.poll(bundle.mLeastFrameIntervalUs, TimeUnit.MICROSECONDS);
								if (null == frame) {
									if (end) {
										break;
									}
									continue;
								}
								bundle.mDecoder.decodeAndSnapAndDisplay(frame, bundle);

								// return the frame's buffer for reuse
								ByteBuffer bb = ByteBuffer.wrap(frame.data);
								bb.order(ByteOrder.LITTLE_ENDIAN);
								bundle.mFrameCache.offer(bb);

								OnProgressChangedListener listener = bundle.mProgressChangedListener;
								if(null != listener) {
									// Frame timestamps are in milliseconds, so this passes whole
									// seconds.
									doCallback(listener, frame.timeStamp / 1000, bundle);
								}
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}

					if (bundle.mEndFlagReceived) {
						Log.i(TAG,
								String.format("see end flag, i(%s)'ll quite gently",
										getName()));
					}

					// Runs on either path once the loop ends; the decoder closed here is the one
					// hwSnapshot also uses.
					bundle.mBitmap.recycle();
					bundle.mBitmap = null;
					bundle.mDecoder.close();
					Log.i(TAG,
							String.format("thread : %s quit.",
									getName()));
				}
			};
		} else {
			th = new Thread("AUDIO_CONSUMER") {
				@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
				@Override
				public void run() {
					// track created here, released when the thread quits
					AudioTrack audioTrack = null;
					AudioTrack track;
					TSAudioDecoder audioDecoder = null;
					try {
						try {
							// Without a supplied render the thread builds its own 8 kHz mono
							// 16-bit track and releases it on exit. A track supplied through start
							// is played but not released here.
							if (null == bundle.mAudioRender) {
								int bufSize = AudioTrack.getMinBufferSize(8000,
										AudioFormat.CHANNEL_CONFIGURATION_MONO,
										AudioFormat.ENCODING_PCM_16BIT);
								if (bufSize == AudioTrack.ERROR_BAD_VALUE
										|| AudioTrack.ERROR == bufSize) {
									Log.e(TAG, "bufSize unsuport:" + bufSize);
								}
								audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
										8000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
										AudioFormat.ENCODING_PCM_16BIT, bufSize,
										AudioTrack.MODE_STREAM);
								bundle.mAudioRender = audioTrack;
								track = audioTrack;
							} else {
								track = getAudioTrack(bundle);
							}
							// must be started before others, it's OK when
							// start a MODE_STREAM track
							track.play();
						} catch (IllegalArgumentException e) {
							// Reports the failure and quits; the outer finally still releases any
							// track created here and clears mAudioRender.
							ResultReceiver rr = bundle.mRR;
							if (null != rr) {
								rr.send(ERROR_START_AUDIO_TRACK, null);
							}
							return;
						}
						audioDecoder = new TSAudioDecoder();
						audioDecoder.create();
						// bytesRead is in/out: capacity in samples before decode, decoded sample
						// count after.
						short[] audioBuffer = new short[ENC_DATA_LEN * 2];
						int[] bytesRead = { audioBuffer.length };
						TSDataCallback callback = bundle.mDataCallback;
						if (null != callback) {
							// Tells the callback the PCM format: 8000 Hz, 16 bits, one channel.
							callback.setPCMFormat(8000, 16, 1);
						}

						while (bundle.mThreads != null) {
							// take blocks until a frame arrives. The interrupt from stop throws
							// InterruptedException, which the outer catch turns into thread exit.
							Frame frame = bundle.mAudioFrameQueue.take();
							// Frames are decoded only at normal speed with playback enabled;
							// otherwise they are skipped but their buffer is still recycled.
							if (1.0f == bundle.mSpeed && bundle.mAudioEnableFlag == 2) {
								bytesRead[0] = audioBuffer.length;
								int ret = audioDecoder.decode(frame.data, frame.offset, frame.length,
										audioBuffer, 0, bytesRead);
								if (ret == 0 && null != callback) {
									// Two bytes per sample, little-endian, for example 320 samples
									// give 640 bytes.
									ByteBuffer pcm = ByteBuffer.allocate(bytesRead[0] * 2).order(ByteOrder.LITTLE_ENDIAN);
									pcm.asShortBuffer().put(audioBuffer, 0, bytesRead[0]);
									callback.onPCMFrame(pcm.array(), bytesRead[0] * 2, frame.timeStamp);
								}
								if (ret == 0 && bundle.mAudioEnableFlag == 2) {
									ret = track.write(audioBuffer, 0,
											bytesRead[0]);
									// Track write errors end the loop and the thread.
									if (ret == AudioTrack.ERROR_BAD_VALUE
											|| ret == AudioTrack.ERROR_INVALID_OPERATION)
										break;
								} else {
									Log.e(TAG,
											"decoder decode error! code:"
													+ ret);
								}
							}
							// returned buffer, for dtc reuse
							ByteBuffer bb = ByteBuffer.wrap(frame.data);
							bb.order(ByteOrder.LITTLE_ENDIAN);
							bundle.mFrameCache.offer(bb);
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (audioDecoder != null) {
							audioDecoder.close();
						}
						if (audioTrack != null) {
							audioTrack.release();
						}
						// Cleared even when the track was supplied by the caller.
						bundle.mAudioRender = null;
						Log.i(TAG, String.format("thread : %s quit.",
								getName()));
					}
				}
			};
		}
		bundle.mThreads.put(type, th);
	}

	/**
	 * Turns frame times in seconds into progress reports. Stored files report begin as file start
	 * plus offset and end as the duration; live streams report 0 and -1.
	 */
	private static void doCallback(OnProgressChangedListener listener, long currentTime, VABundle bundle) {
		long beginTime = 0, endTime = -1;
		if(null != bundle.mSfi) {
			beginTime = bundle.mSfi.mBeginUTCSecond+bundle.mSfi.mOffset;
			endTime = bundle.mSfi.mEndUTCSecond - bundle.mSfi.mBeginUTCSecond;
		}
		
		if(-1 == bundle.mLastProgressChange) {
			SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss", Locale.CHINA);
			Log.println(String.format("offset is :%s", df.format(new Date(beginTime * 1000))));
			// The first frame fixes an offset so that its time maps to beginTime. For example,
			// begin 1000 and first timestamp 50 give an offset of -950, and timestamp 51 then
			// reports 1001.
			bundle.mTimeStampOffset = currentTime - beginTime;
		}
		
		currentTime -= bundle.mTimeStampOffset;
		
		// The first call only records the time, so the first report comes on the next change of
		// second.
		if(-1 == bundle.mLastProgressChange) {
			bundle.mLastProgressChange = currentTime;
		}
		
		// Reports at most once per whole second of stream time.
		if(currentTime != bundle.mLastProgressChange) {
			bundle.mLastProgressChange = currentTime;

			SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss", Locale.CHINA);
			Log.println(String.format("current frame time:%s", df.format(new Date(currentTime * 1000))));
			listener.onProgressChanged(beginTime, currentTime, endTime, false);
		}
	}

	/**
	 * Creates the audio producer and registers it in mThreads without starting it; nextStep starts
	 * it.
	 */
	private static void createProducer(final VABundle bundle, int type) {
		Thread th;

		if (type == THREAD_TYPE_PRODUCER_AUDIO) {
			th = new Thread("AUDIO_PRODUCER") {
				@Override
				public void run() {
					AudioRecord ar = null;
					int source = 0;
					// 16bits * 8KHz = 64kbps
					int bufSize = AudioRecord.getMinBufferSize(8000,
							AudioFormat.CHANNEL_CONFIGURATION_MONO,
							AudioFormat.ENCODING_PCM_16BIT);
					// At 8 kHz, 480 samples are 60 ms of audio and 1440 samples are 180 ms.
					int packetLen = (bundle.mAudioEncFlag == AUDIO_FRAMEALG_AMR) ? 1440
							: 480;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						// VOICE_COMMUNICATION needs API 11 or later; older devices use source 0.
						source = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
					}

					// The record buffer holds at least one full packet in bytes. For example, a
					// 640-byte minimum with 480-sample packets gives max(1280, 960) = 1280.
					bufSize = bufSize * 2 < packetLen * 2 ? packetLen * 2 : bufSize * 2;
					try {
						try {
							ar = new AudioRecord(source, 8000,
									AudioFormat.CHANNEL_CONFIGURATION_MONO,
									AudioFormat.ENCODING_PCM_16BIT, bufSize);
							ar.startRecording();
						} catch (Exception e) {
							e.printStackTrace();
							if (bundle.mRR != null)
								bundle.mRR.send(ERROR_START_RECORDING, null);
							// Returning here still runs the outer finally, which releases the
							// AudioRecord.
							return;
						}
						TSAudioEncoder encoder = new TSAudioEncoder();
						encoder.create();
						short[] buffer = new short[packetLen];
						int[] encLen = {0};
						/*
						 * notify UI thread that recorder has been created
						 * successful
						 */
						if (null != bundle.mRR) {
							bundle.mRR.send(ERROR_SUCCESS, null);
						}

						outer:
						while (bundle.mThreads != null) {
							/* 数据是一帧一帧出来的，必须读到帧长那么多，否则解码会错误 */
							for (int read = 0; read != buffer.length;) {
								if (bundle.mThreads == null) {
									break;
								}
								int offset = ar.read(buffer, read, buffer.length - read);
								if (offset < 0) {
									break outer;
								}
								read += offset;
							}
							// Recording continues while sending is disabled, but the samples are
							// discarded unencoded.
							if (bundle.mAudioEnableFlag == 1) {
								long nowSinceBoot = SystemClock.elapsedRealtime();
								ByteBuffer bb = bundle.mFrameCache.poll();
								if (bb == null) {
									bb = ByteBuffer.allocate(2 * 1024);
									bb.order(ByteOrder.LITTLE_ENDIAN);
								} else {
									bb.clear();
								}
								// The first 12 bytes are left for the header that is written after
								// encoding.
								bb.position(12);// 预留12字节的帧头，编码数据从其后开始写
								// encLen is in/out: space available before encoding, encoded bytes
								// after.
								encLen[0] = bb.remaining();
								int ret = encoder.encode(buffer, 0, buffer.length,
										bb.array(), 12, encLen);
								if (ret != 0) {
									Log.e(TAG, "encoder error ,error code = "+ ret);
									continue;
								}

								// The limit marks the end of the packet: 12 header bytes plus the
								// encoded length.
								bb.limit(bb.position() + encLen[0]);

								bb.position(0);
								// Header layout, 12 bytes little-endian: wall-clock seconds,
								// milliseconds since boot truncated to int, byte 1, byte 0, short
								// 0.
								bb.putInt((int) (System.currentTimeMillis() / 1000));
								bb.putInt((int) nowSinceBoot);
								bb.put((byte) 1);
								bb.put((byte) 0);
								bb.putShort((short) 0);
								bb.position(0);

								// offer drops the packet when 10 are already waiting to be sent.
								if (bundle.mAudioEnableFlag == 1) {
									bundle.mSendQueue.offer(bb);
								}
							}
						}

						encoder.close();
					} finally {
						if (ar != null) {
							// A record that failed to start is released without stop, which
							// would throw.
							if (ar.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
								ar.stop();
							}
							ar.release();
						}
					}
					Log.i(TAG, String.format("thread : %s quit.", getName()));
				}
			};
		} else {
			th = new Thread("VIDEO_PRODUCER");
		}
		// Lets a producer be registered even if nextStep has not created mThreads yet.
		if (null == bundle.mThreads) {
			bundle.mThreads = new SparseArray<Thread>();
		}
		bundle.mThreads.put(type, th);
	}

	public static boolean isMediaCodecAvailable(VABundle bundle) {
		return Build.VERSION.SDK_INT >= 16 && bundle.mHWDecode;
	}

	/**
	 * The codec is held as Object in the bundle and cast here; it is null when hardware decoding
	 * is off or has fallen back.
	 */
	public static MediaCodec getMediaCodec(VABundle bundle) {
		return (MediaCodec) bundle.mMediaCodec;
	}

	/**
	 * Throws ClassCastException if the video render is not a TSRenderView.
	 */
	private static TSRenderView getSurface(VABundle bundle) {
		return (TSRenderView) bundle.mVideoRender;
	}

	private static AudioTrack getAudioTrack(VABundle bundle) {
		return (AudioTrack) bundle.mAudioRender;
	}

	/**
	 * request current stream renewal a I frame(full frame image)
	 * 
	 * @param channel
	 */
	private static void requestIFrame(TSChannel channel)
			throws ParserConfigurationException, InterruptedException,
			SAXException, IOException {
		// Sends a custom "C_IV_StartKeyFrame" command without waiting for a reply.
		MCHelper.requestNoResp(MCHelper.generateCustomRoot("C",
				"C_IV_StartKeyFrame"), (byte) 3, null, channel);
	}

	/**
	 * Reads SPS (type 7) and PPS (type 8) from the key frame and passes them as csd-0 and csd-1.
	 * If either is not found, the codec is configured without it. An exception from configure or
	 * start makes initCodec fall back to software decoding.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	static void configCodec(Context context, ByteBuffer bb, int width,
			int height, MediaCodec codec, Surface surface) {
		MediaFormat format = new MediaFormat();
		format.setInteger(MediaFormat.KEY_WIDTH, width);
		format.setInteger(MediaFormat.KEY_HEIGHT, height);
		// push blank buffers when the codec is shut down
		format.setInteger("push-blank-buffers-on-shutdown", 1);
		/**
		 * find sps and pps
		 */
		byte[] spsBuf = new byte[128];
		int[] spsLen = { spsBuf.length };
		int err = getXPS(bb.array(), bb.position(), bb.remaining(), spsBuf,
				spsLen, 7);
		if (err == 0) {
			ByteBuffer sps = ByteBuffer.allocate(spsLen[0]);
			sps.put(spsBuf, 0, spsLen[0]);
			// clear moves the position back to 0, so the codec reads the whole parameter set; the
			// limit equals its length.
			sps.clear();
			format.setByteBuffer("csd-0", sps);
		}

		byte[] ppsBuf = new byte[128];
		int[] ppsLen = { ppsBuf.length };
		err = getXPS(bb.array(), bb.position(), bb.remaining(), ppsBuf, ppsLen, 8);
		if (err == 0) {
			ByteBuffer pps = ByteBuffer.allocate(ppsLen[0]);
			pps.put(ppsBuf, 0, ppsLen[0]);
			pps.clear();
			format.setByteBuffer("csd-1", pps);
		}
		
		format.setString(MediaFormat.KEY_MIME, MIME_TYPE);

		Log.w(TAG, String.format("config mediacodec:%s", format.toString()));

		// Output is rendered straight to the view's surface, which is why the consumer releases
		// buffers with render set to true.
		codec.configure(format, surface, null, 0);
		codec.start();
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	static void releaseCodec(MediaCodec codec) {
		codec.stop();
		codec.release();
	}

	/**
	 * Scale the sleep time between two frames by exp((delayUs - timeIntervalInCache) / 1s):
	 * the more time is cached, the shorter the sleep will be.
	 */
	private static final long fixSleepTime(long sleepTime,long timeIntervalInCache, long delayUs) {
		long newSleepTime;
		double error = delayUs - timeIntervalInCache;
		error = Math.exp(error/ 1e6);
		newSleepTime = (long) (sleepTime * error + 0.5);
		return newSleepTime;
	}

	/**
	 * Finds the first 00 00 01 start code whose next byte has low four bits equal to type. It ends
	 * at the next 00 00 00, copies the unit after one zero byte, and returns the length in
	 * targetoffset. It returns -1 with no start, -2 with no end and -3 if the target is too small.
	 * For example, a start at 100 and an end at 130 copy 30 bytes and report 31.
	 */
	static int getXPS(byte[] buffer, int offset, int length, byte[] target, int[] targetoffset, int type) {
		// find xps, means (nalu == 7||nalu == 8)
		int i = -1, j = -1, xpsOffset = -1;
		// The bound keeps i + 3 inside the given range, so the last four bytes are never tested as
		// a start.
		for (i = offset; i < offset + length - 4; ++i) {
			if (buffer[i] == 0 && buffer[i + 1] == 0 && 1 == buffer[i + 2]
					&& type == (buffer[i + 3] & 0x0F)) {
				xpsOffset = i;
				break;
			}
		}
		if (-1 == xpsOffset) {
			return -1;
		}
		int xpsEnd = -1;
		for (j = xpsOffset + 4; j < offset + length - 4; ++j) {
			// Three zero bytes mark the 00 00 00 01 start code of the next unit.
			if (buffer[j] == 0 && buffer[j + 1] == 0 && buffer[j + 2] == 0) {
				xpsEnd = j;
				break;
			}
		}
		if (-1 == xpsEnd) {
			return -2;
		}
		// prepend a zero byte to make a 4-byte start code
		i = xpsEnd - xpsOffset;
		if (i + 1 > targetoffset[0]) {
			return -3;
		}
		target[0] = 0;
		System.arraycopy(buffer, xpsOffset, target, 1, i);
		targetoffset[0] = i + 1;

		return 0;
	}

	/**
	 * Times are in seconds, as computed by doCallback; the shown calls always pass false for
	 * fromUser.
	 */
	public interface OnProgressChangedListener {
		void onProgressChanged(long startTime,long currentTime,long endTime, boolean fromUser);
	}
	/**
	 * The proxy that a player is asked to go through; handed on in StreamParam's key-proxy.
	 */
	public static class ProxyConfig implements Parcelable {
		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
		}
	}

	/**
	 * save the running state
	 */
	public static class VABundle {
		private Context mContext;
		private TSChannel mChannel;
		private TSDataCallback mDataCallback;
		private String mPuid;
		private String mIP;
		private int mPort;
		/**
		 * 分辨率处理
		 */
		public int mVideoWidth, mVideoHeight;
		private Matrix mMatrix;
		/**
		 * 当前返回的token是拉流token
		 */
		private String mToken;
		private String mResType;
		private int mResIdx;

		/**
		 * 当前打开流到哪里了
		 */
		private byte mState;
		private DTC mDTC;

		private DTC.FrameInfo mFrameInfo;
		/**
		 * Pool of reusable byte buffers shared by the reader, both consumers, the producer and
		 * doWrite; a buffer is in at most one queue at a time.
		 */
		private ArrayBlockingQueue<ByteBuffer> mFrameCache;
		/**
		 * Software-decoded video frames waiting for the video consumer; frames wrap pooled buffers
		 * without copying.
		 */
		private ArrayBlockingQueue<Frame> mFrameQueue;
		private ArrayBlockingQueue<Frame> mAudioFrameQueue;

		/**
		 * Frame info for outgoing packets: type 2 (audio), with a frame number incremented per
		 * send attempt.
		 */
		private DTC.FrameInfo mSendFrameInfo;
		private ArrayBlockingQueue<ByteBuffer> mSendQueue;

		/**
		 * Null before the connection and after stop; worker loops run only while it is non-null.
		 */
		private SparseArray<Thread> mThreads;

		/**
		 * whether hw decoding is allowed
		 */
		private boolean mHWDecode = true;

		/**
		 * Volatile because consumer threads read these values while the reader thread writes them.
		 */
		private volatile long mLeastFrameIntervalUs = LEAST_FRAME_INTERVAL;
		private volatile long mLastQueuedTimeUs = 0;
		/**
		 * 帧id处理
		 */
		private int mCurrentFrameNO = -1;

		/**
		 * 渲染处理
		 */
		private SurfaceHolder.Callback mSurfaceCallback;
		/** screen scaleMode, fit ratio by default */
		private byte mScaleMode = SCALE_MODE_FIT_RATIO;
		/**
		 * 存在两种渲染的bundle，一种是TSRenderView，一种是AudioTrack<br/>
		 * 所以采用Object解释类型，但直接写get类方法进行类型转换
		 */
		private Object mVideoRender;
		private Object mAudioRender;

		/**
		 * 0: stream, 1: call, 2: talk
		 */
		private byte mTalk;
		/**
		 * RR 用来发录音是否正常启停的消息
		 */
		private ResultReceiver mRR;
		private byte mAudioEncFlag = AUDIO_FRAMEALG_ADPCM;
		/**
		 * 默认不录音
		 */
		private volatile int mAudioEnableFlag = 2;

		/**
		 * 实时流的矫正时间
		 */
		private volatile long mRTFixTimeUs = 0;

		/**
		 * bitmap of current video frame
		 */
		private Bitmap mBitmap;
		private H264DecoderLite mDecoder;
		private String mSnapPath;

		/**
		 * A MediaCodec cast through getMediaCodec, or null when software decoding is in use.
		 */
		private Object mMediaCodec;

		/**
		 * 如果接受到结束信号，后续的播放动作都不做响应了
		 */
		private volatile boolean mEndFlagReceived;

		/**
		 * MP4录像
		 */
		private Mp4Recorder mMp4;

		/**
		 * 储存文件信息
		 */
		private StoredFileInfo mSfi;
		
		/**
		 * 流编号
		 */
		private int mStreamId;
		
		/**
		 * 视频流展示延迟
		 */
		private long mVideoDelayTimeUS = DEFAULT_DELAY_VALUE;

		/**
		 * 指定的固定IP，不为空时替代服务端返回的IP
		 */
		private String mFixedIP;
		
		/**
		 * 是否暂停
		 */
		protected boolean mPaused = false;
		
		/**
		 * default speed is 1
		 */
		protected float mSpeed = 1.0f;
		
		/**
		 * The two -1 values mean no frame has been reported yet; doCallback uses them to set its
		 * time offset.
		 */
		private OnProgressChangedListener mProgressChangedListener;
		private long mLastProgressChange = -1;
		private long mTimeStampOffset = -1;

		/**
		 * Returns 1 without touching the array until the first usable frame (state 4), then fills
		 * width and height and returns 0.
		 */
		public int getVideoSize(int[] videoArea) {
			if (mState < STEP_KEY_REND_BEGIN) {
				return 1;
			}
			videoArea[0] = mVideoWidth;
			videoArea[1] = mVideoHeight;
			return 0;
		}
	}

	/**
	 * Wraps the native H.264 decoder with a reusable RGB565 output buffer and the bundle's display
	 * and snapshot steps.
	 */
	static class H264DecoderLite extends H264Decoder {
		private byte[] mImageBufferReuse;
		private int[] mSize;

		private void create(int width, int height) {
			CreateParam param = new CreateParam();
			decoder_create(param);
			// Two bytes per pixel of RGB565, sized for the first frame's dimensions.
			mImageBufferReuse = new byte[width * height * 2];
			mSize = new int[2];
		}

		private void close() {
			decoder_close();
		}

		protected int decodeFrame(Frame frame, byte[] imageBuffer,
								  int[] imageSize) {
			// The native decoder is recreated when a frame exceeds its maximum size, and decoding
			// is abandoned with -1 if that fails.
			if (frame.width > mCreateParam.mMaxWidth
					|| frame.height > mCreateParam.mMaxHeight) {
				int ret = reCreate(frame.width, frame.height);
				if (ret != 0) {
					return -1;
				}
			}
			DecodeParam param = createReusableParam();
			param.buffer = frame.data;
			param.offset = frame.offset;
			param.length = frame.length;
			param.imgRGB = imageBuffer;
			param.out_offset = 0;
			param.out_length = imageBuffer.length;
			param.width = frame.width;
			param.height = frame.height;
			int ret = decoder_decode(param);
			if (ret == 0) {
				// The decoded size is reported only on success; callers use it to copy exactly
				// width x height x 2 bytes.
				imageSize[0] = param.width;
				imageSize[1] = param.height;
			}
			return ret;
		}

		/**
		 * Decodes into the reused buffer, copies it into mBitmap, draws it through mMatrix, then
		 * writes a pending snapshot from the same bitmap.
		 */
		protected void decodeAndSnapAndDisplay(Frame frame, VABundle bundle) {
			int ret = decodeFrame(frame, mImageBufferReuse, mSize);
			if (ret != 0) {
				Log.w(TAG, String.format("decode frame result %d !", ret));
			} else {
				Bitmap bm = bundle.mBitmap;
				bm.copyPixelsFromBuffer(ByteBuffer.wrap(mImageBufferReuse, 0,
						mSize[0] * mSize[1] * 2));
				/**
				 * display to view
				 */
				synchronized (bundle) {
					SurfaceHolder view = getSurface(bundle).getHolder();
					Matrix matrix = bundle.mMatrix;
					Canvas canvas = view.lockCanvas();
					if (null != canvas) {
						canvas.drawBitmap(bundle.mBitmap, matrix, null);
						view.unlockCanvasAndPost(canvas);
					}
				}
				/**
				 * snapshot
				 */
				String snapPath = bundle.mSnapPath;
				if (null != snapPath) {
					// The path is cleared before writing, so one request produces at most one file
					// even if the write fails.
					bundle.mSnapPath = null;

					FileOutputStream outputStream = null;
					try {
						outputStream = new FileOutputStream(snapPath);
						bm.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
						outputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						if (null != outputStream) {
							try {
								outputStream.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		}
	}
}
