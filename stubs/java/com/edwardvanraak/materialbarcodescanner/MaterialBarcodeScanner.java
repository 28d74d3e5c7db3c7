// Stand-in for the unserved Material Barcode Scanner library. The camera is a device, so this is a plain
// stand-in: startScan() asks for the code in a dialog and hands it on as a scanned Barcode.
package com.edwardvanraak.materialbarcodescanner;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.google.android.gms.vision.barcode.Barcode;

public class MaterialBarcodeScanner {

    public interface OnResultListener {
        void onResult(Barcode barcode);
    }

    private final Activity activity;
    private final String text;
    private final OnResultListener resultListener;

    MaterialBarcodeScanner(Activity activity, String text, OnResultListener resultListener) {
        this.activity = activity;
        this.text = text;
        this.resultListener = resultListener;
    }

    public void startScan() {
        final EditText input = new EditText(activity);
        new AlertDialog.Builder(activity)
                .setTitle(text)
                .setView(input)
                .setPositiveButton("Scan", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Barcode barcode = new Barcode();
                        barcode.rawValue = input.getText().toString();
                        barcode.displayValue = barcode.rawValue;
                        if (resultListener != null) {
                            resultListener.onResult(barcode);
                        }
                    }
                })
                .show();
    }
}
