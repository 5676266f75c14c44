/*
 * Runs the scan-and-validate screen for a device's NFC tags, read one at a time until the device
 * type's tag count is reached. onCreate loads the device ID, device type, job ID and a Base64 key
 * from shared preferences, builds the two fragments and registers with the NFC library. When a tag
 * intent arrives while inScanMode is set, the tag is authenticated with the key and its NDEF
 * message is read twice. It is accepted only if the two reads differ, the second counter is
 * higher, both CMACs check out and the content equals the SHA-256 of the job ID. Dialogs and
 * popups clear inScanMode while shown and restore it on dismissal, so no tag is processed behind
 * them.
 */
package com.amazon.awsie.snowballinspector.customerapp.nfcTagScan;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amazon.awsie.snowballinspector.R;
import com.amazon.awsie.snowballinspector.customerapp.exceptions.NFCTaskNonRetriableException;
import com.amazon.awsie.snowballinspector.customerapp.mainView.URLSpanNoUnderline;
import com.amazon.awsie.snowballinspector.customerapp.mainView.ValidatorInfoActivity;
import com.amazon.awsie.snowballinspector.customerapp.nfcValidationDone.ValidateNFCDoneActivity;
import com.amazon.awsie.snowballinspector.customerapp.util.Config;
import com.amazon.awsie.snowballinspector.customerapp.util.NFCUtil;
import com.amazon.awsie.snowballinspector.customerapp.util.SecureDynamicMessage;
import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.NxpNfcLib;
import com.ralvelor.nfclib.desfire.DESFireFactory;
import com.ralvelor.nfclib.desfire.INTag413DNA;
import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.ndef.NdefMessageWrapper;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScanNFCActivity extends AppCompatActivity implements ScanNFCConfirmFragment.OnNfcConfirmClickListener,
        ScanNFCProcessFragment.OnNfcProcessListener,
        ScanNFCConfirmFragment.OnNfcInstructionClickListener,
        ScanNFCConfirmFragment.OnTagNotDetectClickListener {

    /**
     * Assigned only when the confirm button is pressed; no other method here reads it.
     */
    private NfcAdapter nfc = null;
    private AlertDialog detectDialog;
    /**
     * Gate for tag processing in onNewIntent: set by the scan dialog and by popup dismissals,
     * cleared by Cancel, every popup and the duplicate and invalid dialogs.
     */
    private boolean inScanMode = false;
    /**
     * Set by invalidTagOnUIThread; while it is true, leaving the support popup (back key or tap)
     * reopens the invalid-tag popup instead of resuming scanning.
     */
    private boolean invalidTagDetected = false;
    private ScanNFCProcessFragment fragScanNFCProcess;
    /**
     * Count of tags accepted so far, which is also the zero-based index passed to the process
     * fragment for the next accepted tag; it only grows while below totalTags.
     */
    private int currentNFCIndex = 0;
    private int totalTags;
    private String deviceID;
    private String deviceType;
    private String jobID;
    /**
     * Shared by doMutualAuth for authentication and by validatingResult for checking both CMACs.
     */
    private byte[] nfcKey;
    private Vibrator vibrator;
    private PopupWindow popupWindowTagNotDetect;
    private PopupWindow popupWindowTagInvalid;
    private PopupWindow popupWindowInstruction, popupWindowAws;
    private RelativeLayout scanNfcRelativeLayout;
    /**
     * Set of UIDs whose two reads finished; the Boolean is always true and only key presence is
     * tested. A UID is stored before validatingResult runs, so rescanning that tag after it failed
     * validation shows the already-scanned dialog.
     */
    private Map<String, Boolean> uidCheck = new HashMap<>();
    /**
     * Slot 0 holds the first read of the current tag and slot 1 the second; after an accepted tag
     * it is replaced with a fresh two-slot array.
     */
    private SecureDynamicMessage[] twoTimesValidation;
    /**
     * Activity titles indexed by currentNFCIndex; the title is only changed after an accepted tag,
     * and only when the new index is still inside this eight-entry list.
     */
    private List<Integer> listNfcTitle = new ArrayList<>(Arrays.asList(
            R.string.scanNFCTitle,
            R.string.scanNFCTitle2,
            R.string.scanNFCTitle3,
            R.string.scanNFCTitle4,
            R.string.scanNFCTitle5,
            R.string.scanNFCTitle6,
            R.string.scanNFCTitle7,
            R.string.scanNFCTitle8
    ));
    private NxpNfcLib libInstance = null;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("NFC", "---- onCreate called ---- ");
        setContentView(R.layout.activity_scan_nfc);

        scanNfcRelativeLayout = findViewById(R.id.scanNfcRelativeLayout);
        detectDialog = new AlertDialog.Builder(this).create();

        twoTimesValidation = new SecureDynamicMessage[2];

        SharedPreferences pref =
                getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE);
        deviceID = pref.getString("deviceid", "no id");
        deviceType = pref.getString("devicetype", "Snowball");
        jobID = pref.getString("jobid", "no id");
        // The key is stored as Base64 text and kept here as raw bytes for the tag library and the
        // CMAC helper.
        nfcKey = Base64.decode(pref.getString("nfckey", "no key"), Base64.DEFAULT);

        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // Only the exact string "Snowball" selects the Snowball count; any other stored type,
        // including "Snowcone", gets the Snowcone count.
        totalTags = deviceType.equals("Snowball") ? Config.SNOWBALL_TAG_NUMBER : Config.SNOWCONE_TAG_NUMBER;
        Log.d(getClass().toString(), "deviceType is: " + deviceType + ", totalTags: " + totalTags);

        // Must follow the preference reads, because initFragment copies totalTags and deviceType
        // into the process fragment's arguments.
        initFragment();
        // Sets libInstance, which onResume dereferences; onCreate always precedes onResume, so it
        // is assigned by then.
        initializeNXPLibrary();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Foreground dispatch delivers discovered tags to onNewIntent only while this activity is
        // in front; onPause stops it again.
        libInstance.startForeGroundDispatch();
    }

    @Override
    public void onPause() {
        super.onPause();
        libInstance.stopForeGroundDispatch();
    }

    @Override
    public void onBackPressed() {
        // Popups are checked in a fixed order (support, instruction, tag-not-detected) and only
        // the first showing one is closed; with none showing, the activity starts its parent
        // activity's intent.
        Log.d("NFC", "onBackPressed Called");
        if (popupWindowAws != null && popupWindowAws.isShowing()) {
            // A support popup opened from the invalid-tag flow leads back to the invalid-tag
            // popup, matching the tap handler in onButtonShowPopupAwsSupport.
            if (invalidTagDetected) {
                popupWindowAws.dismiss();
                throwTagNotValidPopupWindow(scanNfcRelativeLayout);
            } else {
                inScanMode = true;
                popupWindowAws.dismiss();
            }
        } else if (popupWindowInstruction != null && popupWindowInstruction.isShowing()) {
            inScanMode = true;
            popupWindowInstruction.dismiss();
        } else if (popupWindowTagNotDetect != null && popupWindowTagNotDetect.isShowing()) {
            inScanMode = true;
            popupWindowTagNotDetect.dismiss();
        } else {
            Intent upIntent = NavUtils.getParentActivityIntent(this);
            startActivity(upIntent);
        }
    }

    /**
     * Adds the confirm and process fragments in one transaction and makes this activity their
     * listener for button clicks and the final done event.
     */
    private void initFragment() {
        Bundle bundle = new Bundle();
        bundle.putInt("totalTags", totalTags);
        bundle.putString("deviceType", deviceType);
        Log.d(getClass().toString(), "Bundle  deviceType is: " + bundle.getString("deviceType") +
                ", totalTags: " + bundle.getInt("totalTags"));

        FragmentManager fragManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragManager.beginTransaction();
        ScanNFCConfirmFragment fragScanNFCConfirm = new ScanNFCConfirmFragment();
        fragScanNFCProcess = new ScanNFCProcessFragment();

        transaction.add(R.id.fragScanNFCConfirm, fragScanNFCConfirm);
        transaction.add(R.id.fragScanNFCProcess, fragScanNFCProcess);
        // Arguments are attached before commit, so the process fragment has totalTags and
        // deviceType once it is created.
        fragScanNFCProcess.setArguments(bundle);
        transaction.commit();
        fragScanNFCConfirm.setOnNFCConfirmClicListener(this);
        fragScanNFCConfirm.setOnNFCInstructionClickListener(this);
        fragScanNFCConfirm.setOnTagNotDetectClickListener(this);
        fragScanNFCProcess.setOnNFCProcessListener(this);
    }

    @Override
    public void btnNFCConfirmClick(View v) throws RuntimeException{

        nfc = NfcAdapter.getDefaultAdapter(this);

        if (!nfc.isEnabled()) {
            deviceNotEnableNfcDialog();
        } else {
            nfcScanBeginMessage();
        }
    }

    @Override
    public void btnNFCInstructionClick(View v){
        onButtonShowPopupInstruction(v);
    }

    @Override
    public void tagNotDetectClick(View v) {
        onButtonShowPopupTagNotDetect(v);
    }

    @Override
    public void nfcDetectedDone(){
        startActivity(new Intent(this, ValidateNFCDoneActivity.class));
    }

    private void initializeNXPLibrary() {
        libInstance = NxpNfcLib.getInstance();
        // A registration failure is only shown as a toast; libInstance stays assigned and later
        // calls still use it.
        try {
            libInstance.registerActivity(this, "YOUR_NXP_LIBRARY_KEY");
        } catch (NxpNfcLibException ex) {
            Toast.makeText(this, ex.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The card-type check throws and catches inside this method, so a wrong tag type only produces
     * a toast; a tag object is returned in every case and errors show up in the calls made on it.
     */
    private INTag413DNA getTag413Instance(Intent intent) {
        try {
            CardType cardType = libInstance.getCardType(intent);
            if(cardType != CardType.NTag413DNA){
                throw new NxpNfcLibException("Unsupported tag Type, only Ntag413DNA is supported");
            }
        } catch (NxpNfcLibException ex) {
            Toast.makeText(this, ex.getMessage(), Toast.LENGTH_SHORT).show();
        }
        return DESFireFactory.getInstance().getNTag413DNA(libInstance.getCustomModules());
    }

    private void nfcScanBeginMessage() {
        // Arms scanning and shows the reusable detect dialog; it cannot be dismissed by tapping
        // outside, so Cancel is the only way to close it and clear inScanMode.
        inScanMode = true;
        detectDialog.setTitle(R.string.dialogNFCTitle);
        detectDialog.setMessage(getString(R.string.dialogNFCMessage));
        detectDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.buttonCancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                inScanMode = false;
                dialog.dismiss();
            }
        });
        detectDialog.setCancelable(false);
        detectDialog.show();
    }

    @Override
    protected void onNewIntent(Intent intent) {

        // The tag object is built before the action and inScanMode checks, so a toast for a wrong
        // tag type can appear even when scanning is off.
        INTag413DNA ntag413DNA = getTag413Instance(intent);

        Log.d(getClass().toString(), intent.getAction().toString());

        if(NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction()) ||
                NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction()) ||
                NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction())){

            Log.i(getClass().toString(), "intent discovery nfc");

            // Tags that arrive while a popup or dialog has cleared inScanMode are ignored.
            if(inScanMode){
                Log.i(getClass().toString(), "Start Validation.");
                startValidationProcess(ntag413DNA);
            }
        }
        super.onNewIntent(intent);
    }

    private void startValidationProcess(INTag413DNA ntag413DNA)
    {
        // Authentication must come first; doCmacValidation reads the NDEF file in the same
        // session.
        try {
            doMutualAuth(ntag413DNA);
            doCmacValidation(ntag413DNA);
        } catch (Exception e){
            Log.e(getClass().toString(), "validating Ntag413Card: ", e);
            // Only these three failures count as an invalid tag; any other exception is just
            // logged, leaving inScanMode and the detect dialog as they were so the user can hold
            // the tag again.
            if(e instanceof SecurityException ||
               e instanceof NFCTaskNonRetriableException ||
               e instanceof InvalidResponseLengthException) {
                invalidTagOnUIThread(scanNfcRelativeLayout);
            }
        }
    }

    private void selectNDEFApplication(INTag413DNA ntag413DNA){
        // Selects the application named by Config.DF, then the NDEF file, whose ID bytes are
        // reversed before the call; both reads and authentication depend on this selection.
        ntag413DNA.select((byte) 4, false, Config.DF);
        ntag413DNA.select((byte) 0, false, CustomModules.getUtility().reverseBytes(Config.FILE_NDEF_ID));
    }

    private void doMutualAuth(INTag413DNA ntag413DNA) {
        selectNDEFApplication(ntag413DNA);
        // Authenticates with the key at Config.DERIVATION_KEY_INDEX using nfcKey; a failure throws
        // into startValidationProcess, and nothing below runs.
        ntag413DNA.authenticateFirst(Config.DERIVATION_KEY_INDEX,
                NFCUtil.convertByteArrayToKeyData(nfcKey),
                new byte[]{});
        Log.i("NFC", "Authentication Successful with Current Key. Mutual Auth succeed\n");
    }

    private void doCmacValidation(INTag413DNA ntag413DNA) throws RuntimeException, IOException, NoSuchAlgorithmException{

        Log.i("NFC", "---jobid: " + jobID);
        NdefMessageWrapper rcvdMessageWrapper;
        byte[] fileData = null;
        byte[] messageLength;
        int mLength = 0;
        SecureDynamicMessage detectedTag;

        // Reselected after authentication so the reads below start from the NDEF file.
        selectNDEFApplication(ntag413DNA);

        // An NDEF file starts with a two-byte message length, so it is read first and the message
        // itself starts at offset 2; a length of 81 reads bytes 2 through 82.
        messageLength = ntag413DNA.readData(Config.NDEF_FILE_INDEX, 0, 2); //get NDEF message length
        Log.d(getClass().toString(), Arrays.toString(messageLength));
        mLength = NFCUtil.conver2BytesArrayToInt(messageLength);
        Log.d(getClass().toString(), "length" + mLength);

        fileData = ntag413DNA.readData(Config.NDEF_FILE_INDEX, 2, mLength);
        Log.d(getClass().toString(), Arrays.toString(fileData));
        rcvdMessageWrapper = new NdefMessageWrapper(fileData);
        Log.d(getClass().toString(), rcvdMessageWrapper.getRecords()[0].toUri().toString());
        // Only the first NDEF record is used; its URI is parsed into a SecureDynamicMessage that
        // supplies the UID, counter, content and CMAC.
        detectedTag = new SecureDynamicMessage(rcvdMessageWrapper.getRecords()[0].toUri().toString());

        twoTimesValidation[0] = detectedTag;
        // Gives 200 ms of haptic feedback once the first read succeeds, before the duplicate
        // check.
        vibrator.vibrate(200);

        String uid = detectedTag.getUid();
        // A UID already in uidCheck skips the second read and shows the already-scanned dialog
        // instead.
        if(!uidCheck.containsKey(uid)) {

            selectNDEFApplication(ntag413DNA);
            // The second read reuses mLength from the first. validatingResult rejects a tag whose
            // second payload equals the first or whose counter did not rise, so a message that
            // never changes cannot pass.
            fileData = ntag413DNA.readData(Config.NDEF_FILE_INDEX, 2, mLength);
            Log.d(getClass().toString(), Arrays.toString(fileData));
            rcvdMessageWrapper = new NdefMessageWrapper(fileData);
            Log.d(getClass().toString(), rcvdMessageWrapper.getRecords()[0].toUri().toString());
            detectedTag = new SecureDynamicMessage(rcvdMessageWrapper.getRecords()[0].toUri().toString());
            twoTimesValidation[1] = detectedTag;
            // Recorded before the result is known; acceptance or rejection happens afterwards in
            // validatingResult.
            uidCheck.put(uid, true);
            // The detect dialog is closed on both branches before the UI result appears.
            detectDialog.dismiss();
            validatedTagOnUIThread(scanNfcRelativeLayout);
        } else {
            detectDialog.dismiss();
            uidSameOnUIThread();
        }
    }

    /**
     * onNewIntent already runs on the UI thread, so runOnUiThread runs this at once; the catch
     * stops the RuntimeException from validatingResult from ending the app, and it is only
     * printed.
     */
    private void validatedTagOnUIThread(View v) throws RuntimeException {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    validatingResult(v);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void validatingResult(View v) throws RuntimeException, IOException, NoSuchAlgorithmException {
        Log.i("NFC", "---jobid: " + jobID);

        // Rejects when both reads carry the same payload or the counter did not go up. For
        // example, counters "0000A" then "0000B" (10, then 11) continue, but "0000A" twice (10 <=
        // 10) is invalid.
        if (twoTimesValidation[0].getNdefPayLoadInString().equals(twoTimesValidation[1].getNdefPayLoadInString()) ||
            NFCUtil.convertHexStringToLong(twoTimesValidation[1].getCtr()) <= NFCUtil.convertHexStringToLong(twoTimesValidation[0].getCtr())) {
            invalidTagOnUIThread(v);
        } else if (twoTimesValidation[0].validateCMAC(nfcKey) && twoTimesValidation[1].validateCMAC(nfcKey)) {
            // The tag's content must equal the SHA-256 of the job ID from preferences, which ties
            // the tag to this job.
            if (NFCUtil.getSHA256(jobID).equals(twoTimesValidation[0].getContent())) {
                Log.i("NFC", "content: " + twoTimesValidation[0].getContent() + "  |||  sha256: " + NFCUtil.getSHA256(jobID));

                twoTimesValidation = new SecureDynamicMessage[2];
                // Once totalTags tags have been accepted, further valid tags change neither the
                // fragment nor the title.
                if(currentNFCIndex < totalTags){
                    Log.d(getClass().toString(), "current index: " + currentNFCIndex + ", total tag:" + totalTags);
                    // The fragment gets the index before the increment, so the first accepted tag
                    // reports 0; the title then moves to the next tag's entry.
                    fragScanNFCProcess.refreshAfterNFCDetected(currentNFCIndex);
                    currentNFCIndex++;
                    // the last tag has no following title
                    if (currentNFCIndex < listNfcTitle.size()) {
                        setTitle(listNfcTitle.get(currentNFCIndex));
                    }
                }

            } else {
                Log.i("NFC", "content: " + twoTimesValidation[0].getContent() + "  |||  sha256: " + NFCUtil.getSHA256(jobID));
                invalidTagOnUIThread(v);
                // By this point the invalid-tag popup is already on screen; the exception is
                // caught and printed by validatedTagOnUIThread.
                throw new RuntimeException("CMAC doesn't match");
            }
        } else {
            invalidTagOnUIThread(v);
        }
    }

    private void invalidTagOnUIThread(View v) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                vibrator.vibrate(200);
                // The flag is set before the popup opens, so the support popup's back and tap
                // handlers can send the user back to it.
                invalidTagDetected = true;
                throwTagNotValidPopupWindow(v);
            }
        });
    }

    private void uidSameOnUIThread() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The dialog clears inScanMode itself, and only its Try Again button sets it
                // again.
                alreadyDetectTagDialog();
            }
        });
    }


    /**
     * Msg: show alert dialog when device doesn't enable nfc
     *
     */
    private void deviceNotEnableNfcDialog(){

        AlertDialog.Builder builder = new AlertDialog.Builder(ScanNFCActivity.this);

        builder.setTitle(R.string.needEnableNfcTitle)
                .setMessage(R.string.needEnableNfcDetail)
                .setPositiveButton(R.string.buttonSettings, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Settings.ACTION_NFC_SETTINGS exists from API 16 (JELLY_BEAN) on, so
                        // older releases open the wireless settings screen instead.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            Intent intent = new Intent(Settings.ACTION_NFC_SETTINGS);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                            startActivity(intent);
                        }
                    }
                })
                .setNegativeButton(R.string.buttonCancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setCancelable(false);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Msg: show alert dialog when a tag is already scanned
     *
     */
    private void alreadyDetectTagDialog(){

        inScanMode = false;

        new AlertDialog.Builder(ScanNFCActivity.this)
                .setTitle(R.string.tagAlreadyScanTitle)
                .setMessage(R.string.tagAlreadyScanMess)
                .setNegativeButton(R.string.buttonTryAgain, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        inScanMode = true;
                        dialog.dismiss();
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Msg: showPopupTagNotDetect
     *
     */
    private void onButtonShowPopupTagNotDetect(View view) {

        // Scanning pauses while this popup is up; tapping the background or Scan Again resumes it,
        // while the instruction and support links hand control to popups that manage the flag
        // themselves.
        inScanMode = false;
        // inflate the layout of the popup window
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.popup_tag_notdetect, null);

        RelativeLayout relativeLayout = popupView.findViewById(R.id.popTagRelative);

        TextView tvTagDetail = popupView.findViewById(R.id.txtTag2detail2);
        TextView tvScanAgain = popupView.findViewById(R.id.btnScanAgain);
        TextView tvInstruction = popupView.findViewById(R.id.btnPopnfcInstruction);

        Spannable content1;

        content1 = new SpannableString(getString(R.string.tag2_detail2));
        // The first sentence is black and the second is link blue; the whole text view acts as one
        // link that opens the support popup.
        content1.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.black)), 0 , content1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        tvTagDetail.setText(content1);
        tvTagDetail.append(" ");

        content1 = new SpannableString(getString(R.string.tag2_detail3));
        content1.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.linkblue)), 0 , content1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        tvTagDetail.append(content1);

        relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inScanMode = true;
                popupWindowTagNotDetect.dismiss();
            }
        });

        tvScanAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inScanMode = true;
                popupWindowTagNotDetect.dismiss();
            }
        });

        tvInstruction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindowTagNotDetect.dismiss();
                onButtonShowPopupInstruction(v);
            }
        });

        tvTagDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindowTagNotDetect.dismiss();
                onButtonShowPopupAwsSupport(v);
            }
        });

        // create the popup window
        int width = LinearLayout.LayoutParams.MATCH_PARENT;
        int height = LinearLayout.LayoutParams.MATCH_PARENT;
        // A popup that is not focusable lets the back key reach onBackPressed, which closes this
        // popup and resumes scanning.
        boolean focusable = false;
        popupWindowTagNotDetect = new PopupWindow(popupView, width, height, focusable);
        popupWindowTagNotDetect.setAnimationStyle(R.style.PopupWindowAnimation);
        // show the popup window
        popupWindowTagNotDetect.showAtLocation(view, Gravity.CENTER, 0, 0);

    }

    /**
     * Msg: showPopupAWSSupport
     *
     */
    private void onButtonShowPopupAwsSupport(View view) {
        // Clears scanning; the tap handler and onBackPressed decide whether to resume scanning or
        // go back to the invalid-tag popup.
        inScanMode = false;

        // inflate the layout of the popup window
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        View popupView = inflater.inflate(R.layout.popup_aws_support, null);
        RelativeLayout relativeLayout = popupView.findViewById(R.id.popawsRelative);

        TextView tvInfo1 = popupView.findViewById(R.id.txtAwsSupport1detail2);
        TextView tvInfo2 = popupView.findViewById(R.id.txtAwsSupport2detail);

        // Each support text view is handled only when the layout has it, making its links
        // clickable with the default underline removed.
        if (tvInfo1 != null) {
            tvInfo1.setMovementMethod(LinkMovementMethod.getInstance());
            stripUnderlines(tvInfo1);
        }

        if (tvInfo2 != null) {
            tvInfo2.setMovementMethod(LinkMovementMethod.getInstance());
            stripUnderlines(tvInfo2);
        }

         relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (invalidTagDetected) {
                    popupWindowAws.dismiss();
                    throwTagNotValidPopupWindow(v);
                } else {
                    inScanMode = true;
                    popupWindowAws.dismiss();
                }
            }
         });

        // create the popup window
        int width = LinearLayout.LayoutParams.MATCH_PARENT;
        int height = LinearLayout.LayoutParams.MATCH_PARENT;
        boolean focusable = false;
        popupWindowAws = new PopupWindow(popupView, width, height, focusable);


        popupWindowAws.setAnimationStyle(R.style.PopupWindowAnimation);
        // show the popup window
        popupWindowAws.showAtLocation(view, Gravity.CENTER, 0, 0);
    }

    /**
     * Msg: showPopupInstruction
     *
     */
    private void onButtonShowPopupInstruction(View view) {

        // Scanning pauses while the instructions show and resumes when the user taps anywhere on
        // the popup.
        inScanMode = false;
        // inflate the layout of the popup window
        LayoutInflater inflater = (LayoutInflater) this
                .getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.popup_nfc_instruction, null);

        RelativeLayout relativeLayout = popupView.findViewById(R.id.popinstructionRelative);

        relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inScanMode = true;
                popupWindowInstruction.dismiss();
            }
        });

        // create the popup window
        int width = LinearLayout.LayoutParams.MATCH_PARENT;
        int height = LinearLayout.LayoutParams.MATCH_PARENT;
        boolean focusable = false;
        popupWindowInstruction = new PopupWindow(popupView, width, height, focusable);


        popupWindowInstruction.setAnimationStyle(R.style.PopupWindowAnimation);
        // show the popup window
        popupWindowInstruction.showAtLocation(view, Gravity.CENTER, 0, 0);

    }


    /**
     * Msg: show alert dialog and go back to start again when device detect invalid tag
     *
     */
    private void throwTagNotValidPopupWindow(View view){

        // Turns scanning off and closes the detect dialog; from here the user can only start over
        // or open the support popup, so scanning does not resume from this popup.
        inScanMode = false;
        detectDialog.dismiss();
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        View popupView = inflater.inflate(R.layout.popup_tag_invalid, null);

        Button btnStartOver = popupView.findViewById(R.id.btnStartOver);
        Button btnAwsSupport = popupView.findViewById(R.id.btnAwsSupport);


        TextView txtInvalidDeviceId = popupView.findViewById(R.id.txtInvalidDeviceId);
        TextView txtInvalidDeviceIdInfo = popupView.findViewById(R.id.txtInvalidDeviceIdInfo);
        TextView tvInvalideDetail = popupView.findViewById(R.id.txtTagInvalidDetail);

        // For "Snowcone" devices the ID caption and first detail sentence use the Snowcone
        // strings; every other type keeps the default text.
        if(deviceType.equals("Snowcone")) {
            txtInvalidDeviceIdInfo.setText(R.string.snowconeidinfo);
        }

        Spannable content1;
        if(deviceType.equals("Snowcone")) {
            content1 = new SpannableString(getString(R.string.tagSnowconeInvalid1_detail));
        } else {
            content1 = new SpannableString(getString(R.string.tagInvalid1_detail));
        }
        // Builds the detail from black, link-blue and black sentences joined by single spaces;
        // tapping anywhere on it opens the support popup.
        content1.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.black)), 0 , content1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvInvalideDetail.setText(content1);
        tvInvalideDetail.append(" ");

        content1 = new SpannableString(getString(R.string.tagInvalid1_detail2));
        content1.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.linkblue)), 0 , content1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        tvInvalideDetail.append(content1);
        tvInvalideDetail.append(" ");

        content1 = new SpannableString(getString(R.string.tagInvalid1_detail3));
        content1.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.black)), 0 , content1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvInvalideDetail.append(content1);

        txtInvalidDeviceId.setText(deviceID);
        btnStartOver.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(ScanNFCActivity.this, ValidatorInfoActivity.class);
                // REORDER_TO_FRONT brings a running ValidatorInfoActivity instance forward instead
                // of stacking a new copy on top.
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                popupWindowTagInvalid.dismiss();
            }
        });

        btnAwsSupport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindowTagInvalid.dismiss();
                onButtonShowPopupAwsSupport(v);
            }
        });

        tvInvalideDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindowTagInvalid.dismiss();
                onButtonShowPopupAwsSupport(v);
            }
        });

        // create the popup window
        int width = LinearLayout.LayoutParams.MATCH_PARENT;
        int height = LinearLayout.LayoutParams.MATCH_PARENT;
        boolean focusable = false;
        popupWindowTagInvalid = new PopupWindow(popupView, width, height, focusable);

        popupWindowTagInvalid.setAnimationStyle(R.style.PopupWindowAnimation);
        // show the popup window
        popupWindowTagInvalid.showAtLocation(view, Gravity.CENTER, 0, 0);

    }

    /**
     * Swaps each URLSpan already in the text for a URLSpanNoUnderline over the same range and URL,
     * so links still open but lose the underline; text without URLSpans is set back unchanged.
     */
    private void stripUnderlines(TextView textView) {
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
