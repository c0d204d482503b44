/*
 * Drives one launch of the app under Robolectric from start to finish. A local stream server is
 * started on port 8765 first and is always stopped in the finally block. AndroidHost is built
 * before any activity, so the services are bound by the time the screens bind. The launcher
 * activity may be replaced by the screen its list opens; whichever screen results runs for three
 * seconds of app time, then its texts are printed and its view tree is drawn into a bitmap.
 */
package com.mivorio.prayer.of.the.muslims;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import shoutcast.ShoutcastServer;

/**
 * Starts the app as Android does, from its launcher intent, with Robolectric as its host and the
 * stream server's stand-in running; prints the texts on the screen and writes a PNG of it to
 * target/screen.png. With -Dopen=N it taps row N of the launcher and shows that screen instead.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        ShoutcastServer server = new ShoutcastServer(new File("stubs/files"));
        server.start(8765);
        try {
            AndroidHost host = new AndroidHost();
            Context context = RuntimeEnvironment.getApplication();
            // Resolves the launcher activity from the manifest rather than naming a class.
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            Activity activity = Robolectric.buildActivity(
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
            String open = System.getProperty("open");
            if (open != null && !open.isEmpty()) {
                // With -Dopen set, the launcher must be Activity000 or the cast fails, and the row
                // must lie within its list.
                ListView list = ((Activity000) activity).getListView();
                int row = Integer.parseInt(open);
                // The click reaches onListItemClick, whose startActivity Robolectric only records;
                // the recorded intent is then built into the next activity by hand.
                list.performItemClick(null, row, row);
                Intent next = shadowOf(activity).getNextStartedActivity();
                activity = Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            }
            host.run(3000);
            View root = activity.getWindow().getDecorView();
            System.out.println("Screen: " + activity.getClass().getSimpleName());
            printTexts(root);
            // The decor view is measured and laid out at a fixed 1080 by 1920, so the picture has
            // the same size on every run.
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/screen.png");
            // The target folder must already exist for this stream to open.
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture: " + png.getAbsolutePath());
        } finally {
            server.stop();
        }
    }

    private static void printTexts(View view) {
        // An invisible or gone view hides its whole subtree, so nothing under it is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and other TextView subclasses are printed too, and empty texts are skipped; the
        // order is depth-first, following child order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
