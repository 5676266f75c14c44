/*
 * Checks that the done screen shows the stored device id, job id and job name, and that its
 * check-another button returns to the start screen.
 */
package com.amazon.awsie.snowballinspector.customerapp.nfcValidationDone;

import static com.amazon.awsie.snowballinspector.customerapp.AppTestSupport.JOB_ID;
import static com.amazon.awsie.snowballinspector.customerapp.AppTestSupport.SNOWBALL_ID;
import static com.amazon.awsie.snowballinspector.customerapp.AppTestSupport.storeJob;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.amazon.awsie.snowballinspector.R;
import com.amazon.awsie.snowballinspector.customerapp.mainView.ValidatorInfoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The done screen. */
@RunWith(RobolectricTestRunner.class)
public class ValidateNFCDoneActivityTest {

    /**
     * Text of the TextView with that id; a view of another type throws ClassCastException.
     */
    private static String text(ValidateNFCDoneActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheJobAndChecksAnother() {
        // Stored before launch, so the screen finds the values when it starts.
        storeJob("deviceid", SNOWBALL_ID, "jobid", JOB_ID, "jobname", "Test job");
        ValidateNFCDoneActivity activity = Robolectric.setupActivity(ValidateNFCDoneActivity.class);
        assertEquals(SNOWBALL_ID, text(activity, R.id.txtValidateSnowballID));
        assertEquals(JOB_ID, text(activity, R.id.txtValidateJobID));
        assertEquals("Test job", text(activity, R.id.txtValidateJobName));

        // getNextStartedActivity gives the intent from the click without launching it.
        activity.findViewById(R.id.btnCheckAnother).performClick();
        assertEquals(ValidatorInfoActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
