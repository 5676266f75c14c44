/*
 * Confirm screen shown before an NFC scan, with three buttons for scan, instructions and
 * tag-not-detected. Each button forwards its click, together with the fragment's root view, to a
 * listener the host supplies through the matching setter. Each click calls its listener directly,
 * so the host must set all three before any button is tapped.
 */
package com.amazon.awsie.snowballinspector.customerapp.nfcTagScan;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.amazon.awsie.snowballinspector.R;

/**
 * This fragment is used to get the customer ready for NFC scan
 */

public class ScanNFCConfirmFragment extends Fragment {
    /**
     * Set only through the setters below; the fragment holds no other state.
     */
    private OnNfcConfirmClickListener nfcConfirmClickLinstener;
    private OnNfcInstructionClickListener nfcInstructionClickListener;
    private OnTagNotDetectClickListener tagNotDetectClickListener;

    public void setOnNFCConfirmClicListener(OnNfcConfirmClickListener listener)
    {
        nfcConfirmClickLinstener = listener;
    }
    public void setOnNFCInstructionClickListener(OnNfcInstructionClickListener listener)
    {
        nfcInstructionClickListener = listener;
    }

    public void setOnTagNotDetectClickListener(OnTagNotDetectClickListener listener)
    {
        tagNotDetectClickListener = listener;
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.frag_scan_nfc_confirme, container, false);
        Button btnScanNFC = rootView.findViewById(R.id.btnScanNFC);
        Button btnNFCInstruction = rootView.findViewById(R.id.btnNfcInstruction);
        Button btnTagNotDetect = rootView.findViewById(R.id.btnTagNotDetect);

        btnScanNFC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the fragment's root view rather than the tapped button, so the host
                // receives the whole screen.
                nfcConfirmClickLinstener.btnNFCConfirmClick(rootView);
            }
        });

        btnNFCInstruction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nfcInstructionClickListener.btnNFCInstructionClick(rootView);
            }
        });

        btnTagNotDetect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tagNotDetectClickListener.tagNotDetectClick(rootView);
            }
        });

        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    /**
     * Each interface has one callback, one for each button, so the host can implement only the
     * ones it needs.
     */
    public interface OnNfcConfirmClickListener
    {
        void btnNFCConfirmClick(View view);
    }
    public interface OnNfcInstructionClickListener
    {
        void btnNFCInstructionClick(View view);
    }

    public interface OnTagNotDetectClickListener
    {
        void tagNotDetectClick(View view);

    }
}
