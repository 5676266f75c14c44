/*
 * One test walks the start screen in order, because each step depends on the state the previous
 * one left: the camera explanation at launch, the denial dialog and then the scanner once
 * permission is granted, and the support popup closed by the first back press before the second
 * goes home.
 */
package com.amazon.awsie.snowballinspector.customerapp.mainView;

import static com.amazon.awsie.snowballinspector.customerapp.AppTestSupport.dialogMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.PopupWindow;

import com.amazon.awsie.snowballinspector.R;
import com.amazon.awsie.snowballinspector.customerapp.qrcodeScan.ScannerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start screen. */
@RunWith(RobolectricTestRunner.class)
public class ValidatorInfoActivityTest {

    @Test
    public void asksForTheCameraScansOnceGrantedAndShowsTheSupportPopup() {
        ValidatorInfoActivity activity = Robolectric.setupActivity(ValidatorInfoActivity.class);
        assertEquals(activity.getString(R.string.cameraPermissionDetails), dialogMessage());

        // Camera not granted: Scan offers the settings.
        activity.findViewById(R.id.btnScan).performClick();
        assertEquals(activity.getString(R.string.cameraPermissionDeny), dialogMessage());

        // Granting through the application shadow makes the next permission check pass without a
        // system dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.findViewById(R.id.btnScan).performClick();
        assertEquals(ScannerActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The rules text opens the support popup; back closes it, then goes home.
        activity.findViewById(R.id.txtScanrule1Detail).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // The first back press is consumed by the open popup.
        activity.onBackPressed();
        assertFalse(popup.isShowing());
        activity.onBackPressed();
        // With the popup gone, back starts an intent in the home category.
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }
}
