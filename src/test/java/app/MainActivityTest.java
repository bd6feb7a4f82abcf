/*
 * Drives MainActivity through Robolectric from launch to saved recording. Each test builds the
 * activity, answers the permission or capture requests it starts, and reads the TextView content
 * to check the status shown. Consent comes from ScreenCaptureConsent, and the recorder singleton
 * is cleared before every test so state from an earlier recording cannot carry over.
 */
package app;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.blankj.utilcode.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.List;

import app.recorder.ScreenRecorder;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;

    @Before
    public void setUp() {
        this.app = RuntimeEnvironment.getApplication();
        // Utils keeps the first test's app; each test has a new one.
        Utils.init(this.app);
        // Clearing the static field makes getInstance build a fresh recorder, so no projection or
        // listener from another test remains.
        ScreenRecorder.instance = null;
    }

    private ShadowActivity startWithPermission() {
        // Granting first makes onCreate skip the permission request and start the capture request
        // at once.
        shadowOf(this.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        return shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    private String status(ShadowActivity activity) {
        return ((TextView) activity.getContentView()).getText().toString();
    }

    @Test
    public void recordsUntilTapped() {
        ShadowActivity activity = startWithPermission();
        Intent request = activity.getNextStartedActivityForResult().intent;
        // With RESULT_OK and the granted Intent, onActivityResult gets a projection and starts
        // recording, which sets the first status synchronously.
        activity.receiveResult(request, Activity.RESULT_OK, ScreenCaptureConsent.granted());
        assertEquals("录制中", status(activity));
        // Advancing the main looper clock by two seconds delivers the progress reports; 2000 ms
        // divided by 1000 gives the expected 2 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("录制中 2 秒", status(activity));

        // The click stops the recorder, whose null-error report makes the activity show the saved
        // path; the latest broadcast must be the media scan for that file.
        activity.getContentView().performClick();
        String path = ScreenRecorder.getInstance().outputPath;
        assertEquals("已保存：" + path, status(activity));
        List<Intent> broadcasts = shadowOf(this.app).getBroadcastIntents();
        assertEquals(Uri.parse("file://" + path), broadcasts.get(broadcasts.size() - 1).getData());
    }

    @Test
    public void refusedConsentStartsNoRecording() {
        ShadowActivity activity = startWithPermission();
        Intent request = activity.getNextStartedActivityForResult().intent;
        // A cancelled result with no data makes getMediaProjection return null, so the recorder is
        // never given a projection.
        activity.receiveResult(request, Activity.RESULT_CANCELED, null);
        assertEquals("未获得录屏授权", status(activity));
        assertFalse(ScreenRecorder.getInstance().recording);
    }

    @Test
    public void asksForPermissionBeforeCapture() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);
        // The only activity started is the permission dialog, not the capture request.
        assertEquals(MainActivity.REQUEST_PERMISSION,
                shadowOf(activity).getNextStartedActivityForResult().requestCode);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // Answering the permission request by hand leads on to the capture request.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(MainActivity.REQUEST_CAPTURE,
                shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }
}
