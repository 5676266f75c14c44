package com.amazon.awsie.snowballinspector.customerapp.snowballidVerify;

import static com.amazon.awsie.snowballinspector.customerapp.AppTestSupport.storeJob;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.amazon.awsie.snowballinspector.R;
import com.amazon.awsie.snowballinspector.customerapp.barcodeScan.BarcodeScanActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The verify choice. */
@RunWith(RobolectricTestRunner.class)
public class VerifySnowballActivityTest {

    private static String detail(VerifySnowballActivity activity) {
        return ((TextView) activity.findViewById(R.id.verifyDeviceDetail)).getText().toString();
    }

    @Test
    public void showsTheDeviceTypesTextAndOpensBothChecks() {
        VerifySnowballActivity snowball = Robolectric.setupActivity(VerifySnowballActivity.class);
        assertEquals(snowball.getString(R.string.verifyDeviceDetail), detail(snowball));

        storeJob("devicetype", "Snowcone");
        VerifySnowballActivity activity = Robolectric.setupActivity(VerifySnowballActivity.class);
        assertEquals(activity.getString(R.string.verifyDeviceDetailSnowcone), detail(activity));

        activity.findViewById(R.id.btnScanBarcode).performClick();
        assertEquals(BarcodeScanActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.btnManuallyVerifyID).performClick();
        assertEquals(VerifySnowballManuallyActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
