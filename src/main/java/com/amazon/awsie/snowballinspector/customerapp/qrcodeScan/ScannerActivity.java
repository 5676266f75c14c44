/*
 * Scans a job QR code with the back camera, checks its JSON and, when the device id and job id
 * pass, saves them with the job name and NFC key into the app-named SharedPreferences and opens
 * VerifySnowballActivity. onCreate binds the buttons and builds a camera source tied to a QR-only
 * barcode detector; the surface callback starts and stops the source, and the detector's processor
 * handles the first code seen. The processor posts parsing or the fail dialog to the main thread
 * and releases the camera source. The fail dialog and the tips popup then restart the activity,
 * which gives a fresh source and a cleared codeDetected flag. The torch is switched through the
 * camera that getCamera pulls out of the source by reflection.
 */
package com.amazon.awsie.snowballinspector.customerapp.qrcodeScan;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.amazon.awsie.snowballinspector.R;
import com.amazon.awsie.snowballinspector.customerapp.snowballidVerify.VerifySnowballActivity;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;
import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

public class ScannerActivity extends AppCompatActivity implements View.OnClickListener {

    private SurfaceView surfaceview;
    private Button btnQRTips;
    private Button btnFlash;
    private Button btnBack;

    /**
     * Built once per activity instance in setCameraAndDetector and not rebuilt after release,
     * which is why the screens below restart the activity instead.
     */
    private CameraSource cameraSource;

    private RelativeLayout scannerRelative;

    private PopupWindow popupWindow;

    /**
     * Torch state toggled by the flash button; it starts false in onCreate.
     */
    private boolean isTorchOn;
    /**
     * Set on the first detection and never cleared in this class, so only a new activity instance
     * scans again.
     */
    private boolean codeDetected;

    /**
     * Last camera found by getCamera; null when none was found in the source.
     */
    private Camera camera;
    private SharedPreferences sharedPref;

    /**
     * String.matches needs the whole id to match, so "123456789012" passes while a 13-digit id
     * fails.
     */
    public static final String SNOWBALL_ID_REGEX = "[0-9]{12}"; //ordinary Snowball device id pattern
    /**
     * For example "abc123def456-xyz789" passes: twelve lowercase letters or digits, a hyphen, then
     * six more; uppercase letters fail.
     */
    public static final String SNOWCONE_ID_REGEX = "[0-9a-z]{12}-[0-9a-z]{6}"; //Snowcone device id pattern
    /**
     * A job id passes only at exactly this length and, in parseQRData, with the prefix "JID".
     */
    private static final Integer JOB_ID_LENGTH = 39;

    /**
     * JSON keys read from the QR payload; the processor only hands a code to parseQRData when its
     * text starts with the jobId key.
     */
    private static final String jsonKeyJobid = "jobId";
    private static final String jsonKeyNfcKey = "nfcKey";
    private static final String jsonKeyDeviceID = "snowballId";
    private static final String jsonKeyJobname = "jobName";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanner);
        surfaceview = findViewById(R.id.surfaceview);
        btnQRTips = findViewById(R.id.btnQRTips);
        btnFlash = findViewById(R.id.btnFlash);
        btnBack = findViewById(R.id.btnBack);

        scannerRelative = findViewById(R.id.scannerRelative);

        //turn flash off initially
        isTorchOn = false;

        btnQRTips.setOnClickListener(this);
        btnFlash.setOnClickListener(this);
        btnBack.setOnClickListener(this);

        sharedPref = getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);
        // Needs surfaceview already bound, since the surface callback is attached to its holder.
        setCameraAndDetector();
    }

    @Override
    public void onClick(View v) {
        if(v == btnQRTips){
            onButtonShowPopupTips(v);
        }

        if(v == btnFlash){
            try{
                // Picks the helper by the current flag, and the flag then records the new state.
                if(isTorchOn){
                    turnOffFlashLight();
                    isTorchOn = false;
                } else {
                    turnOnFlashLight();
                    isTorchOn = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        if(v == btnBack){
            // This activity is not finished here, so the torch is turned off and the source
            // released before the parent screen starts.
            turnOffFlashLight();
            cameraSource.release();
            // NavUtils returns an intent for the parent activity declared for this activity in the
            // manifest.
            Intent upIntent = NavUtils.getParentActivityIntent(this);
            startActivity(upIntent);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if(nfcAdapter != null){
            // Reader mode sends NFC-A tags to this callback, which only logs, so a tag held near
            // the phone during scanning does not go through the usual tag dispatch; platform
            // sounds are off too.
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
            // Reader mode is tied to the resumed activity, so it is turned off in every onPause to
            // pair with onResume.
            nfcAdapter.disableReaderMode(this);
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so back never finishes this activity by the default
        // path.
        Log.d("SCANNER", "onBackPressed Called");

        // Dismissing the tips popup releases the camera source and restarts this activity without
        // animation. onCreate then builds a new camera source.
        if(popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
            cameraSource.release();
            final Intent intent = getIntent();
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            finish();
            startActivity(intent);

        } else {
            // Same leaving steps as the back button in onClick.
            turnOffFlashLight();
            cameraSource.release();
            Intent upIntent = NavUtils.getParentActivityIntent(this);
            startActivity(upIntent);
        }
    }

    /**
     * Sets FLASH_MODE_TORCH on the camera taken from the source and shows the flash-on icon; below
     * API level M, or when no camera is found, nothing changes.
     */
    public void turnOnFlashLight(){
        camera = getCamera(cameraSource);
        if(camera!=null) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Camera.Parameters parameter = camera.getParameters();
                    parameter.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    camera.setParameters(parameter);

                    btnFlash.setBackground(getDrawable(R.drawable.ic_flash_on_white_24dp));

                } else {
                    // do nothing
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Sets FLASH_MODE_OFF and shows the flash-off icon; it is also called from the detector's
     * processor, so the icon change goes through runOnUiThread.
     */
    public void turnOffFlashLight(){
        camera = getCamera(cameraSource);
        if(camera!=null) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Camera.Parameters parameter = camera.getParameters();
                    parameter.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    camera.setParameters(parameter);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                btnFlash.setBackground(getDrawable(R.drawable.ic_flash_off_white_24dp));

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                } else {
                    // do nothing
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * This method tries to retrieve the Android Camera from a Google Mobile Vision CameraSource
     * by using reflection on its private fields.
     */
    private static Camera getCamera(@NonNull CameraSource cameraSource) {
        Field[] declaredFields = CameraSource.class.getDeclaredFields();

        // Takes the first field of type Camera; the break stops the search there, so a null value
        // in that field gives null rather than trying other fields.
        for (Field field : declaredFields) {
            if (field.getType() == Camera.class) {
                // setAccessible lets field.get read a private field; an IllegalAccessException is
                // printed and also ends the search with null.
                field.setAccessible(true);
                Camera camera = null;
                try {
                    camera = (Camera) field.get(cameraSource);
                    if (camera != null) {
                        return camera;
                    }
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                break;
            }
        }

        return null;
    }

    private void setCameraAndDetector(){
        // Only QR codes are decoded, so other barcode formats never reach the processor.
        BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(this)
                .setBarcodeFormats(Barcode.QR_CODE)
                .build();

        CameraSource.Builder cameraSourceBuilder = new CameraSource.Builder(this, barcodeDetector)
                .setFacing(CameraSource.CAMERA_FACING_BACK)
                .setRequestedPreviewSize(640, 480);
        cameraSourceBuilder.setAutoFocusEnabled(true);
        cameraSource = cameraSourceBuilder.build();


        surfaceview.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // A missing camera permission is only logged; start is still tried, and an
                // IOException from it is printed.
                if (ActivityCompat.checkSelfPermission(getApplicationContext(),
                        Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED) {
                    Log.e("Scanner", "NO PERMISSION");
                }
                try {
                    cameraSource.start(holder);
                } catch (IOException ie) {
                    ie.printStackTrace();
                }
            }
            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }
            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // The camera is closed while the screen is away; surfaceCreated starts it again.
                cameraSource.stop();
            }
        });

        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {

            }
            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                final SparseArray<Barcode> qrCode = detections.getDetectedItems();
                // Only the first detected code is used: the release posted below runs later, so
                // the frames that still come before it are dropped. The torch is turned off on the
                // detection, before the content is checked.
                if (qrCode.size() != 0 && !codeDetected) {
                    codeDetected = true;
                    turnOffFlashLight();

                    // Only a payload whose text begins with {"jobId": is parsed; for example a
                    // code holding a plain URL goes to the else branch and the fail dialog.
                    if(qrCode.valueAt(0).displayValue.startsWith("{\"jobId\":")) {
                        // the payload carries the NFC key, so it is not logged
                        Log.i("Scanner", "Job QR code detected");
                        // Detections arrive off the main thread, so parsing, which may start an
                        // activity or show a dialog, is posted to the main looper.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                parseQRData(qrCode.valueAt(0).displayValue);
                                try {
                                    // Released after parseQRData has run; any exception from
                                    // release is printed.
                                    cameraSource.release();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } else {
                        Log.i("Scanner", qrCode.valueAt(0).displayValue);
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    cameraSource.release();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // The dialog comes after release, so its buttons work with a
                                // released source and restart the activity to get a new one.
                                scanQRFailNotify();
                            }
                        });
                    }
                }


            }
        });

    }

    /**
     * Inflates the tips layout into a full-screen popup centred over v; the false argument makes
     * the popup not focusable.
     */
    private void onButtonShowPopupTips(View v) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        View mainPopupView = inflater.inflate(R.layout.popup_qrscan_tip, null);
        RelativeLayout relativeLayout = mainPopupView.findViewById(R.id.popupqrRelative);

        // A tap anywhere on the popup's root layout dismisses it.
        relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                // The tips popup can be opened from the fail dialog after the camera source was
                // released, or from the tips button while it runs, so it is released here.
                // Restarting the activity rebuilds it.
                cameraSource.release();
                final Intent intent = getIntent();
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                finish();
                startActivity(intent);
            }
        });

        // Kept in a field so onBackPressed can tell whether the popup is showing.
        popupWindow = new PopupWindow(
                mainPopupView,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                false
        );
        popupWindow.setAnimationStyle(R.style.PopupWindowAnimation);
        popupWindow.showAtLocation(v, Gravity.CENTER, 0, 0);
    }

    private void scanQRFailNotify() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        // Try again restarts the activity without animation; the other button opens the tips popup
        // over scannerRelative. With setCancelable(false), back or a tap outside cannot dismiss
        // the dialog, so one of the two buttons must be chosen.
        AlertDialog dialog = alertDialogBuilder.setTitle(R.string.invalidSnowballQrCode).setMessage(R.string.invalidSnowballDetail).setPositiveButton(R.string.buttonTryAgain,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = getIntent();
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        finish();
                        startActivity(intent);
                    }
                })
                .setNegativeButton(R.string.invalidbtn1,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        onButtonShowPopupTips(scannerRelative);
                    }
                }).setCancelable(false).create();
        dialog.show();
    }

    /**
     * Reads the device and job ids, checks them, and on success writes five values and opens
     * VerifySnowballActivity; every failure path, including a missing key, shows the fail dialog.
     */
    private void parseQRData(String data) {
        Log.i("Scanner", "---- Parsing the data right now ----");
        try {
            JSONObject jsonObject = new JSONObject(data);

            // getString throws JSONException when a key is missing, which lands in the catch
            // below.
            String deviceID = jsonObject.getString(jsonKeyDeviceID);
            String jobID = jsonObject.getString(jsonKeyJobid);

            // The device id must fit one of the two patterns and the job id must be exactly 39
            // characters; for example "JID" followed by 36 more characters passes this test and
            // the next.
            if((deviceID.matches(SNOWBALL_ID_REGEX) || deviceID.matches(SNOWCONE_ID_REGEX)) && (jobID.length()==JOB_ID_LENGTH)) {
                if (jobID.startsWith("JID")) {
                    SharedPreferences.Editor editor = sharedPref.edit();
                    // The device type follows which pattern matched; ValidateNFCDoneActivity reads
                    // it to choose its Snowcone layout.
                    if(deviceID.matches(SNOWBALL_ID_REGEX)) {
                        editor.putString("devicetype", "Snowball");
                    } else {
                        editor.putString("devicetype", "Snowcone");
                    }
                    editor.putString("deviceid", deviceID);
                    editor.putString("jobid", jobID);
                    // jobName and nfcKey are read only here; if either is missing, the
                    // JSONException comes before commit, so none of these edits are saved.
                    editor.putString("jobname", jsonObject.getString(jsonKeyJobname));
                    editor.putString("nfckey", jsonObject.getString(jsonKeyNfcKey));
                    // commit writes synchronously, so the values are stored before the next
                    // activity starts and reads them.
                    editor.commit();

                    // The NFC key is left out of this log line.
                    Log.i("Scanner", "deviceid: " + deviceID + ",  jobid: " + jobID);


                    Intent validatePageIntent = new Intent(this, VerifySnowballActivity.class);
                    startActivity(validatePageIntent);

                } else {
                    scanQRFailNotify();
                }
            } else {
                // When both print false the device id failed; when either prints true the job id
                // length did.
                Log.d("Scanner", "Device ID match Snowball?: " + deviceID.matches(SNOWBALL_ID_REGEX)
                + ", Device ID match Snowcone?:" + deviceID.matches(SNOWCONE_ID_REGEX));
                scanQRFailNotify();
            }

        } catch (JSONException e) {
            Log.i("Scanner", "JSON PARSING ERROR: ",e);
            scanQRFailNotify();
        }
    }


}
