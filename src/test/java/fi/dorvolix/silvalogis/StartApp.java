/*
 * Launches an activity under Robolectric, follows any chain of activities that finish in onCreate
 * after starting another, and renders the last one. start uses the package's launch intent, or the
 * class named by the start.activity system property, and hops at most ten times. It then measures
 * and lays out the decor view at 480 by 800 pixels, lets printTexts walk it, and draws the same
 * view into a PNG under target. Lines on standard output prefixed START, TEXT and SCREEN report
 * each hop, each visible text and the image path.
 */
package fi.dorvolix.silvalogis;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (README): launches the manifest's launcher activity through Robolectric, follows the
 * activities it hands on to, prints the texts on the screen and writes target/screen.png.
 * Run it with: mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 * (-Dstart.activity=CLASS starts another activity instead).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void start() throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        String named = System.getProperty("start.activity");
        // An empty property counts as unset, so the launcher activity stays the start.
        if (named != null && !named.isEmpty()) {
            intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), named);
        }
        Activity activity = null;
        // Each hop only creates the activity. The cap of ten ends a chain of activities that keep
        // handing on to each other.
        for (int hops = 0; intent != null && hops < 10; hops++) {
            System.out.println("START " + intent.getComponent().getClassName());
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
            activity = controller.get();
            // An activity that starts another during onCreate leaves that intent here. For
            // example, a screen that starts the main screen and finishes in onCreate is skipped,
            // and the main screen is built on the next hop.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (!activity.isFinishing() || next == null || next.getComponent() == null) {
                // As on a device, an activity that finishes in onCreate is not resumed.
                controller.start().postCreate(null).resume().visible();
                // Idling the main looper runs work posted during resume, so the texts and the
                // drawing see the settled screen.
                shadowOf(Looper.getMainLooper()).idle();
                break;
            }
            intent = next;
        }
        View root = activity.getWindow().getDecorView().getRootView();
        // Exact 480 by 800 specs give the tree a fixed size without a real window, and they match
        // the bitmap so the drawing fills it.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screen.png");
        try (OutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("SCREEN " + activity.getClass().getName() + " -> " + out.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // Views that are INVISIBLE or GONE are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty TextViews print nothing, including Buttons without a label, since Button extends
        // TextView. Texts print depth-first in child order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("TEXT " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
