/*
 * Opens every launcher activity of the app's own package in turn. Each is taken through setup,
 * then host.settle() runs, and the window is laid out at a fixed 480×800 pixels. The visible texts
 * are then printed depth first, and the drawn screen is saved as a PNG named after the activity
 * class. A local radio host on port 8531 stays up for the whole walk.
 */
package com.miritix.arielsheney;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Starts the app as Android's launcher would: opens each launcher activity, prints the texts its
 * screen shows and writes a PNG of the screen under target/. Run with `mvn -B test -Pstart`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void openEachLauncherActivity() throws Exception {
        AppHost host = new AppHost();
        radio.RadioHost radioHost = radio.RadioHost.start(8531);
        // setPackage limits the query to this app, so launcher activities of other installed
        // packages are never opened.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> activities = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
        for (ResolveInfo info : activities) {
            Intent intent = new Intent(launcher).setClassName(info.activityInfo.packageName, info.activityInfo.name);
            // asSubclass throws ClassCastException if the named class is not an Activity, which
            // ends the whole walk.
            Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            // Runs after setup and before measuring, so whatever settle lets finish is in the
            // printed texts and the picture.
            host.settle();
            View root = activity.getWindow().getDecorView();
            // EXACTLY specs force the decor view to 480×800 px whatever the qualifiers are, which
            // matches the bitmap below, so nothing is clipped or left blank.
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            System.out.println("== " + info.activityInfo.name + " ==");
            printTexts(root);
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The path is relative to the working directory, so target must exist or
            // FileOutputStream throws. Two activities with the same simple name write to the same
            // PNG.
            File png = new File("target", activity.getClass().getSimpleName() + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screen: " + png.getPath());
        }
        radioHost.stop();
    }

    private static void printTexts(View view) {
        // A hidden or gone view prunes its whole subtree, so texts inside it are never printed
        // even if those children are visible themselves.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty TextViews are skipped; Buttons and EditTexts are TextViews, so they print too.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
