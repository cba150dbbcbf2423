package com.galravia.attention.shanghai;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;

/**
 * The start command, not a test (the default run leaves it out): mvn -B test -Dtest=Launch.
 * Starts the API server stand-in, points the app at it, launches the manifest's launcher activity
 * as Android would, follows each screen that the app opens until one waits for the user, and saves
 * a screenshot of each screen under target/screens/.
 */
public class Launch extends AppTestCase {

    @Test
    public void launch() throws Exception {
        File screens = new File("target/screens");
        screens.mkdirs();
        Intent intent = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        Activity screen = open(intent);
        for (int n = 1; ; n++) {
            // Lets the screen load for a moment, then waits up to 6 s for it to open another.
            for (int i = 0; i < 300 && shadowOf(screen).peekNextStartedActivity() == null; i++) {
                settle(10);
                if (i == 50) {
                    save(screen, new File(screens, n + "-" + screen.getClass().getSimpleName() + ".png"));
                }
            }
            if (shadowOf(screen).peekNextStartedActivity() == null) {
                System.out.println("Launch: " + screen.getClass().getSimpleName() + " waits for the user");
                return;
            }
            screen = follow(screen);
        }
    }

    private static void save(Activity screen, File file) throws IOException {
        View decor = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Launch: saved " + file);
    }
}
