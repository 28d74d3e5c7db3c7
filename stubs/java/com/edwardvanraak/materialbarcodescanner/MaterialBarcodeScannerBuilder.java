// Stand-in for the unserved Material Barcode Scanner library: builder for the (camera-less) scanner.
package com.edwardvanraak.materialbarcodescanner;

import android.app.Activity;

public class MaterialBarcodeScannerBuilder {

    private Activity activity;
    private String text;
    private MaterialBarcodeScanner.OnResultListener resultListener;

    public MaterialBarcodeScannerBuilder withActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    /** Camera option, without effect here: there is no camera. */
    public MaterialBarcodeScannerBuilder withEnableAutoFocus(boolean enabled) {
        return this;
    }

    /** Camera option, without effect here: there is no camera. */
    public MaterialBarcodeScannerBuilder withBleepEnabled(boolean enabled) {
        return this;
    }

    /** Camera option, without effect here: there is no camera. */
    public MaterialBarcodeScannerBuilder withBackfacingCamera() {
        return this;
    }

    public MaterialBarcodeScannerBuilder withText(String text) {
        this.text = text;
        return this;
    }

    public MaterialBarcodeScannerBuilder withResultListener(MaterialBarcodeScanner.OnResultListener listener) {
        resultListener = listener;
        return this;
    }

    public MaterialBarcodeScanner build() {
        return new MaterialBarcodeScanner(activity, text, resultListener);
    }
}
