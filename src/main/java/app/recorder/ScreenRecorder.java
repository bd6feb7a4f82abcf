/*
 * Records the screen to an MP4 file by mirroring a MediaProjection into a VirtualDisplay whose
 * surface feeds a MediaRecorder. A caller sets a projection, optionally a listener and parameters,
 * then calls start, which prepares the recorder, creates the display and begins encoding. A
 * main-looper handler counts elapsed seconds for the listener while the recording flag is set.
 * stop, reached directly or from the recorder's limit and error callbacks, finalises the file,
 * releases both native objects and reports completion through onError(null).
 */
package app.recorder;

import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import com.blankj.utilcode.util.Utils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;

import util.PermissionChecker;
import util.StoragePaths;

/**
 * 屏幕录制器。
 * 使用 MediaProjection + VirtualDisplay + MediaRecorder 实现屏幕录制。
 * 支持横屏/竖屏切换，录制文件保存到外部存储的 video 目录。
 */
public class ScreenRecorder {
    /**
     * 2097152 bits per second, which is 2 × 1024 × 1024. configure() overwrites it through its
     * bitRate argument.
     */
    public int bitRate = 2097152;

    public static final int MSG_START = 1;
    public static final int MSG_TICK = 2;
    public static final int MSG_STOP = 3;

    public final int sourceMode = 1;

    public final int outputMode = 2;

    public boolean landscape;
    public MediaProjection projection;
    public MediaRecorder recorder;
    public Listener listener;
    /**
     * volatile so the double-checked lock in getInstance never hands another thread a partly
     * constructed object.
     */
    public static volatile ScreenRecorder instance;

    public String outputPath = "";
    public int width = 1080;
    public int height = 1920;
    public boolean recording = false;
    public String fileName = "";
    public VirtualDisplay virtualDisplay;
    public int elapsedMillis = 0;
    public int quality = 1;

    public static ScreenRecorder getInstance() {
        if (instance == null) {
            synchronized (ScreenRecorder.class) {
                if (instance == null) {
                    instance = new ScreenRecorder();
                }
            }
        }
        return instance;
    }

    /**
     * Reports each recorder error once: the listener is hidden while stop() runs, then restored
     * and given one exception carrying the what and extra codes.
     */
    private void onRecorderError(MediaRecorder mr, int what, int extra) {
        // Detached while stopping, so the failed file is neither reported as finished nor scanned.
        Listener listener = this.listener;
        this.listener = null;
        stop();
        this.listener = listener;
        if (listener != null) {
            listener.onError(
                    new IllegalStateException("MediaRecorder error " + what + ", " + extra));
        }
    }

    /**
     * 设置录制参数，值为 0 的参数保持原值。
     *
     * @param landscape 是否横屏
     * @param width     视频宽度
     * @param height    视频高度
     * @param quality   录制质量
     * @param bitRate   视频比特率
     */
    public void configure(boolean landscape, int width, int height, int quality, int bitRate) {
        // landscape is always applied while a zero leaves the other values unchanged;
        // configure(true, 0, 0, 0, 0) keeps 1080 by 1920, which prepareRecorder then swaps to 1920
        // by 1080.
        this.landscape = landscape;
        if (quality != 0) {
            this.quality = quality;
        }
        if (width != 0) {
            this.width = width;
        }
        if (height != 0) {
            this.height = height;
        }
        if (bitRate != 0) {
            this.bitRate = bitRate;
        }
    }

    public void setProjection(MediaProjection mp) {
        this.projection = mp;
    }

    /**
     * The max-duration and max-file-size info codes fire once the 60 s or 100 MiB limits set in
     * prepareRecorder are reached, and stop() then finalises the file.
     */
    private void onRecorderInfo(MediaRecorder mr, int what, int extra) {
        // Any other info code is ignored and recording continues.
        if (what != MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED
                && what != MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
            return;
        }
        stop();
    }

    /**
     * 启动录制。
     * - 若已在录制中则跳过
     * - MediaProjection 为 null 时跳过
     */
    public void start() {
        // setProjection must have been called first; a second start while recording does nothing.
        if (this.projection == null || this.recording) {
            return;
        }
        try {
            // Order matters: the display needs the surface that exists only after prepare, and
            // encoding starts only once the display is feeding it.
            prepareRecorder();
            createVirtualDisplay();
            this.recorder.start();
            this.recording = true;
            if (this.listener != null) {
                this.listener.onStart();
            }
            if (this.handler != null) {
                this.handler.sendEmptyMessage(MSG_START);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A failure in any of the three steps clears the flag, releases the recorder and
            // passes the exception to the listener.
            this.recording = false;
            this.recorder.release();
            if (this.listener != null) {
                this.listener.onError(e);
            }
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * 准备 MediaRecorder 并配置编码参数。
     */
    public void prepareRecorder() {
        // Dimensions are forced even, e.g. 1081 becomes 1080; the adjusted values stay in the
        // fields for later recordings.
        if (this.width % 2 == 1) {
            this.width--;
        }
        if (this.height % 2 == 1) {
            this.height--;
        }
        // Only portrait sizes are swapped; a landscape-shaped size with landscape false is kept as
        // it is.
        if (this.landscape && this.width < this.height) {
            int tmp = this.width;
            this.width = this.height;
            this.height = tmp;
        }

        this.recorder = new MediaRecorder();
        this.recorder.setOnInfoListener(this::onRecorderInfo);
        this.recorder.setOnErrorListener(this::onRecorderError);
        // Video source and output format are set before the file, size, encoder and limits, the
        // order MediaRecorder requires before prepare.
        this.recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        this.recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        // The name is a local timestamp plus the quality, e.g. quality 1 ends in _quality1.mp4, so
        // two starts within the same second share a name.
        this.fileName = new SimpleDateFormat("yyyyMMdd-HHmmss")
                .format(System.currentTimeMillis()) + "_quality" + this.quality + ".mp4";
        String dir = getOutputDirectory();
        // Without write permission or a usable directory, the exception reaches the catch in
        // start(), which releases this recorder.
        if (dir == null) {
            throw new IllegalStateException("No output directory: " + this.fileName);
        }
        this.outputPath = dir + this.fileName;
        this.recorder.setOutputFile(this.outputPath);
        this.recorder.setVideoSize(this.width, this.height);
        this.recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        this.recorder.setVideoEncodingBitRate(this.bitRate);
        // 18 frames per second; the limits are 60 000 ms, one minute, and 104 857 600 bytes, 100 ×
        // 1024 × 1024.
        this.recorder.setVideoFrameRate(18);
        this.recorder.setMaxDuration(60_000);
        this.recorder.setMaxFileSize(104_857_600L);
        try {
            this.recorder.prepare();
        } catch (IOException e) {
            // start() reports it to the listener once and releases the recorder.
            throw new IllegalStateException(e);
        }
    }

    /**
     * 获取录制质量设置。
     */
    public int getQuality() {
        return this.quality;
    }

    /**
     * 获取录制文件输出目录路径；无写存储权限或目录创建失败时返回 null。
     */
    public String getOutputDirectory() {
        // Checked on each call, including the second call stop() makes to build the scan URI.
        if (!PermissionChecker.hasPermission(Utils.getApp(),
                "android.permission.WRITE_EXTERNAL_STORAGE")) {
            return null;
        }
        String dir = StoragePaths.getStorageRoot() + "/com.example.gamebox/video/";
        File file = new File(dir);
        if (!file.exists()) {
            if (!file.mkdirs()) {
                return null;
            }
        }
        return dir;
    }

    /**
     * VirtualDisplay 创建（捕获屏幕并输出到 MediaRecorder 的 Surface）。
     */
    public void createVirtualDisplay() {
        // Must follow prepare, because MediaRecorder hands out its input surface only after
        // prepare; width and height are the already adjusted values.
        try {
            // Density 1. Failures are logged and passed on to start().
            this.virtualDisplay = this.projection.createVirtualDisplay(
                    "VirtualScreen",
                    this.width,
                    this.height,
                    1,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    this.recorder.getSurface(),
                    null,
                    null
            );
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Runs on the main thread. MSG_START zeroes the count and schedules the first tick; each tick
     * adds 1000 ms, reports it and reschedules, so after three ticks onProgress gets 3000. The
     * chain ends at the first tick that finds recording false or no listener.
     */
    public Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            int what = msg.what;
            if (what != MSG_START) {
                if (what == MSG_TICK) {
                    if (recording && listener != null) {
                        elapsedMillis += 1000;
                        listener.onProgress(elapsedMillis);
                        handler.sendEmptyMessageDelayed(MSG_TICK, 1000L);
                    }
                }
                return;
            }
            elapsedMillis = 0;
            // Drops a tick left from a recording stopped less than a second ago.
            handler.removeMessages(MSG_TICK);
            handler.sendEmptyMessageDelayed(MSG_TICK, 1000L);
        }
    };

    /**
     * 停止录制并清理资源。
     * listener 不为空时通知 Listener 并广播媒体扫描。
     */
    public void stop() {
        // Returns at once when not recording, which makes repeated calls from the info and error
        // callbacks harmless.
        if (!this.recording) {
            return;
        }
        // Cleared first so the next pending tick ends the progress chain.
        this.recording = false;
        try {
            this.recorder.stop();
            this.recorder.reset();
        } catch (Exception e) {
            e.printStackTrace();
            if (this.listener != null) {
                this.listener.onError(e);
            }
            return;
        } finally {
            // The finally block releases both objects even when recorder.stop() throws, and it
            // runs before the return in the catch.
            this.recorder.release();
            this.virtualDisplay.release();
        }
        if (this.listener != null) {
            // A null error is the normal-completion signal defined on Listener.
            this.listener.onError(null);
            // The broadcast asks the media scanner to index the finished file through its file
            // URI.
            Utils.getApp().sendBroadcast(
                    new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE",
                            Uri.parse("file://" + getOutputDirectory() + this.fileName)));
        }
    }

    /**
     * 录制监听器。
     */
    public interface Listener {
        void onProgress(long elapsedMillis);

        /** error 为 null 表示录制正常结束。 */
        void onError(Throwable error);

        void onStart();
    }
}
