/*
 * Shows the stored device ID so the user can compare it by eye with the ID on the device, with
 * "Snowcone" variants of image and texts. Next only moves on to NFC tag scanning once the match
 * checkbox is ticked; otherwise a red top snackbar asks for it. The not-match button opens a
 * full-screen tips popup, and its third line opens a second popup with support links. Both popups
 * are kept in fields so that Back closes the one showing before it leaves the screen. NFC reader
 * mode swallows tags while the screen is resumed.
 */
package com.amazon.awsie.snowballinspector.customerapp.snowballidVerify;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amazon.awsie.snowballinspector.R;
import com.amazon.awsie.snowballinspector.customerapp.mainView.URLSpanNoUnderline;
import com.amazon.awsie.snowballinspector.customerapp.nfcTagScan.ScanNFCActivity;
import com.amazon.awsie.snowballinspector.customerapp.util.Config;
import com.androidadvance.topsnackbar.TSnackbar;

public class VerifySnowballManuallyActivity extends AppCompatActivity implements View.OnClickListener{

    /**
     * Both stay null until first shown; onBackPressed null-checks them for that reason.
     */
    private PopupWindow popupWindowAws, popupWindowIdNotMatch;
    private Button btnNext, btnIDnotmatch;
    private CheckBox cbIDmatch;
    /**
     * Kept as a field because the tips popup, built later on a click, reads it again.
     */
    private String deviceType;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_device_manually);

        TextView txtSnowballID = findViewById(R.id.txtSnowballID);
        TextView txtSnowballidinfo = findViewById(R.id.txtSnowballidinfo);
        TextView txtVerifyIdDescription = findViewById(R.id.txtVerifyIdDescription);

        ImageView imageSnowball = findViewById(R.id.imageDeviceManually);
        cbIDmatch = findViewById(R.id.cbIDmatch);

        btnNext = findViewById(R.id.btnNext);
        btnIDnotmatch = findViewById(R.id.btnIDnotmatch);

        btnNext.setOnClickListener(this);
        btnIDnotmatch.setOnClickListener(this);


        SharedPreferences prefs = getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE);
        // "no id" is shown as the ID when nothing was stored under DEVICE_ID.
        String deviceID = prefs.getString(Config.DEVICE_ID, "no id");
        deviceType = prefs.getString(Config.DEVICE_TYPE, "Snowball");

        txtSnowballID.setText(deviceID);
        Log.d(this.getClass().toString(), "Device Type is: "+deviceType);

        // An exact "Snowcone" replaces the info text, image, instruction and checkbox label; other
        // values keep the layout defaults.
        if(deviceType.equals("Snowcone")) {
            txtSnowballidinfo.setText(R.string.snowconeidinfo);
            imageSnowball.setImageResource(R.drawable.snowconeid_place);

            txtVerifyIdDescription.setText(R.string.verifyInstructionSnowcone);
            cbIDmatch.setText(R.string.idSnowconeMatch);

        }
    }

    @Override
    public void onClick(View v) {
        if(v == btnNext){
            // An unticked box blocks moving on; the user stays here and only sees the snackbar.
            if(!cbIDmatch.isChecked()){
                idMatchNotCheckedSnackBar();
            }else {

                Intent scanNFCIntent = new Intent(this, ScanNFCActivity.class);
                startActivity(scanNFCIntent);
            }
        }
        if(v ==btnIDnotmatch){
            onButtonShowPopupTips(v);
        }
    }

    @Override
    public void onResume(){
        super.onResume();

        //When this activity is resumed, disable mobile NFC so that it doesn't interfere with the event
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
        // A null adapter means no NFC hardware; then no reader mode is set and onPause skips
        // disabling as well.
        if (adapter != null) {
            adapter.enableReaderMode(this, new NfcAdapter.ReaderCallback() {
                @Override
                public void onTagDiscovered(Tag tag) {
                    //Do nothing here
                    Log.i("DETECT", "Drop and DO NOTHING");

                }
            }, NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS, null);
        }

    }
    @Override
    public void onPause(){
        super.onPause();
        //Re-enable mobile NFC when this Activity is gone
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
        if(adapter != null) adapter.disableReaderMode(this);
    }

    @Override
    public void onBackPressed() {
        Log.d("VERIFY", "onBackPressed Called");

        // The tips popup is checked before the support popup, and each press closes only one
        // layer; leaving the screen happens only when neither popup is showing.
        if(popupWindowIdNotMatch != null && popupWindowIdNotMatch.isShowing()){
            popupWindowIdNotMatch.dismiss();
        }
        else if(popupWindowAws != null && popupWindowAws.isShowing()){
            popupWindowAws.dismiss();
        }else{
            Intent back = NavUtils.getParentActivityIntent(this);
            // Navigate UP to the Activity
            this.startActivity(back);

        }
    }
    private void idMatchNotCheckedSnackBar(){
        // The snackbar is anchored to the screen's root relative layout, with the error red
        // background and white text set after creation on its inner view.
        View position = findViewById(R.id.verifyidRelative);
        TSnackbar snackbar = TSnackbar.make(position,R.string.notCheckMatch,0);
        snackbar.setIconLeft(R.drawable.ic_highlight_off_white_18dp,18);
        snackbar.setIconPadding(16);
        View snackbarView = snackbar.getView();
        snackbarView.setBackgroundColor(getResources().getColor(R.color.errorRed));
        TextView textView = snackbarView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        snackbar.show();
    }

    /**
     * Each call inflates a fresh view and overwrites popupWindowIdNotMatch, so Back and the click
     * handlers always act on the latest popup.
     */
    private void onButtonShowPopupTips(View v) {
        LayoutInflater inflater = (LayoutInflater) this
                .getSystemService(LAYOUT_INFLATER_SERVICE);
// Inflate the popup layout
        View popupView = inflater.inflate(R.layout.popup_idnotmatch, null);
        RelativeLayout rl = popupView.findViewById(R.id.popupidRelative);

        TextView popidnotmatch1 = popupView.findViewById(R.id.txtPopIdNotMatch1);
        TextView popidnotmatch2 = popupView.findViewById(R.id.txtPopIdNotMatch2);
        // Only an exact "Snowcone" changes the first two lines; any other value keeps the layout
        // text.
        if(deviceType.equals("Snowcone")) {
            popidnotmatch1.setText(R.string.popidnotmatch1Snowcone);
            popidnotmatch2.setText(R.string.popidnotmatch2Snowcone);
        }
        TextView popidnotmatch3 = popupView.findViewById(R.id.txtPopIdNotMatch3);
        Spannable popidnotmatch3black;
        // Only an exact "Snowball" gets the generic third line; every other value, even one that
        // left lines one and two unchanged, gets the Snowcone text.
        if(deviceType.equals("Snowball"))
            popidnotmatch3black = new SpannableString(getString(R.string.popidnotmatch3));
        else
            popidnotmatch3black = new SpannableString(getString(R.string.popidnotmatch3Snowcone));

        // The whole first part is coloured black, a space is appended, and then the link-blue
        // support prompt is appended. Each appended Spannable keeps its own colour span.
        popidnotmatch3black.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.black)),0,popidnotmatch3black.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        popidnotmatch3.setText(popidnotmatch3black);
        popidnotmatch3.append(" ");
        Spannable popidnotmatch3blue = new SpannableString(getString(R.string.viewAwsSupportInfoText));
        popidnotmatch3blue.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.linkblue)),0,popidnotmatch3blue.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        popidnotmatch3.append(popidnotmatch3blue);
        // The listener covers the whole third text view, not just its blue part. A click closes
        // the tips popup and opens the support popup, anchored to the clicked view.
        popidnotmatch3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindowIdNotMatch.dismiss();
                onButtonShowPopupAwsSupport(v);
            }
        });
        // Tapping the popup background closes it. The third line has its own listener, so taps on
        // it take the other path.
        rl.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                popupWindowIdNotMatch.dismiss();
            }
        });

// Creating the PopupWindow
        popupWindowIdNotMatch = new PopupWindow(popupView,ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,false);
        popupWindowIdNotMatch.setAnimationStyle(R.style.PopupWindowAnimation);
        popupWindowIdNotMatch.showAtLocation(v, Gravity.CENTER, 0, 0);
    }

    /**
     * Builds the support popup the same way, overwriting popupWindowAws on each call; its
     * background tap and Back both close it.
     */
    private void onButtonShowPopupAwsSupport(View v) {
        LayoutInflater inflater = (LayoutInflater) this
                .getSystemService(LAYOUT_INFLATER_SERVICE);
// Inflate the popup layout
        View popupView = inflater.inflate(R.layout.popup_aws_support, null);
        RelativeLayout rl = popupView.findViewById(R.id.popawsRelative);
        TextView txtAwsSupport1detail2 = popupView.findViewById(R.id.txtAwsSupport1detail2);
        TextView txtAwsSupport2detail = popupView.findViewById(R.id.txtAwsSupport2detail);

        // Either text view may be absent from the inflated layout. Where present,
        // LinkMovementMethod makes its URL spans clickable, and then the underlines are removed.
        if(txtAwsSupport1detail2!= null){
            txtAwsSupport1detail2.setMovementMethod(LinkMovementMethod.getInstance());
            stripUnderlines(txtAwsSupport1detail2);
        }


        if(txtAwsSupport2detail!= null){
            txtAwsSupport2detail.setMovementMethod(LinkMovementMethod.getInstance());
            stripUnderlines(txtAwsSupport2detail);
        }

        rl.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                popupWindowAws.dismiss();
            }
        });

// Creating the PopupWindow
        popupWindowAws = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,false);
        popupWindowAws.setAnimationStyle(R.style.PopupWindowAnimation);
        popupWindowAws.showAtLocation(v, Gravity.CENTER, 0, 0);
    }

    private void stripUnderlines(TextView textView) {
        // Copies the text into a SpannableString and replaces each URLSpan with a
        // URLSpanNoUnderline. The new span has the same URL and the same start and end, so links
        // still open but are drawn without underline. Text without URL spans is set back
        // unchanged.
        Spannable s = new SpannableString(textView.getText());
        URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);
        for (URLSpan span: spans) {
            int start = s.getSpanStart(span);
            int end = s.getSpanEnd(span);
            s.removeSpan(span);
            span = new URLSpanNoUnderline(span.getURL());
            s.setSpan(span, start, end, 0);
        }
        textView.setText(s);
    }

}
