/*
 * Starts the app for manual inspection as a single test. It prints the server's base URL and
 * launches MainActivity, signing in first when the mizzle.login property is set. It then draws the
 * window at 1080 by 1920 pixels into target/screen.png.
 */
package ru.oblavan.mizzle;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (see README): starts the OpenVK stand-in, launches MainActivity under
 * Robolectric, the host, signs in when -Dmizzle.login and -Dmizzle.password are given, and draws
 * the screen to target/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MizzleStart extends AppTestBase {
    @Test
    public void start() throws Exception {
        System.out.println("OpenVK stand-in: " + server.baseUrl()
            + " (type it as the instance, with \"allow insecure HTTP\" ticked)");
        String login = System.getProperty("mizzle.login");
        // mizzle.password defaults to the empty string when the property is absent.
        Activity activity = login == null
            ? launch().get()
            : signIn(login, System.getProperty("mizzle.password", ""));
        View root = activity.getWindow().getDecorView();
        // The decor view is measured and laid out at exactly 1080 by 1920 by hand, so it matches
        // the bitmap it is drawn into.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        // Real pixels are drawn only because the class runs with native graphics mode.
        root.draw(new Canvas(bitmap));
        File file = new File("target/screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen drawn to " + file);
    }
}
