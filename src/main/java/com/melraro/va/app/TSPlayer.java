/*
 * Plays one video stream, either live by puid and index or replayed from a stored file, on a
 * background thread whose start and stop follow a private LifecycleRegistry. The registry moves to
 * STARTED when the SurfaceView or TextureView has a usable surface, or at once when no view is
 * given, and back to CREATED when that surface is destroyed. start() registers observers so that
 * ON_START runs doPlay and ON_STOP runs doStopPlay, which interrupts and joins the thread. The
 * thread builds a StreamParam, opens a VAHelper bundle, polls it and reopens it after failures
 * until stopped. Recording, snapshots, audio, pause and speed act on the current bundle under the
 * player's own monitor.
 */
package com.melraro.va.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Process;
import android.os.ResultReceiver;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.OnLifecycleEvent;

import com.melraro.channel.DTC;
import com.melraro.channel.TSChannel;
import com.melraro.client.MCHelper;
import com.melraro.client.StoredFileInfo;
import com.melraro.va.StreamParam;
import com.melraro.va.TSDataCallback;
import com.melraro.va.VAHelper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

import timber.log.Timber;

/**
 * Created only through TSPlayerBuilder, since the constructor is package-private; the player is
 * its own LifecycleOwner so that surface events decide when the playing thread runs.
 */
public class TSPlayer implements LifecycleOwner {
    /**
     * Result codes delivered through the ResultReceiver. Of these, the shown code itself sends
     * ERROR_REPLAY_EOF, ERROR_REPLAY_NO_FILE_IN_CURRENT_TIMEPOINT, ERROR_PLAY_CAMERA_OFFLINE and
     * ERRRO_TAKE_PICTURE_DONE; the same receiver is also handed to VAHelper.start inside the
     * stream parameters.
     */
    public static final int ERROR_GAIN_AUDIO_FOCUS = 8;

    /**
     * 播放视频中，IV时间格式有误
     */
    public static final int ERROR_PLAY_VIDEO_UNKNOWN_ERROR = 11;
    /**
     * 播放视频中，硬解码器，解码异常
     */
    public static final int ERROR_PLAY_VIDEO_MEDIA_CODEC_ERROR = 10;

    /**
     * 视频画面已播放（视频基线开始更新）
     */
    public static final int ERROR_VIDEO_DISPLAYED = 9;

    /**
     * 视频画面大小发生变化
     */
    public static final int ERROR_VIDEO_SIZE_CHANGED = 3;

    /**
     * 音频播放异常
     */
    public static final int ERROR_START_AUDIO_TRACK = 2;

    /**
     * 录像开始（不代表第一帧已写入）
     */
    public static final int ERROR_START_RECORDING = 1;

    /**
     * 失去音频焦点
     */
    public static final int ERROR_LOST_AUDIO_FOCUS = 4;

    /**
     * 取图完毕
     */
    public static final int ERRRO_TAKE_PICTURE_DONE = 5;

    /**
     * 音量从正式的音量，变成了0
     */
    public static final int ERROR_AUDIO_ENERGY_ZERO =6;

    /**
     * 音量从0，变成了正常的音量
     */
    public static final int ERROR_AUDIO_ENERGY_NOT_ZERO = 7;

    /**
     * 摄像机掉线
     */
    public static final int ERROR_PLAY_CAMERA_OFFLINE = 13;

    /**
     * 未知的解码器景象
     */
    public static final int ERROR_UNKONW_DECODER = 12;

    /**
     * 回放中，无法找到当前时间点匹配的文件，不能回放。
     */
    public static final int ERROR_REPLAY_NO_FILE_IN_CURRENT_TIMEPOINT = 2024;
    /**
     * Like ERROR_REPLAY_NO_FILE_IN_CURRENT_TIMEPOINT, this value is compared directly with the
     * result of VAHelper.nextStep; when it comes back, the thread forwards the same code to the
     * receiver and quits instead of retrying.
     */
    public static final int ERROR_REPLAY_EOF = 4003;



    /**
     * Called on the playing thread before every start of a bundle, so each retry can use a fresh
     * token, address and port; returning null throws inside the retry loop, which then stops,
     * waits 1000 ms and asks again.
     */
    public interface SetStreamInfoCallback {
        MCHelper.StreamInfo onSetStreamInfo();
    }

    final String puid;
    final int idx;
    final TSChannel channel;
    /**
     * Weak references keep the player from holding the views alive; a view that has already been
     * collected is treated as if none was set.
     */
    final WeakReference<SurfaceView> surfaceViewRef;
    final WeakReference<TextureView> textureViewRef;
    final boolean softwareCodec;
    final boolean transportModeUDP;
    final Lifecycle lc;
    final StoredFileInfo storeFile;
    final boolean pushBlackBuffersOnStop;
    private final String tag;
    private final Context context;
    private final ResultReceiver mVideoResultReceiver;
    private final boolean transportStream;
    private final String privatePassword;
    private final boolean pullMode;
    private final boolean audioEnabled;
    private final String codecName;
    private final boolean useAudioFocus;
    private final long waitingMillisWhenCameraOffline;
    private final SetStreamInfoCallback callback;
    /**
     * Driven only by the constructor and the two surface callback wrappers; start() hangs the
     * playing thread's start and stop on its ON_START and ON_STOP events.
     */
    final LifecycleRegistry registry = new LifecycleRegistry(this);
    /**
     * Written without the lock; the playing thread reads it right after each bundle start, so a
     * pause requested before any bundle exists still takes effect.
     */
    private boolean mPaused;
    /**
     * Checked by the playing thread to leave both its polling loop and its retry loop.
     */
    private boolean mPlaying;
    /**
     * Non-null from doPlay until doStopPlay has joined the thread; doPlay refuses to start a
     * second thread while it is set.
     */
    private Thread mPlayingThread;
    /**
     * Assigned and cleared only inside blocks synchronized on this player, the same monitor the
     * synchronized public methods take, so they see a fully set-up bundle or null.
     */
    private VAHelper.VABundle mBundle;
    /**
     * The view passed to VAHelper.start, or null; the callbacks set it before ON_START and clear
     * it after ON_STOP, so each new thread sees the current view.
     */
    private Object render;
    private int streamId;
    private VAHelper.ProxyConfig proxyConfig;
    private MediaScannerConnection mScanner;
    private VAHelper.OnProgressChangedListener mOnProgressChangedListener;
    /**
     * The constructor replaces this with the builder's value, which is 0 unless setDelayMillis was
     * called.
     */
    private int delayMillis = 100;

    private float mSpeed;
    private TSDataCallback mTSDataCallback;
    /**
     * Copies the builder's settings and moves the registry to CREATED before deciding whether
     * rendering can begin at once.
     */
    TSPlayer(TSPlayerBuilder builder) {
        this.surfaceViewRef = builder.surfaceViewRef;
        this.textureViewRef = builder.textureViewRef;
        this.puid = builder.puid;
        this.idx = builder.idx;
        this.channel = builder.channel;
        this.storeFile = builder.sfi;
        this.softwareCodec = builder.softwareCodec;
        this.lc = builder.lc;
        this.pushBlackBuffersOnStop = builder.pushBlackBuffersOnStop;
        this.transportModeUDP = builder.transportModeUDP;
        this.transportStream = builder.transportStream;
        this.streamId = builder.stream;
        this.mVideoResultReceiver = builder.mVideoResultReceiver;
        this.context = builder.context;
        this.privatePassword = builder.privatePassword;
        this.pullMode = builder.pullMode;
        this.audioEnabled = builder.audioEnable;
        this.codecName = builder.codecName;
        this.proxyConfig = builder.proxyConfig;
        this.delayMillis = builder.delayMillis;
        this.mOnProgressChangedListener = builder.mOnProgressChangedListener;
        registry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
        this.callback = builder.onSetStreamInfoCallback;
        this.waitingMillisWhenCameraOffline = builder.waitingMillisWhenCameraOffline;
        this.useAudioFocus = builder.useAudioFocus;
        this.mSpeed = builder.speed;
        String aTag = builder.tag;
        // An untagged player takes the next value of the shared counter, so the first untagged
        // player is "0" and the next "1".
        this.tag = aTag == null ? String.valueOf(sTags++) : aTag;
        this.mTSDataCallback = builder.mTSDataCallback;

        // If both views are set, the SurfaceView is used, as in start(). With a created surface the
        // registry goes straight to STARTED, so start() begins playing at once. Otherwise the
        // surface callbacks move it later.
        if(surfaceViewRef != null && surfaceViewRef.get() != null){
            SurfaceView view = surfaceViewRef.get();
            Surface surface = view.getHolder().getSurface();
            // A surface that exists but is not yet valid leaves the state at CREATED;
            // surfaceCreated moves it on later.
            if(surface!= null && surface.isValid()){
                Timber.i(tag + " SurfaceAvailable");
                registry.handleLifecycleEvent(Lifecycle.Event.ON_START);
                render = view;
            }
        }
        else if(textureViewRef != null && textureViewRef.get() != null){
            TextureView view = textureViewRef.get();
            if(view.isAvailable()){
                Timber.i(tag + " TextureAvailable" + view);
                registry.handleLifecycleEvent(Lifecycle.Event.ON_START);
                render = view;
            }
        }else{
            // With neither view present the player starts immediately and VAHelper.start receives
            // a null render target.
            registry.handleLifecycleEvent(Lifecycle.Event.ON_START);
            render = null;
        }

        // No bundle exists yet, so this only records the speed in storeFile; the thread applies it
        // to each bundle it starts.
        setSpeedInternal();
    }

    private static int sTags = 0;

    @NonNull
    @Override
    public Lifecycle getLifecycle() {
        return registry;
    }

    /**
     * Needs setContext on the builder. Order matters: adding an observer to a registry already in
     * STARTED makes LifecycleRegistry replay ON_START to it at once, so the ON_STOP observer and
     * the view callbacks go in first and the ON_START observer last, whose addition then calls
     * doPlay immediately or waits for the surface callback.
     */
    public void start() {
        if(context == null){
            throw new IllegalStateException("Call TSPlayerBuilder.setContext first!");
        }
        getLifecycle().addObserver(new LifecycleObserver() {
            @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
            void start(){
                doStopPlay();
            }
        });

        // Only one view gets callbacks, matching the constructor's preference for the SurfaceView.
        if(surfaceViewRef != null && surfaceViewRef.get() != null){
            SurfaceView view = surfaceViewRef.get();
            surfaceHolderCallbackWrapper = new SurfaceHolderCallbackWrapper();
            view.getHolder().addCallback(surfaceHolderCallbackWrapper);
        }
        else if(textureViewRef != null && textureViewRef.get() != null){
            textureCallbackWrapper = new TextureViewCallbackWrapper();
            textureViewRef.get().setSurfaceTextureListener(textureCallbackWrapper);
        }

        getLifecycle().addObserver(new LifecycleObserver() {
            @OnLifecycleEvent(Lifecycle.Event.ON_START)
            void start() {
                doPlay();
            }
        });
    }

    private SurfaceHolderCallbackWrapper surfaceHolderCallbackWrapper;
    private TextureViewCallbackWrapper textureCallbackWrapper;

    /**
     * The flag is set before the bundle is touched; with no bundle yet, the thread applies it when
     * it starts one.
     */
    public void resume() {
        mPaused = false;
        synchronized (TSPlayer.this) {
            if (mBundle != null) {
                VAHelper.resume(mBundle);
            }
        }
    }

    public void pause() {
        mPaused = true;
        synchronized (TSPlayer.this) {
            if (mBundle != null) {
                VAHelper.pause(mBundle);
            }
        }
    }

    /**
     * Blocks until the playing thread has quit. The view's callbacks are removed, so a surface
     * created later does not start playing again.
     */
    public void stop() {
        // Cleared before the callbacks are removed so the running thread begins leaving its loops
        // at once.
        mPlaying = false;

        SurfaceView surfaceView = surfaceViewRef == null ? null : surfaceViewRef.get();
        if (surfaceView != null) {
            surfaceView.getHolder().removeCallback(surfaceHolderCallbackWrapper);
        }
        TextureView textureView = textureViewRef == null ? null : textureViewRef.get();
        // The listener is cleared only while it is still this player's, leaving any listener set
        // by other code on the same view in place.
        if (textureView != null && textureView.getSurfaceTextureListener() == textureCallbackWrapper) {
            textureView.setSurfaceTextureListener(null);
        }
        surfaceHolderCallbackWrapper = null;
        textureCallbackWrapper = null;
        // Blocks the caller until the playing thread has stopped its bundle and quit.
        doStopPlay();
    }

    /**
     * Applies mSpeed to the current bundle under the lock and copies it into
     * storeFile.mRequestPlaySpeed, the object VAHelper.start receives for replay.
     */
    private void setSpeedInternal(){
        Timber.i("setSpeed to %f", mSpeed);
        synchronized (TSPlayer.this) {
            if (mBundle != null) {
                Timber.i("speed apply to bundle. value = %f", mSpeed);
                VAHelper.setSpeed(mBundle, mSpeed);
            }
        }
        if(storeFile != null){
            storeFile.mRequestPlaySpeed = mSpeed;
        }
    }

    /**
     * Runs from stop() and from the ON_STOP observer, so a surface destroy also waits here. The
     * interrupt wakes the thread out of its sleeps, and join waits for its finally block to stop
     * the bundle and clear mBundle; with no thread it only disconnects the scanner.
     */
    private void doStopPlay(){
        mPlaying = false;
        Thread thread = mPlayingThread;
        if (thread != null) {
            Timber.w("Play stop. destroy thread.");
            thread.interrupt();
            try {
                // If the caller itself is interrupted, the wait ends early but mPlayingThread is
                // still cleared below.
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            Timber.w("Play not stop. thread already destroyed.");
        }

        // Disconnects the connection that postSnapshot opened, so it ends together with playback.
        MediaScannerConnection scanner = mScanner;
        if (scanner != null) {
            scanner.disconnect();
            mScanner = null;
        }

        mPlayingThread = null;
    }

    /**
     * Runs from the ON_START observer. Sets mPlaying before the checks, and creates the thread
     * that owns every bundle for this playback.
     */
    private void doPlay(){
        mPlaying = true;
        // ON_STOP always runs doStopPlay, which clears this field, before the next ON_START
        // arrives from the surface callbacks.
        if (mPlayingThread != null) {
            throw new IllegalStateException("Thread already begin, call stop first!");
        }

        // Keeps a call made while the registry is only CREATED from starting playback.
        if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            Timber.w("Play in pending due to wrong state.");
            return;
        }

        Timber.w("Play start. create new thread.");

        Thread thread = new Thread("REND"){
            @Override
            public void run() {
                // Raised priority because this thread drives decoding and audio playback.
                Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
                try {
                    Timber.i("Player[" + tag + "] start.");

                    // Built once per thread and reused for every retry; only the fixed-token,
                    // fixed-address and fixed-port entries are refreshed by setStreamInfo.
                    StreamParam streamParam = new StreamParam();
                    streamParam.setBoolean("push-blank-buffers-on-stop", pushBlackBuffersOnStop);
                    streamParam.setBoolean("forbid-hw-on-video", softwareCodec);
                    streamParam.setInteger("start-stream-transport-mode", transportModeUDP ? 1 : 0);
                    streamParam.setInteger("stream-type", transportStream ? 1 : 0);
                    streamParam.setInteger("stream-id", streamId);
                    streamParam.setParcelable("result-receiver", mVideoResultReceiver);
                    streamParam.setString("private-password", privatePassword);
                    streamParam.setBoolean("start-stream-pull-mode", pullMode);
                    streamParam.setString("key-codec-name", codecName);
                    streamParam.setParcelable("key-proxy", proxyConfig);
                    // Scaled by 1000: for example setDelayMillis(100) gives 100000.
                    streamParam.setInteger("video-fixed-time", delayMillis*1000);
                    // Audio is passed as 2 when enabled and 0 when disabled.
                    streamParam.setInteger("audio-enable", audioEnabled?2:0);
                    streamParam.setBoolean("audioFocus-enable", useAudioFocus);

                    // Each pass opens one bundle, polls it until it ends, stops it and, while
                    // still playing, waits before the next pass.
                    do {
                        boolean error = false;
                        try {
                            setStreamInfo(streamParam);

                            // Creation, speed, data callback and pause state are set under the
                            // lock, so postRecord, postSnapshot and enableAudio never meet a
                            // half-set-up bundle.
                            synchronized (TSPlayer.this) {
                                if (storeFile != null) {
                                    // A stored file selects replay and gets the progress listener;
                                    // otherwise the live stream is opened by puid and idx.
                                    mBundle = VAHelper.start(context, render, storeFile, channel, streamParam);
                                    VAHelper.setOnProgressChangedListener(mBundle, mOnProgressChangedListener);
                                } else {
                                    mBundle = VAHelper.start(context, render, puid, "IV", idx, channel, streamParam);
                                }
                                setSpeedInternal();
                                VAHelper.setTSDataCallBack(mTSDataCallback, mBundle);
                                if (mPaused) {
                                    VAHelper.pause(mBundle);
                                } else {
                                    VAHelper.resume(mBundle);
                                }
                            }

                            // VAHelper.nextStep is called outside the lock, so the public methods
                            // can reach the bundle between steps.
                            while (mPlaying) {
                                int state = VAHelper.nextStep(mBundle);

                                // A pending result is treated like 0 after a 3 ms sleep, so the
                                // loop keeps polling without spinning.
                                if (state == DTC.RESULT_PENDING) {
                                    Thread.sleep(3);
                                    state = 0;
                                }

                                // Zero means the step went normally and the loop continues;
                                // anything else ends this bundle.
                                if (state == 0) {
                                    VAHelper.getState(mBundle);
                                } else {
                                    if(state == ERROR_REPLAY_EOF){
                                        if(mVideoResultReceiver != null){
                                            mVideoResultReceiver.send(ERROR_REPLAY_EOF, null);
                                        }
                                        return;
                                    }else if(state == ERROR_REPLAY_NO_FILE_IN_CURRENT_TIMEPOINT){
                                        if(mVideoResultReceiver != null){
                                            mVideoResultReceiver.send(ERROR_REPLAY_NO_FILE_IN_CURRENT_TIMEPOINT, null);
                                        }
                                        return;
                                    }
                                    else if(state == -2205){
                                        // camera went offline: retry after the configured wait
                                        error = true;
                                        if(mVideoResultReceiver != null){
                                            mVideoResultReceiver.send(ERROR_PLAY_CAMERA_OFFLINE, null);
                                        }
                                    }
                                    // Reached for -2205 and every other non-zero result; only
                                    // -2205 sets error, which picks waitingMillisWhenCameraOffline
                                    // (10000 ms by default) instead of 1000 ms as the wait before
                                    // retrying.
                                    break;
                                }
                            }
                        }catch (Exception e){
                            // A failure here, such as a null stream info or an interrupt during
                            // the 3 ms sleep, ends this attempt only; the retry below still runs
                            // while mPlaying is true.
                            e.printStackTrace();
                        }
                        if (mBundle != null) {
                            // Stops the bundle before any retry, so a new one is never opened on
                            // top of it.
                            VAHelper.stop(mBundle);
                        }
                        if (mPlaying) {
                            // With defaults: camera offline waits 10000 ms, any other ending 1000
                            // ms. An interrupt from doStopPlay throws out of this sleep to the
                            // outer catch and ends the thread.
                            Thread.sleep(error ? waitingMillisWhenCameraOffline : 1000);
                        }
                    } while (mPlaying);
                } catch (Exception e) {
                    e.printStackTrace();
                }finally {
                    // Also covers the two replay returns above, which skip the stop inside the
                    // loop.
                    if (mBundle != null) {
                        try {
                            VAHelper.stop(mBundle);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    synchronized (TSPlayer.this) {
                        // Cleared under the lock so the public methods stop finding the finished
                        // bundle.
                        mBundle = null;
                    }
                    Timber.i("Player[" + tag + "] quit.");
                }
            }
        };
        thread.start();
        mPlayingThread = thread;
    }

    /**
     * Without a callback the stream parameters keep no fixed-* entries and VAHelper.start receives
     * them unchanged.
     */
    private void setStreamInfo(StreamParam streamParam) {
        SetStreamInfoCallback callback = this.callback;
        if(callback != null){
            MCHelper.StreamInfo streamInfo = callback.onSetStreamInfo();
            if(streamInfo == null){
                throw new IllegalStateException("streamInfo is null");
            }

            streamParam.setString("fixed-token", streamInfo.mToken);
            streamParam.setString("fixed-address", streamInfo.mIP);
            streamParam.setInteger("fixed-port", streamInfo.mPort);
        }
    }


    /**
     * Returns VAHelper.startRecord's result, or -1 while no bundle is open: before the first
     * start, between retries or after stop. The builder's audio setting is passed along.
     */
    public synchronized int postRecord(final String pathName) {
        VAHelper.VABundle bundle = mBundle;
        if (bundle != null) {
            return VAHelper.startRecord(bundle, pathName, audioEnabled);
        }
        return -1;
    }

    /**
     * Does nothing while no bundle is open.
     */
    public synchronized void stopRecord() {
        VAHelper.VABundle bundle = mBundle;
        if (bundle != null) {
            VAHelper.stopRecord(bundle);
        }
    }

    /**
     * Works only with a TextureView, since the frame is copied with TextureView.getBitmap. Returns
     * at once without a bundle or TextureView; otherwise the copy, JPEG write, media scan and
     * result are done on AsyncTask.THREAD_POOL_EXECUTOR, so the caller is not held.
     */
    public synchronized void postSnapshot(final String path) {
        // The bundle is kept here: the playing thread clears mBundle when it quits.
        final VAHelper.VABundle playing = mBundle;
        final TextureView textureView = (playing != null && textureViewRef != null) ? textureViewRef.get() : null;
        if (textureView == null) {
            Timber.w("postSnapshot err. null TextureView");
            return;
        }
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                int width = playing.mVideoWidth;
                int height = playing.mVideoHeight;
                // The size comes from the bundle rather than the view; a width or height of 0 or
                // less is skipped with a warning.
                if (width > 0 && height > 0) {
                    try {
                        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                        // Copies the current view content into a bitmap of the video's size.
                        textureView.getBitmap(bitmap);

                        FileOutputStream outputStream = null;
                        try {
                            outputStream = new FileOutputStream(path);
                            // Written as JPEG at quality 90 to the given path.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
                            //start up scanner
                            MediaScannerConnection scanner = mScanner;
                            if (scanner == null) {
                                // One scanner per player, created on the first snapshot. The scan
                                // starts once it connects, later snapshots are scanned on it, and
                                // doStopPlay disconnects it.
                                MediaScannerConnection connection = new MediaScannerConnection(context, new MediaScannerConnection.MediaScannerConnectionClient() {
                                    @Override
                                    public void onMediaScannerConnected() {
                                        mScanner.scanFile(path, null);
                                    }

                                    @Override
                                    public void onScanCompleted(String s, Uri uri) {
                                        s.equals(path);
                                    }
                                });
                                mScanner = connection;
                                try {
                                    connection.connect();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else if (scanner.isConnected()) {
                                scanner.scanFile(path, null);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (OutOfMemoryError e) {
                            e.printStackTrace();
                        }finally {
                            if(outputStream != null){
                                try {
                                    outputStream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        // The bitmap is freed once the file is written, whether or not the write
                        // succeeded.
                        bitmap.recycle();

                        // Reached even when the write failed with an IOException, as that is
                        // caught above; only an error thrown by createBitmap or getBitmap skips
                        // the notice. The path travels as "extra-picture-path".
                        ResultReceiver receiver = mVideoResultReceiver;
                        if (receiver != null) {
                            Bundle bundle = new Bundle();
                            bundle.putString("extra-picture-path", path);
                            receiver.send(ERRRO_TAKE_PICTURE_DONE, bundle);
                        }
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                        Timber.e(e);
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                        Timber.e(e);
                    }
                } else {
                    Timber.w("postSnapshot err. 0 size");
                }
            }
        });
    }

    /**
     * The flag goes to VAHelper.enableAudio unchanged; does nothing while no bundle is open.
     */
    public synchronized void enableAudio(int flag){
        VAHelper.VABundle bundle = mBundle;
        if (bundle != null) {
            VAHelper.enableAudio(bundle, flag);
        }
    }

    /**
     * Collects the settings for one player; build() only constructs it, while play() also calls
     * start(). Defaults are a 10000 ms offline wait, audio focus on and speed 1; everything else
     * starts as zero, false or null.
     */
    public static class TSPlayerBuilder {
        String puid;
        int idx;
        TSChannel channel;
        WeakReference<SurfaceView> surfaceViewRef;
        WeakReference<TextureView> textureViewRef;
        StoredFileInfo sfi;
        boolean softwareCodec;
        Lifecycle lc;
        VAHelper.ProxyConfig proxyConfig;
        int stream;
        String codecName;
        private boolean pushBlackBuffersOnStop;
        private boolean transportModeUDP;
        private boolean transportStream;
        private Context context;
        private ResultReceiver mVideoResultReceiver;
        private String privatePassword;
        private boolean pullMode;
        private boolean audioEnable;
        private int delayMillis;
        private VAHelper.OnProgressChangedListener mOnProgressChangedListener;
        private String tag;
        private long waitingMillisWhenCameraOffline = 10_000L;
        private SetStreamInfoCallback onSetStreamInfoCallback;
        private boolean useAudioFocus = true;
        private float speed = 1;
        private TSDataCallback mTSDataCallback;


        public TSPlayerBuilder setContext(Context context) {
            // Keeps the application context so the player holds no Activity; a null context throws
            // NullPointerException here.
            this.context = context.getApplicationContext();
            return this;
        }

        public TSPlayerBuilder setLifecycler(Lifecycle lc) {
            this.lc = lc;
            return this;
        }

        public TSPlayerBuilder setStreamInfoCallback(SetStreamInfoCallback streamInfoCallback){
            this.onSetStreamInfoCallback = streamInfoCallback;
            return this;
        }

        public TSPlayerBuilder setPuid(String puid) {
            this.puid = puid;
            return this;
        }

        /**
         * 设置视频回放的播放倍率
         */
        public TSPlayerBuilder setSpeed(float speed) {
            this.speed = speed;
            return this;
        }

        public TSPlayerBuilder setIdx(int idx) {
            this.idx = idx;
            return this;
        }

        public TSPlayerBuilder setStream(int stream) {
            this.stream = stream;
            return this;
        }

        public TSPlayerBuilder setTag(@Nullable String tag) {
            // A null tag keeps any earlier tag, so the player falls back to the shared counter
            // only if none was ever set.
            if(tag != null){
                this.tag = tag;
            }
            return this;
        }

        public TSPlayerBuilder setDelayMillis(int delayMillis) {
            this.delayMillis = delayMillis;
            return this;
        }

        public TSPlayerBuilder setUseAudioFocus(boolean useAudioFocus){
            this.useAudioFocus = useAudioFocus;
            return this;
        }

        public TSPlayerBuilder setCodecName(String codecName) {
            this.codecName = codecName;
            return this;
        }

        public TSPlayerBuilder setChannel(TSChannel channel) {
            this.channel = channel;
            return this;
        }

        public TSPlayerBuilder setSurfaceView(@Nullable SurfaceView surfaceView) {
            // setSurfaceView(null) still stores a reference, which the player then treats as no
            // SurfaceView.
            this.surfaceViewRef = new WeakReference<>(surfaceView);
            return this;
        }

        public TSPlayerBuilder setTextureView(@Nullable TextureView textureView) {
            this.textureViewRef = new WeakReference<>(textureView);
            return this;
        }

        public TSPlayerBuilder setStoreFile(StoredFileInfo sfi) {
            this.sfi = sfi;
            return this;
        }

        public TSPlayerBuilder setOnProgressChangedListener(VAHelper.OnProgressChangedListener listener) {
            this.mOnProgressChangedListener = listener;
            return this;
        }

        public TSPlayerBuilder setWaitingMillisWhenCameraOffline(long waitingMillisWhenCameraOffline) {
            this.waitingMillisWhenCameraOffline = waitingMillisWhenCameraOffline;
            return this;
        }

        public TSPlayerBuilder setSoftwareCodec(boolean softwareCodec) {
            this.softwareCodec = softwareCodec;
            return this;
        }

        public TSPlayerBuilder setAudioEnabled(boolean audioEnabled) {
            this.audioEnable = audioEnabled;
            return this;
        }

        public TSPlayerBuilder setPushBlackBuffersOnStop(boolean pushBlackBuffersOnStop) {
            this.pushBlackBuffersOnStop = pushBlackBuffersOnStop;
            return this;
        }

        public TSPlayerBuilder setPullMode(boolean pullMode) {
            this.pullMode = pullMode;
            return this;
        }

        public TSPlayerBuilder setTransModeUDP(boolean transModeUDP) {
            this.transportModeUDP = transModeUDP;
            return this;
        }

        public TSPlayerBuilder setTransportStream(boolean transportStream) {
            this.transportStream = transportStream;
            return this;
        }

        public TSPlayerBuilder setResultReceiver(final ResultReceiver receiver) {
            this.mVideoResultReceiver = receiver;
            return this;
        }

        public TSPlayerBuilder setPrivatePassword(final String privatePassword) {
            this.privatePassword = privatePassword;
            return this;
        }

        public TSPlayerBuilder setProxyConfig(final VAHelper.ProxyConfig proxyConfig) {
            this.proxyConfig = proxyConfig;
            return this;
        }

        public TSPlayerBuilder setTSDataCallback(TSDataCallback callback){
            this.mTSDataCallback = callback;
            return this;
        }


        public TSPlayer build() {
            return new TSPlayer(this);
        }

        public TSPlayer play() {
            TSPlayer player = build();
            player.start();
            return player;
        }
    }


    /**
     * Sets render before ON_START so the thread that doPlay creates picks up this view.
     */
    public final class TextureViewCallbackWrapper implements TextureView.SurfaceTextureListener {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            Timber.i(tag + " TextureAvailable" + surface);
            render = textureViewRef.get();
            registry.handleLifecycleEvent(Lifecycle.Event.ON_START);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

        }

        /**
         * ON_STOP runs first, joining the playing thread, so the bundle is stopped before render
         * is cleared; returning true lets the TextureView release the SurfaceTexture.
         */
        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
            Timber.i(tag + "TextureDestroy " + surface);
            render = null;
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {

        }
    }

    /**
     * Restarts playback each time the surface is created and stops it each time the surface is
     * destroyed, as long as stop() has not removed it.
     */
    public final class SurfaceHolderCallbackWrapper implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Timber.i("%s SurfaceAvailable", tag);
            render = surfaceViewRef.get();
            registry.handleLifecycleEvent(Lifecycle.Event.ON_START);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        }

        /**
         * SurfaceHolder.Callback requires drawing to stop before this returns; ON_STOP joins the
         * playing thread here, which gives that guarantee.
         */
        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            Timber.i("%s SurfaceDestroyed", tag);
            registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
            render = null;
        }
    }
}
