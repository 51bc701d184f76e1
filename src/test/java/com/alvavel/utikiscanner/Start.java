package com.alvavel.utikiscanner;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;

import standin.ServicesServer;

/**
 * The start command (README): starts the stand-in server on port 8080, points the app at it and
 * launches the app under Robolectric as a phone would, from the launcher, and writes a picture of the main screen to target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        ServicesServer server = ServicesServer.start(8080);
        System.setProperty("utiki.server", "http://127.0.0.1:" + server.port());
        AppTest.device();
        MainActivity activity = AppTest.start().get();
        View screen = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("MainActivity started: " + activity.login_status.getText() + " / "
                + activity.scanner_btn.getText() + "; picture: target/main-screen.png");
    }
}
