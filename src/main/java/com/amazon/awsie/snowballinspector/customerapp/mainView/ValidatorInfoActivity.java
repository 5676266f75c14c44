/*
 * Shows the scanning instructions screen and routes the user either to the QR scanner or to camera
 * permission handling. onCreate sets the layout and a white status bar, then setUpView styles the
 * rule text, asks for camera permission, turns link spans into underline-free links and wires the
 * scan button and the rule text. Tapping the rule text opens a full-screen support popup and turns
 * the status bar gray. The popupWindow field is shared by that popup's own tap handler and
 * onBackPressed, and each of them restores the white bar when it dismisses the popup. Between
 * onResume and onPause, NFC reader mode holds NFC-A tags and discards them.
 */
package com.amazon.awsie.snowballinspector.customerapp.mainView;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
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
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amazon.awsie.snowballinspector.R;
import com.amazon.awsie.snowballinspector.customerapp.qrcodeScan.ScannerActivity;

/**
 * This activity displays the basic instructions for how to use this app and error handling
 */

public class ValidatorInfoActivity extends AppCompatActivity {
    /**
     * Null until the rule text is first tapped; each tap replaces it with a new popup, so only the
     * latest one can be dismissed through it.
     */
    private PopupWindow popupWindow;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main_info);

        // The same helper later turns the bar gray for the popup and back to white when the popup
        // closes.
        setStatusBarLightMode(this, Color.WHITE);

        setUpView();
    }

    @Override
    public void onResume() {
        super.onResume();
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
        if (adapter != null) {
            // While this activity is in the foreground, reader mode routes NFC-A tags to this
            // callback instead of normal tag dispatch, so a tag touched here starts nothing.
            adapter.enableReaderMode(this, new NfcAdapter.ReaderCallback() {
                @Override
                public void onTagDiscovered(Tag tag) {
                    // Tags discovered on this screen are ignored.
                    Log.i("DETECT", "Drop and DO NOTHING");
                }
            }, NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS
                    | NfcAdapter.FLAG_READER_NFC_A, null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unregister the ReaderCallback so nothing happens when we're not in the activity.
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
        if (adapter != null) {
            // Must pair with enableReaderMode in onResume so tag capture ends once the screen
            // leaves the foreground.
            adapter.disableReaderMode(this);
        }
    } //End of Override onPause()


    @Override
    public void onBackPressed() {
        Log.i("MAININFO", "onBackPressed Called");
        // don't allow user to go back to start up screen by closing the AWS popup first if it's  popped out
        if (popupWindow != null && popupWindow.isShowing()) {
            // The popup turned the bar gray, so the bar is reset to white before dismissing;
            // skipping this would leave the main screen with a gray bar.
            setStatusBarLightMode(ValidatorInfoActivity.this, getResources().getColor(R.color.whiteBackground));
            popupWindow.dismiss();
        } else {
            // Rather than finishing, back launches the home screen, so this task goes to the
            // background and the earlier startup screen is never shown again.
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }

    }

    private void setUpView() {
        // Binds text styling and click listeners to the views
        TextView txtScanDetail1 = findViewById(R.id.txtScanrule1Detail);
        Button btnScan = findViewById(R.id.btnScan);
        TextView txtAWSSupport = findViewById(R.id.txtScanrule2Detail);

        // The rule text in black and the support-info text in link blue end up in one TextView,
        // joined by a space; the blue part is not a real link, and a tap anywhere on the view
        // opens the popup through the listener set below.
        Spannable text = new SpannableString(getString(R.string.scanRule1detail));
        text.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.black)), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Append the scan rule change to black color
        txtScanDetail1.setText(text);
        txtScanDetail1.append(" ");
        text = new SpannableString(getString(R.string.viewAwsSupportInfoText));
        text.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.linkblue)), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Append the AWS support info text in link blue color
        txtScanDetail1.append(text);
        // Runs on every onCreate; it shows a dialog only while camera permission is not granted.
        askForPermission();

        if (txtAWSSupport != null) {
            // LinkMovementMethod makes the layout's URL spans respond to taps; stripUnderlines
            // then swaps those spans but keeps their URLs, so the links still work.
            txtAWSSupport.setMovementMethod(LinkMovementMethod.getInstance());
            stripUnderlines(txtAWSSupport);
        }
        TextView txtTermsUrl = findViewById(R.id.txtTerms);
        if (txtTermsUrl != null) {
            txtTermsUrl.setMovementMethod(LinkMovementMethod.getInstance());
            stripUnderlines(txtTermsUrl);
        }

        btnScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Permission is checked again at tap time because the user may have refused the
                // startup dialog; without it the scanner would open with no camera access.
                if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    neverShowClickAndNotify();
                } else {
                    Intent scanIntent = new Intent(ValidatorInfoActivity.this, ScannerActivity.class);
                    startActivity(scanIntent);
                }
            }
        });

        txtScanDetail1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButtonShowPopupTips(v);
            }
        });

    }

    // need onCreate and onClick
    private static void setStatusBarLightMode(Activity activity, int statusColor) {
        // Below API 23 nothing changes, because the light status bar flag needs Marshmallow.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            View decor = activity.getWindow().getDecorView();
            // The layout is drawn under the status bar with dark icons; fitsSystemWindows on the
            // first content child then pads that child back below the bar.
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            activity.getWindow().setStatusBarColor(statusColor);
            ViewGroup contentView = activity.getWindow().
                    findViewById(Window.ID_ANDROID_CONTENT);
            // Can be null if no content view is set yet; onCreate calls this only after
            // setContentView, so a child exists there.
            View childView = contentView.getChildAt(0);
            if (childView != null) {
                ViewCompat.setFitsSystemWindows(childView, true);
                ViewCompat.requestApplyInsets(childView);
            }
        }
    }

    private void stripUnderlines(TextView textView) {
        // Use URLSpanNoUnderline to strip out underline of AWS Customer Support link
        Spannable s = new SpannableString(textView.getText());
        URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);
        for (URLSpan span : spans) {
            int start = s.getSpanStart(span);
            int end = s.getSpanEnd(span);
            s.removeSpan(span);
            // Each URLSpan is removed and replaced over the same start and end by a
            // URLSpanNoUnderline with the same URL, so the target is kept and only the underline
            // goes away.
            span = new URLSpanNoUnderline(span.getURL());

            s.setSpan(span, start, end, 0);
        }
        textView.setText(s);
    }


    public void onButtonShowPopupTips(View view) {

        // inflate the layout of the popup window
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.popup_aws_support, null);
        // The status bar turns gray to match the popup. Closing the popup turns it back to white.
        setStatusBarLightMode(ValidatorInfoActivity.this, getResources().getColor(R.color.grayBackground));

        // Also strip out underline here for this link
        RelativeLayout relativeLayoutPop = popupView.findViewById(R.id.popawsRelative);

        TextView txtAwsSupport1detail2 = popupView.findViewById(R.id.txtAwsSupport1detail2);
        TextView txtAwsSupport2detail = popupView.findViewById(R.id.txtAwsSupport2detail);
        if (txtAwsSupport1detail2 != null) {
            txtAwsSupport1detail2.setMovementMethod(LinkMovementMethod.getInstance());
            stripUnderlines(txtAwsSupport1detail2);

        }
        if (txtAwsSupport2detail != null) {
            txtAwsSupport2detail.setMovementMethod(LinkMovementMethod.getInstance());
            stripUnderlines(txtAwsSupport2detail);

        }

        // A tap anywhere on the popup's root layout closes it; this is the only way out of the
        // popup besides the back key.
        relativeLayoutPop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setStatusBarLightMode(ValidatorInfoActivity.this, getResources().getColor(R.color.whiteBackground));
                popupWindow.dismiss();
            }
        });
        // create the popup window
        int width = LinearLayout.LayoutParams.MATCH_PARENT;
        int height = LinearLayout.LayoutParams.MATCH_PARENT;
        // Because the popup is not focusable, the back key reaches this activity's onBackPressed,
        // which checks isShowing and dismisses it.
        boolean focusable = false;
        popupWindow = new PopupWindow(popupView, width, height, focusable);
        popupWindow.setAnimationStyle(R.style.PopupWindowAnimation);
        // show the popup window
        popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
    }


    private void askForPermission() {
        if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // The dialog cannot be cancelled, so it closes only through OK, which always issues
            // the system permission request with request code 0.
            builder.setTitle(R.string.cameraPermissionTitle)
                    .setMessage(R.string.cameraPermissionDetails)

                    .setPositiveButton(R.string.buttonOk, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            ActivityCompat.requestPermissions(ValidatorInfoActivity.this, new
                                    String[]{Manifest.permission.CAMERA}, 0);

                        }
                    }).setCancelable(false);

            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }


    /**
     * If user chooses to always deny afterwards, then we will provide an option to let user go to Setting page
     * to re-allow camera permission.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void neverShowClickAndNotify() {

        // This returns false after the user has chosen never to be asked again. In that case the
        // dialog points to app settings, because a new request would not show a prompt.
        if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.cameraPermissionTitle)
                    .setMessage(R.string.cameraPermissionDeny)
                    .setPositiveButton(R.string.buttonSettings, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent intent = new Intent();
                            intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            // A package URI for this app opens its own details page, where the
                            // camera permission can be switched on by hand.
                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                            intent.setData(uri);
                            startActivity(intent);

                        }
                    })
                    .setNegativeButton(R.string.buttonCancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    }).setCancelable(false);

            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            // Rationale is still allowed, so the system prompt can be shown again directly.
            ActivityCompat.requestPermissions(this, new
                    String[]{Manifest.permission.CAMERA}, 0);
        }
    }

}
