package com.drabezo.nicviewfamily;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.galtavik.android.otsdkwrapper.wrapper.BedsideCamera;

import familyserver.FamilyServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests that run the app from WelcomeActivity: a fresh stand-in family server per test, the
 * permission granted as the user would, and the steps Welcome, Login and Room as the screens chain them.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTest {
    public static final String USER = "parent", PASSWORD = "nicview", RELATION = "Mom";
    protected FamilyServer server;
    protected Application app;
    protected BedsideCamera camera;

    @Before
    public void startServer() throws Exception {
        server = FamilyServer.start(FamilyServer.PORT);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void stopAll() {
        if (camera != null) {
            camera.stop();
        }
        // The Room keeps its session, chat and configuration in statics: destroying it clears them.
        for (ActivityController<?> controller : started) {
            if (!controller.get().isDestroyed()) {
                controller.close();
                idle();
            }
        }
        BaseActivity.sFamilyConfiguration = null;
        BaseActivity.sTimeExceeded = false;
        server.stop();
    }

    private final java.util.List<ActivityController<?>> started = new java.util.ArrayList<>();

    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        idle();
        return controller.get();
    }

    /** The activity that the given one started last, started in turn. */
    protected <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        assertTrue(intent.getComponent().getClassName(), intent.getComponent().getClassName().equals(type.getName()));
        return start(type, intent);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (the servers answer on other threads). */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    protected static AlertDialog waitForDialog() throws Exception {
        waitFor("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Every text that the dialog shows, title and message. */
    protected static String text(Dialog dialog) {
        StringBuilder out = new StringBuilder();
        collect(dialog.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    protected WelcomeActivity welcome() throws Exception {
        WelcomeActivity welcome = start(WelcomeActivity.class, null);
        Spinner regions = welcome.findViewById(R.id.regions);
        waitFor("the regions", () -> regions.getAdapter() != null && regions.getAdapter().getCount() > 0);
        return welcome;
    }

    /** Welcome, select the first region: the Login screen. */
    protected LoginActivity login() throws Exception {
        WelcomeActivity welcome = welcome();
        welcome.findViewById(R.id.select_region).performClick();
        return next(welcome, LoginActivity.class);
    }

    protected static void fill(LoginActivity login, String user, String password, String relation) {
        ((EditText) login.findViewById(R.id.username)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        ((EditText) login.findViewById(R.id.relation)).setText(relation);
    }

    /** Login with the data file's user and Join: the Login screen once it starts the Room. */
    protected LoginActivity join() throws Exception {
        LoginActivity login = login();
        fill(login, USER, PASSWORD, RELATION);
        Button join = login.findViewById(R.id.join);
        join.performClick();
        waitFor("the Room", () -> shadowOf(login).peekNextStartedActivity() != null);
        return login;
    }

    /** The Room that Join opens. */
    protected RoomActivity room() throws Exception {
        return next(join(), RoomActivity.class);
    }

    protected void startCamera() {
        camera = new BedsideCamera(app, "room-1", "token-room-1", "key-1");
        camera.start();
    }
}
