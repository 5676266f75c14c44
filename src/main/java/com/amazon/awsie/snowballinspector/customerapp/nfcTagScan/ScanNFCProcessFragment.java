/*
 * Shows NFC scan progress and decides when the last tag is done. onCreateView reads the device
 * type from shared preferences, defaulting to Snowball, and uses it to pick the tag count from
 * Config, the texts, the image and which of the eight progress slots stay visible. The host then
 * calls refreshAfterNFCDetected with the number of the tag just read, counted from zero. That call
 * either updates the slots, texts and image, or, at the last tag, calls the listener's
 * nfcDetectedDone. deviceType, totalTags and the view fields are shared between these steps, so
 * onCreateView must run before any refresh.
 */
package com.amazon.awsie.snowballinspector.customerapp.nfcTagScan;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amazon.awsie.snowballinspector.R;
import com.amazon.awsie.snowballinspector.customerapp.util.Config;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This fragment guides the user through the NFC scan process
 */

public class ScanNFCProcessFragment extends Fragment{
    private OnNfcProcessListener nfcProcessListener;
    /**
     * The eight progress slots in layout order; refreshProcessSuccess addresses them by index, so
     * their order must match the step numbers.
     */
    private List<ImageView> listProcess = new ArrayList<>();
    private ImageView imgScanNFC;
    private TextView txtScanDetail, txtScanDetail2;
    private String deviceType;
    private int totalTags;
    private LinearLayout scanDetail2Linear;
    /**
     * Step images for Snowball, indexed by the next tag to scan; there are eight entries, one for
     * each progress slot.
     */
    private List<Integer> listGifSnowball = new ArrayList<>(Arrays.asList(R.drawable.nfc_tag_1, R.drawable.nfc_tag_1_bottom,
            R.drawable.nfc_tag_2, R.drawable.nfc_tag_2_bottom, R.drawable.nfc_tag_3,
            R.drawable.nfc_tag_3_bottom, R.drawable.nfc_tag_4, R.drawable.nfc_tag_4_bottom));

    /**
     * Two entries with the same image: index 0 is loaded first and index 1 after the first tag,
     * which keeps the index-by-next-tag lookup in range.
     */
    private List<Integer> listSnowconeNfcImage = new ArrayList<>(Arrays.asList(R.drawable.snowcone_nfc, R.drawable.snowcone_nfc));




    public void setOnNFCProcessListener( OnNfcProcessListener listener ) {
        nfcProcessListener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        SharedPreferences prefs = getActivity().getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);

        if (prefs != null) {
            deviceType = prefs.getString("devicetype", "Snowball");
        } else {
            deviceType = "Snowball";
        }
        // Any value other than exactly "Snowball" takes the Snowcone tag count, while the layout
        // branch below tests for exactly "Snowcone"; any other value gets the Snowball images with
        // the Snowcone count.
        totalTags = deviceType.equals("Snowball") ? Config.SNOWBALL_TAG_NUMBER: Config.SNOWCONE_TAG_NUMBER;
        Log.d(this.getClass().toString(), "deviceType is: " + deviceType + ", totalTags: " + totalTags);

        final View rootView = inflater.inflate(R.layout.frag_scan_nfc_process, container, false);
        txtScanDetail = rootView.findViewById(R.id.txtScanDetail);
         txtScanDetail2 = rootView.findViewById(R.id.txtScanDetail2);
         imgScanNFC = rootView.findViewById(R.id.imgScanNFC);
        ImageView imgProcess1 = rootView.findViewById(R.id.imgProcess1);
        ImageView imgProcess2 = rootView.findViewById(R.id.imgProcess2);
        ImageView imgProcess3 = rootView.findViewById(R.id.imgProcess3);
        ImageView imgProcess4 = rootView.findViewById(R.id.imgProcess4);
        ImageView imgProcess5 = rootView.findViewById(R.id.imgProcess5);
        ImageView imgProcess6 = rootView.findViewById(R.id.imgProcess6);
        ImageView imgProcess7 = rootView.findViewById(R.id.imgProcess7);
        ImageView imgProcess8 = rootView.findViewById(R.id.imgProcess8);
        scanDetail2Linear = rootView.findViewById(R.id.scanDetail2Linear);
        // A rebuilt view replaces the slots of the previous one.
        listProcess.clear();
        listProcess.add(imgProcess1);
        listProcess.add(imgProcess2);
        listProcess.add(imgProcess3);
        listProcess.add(imgProcess4);
        listProcess.add(imgProcess5);
        listProcess.add(imgProcess6);
        listProcess.add(imgProcess7);
        listProcess.add(imgProcess8);

        if (deviceType.equals("Snowcone")) {
            txtScanDetail.setText(R.string.scanSnowconeNfcDetail);
            txtScanDetail2.setText(R.string.scanSnowconeNfcDetail2);
            Glide.with(this).load(listSnowconeNfcImage.get(0)).into(imgScanNFC);
            // A Snowcone shows only slots 2 and 5; resource 0 clears the other six images.
            for (int i = 0; i< listProcess.size(); i++) {
                if (i == 2 || i == 5) {
                    continue;
                } else {
                    listProcess.get(i).setImageResource(0);
                }
            }
        } else {
            Glide.with(this).load(listGifSnowball.get(0)).into(imgScanNFC);
        }

        return rootView;
    }

    /**
     * Example with totalTags of 4: calls with 0, 1 and 2 update progress, and 3 or more calls
     * nfcDetectedDone instead of updating the slots.
     */
    public void refreshAfterNFCDetected(int numberofTagDetected) {
        if (numberofTagDetected >= totalTags - 1) {
            nfcProcessListener.nfcDetectedDone();
        } else {
            refreshProcessSuccess(numberofTagDetected);

        }
    }

    /**
     * Snowcone: tag 0 marks slot 2 as done, changes the texts and loads the second image, and any
     * later tag turns slot 5 green. Snowball: slots 0 through n are marked done, and slot n+1
     * turns green with its animation.
     */
    private void refreshProcessSuccess(int nfcDetected) {
        if (deviceType.equals("Snowcone")) {
            if (nfcDetected == 0) {
                listProcess.get(2).setImageResource(R.drawable.process_success);
                txtScanDetail.setText(getString(R.string.scanAnotherTag));
                scanDetail2Linear.setBackground(getResources().getDrawable(R.color.grayBackground));
                txtScanDetail2.setText("\n\n\n");
                Glide.with(this).load(listSnowconeNfcImage.get(nfcDetected + 1)).into(imgScanNFC);
                Log.i("FRAGProcess", txtScanDetail.getText().toString());
            } else {
                listProcess.get(5).setImageResource(R.drawable.process_green);
            }
        } else {
            // The texts and background are set again on each pass, which gives the same result as
            // setting them once.
            for (int i = 0; i <= nfcDetected ; i ++) {
                listProcess.get(i).setImageResource(R.drawable.process_success);
                txtScanDetail.setText(getString(R.string.scanAnotherTag));
                scanDetail2Linear.setBackground(getResources().getDrawable(R.color.grayBackground));
                txtScanDetail2.setText("\n\n\n");
                Log.i("FRAGProcess", txtScanDetail.getText().toString());

            }
            // Always true when called from refreshAfterNFCDetected, which forwards only values
            // below totalTags - 1.
            if (nfcDetected < totalTags - 1) {
                // Index n+1 must stay below eight, the size of both listProcess and
                // listGifSnowball, so totalTags can be at most eight.
                listProcess.get(nfcDetected + 1).setImageResource(R.drawable.process_green);
                Glide.with(this).load(listGifSnowball.get(nfcDetected + 1)).into(imgScanNFC);
            }

        }

    }


    /**
     * Called once the last tag has been read; the host uses it to move past the scan screen.
     */
    public interface OnNfcProcessListener
    {
        void nfcDetectedDone();
    }
}
