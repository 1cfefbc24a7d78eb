/*
 * Works by polling. Every 20 ms it runs due main-looper work, builds any activity that an open one
 * has queued, and drops activities that are finishing. Once three seconds pass with nothing new
 * started, the last activity left is taken as the settled screen. That screen's view tree is
 * walked for visible texts and images and then drawn into a bitmap, which the NATIVE graphics mode
 * renders with real pixels.
 */
package com.elreto.retention;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;

import standin.BackendServer;

/**
 * The start command (see README): starts the backend stand-in, gives the host the device model of
 * -Dmodel (default WV8-L), launches LauncherActivity and follows every activity the app starts
 * until it settles; then prints that screen and saves a PNG of it under target/.
 * Not run by the plain test command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        BackendServer server = new BackendServer(0, "Philippines");
        server.proxyThisJvm();
        ShadowBuild.setModel(System.getProperty("model", "WV8-L"));

        List<Activity> stack = new ArrayList<>();
        // visible() attaches the window, so views are laid out and have a size when they are drawn
        // later.
        stack.add(Robolectric.buildActivity(LauncherActivity.class).setup().visible().get());
        // Reset whenever a new activity starts; the loop ends after 3000 ms with no new start.
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < 3000) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            // Iterates over a copy because new activities are appended to stack inside the loop. A
            // started intent with no component, as with an implicit intent, is skipped.
            for (Activity activity : new ArrayList<>(stack)) {
                Intent next = shadowOf(activity).getNextStartedActivity();
                if (next != null && next.getComponent() != null) {
                    // Throws ClassNotFoundException or ClassCastException if the started name is
                    // not an Activity class on the test classpath.
                    Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                    System.out.println("started " + type.getSimpleName());
                    stack.add(Robolectric.buildActivity(type, next).setup().visible().get());
                    quietSince = System.currentTimeMillis();
                }
            }
            // Activities that finish, like a launcher that closes itself, are removed so that the
            // last entry is the one still showing.
            stack.removeIf(Activity::isFinishing);
            // The real sleep gives background threads time to post their results back to the main
            // looper.
            Thread.sleep(20);
        }

        // Throws if every activity has finished, because the list is then empty.
        Activity screen = stack.get(stack.size() - 1);
        View decor = screen.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(decor, texts);
        System.out.println("screen: " + screen.getClass().getName());
        System.out.println("texts: " + texts);

        // A decor view with zero width or height would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory; if target/ does not exist,
        // FileOutputStream throws.
        File png = new File("target/screen-" + screen.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
        server.stop();
    }

    private static void collectTexts(View view, List<String> texts) {
        // isShown checks every ancestor too, so a hidden view and everything under it are skipped.
        if (!view.isShown()) {
            return;
        }
        // Buttons are TextViews too, so their labels are recorded. The else makes each view count
        // once, and an image is recorded only by its size.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            texts.add("[image " + view.getWidth() + "x" + view.getHeight() + "]");
        }
        // Children are visited in order, so the texts come out in view-tree order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
