/*
 * Logs out, launches MainActivity, checks that it starts SignupActivity, then builds
 * SignupActivity from that intent and saves its drawn screen as a PNG. GraphicsMode NATIVE makes
 * Robolectric draw real pixels, so the file holds the rendered screen.
 */
package com.bellara.xstitchplus;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.bellara.xstitchplus.activities.MainActivity;
import com.bellara.xstitchplus.activities.SignupActivity;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/** The app's start as a user meets it; also saves the first screen as target/start-screen.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    @Test
    public void launchedLoggedOutShowsSignup() throws Exception {
        // Clears any user left from an earlier test, so MainActivity sees nobody logged in.
        ParseUser.logOut();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SignupActivity.class.getName(), next.getComponent().getClassName());

        SignupActivity signup = Robolectric.buildActivity(SignupActivity.class, next).setup().get();
        View screen = signup.getWindow().getDecorView();
        // The decor view was laid out during setup, so its width and height size the bitmap.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The target folder must already exist, or FileOutputStream throws. PNG is lossless, so
        // the quality of 100 is ignored.
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
