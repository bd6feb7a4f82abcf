/*
 * Runs the screen-recording flow on one screen. onCreate makes a single TextView the whole
 * content. If the storage permission is missing it asks for it; otherwise it goes straight to the
 * capture consent request. The permission answer and the consent answer come back through the two
 * request codes, and only the consent result builds a MediaProjection and hands it to the shared
 * ScreenRecorder singleton. The TextView is both the status display, updated by the recorder's
 * listener, and the stop button, since a tap stops that same singleton.
 */
package app;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.TextView;

import app.recorder.ScreenRecorder;
import util.PermissionChecker;

/**
 * 应用入口。
 * 申请存储权限和录屏授权，交给 ScreenRecorder 录制屏幕，并显示录制状态；点击文字停止录制。
 */
public class MainActivity extends Activity {
    /**
     * Separate codes let onRequestPermissionsResult and onActivityResult tell their own answers
     * apart; they are public so tests can match started requests against them.
     */
    public static final int REQUEST_PERMISSION = 1;
    public static final int REQUEST_CAPTURE = 2;

    private TextView statusView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.statusView = new TextView(this);
        this.statusView.setOnClickListener(v -> ScreenRecorder.getInstance().stop());
        setContentView(this.statusView);
        if (PermissionChecker.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            requestCapture();
        } else {
            requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        if (requestCode == REQUEST_PERMISSION) {
            requestCapture();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results of any other request are ignored here.
        if (requestCode != REQUEST_CAPTURE) {
            return;
        }
        // getMediaProjection returns null unless resultCode is RESULT_OK, so a refused or
        // cancelled consent ends here with a message and no recording.
        MediaProjection projection = projectionManager().getMediaProjection(resultCode, data);
        if (projection == null) {
            this.statusView.setText("未获得录屏授权");
            return;
        }
        ScreenRecorder recorder = ScreenRecorder.getInstance();
        // Android 14 refuses createVirtualDisplay until a callback is registered.
        projection.registerCallback(new MediaProjection.Callback() {
            @Override
            public void onStop() {
                recorder.stop();
            }
        }, null);
        recorder.setProjection(projection);
        // The listener is set before start so the first onStart reaches the status view; a null
        // error in onError means recording ended normally, so the saved path is shown instead of a
        // failure.
        recorder.setListener(new ScreenRecorder.Listener() {
            @Override
            public void onStart() {
                statusView.setText("录制中");
            }

            @Override
            public void onProgress(long elapsedMillis) {
                // Integer division drops the fraction: 1999 ms shows 1 second, 2000 ms shows 2.
                statusView.setText("录制中 " + elapsedMillis / 1000 + " 秒");
            }

            @Override
            public void onError(Throwable error) {
                statusView.setText(error == null ? "已保存：" + recorder.outputPath
                        : "录制失败：" + error.getMessage());
            }
        });
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int orientation = getResources().getConfiguration().orientation;
        recorder.configure(orientation == Configuration.ORIENTATION_LANDSCAPE,
                metrics.widthPixels, metrics.heightPixels, 0, 0);
        recorder.start();
    }

    private void requestCapture() {
        startActivityForResult(projectionManager().createScreenCaptureIntent(), REQUEST_CAPTURE);
    }

    private MediaProjectionManager projectionManager() {
        return (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
    }
}
