/*
 * Bound service that registers one broadcast receiver for screen-on, screen-off, user-present and
 * boot-completed broadcasts when it is created, and forwards each of them to a single listener. A
 * client binds, reaches the instance through LocalBinder.getService, then sets the listener.
 * Broadcasts that arrive before a listener is set are dropped. The receiver is unregistered in
 * onDestroy.
 */
package com.alvavel.utikiscanner.item;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;

/**
 * 監聽螢幕開關、解鎖與開機，轉給 MainActivity
 */
public class LockService extends Service {

    public interface OnScreenReceiverListener {
        void onScreenOn();

        void onScreenOff();

        void onUnlock();

        void onBootComplete();
    }

    /**
     * Returned from onBind so that a client in the same process can call this service instance
     * directly.
     */
    public class LocalBinder extends Binder {
        public LockService getService() {
            return LockService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    private OnScreenReceiverListener listener;

    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Events are not queued, so anything received before setOnScreenReceiverListener is
            // called is lost.
            if (listener == null)
                return;
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_ON.equals(action))
                listener.onScreenOn();
            else if (Intent.ACTION_SCREEN_OFF.equals(action))
                listener.onScreenOff();
            else if (Intent.ACTION_USER_PRESENT.equals(action))
                listener.onUnlock();
            else if (Intent.ACTION_BOOT_COMPLETED.equals(action))
                listener.onBootComplete();
        }
    };

    /**
     * Only one listener is held. A new call replaces the previous listener, and passing null stops
     * forwarding.
     */
    public void setOnScreenReceiverListener(OnScreenReceiverListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction(Intent.ACTION_BOOT_COMPLETED);
        // Paired with the unregisterReceiver in onDestroy, so the receiver is registered once for
        // each service lifetime.
        registerReceiver(screenReceiver, filter);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(screenReceiver);
        super.onDestroy();
    }
}
