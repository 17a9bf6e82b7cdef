/*
 * One launch run through Robolectric with native graphics: the screen is built from the manifest's
 * launcher intent, every permission prompt it raises is answered in a loop until no new prompt
 * appears, and then the window is rendered and its texts collected. printTexts walks the laid-out
 * view tree that launch renders to the bitmap.
 */
package ca.lantebex.way.whereareyou;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.providers.contacts.ContactsProviderStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import tileserver.LocalTileServer;

/**
 * Starts the app the way the phone does (not part of the test run; see the README): the phone's
 * contacts and the local tile server are there, the launcher intent starts the manifest's launcher
 * activity in the manifest's application, every permission prompt is granted, and the window is
 * written to target/screenshot.png and its texts to target/screen.txt.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        // The server listens on port 8765 and is started before the activity is built, so it
        // already runs when the screen comes up.
        LocalTileServer.start(8765);
        // Queries to the "com.android.contacts" authority resolve to ContactsProviderStandIn from
        // here on.
        Robolectric.setupContentProvider(ContactsProviderStandIn.class, "com.android.contacts");
        Application application = RuntimeEnvironment.getApplication();
        // Install-time permissions, granted by the system without asking.
        shadowOf(application).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);

        Intent launcher = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        // asSubclass throws a ClassCastException if the launcher class is not an Activity.
        Class<? extends Activity> activityClass = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start and resume, so the screen may already have raised its first
        // permission request.
        Activity activity = Robolectric.buildActivity(activityClass, launcher).setup().get();

        ShadowActivity.PermissionsRequest answered = null;
        ShadowActivity.PermissionsRequest request;
        // getLastRequestedPermission keeps returning the last request until a new one is made, so
        // the loop stops once answering a request raises no newer one; for example, answering A
        // which asks for B answers B next, then B is still last and equals answered. The shadow
        // application grants each permission first, so checks made inside
        // onRequestPermissionsResult see them held, and every result passed is PERMISSION_GRANTED.
        while ((request = shadowOf(activity).getLastRequestedPermission()) != null && request != answered) {
            shadowOf(application).grantPermissions(request.requestedPermissions);
            int[] results = new int[request.requestedPermissions.length];
            Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            answered = request;
        }
        // Runs main-looper work posted by the answers before the window is drawn.
        ShadowLooper.idleMainLooper();

        View window = activity.getWindow().getDecorView();
        // Measured and laid out at exactly 480 by 800 pixels, the same size as the bitmap it is
        // drawn into.
        window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The target directory must exist; FileOutputStream throws FileNotFoundException
        // otherwise.
        try (FileOutputStream png = new FileOutputStream(new File("target/screenshot.png"))) {
            // PNG is lossless, so the quality value 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        try (PrintWriter texts = new PrintWriter(new File("target/screen.txt"))) {
            printTexts(window, texts);
        }
        System.out.println("Wrote target/screenshot.png and target/screen.txt");
    }

    /**
     * Depth-first in child index order; a view that is not VISIBLE is skipped with its whole
     * subtree. A TextView with text prints it, any other view with a content description prints
     * that in brackets, so an empty TextView with a description prints the description.
     */
    private static void printTexts(View view, PrintWriter out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.println(((TextView) view).getText());
        } else if (view.getContentDescription() != null) {
            out.println("[" + view.getContentDescription() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
