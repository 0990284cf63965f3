/*
 * Runs the launcher with real drawing, waits until its grid has children, then prints every shown
 * text that is not empty and saves a 1280 by 720 PNG of the window. Each poll measures and lays
 * out the decor view at that fixed size, because nothing else gives it a size. The grid count is
 * checked only after that layout pass.
 */
package com.zennevan.actavatv.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app the way a provisioned box does: the stand-in server on loopback, the login and
 * password given with -Dlogin and -Dpassword stored, then the launcher. Prints the texts on its
 * screen and writes a picture of it to target/start.png (or -Dscreenshot).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // Login and password come from -Dlogin and -Dpassword and default to empty strings.
        final Global global = StandIn.global(System.getProperty("login", ""), System.getProperty("password", "")).get();
        final View screen = global.getWindow().getDecorView();
        StandIn.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                screen.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
                screen.layout(0, 0, 1280, 720);
                return ((ViewGroup) global.findViewById(R.id.gridview)).getChildCount() > 0;
            }
        });
        print(screen);
        // The bitmap has the same size used for layout, so the drawing fills it exactly; native
        // graphics mode lets draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        String file = System.getProperty("screenshot", "target/start.png");
        FileOutputStream out = new FileOutputStream(file);
        // PNG is lossless, so the quality value of 100 does not change the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("screenshot: " + file);
    }

    /**
     * Walks the view tree depth-first, printing a TextView before its children are visited; a
     * TextView is not a ViewGroup, so each label prints once.
     */
    private static void print(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
