package com.journeyapps.barcodescanner.camera;

/**
 * Stand-in for the barcode-scanner library's CameraInstance: one opened device camera.
 */
public class CameraInstance {

    private final CameraManager cameraManager = new CameraManager();

    public void open(CameraManager.DecodeListener decodeListener) {
        cameraManager.open(decodeListener);
    }

    public void close() {
        cameraManager.close();
    }

    public CameraManager getCameraManager() {
        return cameraManager;
    }
}
