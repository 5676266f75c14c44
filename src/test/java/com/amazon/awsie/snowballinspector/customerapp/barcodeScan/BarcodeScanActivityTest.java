/*
 * Tests the barcode screen against the device id stored before each activity starts: a matching
 * code opens the NFC scan once, a different id or a code rejected as no device id shows its
 * dialog, and the camera is released by the back button and by leaving the screen, then works
 * again on return. Codes arrive as camera frames through AppTestSupport.
 */
package com.amazon.awsie.snowballinspector.customerapp.barcodeScan;

import static com.amazon.awsie.snowballinspector.customerapp.AppTestSupport.SNOWBALL_ID;
import static com.amazon.awsie.snowballinspector.customerapp.AppTestSupport.cameraOf;
import static com.amazon.awsie.snowballinspector.customerapp.AppTestSupport.dialogMessage;
import static com.amazon.awsie.snowballinspector.customerapp.AppTestSupport.showCode;
import static com.amazon.awsie.snowballinspector.customerapp.AppTestSupport.storeJob;
import static com.amazon.awsie.snowballinspector.customerapp.AppTestSupport.surface;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.hardware.Camera;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import com.amazon.awsie.snowballinspector.R;
import com.amazon.awsie.snowballinspector.customerapp.nfcTagScan.ScanNFCActivity;
import com.amazon.awsie.snowballinspector.customerapp.snowballidVerify.VerifySnowballManuallyActivity;
import com.google.zxing.BarcodeFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The barcode check against the stored device id. */
@RunWith(RobolectricTestRunner.class)
public class BarcodeScanActivityTest {

    private BarcodeScanActivity activity;

    @Before
    public void storeTheJob() {
        // Stored before the activity is created, so it is in the preferences when the activity
        // reads them.
        storeJob("deviceid", SNOWBALL_ID);
        activity = Robolectric.setupActivity(BarcodeScanActivity.class);
    }

    @Test
    public void theStoredIdOpensTheNfcScan() throws Exception {
        showCode(activity, BarcodeFormat.CODE_128, SNOWBALL_ID);
        assertEquals(ScanNFCActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theStoredIdInViewForSeveralFramesOpensTheNfcScanOnce() throws Exception {
        // Three frames with the same code and one looper run; the second getNextStartedActivity
        // being null proves a single start.
        showCode(activity, BarcodeFormat.CODE_128, SNOWBALL_ID, 3);
        assertEquals(ScanNFCActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void anotherIdShowsTheMismatchDialogWhoseNextOpensTheManualCheck() throws Exception {
        // Differs from SNOWBALL_ID only in the last digit.
        showCode(activity, BarcodeFormat.CODE_128, "012345678902");
        assertEquals(activity.getString(R.string.barcodeNotMatchDetail), dialogMessage());

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs anything the click posted before the started activity is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(VerifySnowballManuallyActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aBarcodeThatIsNoDeviceIdShowsTheInvalidBarcodeDialog() throws Exception {
        // Text the activity does not accept as a device id.
        showCode(activity, BarcodeFormat.CODE_128, "HELLO-1");
        assertEquals(activity.getString(R.string.invalidSnowballBarcodeDetail), dialogMessage());
    }

    @Test
    public void theBackButtonReleasesTheCameraAndTheScreenAwayClosesItUntilItsReturn() throws Exception {
        // The surface is created first, the same order showCode uses, before the camera is taken.
        surface(activity, true);
        Camera camera = cameraOf(activity);
        activity.findViewById(R.id.btnBack).performClick();
        assertTrue(shadowOf(camera).isReleased());

        ActivityController<BarcodeScanActivity> controller = Robolectric.buildActivity(BarcodeScanActivity.class).setup();
        surface(controller.get(), true);
        camera = cameraOf(controller.get());
        // Pausing and stopping are followed by destroying the surface, as a hidden window does,
        // before release is checked.
        controller.pause().stop();
        surface(controller.get(), false);
        assertTrue(shadowOf(camera).isReleased());

        // After return, showCode creates the surface again and fetches the camera anew, so the
        // frames go to whatever camera the source holds now.
        controller.restart().resume();
        showCode(controller.get(), BarcodeFormat.CODE_128, SNOWBALL_ID);
        assertEquals(ScanNFCActivity.class.getName(),
                shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
    }
}
