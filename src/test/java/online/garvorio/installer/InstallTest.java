/*
 * Drives the game install end to end through the page bridge: fetching or picking the base game,
 * building and signing the patched APK, committing it to a PackageInstaller session, and handling
 * the result in InstallReceiver. Each test signs in with KEY, sets Robolectric's install
 * permission, then checks state(), the activity's fields and the session list. step is used
 * instead of waitFor where the order of progress texts matters, because it runs one looper task at
 * a time and no text is skipped. checkBuilt compares the built APK with the StubFiles base, entry
 * by entry, and verifies its signer with apksig.
 */
package online.garvorio.installer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageInstaller.SessionInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.android.apksig.ApkVerifier;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import stubs.StubFiles;
import unnamed.SigningKeys;
import unnamed.XdlApkInstaller;

@RunWith(RobolectricTestRunner.class)
public class InstallTest extends Harness {
    /**
     * 32 hex characters, the same length as StubFiles.PLACEHOLDER; checkBuilt expects this key
     * after "key=" in the built game.cfg.
     */
    static final String KEY = "0123456789abcdef0123456789abcdef";

    List<SessionInfo> sessions() {
        return activity.getPackageManager().getPackageInstaller().getAllSessions();
    }

    /** Runs the main looper one task at a time until the condition holds; returns each progress line shown. */
    List<String> step(BooleanSupplier until) throws Exception {
        List<String> shown = new ArrayList<>();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (long end = System.currentTimeMillis() + 20000; !until.getAsBoolean(); ) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out " + shown);
            // Sleeps only when nothing is queued, which gives worker threads time to post;
            // otherwise it runs exactly one task, so the progress text is sampled after each task.
            if (looper.isIdle()) Thread.sleep(5);
            else looper.runOneTask();
            String text = activity.progressText;
            // A text is recorded only when it differs from the last one recorded, so a text that
            // stays up for several tasks appears once.
            if (text != null && (shown.isEmpty() || !text.equals(shown.get(shown.size() - 1)))) shown.add(text);
        }
        return shown;
    }

    @Test public void primaryDownloadsTheBaseBuildsAndInstalls() throws Exception {
        signIn(KEY, "Ana");
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        String base = activity.config.editions[0].name;
        // No file in StubFiles has this name, so the first primary() fails at the download step;
        // the real name is restored afterwards.
        activity.config.editions[0].name = "missing.apk";
        page.primary();
        waitFor(() -> activity.errorMessage != null && !activity.busy);
        assertTrue(activity.errorMessage, state().getString("error").startsWith("Download failed: "));
        // After a failure the page must be told it is not busy and must be sent no progress.
        assertFalse(state().getBoolean("busy") || state().has("progress"));

        activity.config.editions[0].name = base;
        List<Integer> committed = new ArrayList<>();
        // Collects session ids from onFinished, so the test can check that the one session created
        // is the one that finished.
        activity.getPackageManager().getPackageInstaller().registerSessionCallback(new PackageInstaller.SessionCallback() {
            public void onCreated(int id) { }
            public void onBadgingChanged(int id) { }
            public void onActiveChanged(int id, boolean active) { }
            public void onProgressChanged(int id, float progress) { }
            public void onFinished(int id, boolean ok) { committed.add(id); }
        });
        page.primary();
        List<String> shown = step(() -> activity.pendingApk != null);
        // The list must match exactly, so any added, dropped or reordered progress text fails the
        // test.
        assertEquals(Arrays.asList("Getting the base game download ready", "Downloading the base game",
                "Preparing Lumen Isles", "Reading the base game", "Processing...", "Signing", "Installing Lumen Isles"), shown);
        assertTrue(XdlApkInstaller.isBaseDownloaded(activity));
        // 14 is StubFiles.PATCH, the patch the build applied.
        assertEquals(14, activity.pendingPatch);
        // One more idle lets the session be created after pendingApk is set and before the
        // sessions are counted.
        waitFor(() -> true);
        assertEquals(1, sessions().size());
        assertEquals(activity.config.packageName, sessions().get(0).getAppPackageName());
        assertEquals(Arrays.asList(sessions().get(0).getSessionId()), committed);
        assertEquals("install", state().getString("action"));
    }

    @Test public void picksABaseFileBuildsItAndReusesIt() throws Exception {
        signIn(KEY, "Ana");
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // launcher.apk is a valid zip but not the base game, so the pick is refused and no APK is
        // left pending.
        pick(stub.files.file("launcher.apk"));
        waitFor(() -> !activity.busy);
        assertTrue(state().getString("error").startsWith("This file is not the base game "));
        assertNull(activity.pendingApk);

        // Picks a temporary copy so that it can be deleted later without touching the server's
        // files.
        File copy = File.createTempFile("picked", ".apk");
        Files.copy(stub.files.file("base.apk").toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        pick(copy);
        waitFor(() -> activity.pendingApk != null);
        // The picked URI is saved as source; the first reinstall below reads the base from it
        // again, while no downloaded copy exists at baseApkFile.
        assertEquals(Uri.fromFile(copy).toString(), activity.prefs.getString("source", null));
        checkBuilt(activity.pendingApk);
        waitFor(() -> sessions().size() == 1);

        int first = sessions().get(0).getSessionId();
        page.reinstall();
        // A new session id marks the end of a rebuild, and "Reading the base game" in the texts
        // shows that the picked file was reused.
        assertTrue(step(() -> sessions().get(0).getSessionId() != first).contains("Reading the base game"));
        assertFalse(XdlApkInstaller.baseApkFile(activity).exists());
        int second = sessions().get(0).getSessionId();
        // Once the picked file is gone, the next reinstall has to download the base instead.
        copy.delete();
        page.reinstall();
        assertTrue(step(() -> sessions().get(0).getSessionId() != second).contains("Downloading the base game"));
    }

    /**
     * Acts out the document picker: pickFile must start ACTION_OPEN_DOCUMENT with request code 7,
     * and the file's URI comes back as the result. peek reads the intent first because getNext
     * removes it from the queue.
     */
    void pick(File file) throws Exception {
        page.pickFile();
        waitFor(() -> true);
        Intent request = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(7, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    void checkBuilt(File apk) throws Exception {
        ZipFile built = new ZipFile(apk);
        ZipFile base = new ZipFile(stub.files.file("base.apk"));
        // The patch swaps old.example for the play server, and the line must end with KEY, not
        // with the placeholder the patch inserts.
        assertEquals(StubFiles.BASE_CFG.replace("old.example", "play.lumenisles.example").replace("key=\n", "key=" + KEY + "\n"),
                text(built, "assets/game.cfg"));
        // old.bin holds the content of files/new.bin, and extra.txt is added, as the patch
        // manifest lists.
        assertEquals("new art, twice as good", text(built, "assets/old.bin"));
        assertEquals("an added file", text(built, "assets/extra.txt"));
        // The base manifest's second line (Created-By) must not survive, because META-INF/ is
        // listed under omit and the built APK carries its own manifest.
        assertFalse(text(built, "META-INF/MANIFEST.MF").contains(text(base, "META-INF/MANIFEST.MF").split("\n")[1]));
        // Directory entries of the base are not copied.
        assertNull(built.getEntry("assets/dir/"));
        assertEquals(text(base, "AndroidManifest.xml"), text(built, "AndroidManifest.xml"));
        // Entries outside the patch keep their content; lib/ stays STORED as storedPrefixes asks,
        // while the manifest stays deflated.
        assertEquals(ZipEntry.DEFLATED, built.getEntry("AndroidManifest.xml").getMethod());
        assertEquals(text(base, "lib/arm64-v8a/libgame.so"), text(built, "lib/arm64-v8a/libgame.so"));
        assertEquals(ZipEntry.STORED, built.getEntry("lib/arm64-v8a/libgame.so").getMethod());
        built.close();
        base.close();
        // Checks the signature for API levels 21 to 35, and on failure reports the verifier's
        // errors.
        ApkVerifier.Result result = new ApkVerifier.Builder(apk).setMinCheckedPlatformVersion(21)
                .setMaxCheckedPlatformVersion(35).build().verify();
        assertTrue(result.getErrors().toString(), result.isVerified());
        X509Certificate ours = SigningKeys.loadOrCreateKeys(activity).first;
        // The only signer must be the certificate from SigningKeys, the launcher's own key.
        assertEquals(Arrays.asList(ours), result.getSignerCertificates());
    }

    static String text(ZipFile zip, String name) throws Exception {
        // ISO-8859-1 maps each byte to one char, so binary entries also compare byte for byte.
        return new String(zip.getInputStream(zip.getEntry(name)).readAllBytes(), "ISO-8859-1");
    }

    @Test public void installStepsAndResults() throws Exception {
        signIn(KEY, "Ana");
        // Starts with an APK already pending, so primary() goes straight to the install step
        // without building.
        activity.pendingApk = File.createTempFile("game", ".apk");
        activity.pendingPatch = 14;
        // Without the install permission, primary opens the unknown-sources settings for this
        // launcher's package and shows an error.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        page.primary();
        waitFor(() -> true);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:online.garvorio.installer", settings.getDataString());
        assertTrue(state().getString("error").startsWith("One more permission"));

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // The game is installed without the launcher's certificate among its signatures, so
        // primary starts ACTION_DELETE for it and creates no session.
        installGame(stub.files.file("installed.apk"));
        page.primary();
        waitFor(() -> true);
        Intent delete = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:" + activity.config.packageName, delete.getDataString());
        assertTrue(sessions().isEmpty());
        PackageInfo ownCopy = activity.getInstalledPackageInfo();
        // The same package, now signed with the SigningKeys certificate, lets primary go on to
        // open one session.
        ownCopy.signatures = new Signature[]{new Signature(SigningKeys.loadOrCreateKeys(activity).first.getEncoded())};
        shadowOf(activity.getPackageManager()).installPackage(ownCopy);
        page.primary();
        waitFor(() -> true);
        assertEquals(1, sessions().size());

        // Each status is delivered through InstallReceiver: CONFLICT and a plain failure set their
        // own error, while ABORTED sets none.
        result(PackageInstaller.STATUS_FAILURE_CONFLICT, null);
        assertTrue(state().getString("error").startsWith("There is an old "));
        result(PackageInstaller.STATUS_FAILURE_ABORTED, null);
        assertTrue(state().isNull("error"));
        result(PackageInstaller.STATUS_FAILURE, "no space");
        assertEquals("Install failed: no space", state().getString("error"));
        // Kept before SUCCESS, because success deletes the pending file.
        File apk = activity.pendingApk;
        // Success records pendingPatch as installed_patch, shows the notice and switches the
        // action to play.
        result(PackageInstaller.STATUS_SUCCESS, null);
        assertEquals(14, activity.prefs.getInt("installed_patch", 0));
        assertTrue(state().getString("notice").endsWith(" is installed. Tap Play!"));
        assertFalse(apk.exists());
        assertEquals("play", state().getString("action"));

        // With STATUS_PENDING_USER_ACTION, the receiver starts the confirmation intent carried in
        // EXTRA_INTENT.
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        new InstallReceiver().onReceive(activity, new Intent().putExtra(Intent.EXTRA_INTENT, confirm)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION));
        assertEquals(confirm.getAction(), shadowOf(activity).getNextStartedActivity().getAction());
    }

    void result(int status, String message) throws Exception {
        // Cleared first so each status is judged alone; otherwise the ABORTED check would still
        // see the conflict error.
        activity.errorMessage = null;
        new InstallReceiver().onReceive(activity, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message));
        waitFor(() -> true);
    }

    @Test public void playLaunchesTheGameAndForgetBaseDeletesIt() throws Exception {
        signIn(KEY, "Ana");
        installGame(stub.files.file("installed.apk"));
        // installed_patch 14 equals StubFiles.PATCH, so nothing needs work and primary() launches
        // the game as play() does.
        activity.prefs.edit().putInt("installed_patch", 14).apply();
        ComponentName game = new ComponentName(activity.config.packageName, "game.Main");
        // Registers game.Main with a MAIN/LAUNCHER filter so that the package manager resolves a
        // launch intent to it.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(game);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(game, launcher);
        page.play();
        waitFor(() -> true);
        assertEquals(game, shadowOf(activity).getNextStartedActivity().getComponent());
        page.primary();
        waitFor(() -> true);
        assertEquals(game, shadowOf(activity).getNextStartedActivity().getComponent());

        File base = XdlApkInstaller.baseApkFile(activity);
        // A one-byte file at baseApkFile gives forgetBase something to delete.
        base.getParentFile().mkdirs();
        Files.write(base.toPath(), new byte[]{1});
        page.forgetBase();
        waitFor(() -> true);
        assertFalse(base.exists());
        assertEquals("Base game file deleted from your phone.", state().getString("notice"));
    }
}
