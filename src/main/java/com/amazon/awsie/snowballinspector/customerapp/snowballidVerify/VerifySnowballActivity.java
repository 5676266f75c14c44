/*
 * Shows the device verification screen, from which the user goes either to barcode scanning or to
 * checking the ID by hand. The device type is read from the private preferences file named after
 * the app, with "Snowball" as the default. A stored "Snowcone" swaps in its own picture and detail
 * text. While the screen is in front, NFC reader mode is on with a callback that only logs, so
 * tags touched to the phone are taken here and dropped; onPause turns reader mode off again.
 */
package com.amazon.awsie.snowballinspector.customerapp.snowballidVerify;

import android.content.Intent;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.amazon.awsie.snowballinspector.R;
import com.amazon.awsie.snowballinspector.customerapp.barcodeScan.BarcodeScanActivity;
import com.amazon.awsie.snowballinspector.customerapp.util.Config;

public class VerifySnowballActivity extends AppCompatActivity implements View.OnClickListener {

    private Button btnScanBarcode, btnManuallyVerifyID;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_device);

        ImageView imageSnowball = findViewById(R.id.imageDevice);
        TextView txtSnowballDetail = findViewById(R.id.verifyDeviceDetail);

        btnScanBarcode = findViewById(R.id.btnScanBarcode);
        btnManuallyVerifyID = findViewById(R.id.btnManuallyVerifyID);
        btnScanBarcode.setOnClickListener(this);
        btnManuallyVerifyID.setOnClickListener(this);

        // The preferences file name must match the one DEVICE_TYPE was saved under; otherwise the
        // default "Snowball" applies and the layout's own image and text stay.
        SharedPreferences prefs = getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE);
        String deviceType = prefs.getString(Config.DEVICE_TYPE, "Snowball");
        // Only the exact, case-sensitive value "Snowcone" changes the view; any other stored value
        // keeps the default image and text.
        if(deviceType.equals("Snowcone")){
            imageSnowball.setImageResource(R.drawable.snowconeid_place);
            txtSnowballDetail.setText(R.string.verifyDeviceDetailSnowcone);
        }
    }

    @Override
    public void onClick(View v) {
        // Buttons are matched by reference to the stored fields, so a click from any other view
        // starts nothing.
        if(v == btnScanBarcode){
            Intent scanBarcodeIntent = new Intent(this, BarcodeScanActivity.class);
            startActivity(scanBarcodeIntent);
        }
        if(v == btnManuallyVerifyID){
            Intent verifyManuallyIntent = new Intent(this, VerifySnowballManuallyActivity.class);
            startActivity(verifyManuallyIntent);
        }
    }
    @Override
    public void onResume(){
        super.onResume();

        //When this activity is resumed, disable mobile NFC so that it doesn't interfere with the event
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
        // The adapter is null on devices without NFC; then reader mode is never enabled and
        // nothing is intercepted.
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
        // Pairs with enableReaderMode in onResume, since reader mode may only be held while the
        // activity is resumed.
        if(adapter != null) adapter.disableReaderMode(this);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so this screen is not finished; a new instance of the
        // parent activity is started on top instead.
        Intent back = NavUtils.getParentActivityIntent(this);
        // Navigate UP to the Activity
        this.startActivity(back);
    }

}
