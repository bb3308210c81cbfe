/*
 * Uses native graphics mode so that drawing the decor view produces real pixels in the saved
 * bitmap.
 */
package com.example.zhou.iwrite;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command (README): starts the backend stand-in, launches MainActivity under Robolectric,
 * lets its start-up run, prints what the main screen shows and writes target/main-screen.png.
 * Not named *Test, so `mvn test` leaves it out; run it with -Dtest=StartMainActivity.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartMainActivity extends BackendTestBase {

    @Test
    public void start() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits a fixed five seconds of wall-clock time so start-up work can post its results
        // before the screen is captured.
        long end = System.currentTimeMillis() + 5000;
        waitFor(() -> System.currentTimeMillis() > end);
        View root = main.getWindow().getDecorView();
        // Measures and lays out the decor view at exactly 720 by 1280. print needs these bounds to
        // find visible views, and the bitmap is drawn at the same size.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        System.out.println("iWrite main screen shows:");
        print(root);
        Bitmap bmp = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: target/main-screen.png");
    }

    private static void print(View v) {
        // Skips views that are hidden or have no on-screen area, without descending into them.
        // Otherwise it prints non-empty text and visits children in order.
        if (!v.isShown() || !v.getGlobalVisibleRect(new Rect()))
            return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            System.out.println("  " + ((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                print(((ViewGroup) v).getChildAt(i));
    }
}
