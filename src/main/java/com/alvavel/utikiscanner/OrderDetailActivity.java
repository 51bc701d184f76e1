/*
 * Displays the order detail text passed in the "order_detail" intent extra. When the activity is
 * destroyed, it broadcasts a scan request so the scanning side can resume.
 */
package com.alvavel.utikiscanner;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

public class OrderDetailActivity extends AppCompatActivity {

    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);
        context = this;
        // If the extra is missing this is null, and setText shows empty text.
        String orderDetail = getIntent().getStringExtra("order_detail");
        TextView textView = findViewById(R.id.order_detail);
        textView.setText(orderDetail);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        sendBroadcastToDoScan();
        System.gc();
    }

    /**
     * Any receiver registered for this action gets the broadcast, with the boolean extra "scan"
     * set to true.
     */
    private void sendBroadcastToDoScan() {
        Intent intent = new Intent("com.google.zxing.client.android.SCAN");
        intent.putExtra("scan", true);
        context.sendBroadcast(intent);
    }

}
