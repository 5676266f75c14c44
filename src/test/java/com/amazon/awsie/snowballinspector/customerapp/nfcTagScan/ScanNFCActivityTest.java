/*
 * Tests the NFC step with the job stored and NFC present and enabled before each test. tap
 * replaces the library's transceive module with one over a simulated tag and delivers a tag
 * intent, so the activity's APDUs reach that tag; each test then checks the dialog, popup,
 * progress slot or next screen that results.
 */
package com.amazon.awsie.snowballinspector.customerapp.nfcTagScan;

import static com.amazon.awsie.snowballinspector.customerapp.AppTestSupport.JOB_ID;
import static com.amazon.awsie.snowballinspector.customerapp.AppTestSupport.SNOWCONE_ID;
import static com.amazon.awsie.snowballinspector.customerapp.AppTestSupport.dialogMessage;
import static com.amazon.awsie.snowballinspector.customerapp.AppTestSupport.storeJob;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.amazon.awsie.snowballinspector.R;
import com.amazon.awsie.snowballinspector.customerapp.nfcValidationDone.ValidateNFCDoneActivity;
import com.ralvelor.nfclib.AndroidApduHandler;
import com.ralvelor.nfclib.NxpNfcLib;
import com.ralvelor.nfclib.sim.SimulatedNtag413Dna;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * NFC tag validation of a Snowcone job, behind the licence check: the tags reach the activity
 * through a tag intent, their APDUs go to simulated NTAG 413 DNA tags set as the transceive module.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanNFCActivityTest {

    /**
     * Key the simulated tags are built with; tags with it pass against the stored nfckey, as the
     * first test shows.
     */
    private static final byte[] KEY = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};
    private ActivityController<ScanNFCActivity> controller;
    private ScanNFCActivity activity;

    @Before
    public void openTheScanWithNfcOn() {
        storeJob("devicetype", "Snowcone", "deviceid", SNOWCONE_ID, "jobid", JOB_ID,
                "nfckey", "AAECAwQFBgcICQoLDA0ODw==");
        // Declared before the activity is built, so getDefaultAdapter returns an adapter that the
        // shadow can enable.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        controller = Robolectric.buildActivity(ScanNFCActivity.class).setup();
        activity = controller.get();
        shadowOf(NfcAdapter.getDefaultAdapter(activity)).setEnabled(true);
        activity.findViewById(R.id.btnScanNFC).performClick();
        assertEquals(activity.getString(R.string.dialogNFCMessage), dialogMessage());
    }

    private void tap(int uidByte, byte[] key) {
        // Only the last UID byte varies, so the same uidByte means the same tag seen again.
        byte[] uid = {0x04, 0x51, 0x2A, 0x3B, 0x4C, 0x5D, (byte) uidByte};
        // NxpNfcLib is a singleton, so each tap replaces the module left by any earlier tap or
        // test.
        NxpNfcLib.getInstance().getCustomModules().setTransceive(
                new AndroidApduHandler(new SimulatedNtag413Dna(uid, key, JOB_ID)));
        controller.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED));
        // Runs the work the intent started before the test checks the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void twoValidTagsOpenTheDoneScreenAndATagTwiceIsRefused() {
        // The library's licence check fails under test and reports it in a toast; the flow
        // continues regardless.
        assertEquals("License key is not valid; the activity is not registered.", ShadowToast.getTextOfLatestToast());

        tap(1, KEY);
        tap(1, KEY);
        assertEquals(activity.getString(R.string.tagAlreadyScanMess), dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Dismissing with the negative button and running the looper leaves the scan ready for the
        // next tag.
        shadowOf(Looper.getMainLooper()).idle();

        tap(2, KEY);
        assertEquals(ValidateNFCDoneActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aRebuiltProgressViewMarksTheScannedTag() {
        Fragment progress = activity.getSupportFragmentManager().findFragmentById(R.id.fragScanNFCProcess);
        // Detaching and attaching rebuilds the fragment's view, so the check below is against the
        // new view's slot.
        activity.getSupportFragmentManager().beginTransaction().detach(progress).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(progress).commitNow();

        tap(4, KEY);
        ImageView slot = progress.getView().findViewById(R.id.imgProcess3);
        assertNotNull(slot.getDrawable());
        // Drawable instances differ per load, so their constant states are compared.
        assertEquals(activity.getDrawable(R.drawable.process_success).getConstantState(),
                slot.getDrawable().getConstantState());
    }

    @Test
    public void aTagWithAnotherKeyShowsTheInvalidTagPopup() {
        byte[] otherKey = KEY.clone();
        // Differs from KEY in the first byte only.
        otherKey[0] = 9;
        tap(3, otherKey);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertNotNull(popup.getContentView().findViewById(R.id.btnStartOver));
    }

    @Test
    public void nfcOffAsksToTurnItOn() {
        // Turned off after setup, so the click meets a disabled adapter.
        shadowOf(NfcAdapter.getDefaultAdapter(activity)).setEnabled(false);
        activity.findViewById(R.id.btnScanNFC).performClick();
        assertEquals(activity.getString(R.string.needEnableNfcDetail), dialogMessage());
    }
}
