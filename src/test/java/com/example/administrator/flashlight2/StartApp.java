/*
 * Launches the app once under Robolectric with native graphics and writes its first screen to a
 * PNG. Device prepares the application and the served value, the launcher activity is found
 * through the package manager and taken through setup, and its decor view is then drawn into a
 * bitmap.
 */
package com.example.administrator.flashlight2;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as Android would: the camera permission granted as the user would at the
 * prompt, the launcher activity resumed, and its screen saved as a PNG. Run it with
 * mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = Device.withFlashCamera();
        Device.serveMainService("0");
        // The launcher is looked up from the manifest rather than named, so a missing launcher
        // gives a null intent and the next line fails.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> activityClass = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        // Setup takes the activity through create, start, resume and visible, so the decor view
        // has a size; createBitmap rejects a zero width or height.
        View screen = Robolectric.buildActivity(activityClass, launcher).setup().get().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and PNG ignores the quality of 100
        // because it is lossless.
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + png.getAbsolutePath());
    }
}
