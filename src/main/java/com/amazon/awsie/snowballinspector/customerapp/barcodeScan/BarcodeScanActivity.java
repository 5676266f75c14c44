package com.amazon.awsie.snowballinspector.customerapp.barcodeScan;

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
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.amazon.awsie.snowballinspector.R;
import com.amazon.awsie.snowballinspector.customerapp.nfcTagScan.ScanNFCActivity;
import com.amazon.awsie.snowballinspector.customerapp.snowballidVerify.VerifySnowballManuallyActivity;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;
import java.lang.reflect.Field;

/**
 *
 * This activity just reads a barcode from the snowball device and compare
 * it with its entered snowball id.
 */

public class BarcodeScanActivity extends AppCompatActivity implements View.OnClickListener {
    // Shared preference keys.
    private static final String BARCODE = "barcode";
    private static final String DEVICE_ID = "deviceid";

    // Private values used across the activity.
    private Button btnBack;
    private Button btnFlash;
    private SurfaceView surfaceview;
    private CameraSource cameraSource;
    private boolean isTorchOn;
    private boolean barcodeDetected;
    private RelativeLayout scannerRelative;
    private Camera camera;
    private SharedPreferences sharedPref;
    /**
     * Called when the activity is first created.
     */

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Calling the super class onCreate of v7 AppcompatActivity
        super.onCreate(savedInstanceState);
        // Setting the content view to activity_scanner_barcode layout
        setContentView(R.layout.activity_scanner_barcode);

        // Initialize the views and the torch state
        surfaceview = findViewById(R.id.surfaceview);
        btnFlash = findViewById(R.id.btnFlash);
        btnBack = findViewById(R.id.btnBack);
        scannerRelative = findViewById(R.id.scannerRelative);
        // The torch state is tracked here; the camera parameters are never read back.
        isTorchOn = false;
        // Set onClicklisteners to the buttons.
        btnFlash.setOnClickListener(this);
        btnBack.setOnClickListener(this);
        //initialize a shared preference
        sharedPref = getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);
        // Run this function so we setup the camera and the detector of barcode.
        setCameraAndDetector();
    }

    /**
     * Handles clicks on the flash and back buttons.
     */
    @Override
    public void onClick(View view) {
        // Toggle the flash light
        if (view == btnFlash) {
            try {
                if (isTorchOn) {
                    turnOffFlashLight();
                    isTorchOn = false;
                } else {
                    turnOnFlashLight();
                    isTorchOn = true;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        if (view == btnBack) {
            // The torch is switched off first so the light does not stay on after leaving, then
            // the camera source is released, as the back key does.
            turnOffFlashLight();
            cameraSource.release();
            Intent upIntent = NavUtils.getParentActivityIntent(this);
            startActivity(upIntent);
        }
    }

    // Swallow NFC tags while this activity is in the foreground.
    @Override
    public void onResume() {
        super.onResume();
        // This is null on devices without NFC; reader mode is then skipped.
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter != null) {
            // In reader mode, NFC-A tags reach this callback instead of other handlers. Here they
            // are dropped, and the platform sounds are muted.
            nfcAdapter.enableReaderMode(this, new NfcAdapter.ReaderCallback() {
                @Override
                public void onTagDiscovered(Tag tag) {
                    Log.i("DETECT", "Drop and DO NOTHING");
                }

            }, NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS, null);
        }
    }

    /**
     * Stop the NFC reader mode
     */

    @Override
    public void onPause() {
        super.onPause();
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter != null) {
            // Reader mode belongs to the foreground; onResume turns it back on.
            nfcAdapter.disableReaderMode(this);
        }
    }

    // onPressBack
    @Override
    public void onBackPressed() {
        // super is not called, so this activity is not finished; the parent is started on top of
        // it.
        Log.d(getClass().toString(), "onBackPressed Called");
        turnOffFlashLight();
        // The torch is turned off first, because turnOffFlashLight reads the camera back out of
        // cameraSource.
        cameraSource.release();
        Intent i = NavUtils.getParentActivityIntent(this);
        startActivity(i);
    }

    /**
     * Function for turning on the flash light
     */

    public void turnOnFlashLight() {
        // Get the camera held by the camera source
        camera = getCamera(cameraSource);
        // If the source holds no camera, nothing changes.
        if (camera != null) {
            try {
                // Below API level 23 the torch and the button icon are left unchanged.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Camera.Parameters parameters = camera.getParameters();
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    camera.setParameters(parameters);
                    btnFlash.setBackground(getDrawable(R.drawable.ic_flash_on_white_24dp));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    // Function for turning off the flash light.
    public void turnOffFlashLight() {
        camera = getCamera(cameraSource);
        if (camera != null) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Camera.Parameters parameters = camera.getParameters();
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    camera.setParameters(parameters);
                    // This method is also called from receiveDetections, off the UI thread, so the
                    // view is only updated on the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                btnFlash.setBackground(getDrawable(R.drawable.ic_flash_off_white_24dp));
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * @param cameraSource the camera source holding the camera
     * @return the camera held by the camera source, or null
     *
     * Reads the camera out of the camera source's private field by reflection
     */
    private static Camera getCamera(@NonNull CameraSource cameraSource) {
        // This looks for a field of type Camera inside CameraSource. If there is none, it returns
        // null.
        Field[] declaredFields = CameraSource.class.getDeclaredFields();
        for (Field field : declaredFields) {
            if (field.getType() == Camera.class) {
                // The field is private, so access must be opened first.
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
                // The search stops at the first Camera-typed field, even when that field is null.
                return null;
            }
        }
        return null;
    }

    /**
     * Sets up the barcode detector and the camera source; the camera is started
     * once the surface has been created.
     */
    private void setCameraAndDetector() {
        // Setup BarcodeDetector detector and CameraSource
        final BarcodeDetector detector = new BarcodeDetector.Builder(this)
                .setBarcodeFormats(Barcode.CODE_128)
                .build();
        // Only CODE_128 barcodes are decoded, using the back camera.
        final CameraSource.Builder camSourceBuilder = new CameraSource.Builder(this, detector)
                .setFacing(CameraSource.CAMERA_FACING_BACK);
        camSourceBuilder.setAutoFocusEnabled(true);
        cameraSource = camSourceBuilder.build();

        // Start the camera preview once the surface exists
        surfaceview.getHolder().addCallback(new SurfaceHolder.Callback() {

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // The permission is only checked and logged here; start is attempted either way.
                int result = ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA);
                if (result != PackageManager.PERMISSION_GRANTED) {
                    Log.e(this.getClass().toString(), "NO PERMISSION");
                }

                try {
                    // The source needs the surface's holder, so it can start only once the surface
                    // exists.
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

        detector.setProcessor(new Detector.Processor<Barcode>() {

            @Override
            public void release() {

            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                final SparseArray<Barcode> barcode = detections.getDetectedItems();
                // Frames without any barcode are ignored. Only the first detected item is
                // examined, and only once: the release posted below runs later, so the frames that
                // still come before it are dropped.
                if (barcode.size() != 0 && !barcodeDetected) {
                    barcodeDetected = true;
                    turnOffFlashLight();
                    if (barcode.valueAt(0).format == Barcode.CODE_128) {
                        Log.d(getClass().toString(), "Read barcode value: " + barcode.valueAt(0).displayValue + ", and format: " + barcode.valueAt(0).format);
                        // parseBarcodeData shows dialogs and starts activities, so it is posted to
                        // the main looper.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                parseBarcodeData(barcode.valueAt(0).displayValue);
                                try {
                                    // The source is released once the barcode is handled, which
                                    // stops further detections.
                                    cameraSource.release();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });

                    } else {
                        Log.d(getClass().toString(), "Read barcode value: " + barcode.valueAt(0).displayValue);
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    cameraSource.release();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                scanBarcodeFailNotify();
                            }
                        });
                    }
                }
            }

        });
    }

    // Accepted device id formats.
    public static final String SNOWBALL_ID_REGEX = "[0-9]{12}";

    /**
     * matches() needs the whole string to fit. Either 12 digits, or 12 lowercase letters or
     * digits, a hyphen, then 6 more.
     */
    public static final String SNOWCONE_ID_REGEX = "[0-9a-z]{12}-[0-9a-z]{6}";
    /**
     * This function should be run within the UI thread.
     */
    private void parseBarcodeData(final String barcodeValue) {

        // Barcode data should be matched with device's string id
        String barcodeValueLow = barcodeValue.toLowerCase();
        // If the barcode does not match our device format
        // we simply prompt the barcode format error.
        boolean matches = barcodeValueLow.matches(SNOWBALL_ID_REGEX) || barcodeValueLow.matches(SNOWCONE_ID_REGEX);
        // Input is lowercased before matching, so upper-case letters are accepted as well.
        if (!matches) {
            Log.d(getClass().toString(), "Barcode lower case is: " + barcodeValueLow);
            scanBarcodeFailNotify();
        }
        // Compare the deviceID with previously entered ID.
        else {
            SharedPreferences sharedPref = getSharedPreferences(getString(R.string.app_name),
                    Context.MODE_PRIVATE);
            // "no id" contains a space, so it can never equal a value that passed the patterns. A
            // missing id always leads to barcodeNotMatch.
            String deviceID = sharedPref.getString(DEVICE_ID, "no id");
            // Store value of it.
            SharedPreferences.Editor editor = sharedPref.edit();
            // The barcode is stored in lower case even when it does not match. commit() writes
            // synchronously.
            editor.putString(BARCODE, barcodeValueLow);
            editor.commit();

            // The stored device id must be lower case to match.
            if (barcodeValueLow.equals(deviceID)) {
                // JUMP into read NFC activity.
                Intent intent = new Intent(this, ScanNFCActivity.class);
                startActivity(intent);
            } else {
                barcodeNotMatch();
            }
        }
    }

    /**
     * This function is called when the scanned barcode
     * does not have the expected format.
     */

    private void scanBarcodeFailNotify() {

        // Alert building...
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.invalidSnowballBarcode)
                .setMessage(R.string.invalidSnowballBarcodeDetail)
                // Try again to start up this activity
                .setPositiveButton(R.string.buttonTryAgain, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Try again relaunches this activity through its own intent; setFlags
                        // replaces any flags it had. The new instance builds a fresh camera
                        // source, since this one was released.
                        Intent intent = getIntent();
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        finish();
                        startActivity(intent);
                    }
                })
                .setCancelable(false);

        // Finish it off
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * This function is called when device code != barcode string
     */
    private void barcodeNotMatch() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Create a Builder to be finished.
        builder.setTitle(R.string.barcodeNotMatch)
                .setMessage(R.string.barcodeNotMatchDetail)
                .setPositiveButton(R.string.buttonTryAgain, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = getIntent();
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        finish();
                        startActivity(intent);
                    }
                })
                .setNegativeButton(R.string.next, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Next opens manual verification and leaves this activity running.
                        Intent intent = new Intent(BarcodeScanActivity.this, VerifySnowballManuallyActivity.class);
                        startActivity(intent);
                    }
                })

                .setCancelable(false);

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
}
