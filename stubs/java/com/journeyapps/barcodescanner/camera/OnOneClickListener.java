package com.journeyapps.barcodescanner.camera;

import android.view.View;

/**
 * Stand-in for the barcode-scanner library's OnOneClickListener: takes one click, then ignores
 * clicks until resetOneClickListener().
 */
public abstract class OnOneClickListener implements View.OnClickListener {

    private boolean clicked;

    public abstract void onOneClick(View v);

    @Override
    public final void onClick(View v) {
        if (clicked)
            return;
        clicked = true;
        onOneClick(v);
    }

    public void resetOneClickListener() {
        clicked = false;
    }
}
