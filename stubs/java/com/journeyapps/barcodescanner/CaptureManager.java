package com.journeyapps.barcodescanner;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.journeyapps.barcodescanner.camera.CameraManager;

/**
 * Stand-in for the barcode-scanner library's CaptureManager: runs the scanner view with the
 * activity's life cycle and ends the activity with the first decoded text.
 */
public class CaptureManager {

    public static final String SCAN_RESULT = "SCAN_RESULT";

    private final Activity activity;
    private final CompoundBarcodeView barcodeView;

    public CaptureManager(Activity activity, CompoundBarcodeView barcodeView) {
        this.activity = activity;
        this.barcodeView = barcodeView;
    }

    /** The scan takes no options from the intent or the saved state. */
    public void initializeFromIntent(Intent intent, Bundle savedInstanceState) {
    }

    public void decode() {
        barcodeView.decodeSingle(new CameraManager.DecodeListener() {
            @Override
            public void onDecoded(String text) {
                Intent data = new Intent();
                data.putExtra(SCAN_RESULT, text);
                activity.setResult(Activity.RESULT_OK, data);
                activity.finish();
            }
        });
    }

    public void onResume() {
        barcodeView.resume();
    }

    public void onPause() {
        barcodeView.pause();
    }

    public void onDestroy() {
        barcodeView.pause();
    }

    public void onSaveInstanceState(Bundle outState) {
    }
}
