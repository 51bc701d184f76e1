/*
 * Holds static, shared state for the scanner's torch and zoom, plus a separate torch path that
 * opens the device camera directly. setZxingCameraListenerAfterOnResume walks from the barcode
 * view to its CameraManager, stores that manager and the activity as listener, and registers the
 * activity for camera events. The zoom and flash methods then act on the stored manager. Turning
 * the flash on posts a LightRunnable that lights the torch later and notifies the listener. open,
 * isFlashEnabled and close use only the camera and parameter fields and never touch the manager.
 */
package com.journeyapps.barcodescanner;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.journeyapps.barcodescanner.camera.CameraInstance;
import com.journeyapps.barcodescanner.camera.CameraManager;

public class CameraSystem {

    /**
     * Used only by open, close and isFlashEnabled; the scanner's own camera is reached through
     * cameraManager instead.
     */
    private static Camera camera;
    private static Camera.Parameters parameter;

    /**
     * Null until a hookup or a LightRunnable sets it, so zoom calls do nothing and isTurnedOnFlash
     * returns false before then.
     */
    private static CameraManager cameraManager;

    /**
     * The no-argument Handler binds to the looper of the thread that first loads this class, and
     * LightRunnable tasks run on that thread.
     */
    private static Handler lightHandler = new Handler();
    private static LightRunnable lightRunnable;

    private Context context;

    private static OnFlashListener callback;

    /**
     * Returns silently at the first null link, keeping any earlier manager and callback. This
     * needs the preview's camera instance to exist already.
     */
    public static void setZxingCameraListenerAfterOnResume(CompoundBarcodeView barcodeScannerView, CaptureActivity activity) {

        ViewfinderView viewfinderView = barcodeScannerView.getViewfinderView();

        if (viewfinderView == null)
            return;

        CameraPreview cameraPreview = viewfinderView.getCameraPreview();

        if (cameraPreview == null)
            return;

        CameraInstance cameraInstance = cameraPreview.getCameraInstance();

        if (cameraInstance == null)
            return;

        callback = activity;
        cameraManager = cameraInstance.getCameraManager();
        cameraManager.setCameraListener(activity);

    }

    public static void setZxingZoom(int zoom) {

        if (cameraManager != null)
            cameraManager.setZoom(zoom);

    }

    public static void setZxingZoomRatio(double zoomRatio) {

        if (cameraManager != null)
            cameraManager.setZoomRatio(zoomRatio);

    }

    /**
     * Shares the class lock with isTurnedOnFlash and turnOffFlash. It does nothing without a flash
     * feature or a full view-to-instance chain, and it does not check whether the light is already
     * on.
     */
    public static synchronized void trunOnFlash(Context context, CompoundBarcodeView barcodeScannerView) {

        if (context == null || barcodeScannerView == null)
            return;

        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH))
            return;

        ViewfinderView viewfinderView = barcodeScannerView.getViewfinderView();

        if (viewfinderView == null) {
            Log.e("CaptureActivity", "viewfinderView == null");
            return;
        }

        CameraPreview cameraPreview = viewfinderView.getCameraPreview();

        if (cameraPreview == null) {
            Log.e("CaptureActivity", "cameraPreview == null");
            return;
        }

        CameraInstance cameraInstance = cameraPreview.getCameraInstance();

        if (cameraInstance == null) {
            Log.e("CaptureActivity", "cameraInstance == null");
            return;
        }

        long millis = 0;

        String manufacturer = Build.MANUFACTURER;

        // HTC devices need a delay before the light is turned on
        if (manufacturer.toLowerCase().contains("htc"))
            millis = 1500;

        // Only the latest task is kept in the field, and that is the one turnOffFlash removes, so an
        // earlier pending task is removed first. The delay is 0 except on HTC, where it is 1500 ms.
        if (lightRunnable != null)
            lightHandler.removeCallbacks(lightRunnable);
        lightRunnable = new LightRunnable(cameraInstance);
        lightHandler.postDelayed(lightRunnable, millis);

    }

    /**
     * Reads the scanner manager's state, not the parameter field used by open.
     */
    public static synchronized boolean isTurnedOnFlash() {

        if (cameraManager == null)
            return false;

        return cameraManager.isFlashEnabled();

    }

    /**
     * Cancels any pending turn-on first, so a delayed task cannot light the torch after this call.
     * The listener is notified even when no manager is set.
     */
    public static synchronized void turnOffFlash(Context context) {

        if (lightRunnable != null) {
            lightHandler.removeCallbacks(lightRunnable);
            lightRunnable = null;
        }

        if (cameraManager != null)
            cameraManager.turnoffLight();

        if (callback != null)
            callback.onFlashTurnedOff();

    }

    /**
     * Opens the default camera and sets torch mode, independently of the scanner's camera
     * instance.
     */
    public static void open(Context context) {

        if (context == null)
            return;

        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH))
            return;

        camera = Camera.open();
        parameter = camera.getParameters();
        parameter.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        camera.setParameters(parameter);

    }

    /**
     * True for any flash mode except off. It is false before open and again after close, because
     * close sets the mode to off.
     */
    public static boolean isFlashEnabled() {

        return parameter != null && !parameter.getFlashMode().equals(Camera.Parameters.FLASH_MODE_OFF);

    }

    /**
     * Turns the torch off before releasing the camera. parameter is kept, so isFlashEnabled then
     * reads the off mode.
     */
    public static void close() {

        if (camera == null)
            return;

        if (parameter == null)
            return;

        parameter.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(parameter);
        camera.release();
        camera = null;

    }

    private static class LightRunnable implements Runnable {

        private CameraInstance cameraInstance;

        public LightRunnable(CameraInstance cameraInstance) {

            this.cameraInstance = cameraInstance;

        }

        @Override
        public void run() {

            // Reads the manager at run time and stores it, so the static field follows the
            // instance that this turn-on was requested for.
            cameraManager = cameraInstance.getCameraManager();
            cameraManager.turnonLight();

            if (callback != null)
                callback.onFlashTurnedOn();

        }

    }

    public interface OnFlashListener {

        public void onFlashTurnedOn();

        public void onFlashTurnedOff();

    }

}
