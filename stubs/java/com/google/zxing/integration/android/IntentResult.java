package com.google.zxing.integration.android;

/**
 * Stand-in for the barcode-scanner library's scan result (see IntentIntegrator).
 */
public class IntentResult {

    private final String contents;

    IntentResult(String contents) {
        this.contents = contents;
    }

    public String getContents() {
        return contents;
    }
}
