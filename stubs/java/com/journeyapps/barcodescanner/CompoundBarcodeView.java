package com.journeyapps.barcodescanner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import com.journeyapps.barcodescanner.camera.CameraManager;

/**
 * Stand-in for the barcode-scanner library's scanner view (the modified library is not served):
 * it holds the viewfinder, whose preview runs the device camera while resumed.
 */
public class CompoundBarcodeView extends FrameLayout {

    private final ViewfinderView viewfinderView;

    public CompoundBarcodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        viewfinderView = new ViewfinderView(context);
        addView(viewfinderView);
    }

    public ViewfinderView getViewfinderView() {
        return viewfinderView;
    }

    /** The first text decoded from the camera goes to the listener. */
    public void decodeSingle(CameraManager.DecodeListener listener) {
        viewfinderView.getCameraPreview().setDecodeListener(listener);
    }

    public void resume() {
        viewfinderView.getCameraPreview().resume();
    }

    public void pause() {
        viewfinderView.getCameraPreview().pause();
    }

    /** No key is taken by the scanner view. */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }
}
