/*
 * Starts MainActivity with a SensorStandIn plugged in and measures for about a second. It then
 * prints the meter text and saves a picture of the whole window to target/screenshot.png. NATIVE
 * graphics mode makes drawing produce real pixels.
 */
package com.MelvaTec;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.MelvaTec.stubs.SensorStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** The start: the app with the sensor stand-in plugged in, measuring for about a second. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {
    @Test
    public void run() throws Exception {
        new SensorStandIn().plugIn(true);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.startStopButton).performClick();
        // Ten 100 ms sleeps, each followed by an idle of the main looper, let the sensor thread
        // run and let its results reach the views.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("Meter: " + ((TextView) activity.findViewById(R.id.mainText)).getText()
                + " " + ((TextView) activity.findViewById(R.id.dBtext)).getText());
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so the picture covers the whole window.
        // The file path is relative to the working directory.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
        // The second click stops measuring before the test ends.
        activity.findViewById(R.id.startStopButton).performClick();
    }
}
