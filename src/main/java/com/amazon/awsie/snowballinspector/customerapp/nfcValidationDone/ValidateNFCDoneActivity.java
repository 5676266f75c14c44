/*
 * Shows the result screen after a device check, filling its labels from the app-named
 * SharedPreferences keys "deviceid", "jobid", "jobname" and "devicetype", the same keys
 * ScannerActivity writes after a good scan. onCreate binds the views, reads those values with
 * fallbacks, then hands over to setUpView. While the screen is in front, NFC reader mode is on in
 * onResume and off in onPause. Both the check-another button and the back key lead to
 * ValidatorInfoActivity.
 */
package com.amazon.awsie.snowballinspector.customerapp.nfcValidationDone;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.amazon.awsie.snowballinspector.R;
import com.amazon.awsie.snowballinspector.customerapp.mainView.URLSpanNoUnderline;
import com.amazon.awsie.snowballinspector.customerapp.mainView.ValidatorInfoActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ValidateNFCDoneActivity extends AppCompatActivity {

    private Button btnCheckAnother;

    private TextView txtDoneDetail2;

    private TextView txtValidateSnowballID;
    private TextView txtValidateJobID;
    private TextView txtValidateJobName;
    private TextView txtDoneDeviceidName;

    private String deviceID, jobID, jobName, deviceType;

    /**
     * Image views emptied when the device type is Snowcone; views not listed here keep their
     * images.
     */
    private List<Integer> listImgResId = new ArrayList<>(Arrays.asList(
            R.id.imgDone1, R.id.imgDone2, R.id.imgDone4, R.id.imgDone5, R.id.imgDone7, R.id.imgDone8));

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_validate_done);

        txtDoneDetail2 = findViewById(R.id.txtDoneDetail2);
        txtDoneDeviceidName = findViewById(R.id.txtDoneDeviceidName);
        txtValidateSnowballID = findViewById(R.id.txtValidateSnowballID);
        txtValidateJobID = findViewById(R.id.txtValidateJobID);
        txtValidateJobName = findViewById(R.id.txtValidateJobName);

        btnCheckAnother = findViewById(R.id.btnCheckAnother);

        // The store name must match the one ScannerActivity writes to; missing keys give the
        // defaults below, so an unset device type shows the Snowball layout.
        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);
        deviceID = sharedPref.getString("deviceid", "no id");
        jobID = sharedPref.getString("jobid", "no id");
        jobName = sharedPref.getString("jobname", "no name");
        deviceType = sharedPref.getString("devicetype", "Snowball");


        // Must run after the preferences are read, since setUpView uses deviceType and the three
        // id strings.
        setUpView();
    }

    private void setUpView() {

        // Exact, case-sensitive match; any other value, including the "Snowball" default, keeps
        // the default label and images.
        if (deviceType.equals("Snowcone")) {
            txtDoneDeviceidName.setText(R.string.snowconeidinfo);

            for(int i=0; i<listImgResId.size(); i++) {
                ImageView imgview = findViewById(listImgResId.get(i));
                // Resource id 0 leaves the view with no drawable.
                imgview.setImageResource(0);
            }
        }

        Spannable text = new SpannableString(this.getString(R.string.validateDoneDetail2) );
        text.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.linkblue)), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The link handling is skipped when the layout has no such view.
        if (txtDoneDetail2 != null) {
            // LinkMovementMethod makes the URL spans respond to taps; stripUnderlines then swaps
            // them for spans drawn without underline.
            txtDoneDetail2.setMovementMethod(LinkMovementMethod.getInstance());
            stripUnderlines(txtDoneDetail2);
        }

        txtValidateSnowballID.setText(deviceID);
        txtValidateJobID.setText(jobID);
        txtValidateJobName.setText(jobName);

        btnCheckAnother.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent validatePageIntent = new Intent(ValidateNFCDoneActivity.this, ValidatorInfoActivity.class);
                validatePageIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                startActivity(validatePageIntent);
            }
        });

    }

    // Swallow NFC tags while this screen is in the foreground
    @Override
    public void onResume() {
        super.onResume();
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if(nfcAdapter != null){
            nfcAdapter.enableReaderMode(this,
                    new NfcAdapter.ReaderCallback() {
                        @Override
                        public void onTagDiscovered(Tag tag) {
                            Log.i("DETECT","Drop and DO NOTHING");
                        }
                    }, NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS,
                    null);
        }
    }

    @Override
    public void onPause(){
        super.onPause();

        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if(nfcAdapter != null){
            nfcAdapter.disableReaderMode(this);
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes this screen by default, and the intent below then opens
        // ValidatorInfoActivity in its place.
        super.onBackPressed();
        Log.i("FINISH","onBackPressed Called");
        Intent validatePageIntent = new Intent(ValidateNFCDoneActivity.this, ValidatorInfoActivity.class);
        validatePageIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        startActivity(validatePageIntent);
    }

    /**
     * Rebuilds the view's text with every URLSpan replaced by a URLSpanNoUnderline keeping the
     * same URL and range; text with no URL spans is set back unchanged.
     */
    private void stripUnderlines(TextView textView) {
        Spannable s = new SpannableString(textView.getText());
        URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);
        for (URLSpan span: spans) {
            // Start and end are read before removeSpan, since a removed span no longer has a
            // position in the text.
            int start = s.getSpanStart(span);
            int end = s.getSpanEnd(span);
            s.removeSpan(span);
            span = new URLSpanNoUnderline(span.getURL());
            s.setSpan(span, start, end, 0);
        }
        // The spans were changed on a copy, so the copy must be set back for the view to show
        // them.
        textView.setText(s);
    }

}
