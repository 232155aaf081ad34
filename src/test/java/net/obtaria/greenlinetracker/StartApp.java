/*
 * Launches MainActivity and waits until the alerts counter is visible. It then prints the text of
 * every visible TextView in the window's view tree and writes a PNG of the whole window. NATIVE
 * graphics mode makes Robolectric draw real pixels, so the drawn Bitmap holds an actual image.
 */
package net.obtaria.greenlinetracker;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.obtaria.greenlinetracker.ui.MainActivity;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command (README): launches MainActivity against the stub server, prints what the
 * main screen shows and saves a screenshot. Not part of the test suite.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {
    @Test
    public void start() throws Exception {
        final MainActivity activity = launch();
        // The alerts counter turning visible is the signal that the main screen has its data;
        // dumping earlier could print a half-filled screen.
        waitFor(() -> activity.findViewById(R.id.alerts_number).getVisibility() == View.VISIBLE);
        View root = activity.getWindow().getDecorView();
        System.out.println("Main screen of " + activity.getString(R.string.app_name) + ":");
        print(root);
        // The bitmap takes the laid-out size of the root. createBitmap throws
        // IllegalArgumentException if either side is 0.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // This path is relative to the working directory, and the target folder must already exist
        // or FileNotFoundException is thrown.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/main-screen.png");
    }

    /**
     * The walk is depth-first. An invisible or gone view returns before the child loop, so its
     * whole subtree is skipped. Buttons are TextViews, so their labels print too.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
