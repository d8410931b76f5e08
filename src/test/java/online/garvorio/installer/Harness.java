/*
 * Sets up each test: starts a StubServer, creates MainActivity, forces its genuine flag on and
 * clears its error before the activity starts, points it at the server, then calls ready on the
 * page bridge and waits until a server state has arrived. Tests then drive the activity through
 * page, advance the main looper with waitFor, and read the last JSON sent to the WebView with
 * state(). signIn seeds the preferences and installGame seeds the package manager. The server is
 * stopped after each test.
 */
package online.garvorio.installer;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubs.StubServer;
import unnamed.JsBridge;

/** Starts the stand-in server and the launcher against it, behind the genuine check. */
public abstract class Harness {
    public StubServer stub;
    public ActivityController<MainActivity> controller;
    public MainActivity activity;
    public JsBridge page;

    @Before public void launch() throws Exception {
        stub = new StubServer().start();
        controller = Robolectric.buildActivity(MainActivity.class).create();
        activity = controller.get();
        // Set after create() but before start().resume(), so the launch runs as a genuine copy; a
        // plain setup() does not get this, which LaunchTest relies on.
        activity.genuine = true;
        activity.errorMessage = null;
        stub.pointAt(activity);
        controller.start().resume();
        page = (JsBridge) shadowOf(activity.webView).getJavascriptInterface("XDL");
        page.ready();
        // Every test therefore begins with the first server fetch already answered.
        waitFor(() -> activity.serverState != null);
    }

    @After public void stopServer() {
        stub.stop();
    }

    /** Runs the main looper until the condition holds, while worker threads talk to the stand-in. */
    public void waitFor(BooleanSupplier condition) throws Exception {
        // Polls every 10 ms for up to 20 seconds and idles the main looper on each pass so that
        // posted results land; waitFor(() -> true) just runs one final idle.
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
        }
        // This last idle runs whatever the step that met the condition posted, such as sending the
        // new state to the page.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last state the page was sent. */
    public JSONObject state() throws Exception {
        String js = shadowOf(activity.webView).getLastEvaluatedJavascript();
        // The last script is a call of the form f({...}), so the text between the first '(' and
        // the last ')' is the JSON state.
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }

    public void signIn(String key, String name) {
        // apply() updates the in-memory preferences at once, so the activity's next read sees the
        // key and name.
        activity.prefs.edit().putString("key", key).putString("name", name).apply();
    }

    /** Gives Robolectric's package manager an installed copy of the game. */
    public void installGame(File apk) {
        PackageInfo info = new PackageInfo();
        // Uses the configured package name so the activity's own lookups of the game find this
        // entry; sourceDir points at the given APK.
        info.packageName = activity.config.packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.sourceDir = apk.getPath();
        shadowOf(activity.getPackageManager()).installPackage(info);
    }
}
