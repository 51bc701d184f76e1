/*
 * Holds one camera instance from resume to pause; unlike the library's class, it is no View.
 */
package com.journeyapps.barcodescanner;

import com.journeyapps.barcodescanner.camera.CameraInstance;
import com.journeyapps.barcodescanner.camera.CameraManager;

/**
 * Stand-in for the barcode-scanner library's camera preview: a camera instance exists while the
 * preview is resumed.
 */
public class CameraPreview {

    private CameraInstance cameraInstance;
    private CameraManager.DecodeListener decodeListener;

    void setDecodeListener(CameraManager.DecodeListener decodeListener) {
        this.decodeListener = decodeListener;
    }

    void resume() {
        if (cameraInstance != null)
            return;
        cameraInstance = new CameraInstance();
        cameraInstance.open(decodeListener);
    }

    void pause() {
        if (cameraInstance == null)
            return;
        cameraInstance.close();
        cameraInstance = null;
    }

    public CameraInstance getCameraInstance() {
        return cameraInstance;
    }
}
