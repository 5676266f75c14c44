/*
 * Seeds the job preferences, drives the camera preview by firing surface callbacks and feeding
 * generated barcode frames, and reads the latest dialog. showCode creates the surface, takes the
 * camera from the activity's cameraSource, feeds the frames, then runs the main looper.
 */
package com.amazon.awsie.snowballinspector.customerapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.amazon.awsie.snowballinspector.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Field;
import java.util.Arrays;

/** Shared steps of the app's tests: the stored job, the camera frames, the shown dialog. */
public final class AppTestSupport {

    /**
     * Fixed ids shared by the tests, so a stored value and a scanned code match exactly.
     */
    public static final String JOB_ID = "JID12345678-1234-1234-1234-123456789012";
    public static final String SNOWBALL_ID = "012345678901";
    public static final String SNOWCONE_ID = "abc123def456-a1b2c3";

    private AppTestSupport() {
    }

    /** Stores key/value pairs in the preferences named after app_name, as the QR scan does. */
    public static void storeJob(String... keyValues) {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences.Editor editor = context.getSharedPreferences(context.getString(R.string.app_name),
                Context.MODE_PRIVATE).edit();
        // Arguments go key, value, key, value; an odd count throws ArrayIndexOutOfBoundsException
        // on the last key.
        for (int i = 0; i < keyValues.length; i += 2) {
            editor.putString(keyValues[i], keyValues[i + 1]);
        }
        // commit writes synchronously, so an activity created right after sees the values.
        editor.commit();
    }

    /** Creates (or destroys) the activity's camera surface, as its window does when shown (or hidden). */
    public static void surface(Activity activity, boolean created) {
        SurfaceView surface = activity.findViewById(R.id.surfaceview);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // Every registered callback is fired, so nothing happens until the activity has registered
        // its holder callbacks, that is after setup.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            if (created) {
                callback.surfaceCreated(holder);
            } else {
                callback.surfaceDestroyed(holder);
            }
        }
    }

    /** Creates the activity's camera surface, then shows the camera one NV21 frame holding the code. */
    public static void showCode(Activity activity, BarcodeFormat format, String text) throws Exception {
        showCode(activity, format, text, 1);
    }

    /** As above, with the code in view for the given number of frames before the main thread runs. */
    public static void showCode(Activity activity, BarcodeFormat format, String text, int frames) throws Exception {
        surface(activity, true);
        Camera camera = cameraOf(activity);
        Camera.Size size = camera.getParameters().getPreviewSize();
        // For a 640x480 preview the code is asked for at 480x240; ZXing may return a wider matrix,
        // so the centring below uses its real size.
        BitMatrix code = new MultiFormatWriter().encode(text, format, size.width * 3 / 4, size.height / 2);
        // NV21 size is width*height luma bytes plus half as many chroma bytes, 460800 for 640x480;
        // filling with 128 leaves the chroma neutral.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        int left = (size.width - code.getWidth()) / 2;
        int top = (size.height - code.getHeight()) / 2;
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                boolean black = x >= left && y >= top && x < left + code.getWidth() && y < top + code.getHeight()
                        && code.get(x - left, y - top);
                // Only the luma plane is written: code modules black, everything else white.
                frame[y * size.width + x] = black ? 0 : (byte) 255;
            }
        }
        // Frames are delivered back to back and the looper idles once after all of them, so work
        // posted per frame runs together.
        for (int i = 0; i < frames; i++) {
            shadowOf(camera).invokePreviewCallback(frame);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The camera the activity's CameraSource opened (its private Camera field). */
    public static Camera cameraOf(Activity activity) throws Exception {
        // getDeclaredField looks only at the activity's own class; the result is the first
        // Camera-typed field of the source, null if that field is unset.
        Field sourceField = activity.getClass().getDeclaredField("cameraSource");
        sourceField.setAccessible(true);
        Object source = sourceField.get(activity);
        for (Field field : source.getClass().getDeclaredFields()) {
            if (field.getType() == Camera.class) {
                field.setAccessible(true);
                return (Camera) field.get(source);
            }
        }
        throw new AssertionError("no camera");
    }

    /** The message of the dialog shown last. */
    public static String dialogMessage() {
        // Throws NullPointerException if no dialog was ever shown, and gives null when the latest
        // one has been dismissed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog.isShowing() ? ((TextView) dialog.findViewById(android.R.id.message)).getText().toString() : null;
    }
}
