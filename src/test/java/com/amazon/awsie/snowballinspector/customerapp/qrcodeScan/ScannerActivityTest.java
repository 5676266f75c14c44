package com.amazon.awsie.snowballinspector.customerapp.qrcodeScan;

import static com.amazon.awsie.snowballinspector.customerapp.AppTestSupport.JOB_ID;
import static com.amazon.awsie.snowballinspector.customerapp.AppTestSupport.SNOWBALL_ID;
import static com.amazon.awsie.snowballinspector.customerapp.AppTestSupport.cameraOf;
import static com.amazon.awsie.snowballinspector.customerapp.AppTestSupport.dialogMessage;
import static com.amazon.awsie.snowballinspector.customerapp.AppTestSupport.showCode;
import static com.amazon.awsie.snowballinspector.customerapp.AppTestSupport.surface;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;

import com.amazon.awsie.snowballinspector.R;
import com.amazon.awsie.snowballinspector.customerapp.snowballidVerify.VerifySnowballActivity;
import com.google.zxing.BarcodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The job QR code. */
@RunWith(RobolectricTestRunner.class)
public class ScannerActivityTest {

    private static String jobQr(String deviceId) {
        return "{\"jobId\":\"" + JOB_ID + "\",\"snowballId\":\"" + deviceId
                + "\",\"nfcKey\":\"AAECAwQFBgcICQoLDA0ODw==\",\"jobName\":\"Test job\"}";
    }

    @Test
    public void jobQrCodeStoresTheJobAndOpensTheVerifyScreen() throws Exception {
        ScannerActivity activity = Robolectric.setupActivity(ScannerActivity.class);
        showCode(activity, BarcodeFormat.QR_CODE, jobQr(SNOWBALL_ID));

        assertEquals(VerifySnowballActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        SharedPreferences prefs = activity.getSharedPreferences(activity.getString(R.string.app_name), Context.MODE_PRIVATE);
        assertEquals("Snowball", prefs.getString("devicetype", null));
        assertEquals(SNOWBALL_ID, prefs.getString("deviceid", null));
        assertEquals(JOB_ID, prefs.getString("jobid", null));
        assertEquals("Test job", prefs.getString("jobname", null));
        assertEquals("AAECAwQFBgcICQoLDA0ODw==", prefs.getString("nfckey", null));
    }

    @Test
    public void qrCodeWithABadDeviceIdShowsTheInvalidQrDialog() throws Exception {
        ScannerActivity activity = Robolectric.setupActivity(ScannerActivity.class);
        showCode(activity, BarcodeFormat.QR_CODE, jobQr("12345"));

        assertEquals(activity.getString(R.string.invalidSnowballDetail), dialogMessage());
    }

    @Test
    public void aCodeInViewForSeveralFramesOpensTheVerifyScreenOnce() throws Exception {
        ScannerActivity activity = Robolectric.setupActivity(ScannerActivity.class);
        showCode(activity, BarcodeFormat.QR_CODE, jobQr(SNOWBALL_ID), 3);

        assertEquals(VerifySnowballActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void theBackButtonAndClosingTheTipsPopupReleaseTheCamera() throws Exception {
        for (int way = 0; way < 3; way++) {
            ScannerActivity activity = Robolectric.setupActivity(ScannerActivity.class);
            surface(activity, true);
            Camera camera = cameraOf(activity);
            if (way == 0) {
                activity.findViewById(R.id.btnBack).performClick();
            } else {
                activity.findViewById(R.id.btnQRTips).performClick();
                if (way == 1) {
                    shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                            .findViewById(R.id.popupqrRelative).performClick();
                } else {
                    activity.onBackPressed();
                }
            }
            assertTrue(shadowOf(camera).isReleased());
        }
    }

    @Test
    public void theCameraClosesWhileTheScreenIsAwayAndScansAgainOnItsReturn() throws Exception {
        ActivityController<ScannerActivity> controller = Robolectric.buildActivity(ScannerActivity.class).setup();
        surface(controller.get(), true);
        Camera camera = cameraOf(controller.get());
        controller.pause().stop();
        surface(controller.get(), false);
        assertTrue(shadowOf(camera).isReleased());

        controller.restart().resume();
        showCode(controller.get(), BarcodeFormat.QR_CODE, jobQr(SNOWBALL_ID));
        assertEquals(VerifySnowballActivity.class.getName(),
                shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
    }
}
