/*
 * Exercises ScreenRecorder directly, without the activity. Each test resets the singleton, grants
 * storage permission and installs a listener that logs every callback into events. It then checks
 * the recorder's fields, the shadow MediaRecorder and the broadcasts sent. Projections come from
 * the real MediaProjectionManager fed with the consent Intent from ScreenCaptureConsent, and
 * startRecording registers a callback before starting, as a working start needs.
 */
package app.recorder;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Looper;

import com.blankj.utilcode.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.ScreenCaptureConsent;

@RunWith(RobolectricTestRunner.class)
public class ScreenRecorderTest {
    /**
     * Callbacks in the order they arrived, so tests can compare whole sequences; a null error is
     * logged as finished.
     */
    private final List<String> events = new ArrayList<>();
    private Application app;
    private ScreenRecorder recorder;

    @Before
    public void setUp() {
        this.app = RuntimeEnvironment.getApplication();
        // Utils keeps the first test's app; each test has a new one.
        Utils.init(this.app);
        // Granted up front so the output directory can be resolved; the last test revokes it
        // itself.
        shadowOf(this.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        ScreenRecorder.instance = null;
        this.recorder = ScreenRecorder.getInstance();
        this.recorder.setListener(new ScreenRecorder.Listener() {
            @Override
            public void onProgress(long elapsedMillis) {
                events.add("progress " + elapsedMillis);
            }

            @Override
            public void onError(Throwable error) {
                events.add(error == null ? "finished" : "error " + error);
            }

            @Override
            public void onStart() {
                events.add("start");
            }
        });
    }

    private MediaProjection projection() {
        MediaProjectionManager manager = (MediaProjectionManager)
                this.app.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        return manager.getMediaProjection(Activity.RESULT_OK, ScreenCaptureConsent.granted());
    }

    private void startRecording() {
        MediaProjection projection = projection();
        // An empty callback is enough; only its registration before start matters.
        projection.registerCallback(new MediaProjection.Callback() { }, null);
        this.recorder.setProjection(projection);
        this.recorder.start();
    }

    @Test
    public void startReportsStartAndProgress() {
        // In landscape, 1081 by 1921 is expected to become 1920 wide and 1080 high, so the longer
        // side goes to width and each odd size drops by one; the fourth argument 3 shows up as
        // quality3 in the file name.
        this.recorder.configure(true, 1081, 1921, 3, 0);
        startRecording();
        assertTrue(this.recorder.recording);
        assertEquals(1920, this.recorder.width);
        assertEquals(1080, this.recorder.height);
        assertTrue(this.recorder.fileName.matches("\\d{8}-\\d{6}_quality3\\.mp4"));
        // Two seconds of looper time give one progress report per second, at 1000 and 2000 ms,
        // with none at zero.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(List.of("start", "progress 1000", "progress 2000"), this.events);
    }

    @Test
    public void stopFinishesAndScansFile() {
        startRecording();
        // stop works synchronously: the finished report, the released MediaRecorder and the media
        // scan broadcast for the output path are all visible right after it.
        this.recorder.stop();
        assertFalse(this.recorder.recording);
        assertEquals(List.of("start", "finished"), this.events);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED,
                shadowOf(this.recorder.recorder).getState());
        List<Intent> broadcasts = shadowOf(this.app).getBroadcastIntents();
        Intent scan = broadcasts.get(broadcasts.size() - 1);
        assertEquals("android.intent.action.MEDIA_SCANNER_SCAN_FILE", scan.getAction());
        assertEquals(Uri.parse("file://" + this.recorder.outputPath), scan.getData());
    }

    @Test
    public void onlyLimitInfoStopsRecording() {
        startRecording();
        MediaRecorder.OnInfoListener info = shadowOf(this.recorder.recorder).getInfoListener();
        // An unknown info code must leave recording on; only the max file size code stops it,
        // reporting finished rather than an error.
        info.onInfo(this.recorder.recorder, MediaRecorder.MEDIA_RECORDER_INFO_UNKNOWN, 0);
        assertTrue(this.recorder.recording);
        info.onInfo(this.recorder.recorder,
                MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED, 0);
        assertFalse(this.recorder.recording);
        assertEquals(List.of("start", "finished"), this.events);
    }

    @Test
    public void recorderErrorStopsAndReportsIt() {
        startRecording();
        shadowOf(this.recorder.recorder).getErrorListener().onError(this.recorder.recorder,
                MediaRecorder.MEDIA_ERROR_SERVER_DIED, 0);
        assertFalse(this.recorder.recording);
        // Exactly two events, start then an error, so an error stop does not also report finished.
        assertEquals(2, this.events.size());
        assertTrue(this.events.get(1).startsWith("error "));
    }

    @Test
    public void failedVirtualDisplayFailsStart() {
        // Android 14 refuses capture before a callback is registered.
        this.recorder.setProjection(projection());
        // Without a registered callback start reports one error and no start event, and the
        // MediaRecorder it already made is released.
        this.recorder.start();
        assertFalse(this.recorder.recording);
        assertEquals(1, this.events.size());
        assertTrue(this.events.get(0).startsWith("error "));
        assertEquals(ShadowMediaRecorder.STATE_RELEASED,
                shadowOf(this.recorder.recorder).getState());
    }

    @Test
    public void startWithoutProjectionDoesNothing() {
        // With no projection set, start returns before making a MediaRecorder or calling the
        // listener.
        this.recorder.start();
        assertFalse(this.recorder.recording);
        assertNull(this.recorder.recorder);
        assertTrue(this.events.isEmpty());
    }

    @Test
    public void outputDirectoryNeedsStoragePermission() {
        shadowOf(this.app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        // Without the permission no directory is returned; once it is granted, the path ends in
        // the package's video folder, and the directory exists on disk after the call.
        assertNull(this.recorder.getOutputDirectory());
        shadowOf(this.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        String dir = this.recorder.getOutputDirectory();
        assertTrue(dir.endsWith("/com.example.gamebox/video/"));
        assertTrue(new File(dir).isDirectory());
    }
}
