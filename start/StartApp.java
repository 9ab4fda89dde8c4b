/*
 * Runs one Robolectric test that brings the app up on this machine and reports what it shows. main
 * runs the test through JUnit, and the test does the work in order. It starts the local family
 * server and a Bedside camera that publishes into the in-process video session, then grants the
 * storage permission and builds WelcomeActivity. It then drives the main looper until the region
 * list fills or a dialog appears. Finally it prints the visible texts, renders the window to a
 * PNG, and stops the camera and the server.
 */
import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.drabezo.nicviewfamily.WelcomeActivity;
import com.galtavik.android.otsdkwrapper.wrapper.BedsideCamera;

import familyserver.FamilyServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start on this machine: starts the stand-ins (family server, video session with its Bedside camera),
 * launches WelcomeActivity, the manifest's launcher, under Robolectric (the Android host here), prints what the
 * screen shows and saves a PNG of it. Run: mvn -B -q test-compile exec:exec@start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    public static void main(String[] args) {
        // runClasses honours @RunWith, so start() runs under RobolectricTestRunner; each failure's
        // stack trace is printed, and the exit code is 0 only when every test passed.
        Result result = JUnitCore.runClasses(StartApp.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        FamilyServer server = FamilyServer.start(FamilyServer.PORT);
        Application application = RuntimeEnvironment.getApplication();
        // The Bedside camera publishes in the video session that the data file's configuration names.
        BedsideCamera camera = new BedsideCamera(application, "room-1", "token-room-1", "key-1");
        // Started before the activity is built, so the camera's connection and stream already
        // exist in the session when the app's screens join it.
        camera.start();
        // The user allows the permission the screen asks for.
        shadowOf(application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        Spinner regions = welcome.findViewById(com.drabezo.nicviewfamily.R.id.regions);
        // At most 100 rounds of idle plus a 100 ms sleep, about 10 seconds. The loop stops early
        // once any dialog has been shown or the spinner has at least one entry.
        for (int i = 0; i < 100 && ShadowDialog.getLatestDialog() == null
                && (regions.getAdapter() == null || regions.getAdapter().getCount() == 0); i++) {
            // Main-looper tasks, such as callbacks posted through a Handler, only run here when
            // the looper is idled. The sleep gives background threads time to post them.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        // One last idle runs what was posted after the loop ended, including when it ran out of
        // rounds.
        shadowOf(Looper.getMainLooper()).idle();
        View screen = welcome.getWindow().getDecorView();
        System.out.println("Screen: " + welcome.getClass().getSimpleName());
        print(screen, "  ");
        if (regions.getAdapter() != null) {
            for (int i = 0; i < regions.getAdapter().getCount(); i++) {
                System.out.println("  region: " + regions.getAdapter().getItem(i));
            }
        }
        // Only an AlertDialog that is still showing is printed; other dialogs and dismissed ones
        // are skipped.
        if (ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()) {
            System.out.println("Dialog:");
            print(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "  ");
        }
        // Measuring at exactly 480 by 800 and laying out at that size makes the view tree match
        // the bitmap, so draw fills the whole image.
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The system property start.png overrides the output path.
        String file = System.getProperty("start.png", "target/welcome.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file);
        camera.stop();
        server.stop();
    }

    /**
     * Walks the tree depth first, printing each visible TextView, including subclasses such as
     * buttons, that has non-empty text. An invisible or gone view hides its whole subtree. The
     * indent is passed on unchanged, so the output is a flat list.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText()
                    + (view.isEnabled() ? "" : " (disabled)"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
