package com.amazon.awsie.snowballinspector.customerapp.snowballidVerify;

import static com.amazon.awsie.snowballinspector.customerapp.AppTestSupport.SNOWBALL_ID;
import static com.amazon.awsie.snowballinspector.customerapp.AppTestSupport.storeJob;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.amazon.awsie.snowballinspector.R;
import com.amazon.awsie.snowballinspector.customerapp.nfcTagScan.ScanNFCActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The manual check. */
@RunWith(RobolectricTestRunner.class)
public class VerifySnowballManuallyActivityTest {

    @Test
    public void nextNeedsTheTickThenOpensTheNfcScan() {
        storeJob("deviceid", SNOWBALL_ID);
        VerifySnowballManuallyActivity activity = Robolectric.setupActivity(VerifySnowballManuallyActivity.class);
        assertEquals(SNOWBALL_ID, ((TextView) activity.findViewById(R.id.txtSnowballID)).getText().toString());

        activity.findViewById(R.id.btnNext).performClick();
        assertEquals(activity.getString(R.string.notCheckMatch),
                ((TextView) activity.findViewById(R.id.snackbar_text)).getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());

        ((CheckBox) activity.findViewById(R.id.cbIDmatch)).setChecked(true);
        activity.findViewById(R.id.btnNext).performClick();
        assertEquals(ScanNFCActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void idDoesNotMatchShowsItsPopupWhoseLastLineOpensTheSupportPopup() {
        VerifySnowballManuallyActivity activity = Robolectric.setupActivity(VerifySnowballManuallyActivity.class);
        activity.findViewById(R.id.btnIDnotmatch).performClick();
        PopupWindow mismatch = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(mismatch.isShowing());

        mismatch.getContentView().findViewById(R.id.txtPopIdNotMatch3).performClick();
        PopupWindow support = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertFalse(mismatch.isShowing());
        assertNotSame(mismatch, support);
        assertTrue(support.getContentView().findViewById(R.id.popawsRelative) != null && support.isShowing());
    }
}
