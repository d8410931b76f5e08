/*
 * Checks start-up and the page bridge's smaller actions: the page that is loaded, refusal when the
 * copy is not genuine, needsWork following installed_patch, offline fetches, language choice, link
 * filtering, dismiss and back.
 */
package online.garvorio.installer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.JsBridge;
import unnamed.XdlApkInstaller;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends Harness {

    @Test public void opensThePageAndRefusesAChangedCopy() throws Exception {
        // Built with setup() outside the harness, so genuine is not forced; this copy must report
        // genuine false.
        MainActivity changed = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("file:///android_asset/ui/index.html", shadowOf(changed.webView).getLastLoadedUrl());
        assertEquals("online.garvorio.lumenisles", changed.config.packageName);
        JsBridge bridge = (JsBridge) shadowOf(changed.webView).getJavascriptInterface("XDL");
        bridge.ready();
        bridge.signIn();
        shadowOf(changed.getMainLooper()).idle();
        // Strips everything up to the first '(' and a trailing ')' to leave the JSON argument.
        JSONObject s = new JSONObject(shadowOf(changed.webView).getLastEvaluatedJavascript().replaceAll("^[^(]*\\(|\\)$", ""));
        assertFalse(s.getBoolean("genuine"));
        assertTrue(s.getString("error").startsWith("This is not the real"));
        // signIn on a copy that is not genuine must start no activity and save no state.
        assertNull(shadowOf(changed).getNextStartedActivity());
        assertNull(changed.prefs.getString("state", null));
    }

    @Test public void serverStateFollowsTheInstalledPatch() throws Exception {
        assertTrue(state().getBoolean("online"));
        installGame(stub.files.file("installed.apk"));
        activity.prefs.edit().putInt("installed_patch", 14).apply();
        // Pushed right away after each change; 14 equals StubFiles.PATCH and needs no work, while
        // 12 is older and does.
        activity.pushStateToWeb();
        assertFalse(state().getBoolean("needsWork"));
        activity.prefs.edit().putInt("installed_patch", 12).apply();
        activity.pushStateToWeb();
        assertTrue(state().getBoolean("needsWork"));
    }

    @Test public void offlineLeavesNoStateAndAllowsTheNextFetch() throws Exception {
        // With the server stopped, the fetch must end with fetchingServer false and online false;
        // after a restart a second fetch must still run and fill serverState.
        stub.stop();
        activity.serverState = null;
        activity.fetchServerState();
        waitFor(() -> !activity.fetchingServer);
        assertFalse(state().getBoolean("online"));
        stub.start();
        activity.fetchServerState();
        waitFor(() -> activity.serverState != null);
    }

    @Test public void languageLinksDismissAndBack() throws Exception {
        page.lang("id");
        waitFor(() -> !XdlApkInstaller.english);
        assertEquals("id", activity.prefs.getString("lang", null));
        assertEquals("id", state().getString("lang"));
        // Of these three links only the https one on a lumenisles.example subdomain opens; plain
        // http and a look-alike host open nothing.
        page.url("http://lumenisles.example/");
        page.url("https://evil-lumenisles.example/");
        page.url("https://news.lumenisles.example/a");
        waitFor(() -> true);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://news.lumenisles.example/a", opened.getDataString());
        assertNull(shadowOf(activity).getNextStartedActivity());
        activity.errorMessage = "e";
        activity.noticeText = "n";
        page.dismiss();
        waitFor(() -> activity.errorMessage == null && activity.noticeText == null);
        page.back();
        waitFor(() -> true);
        assertTrue(activity.isFinishing());
        // Switches back to English at the end and waits for the static flag to follow.
        page.lang("en");
        waitFor(() -> XdlApkInstaller.english);
    }
}
