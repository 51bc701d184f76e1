package com.journeyapps.barcodescanner;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for the barcode-scanner library's viewfinder: it leads to the camera preview.
 */
public class ViewfinderView extends View {

    private final CameraPreview cameraPreview = new CameraPreview();

    public ViewfinderView(Context context) {
        super(context);
    }

    public CameraPreview getCameraPreview() {
        return cameraPreview;
    }
}
