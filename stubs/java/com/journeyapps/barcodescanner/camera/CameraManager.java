package com.journeyapps.barcodescanner.camera;

import android.hardware.Camera;
import android.util.Log;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

import java.util.List;

/**
 * Stand-in for the barcode-scanner library's CameraManager, on the device's android.hardware.Camera:
 * preview frames are decoded with zxing core; torch and zoom go through the camera parameters.
 */
public class CameraManager {

    public interface CameraListener {
        void onCameraCreated(Camera camera);
    }

    public interface DecodeListener {
        void onDecoded(String text);
    }

    private Camera camera;
    private CameraListener cameraListener;
    private final MultiFormatReader reader = new MultiFormatReader();

    public void open(final DecodeListener decodeListener) {
        try {
            camera = Camera.open();
        } catch (RuntimeException e) {
            Log.e("CameraManager", "camera not available: " + e);
            return;
        }
        camera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera cam) {
                String text = decode(data);
                if (text != null && decodeListener != null) {
                    cam.setPreviewCallback(null);
                    decodeListener.onDecoded(text);
                }
            }
        });
        camera.startPreview();
        if (cameraListener != null)
            cameraListener.onCameraCreated(camera);
    }

    public void close() {
        if (camera == null)
            return;
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    /** A listener set after the camera opened hears of it at once. */
    public void setCameraListener(CameraListener cameraListener) {
        this.cameraListener = cameraListener;
        if (camera != null && cameraListener != null)
            cameraListener.onCameraCreated(camera);
    }

    /** NV21 frame: its Y plane is the luminance that zxing reads. */
    private String decode(byte[] data) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        try {
            return reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (ReaderException e) {
            return null;
        } finally {
            reader.reset();
        }
    }

    private void setFlashMode(String mode) {
        if (camera == null)
            return;
        Camera.Parameters parameters = camera.getParameters();
        parameters.setFlashMode(mode);
        camera.setParameters(parameters);
    }

    public void turnonLight() {
        setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
    }

    public void turnoffLight() {
        setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
    }

    public boolean isFlashEnabled() {
        return camera != null && Camera.Parameters.FLASH_MODE_TORCH.equals(camera.getParameters().getFlashMode());
    }

    public void setZoom(int zoom) {
        if (camera == null)
            return;
        Camera.Parameters parameters = camera.getParameters();
        if (!parameters.isZoomSupported())
            return;
        parameters.setZoom(Math.max(0, Math.min(zoom, parameters.getMaxZoom())));
        camera.setParameters(parameters);
    }

    /** The largest zoom step whose ratio does not pass the given one (1.0 = no zoom). */
    public void setZoomRatio(double zoomRatio) {
        if (camera == null || !camera.getParameters().isZoomSupported())
            return;
        List<Integer> ratios = camera.getParameters().getZoomRatios();
        int zoom = 0;
        for (int i = 0; ratios != null && i < ratios.size(); i++) {
            if (ratios.get(i) <= zoomRatio * 100)
                zoom = i;
        }
        setZoom(zoom);
    }
}
