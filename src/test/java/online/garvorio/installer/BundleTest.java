/*
 * Robolectric tests of getting the server bundle to the install step. @Before makes stub offer a
 * bundle, refetches the server state, signs in, allows package installs and loads the launcher's
 * certificate. Each test presses the primary button and steps the main looper with watch, which
 * records each distinct progress line. It then checks the built bundle's bytes, the progress
 * sequence, the signer, the committed install session or the error left behind.
 */
package online.garvorio.installer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInstaller;
import android.content.pm.Signature;
import android.os.Looper;

import com.android.apksig.ApkVerifier;

import java.io.*;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.*;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.DeltaWriter;
import stubs.StubFiles;
import unnamed.ApkInfo;
import unnamed.DeltaReader;
import unnamed.SigningKeys;
import unnamed.XdlApkInstaller;

/** The server's bundle, from a delta against the installed copy or whole. */
@RunWith(RobolectricTestRunner.class)
public class BundleTest extends Harness {
    /**
     * Progress lines as text and percent, with consecutive repeats collapsed by watch.
     */
    List<String> progress = new ArrayList<>();
    /**
     * The launcher's own certificate, for signing the installed copy and matching the built
     * bundle's signer.
     */
    X509Certificate own;

    @Before public void offerBundle() throws Exception {
        stub.offerBundle = true;
        refetch();
        signIn("k1", "Ana");
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        own = SigningKeys.loadOrCreateKeys(activity).first;
    }

    @Test public void aDeltaAgainstTheInstalledCopyBuildsTheBundleAndInstallsIt() throws Exception {
        // With a copy signed by the launcher's key installed, the delta path is taken.
        installOwnCopy();
        page.primary();
        watch(() -> activity.pendingApk != null || activity.errorMessage != null);
        assertArrayEquals(bytes(stub.files.file("bundle.apk")), bytes(local("bundle.apk")));
        assertEquals(Arrays.asList("Preparing Lumen Isles 0", "Downloading the update 100"), progress.subList(0, 2));
        assertTrue(progress.stream().anyMatch(p -> p.matches("Building Lumen Isles [1-9]\\d?")));
        // Signing reports 99 before the install step reports 100.
        assertEquals(Arrays.asList("Signing 99", "Installing Lumen Isles 100"), progress.subList(progress.size() - 2, progress.size()));
        assertEquals(own, new ApkVerifier.Builder(activity.pendingApk).setMinCheckedPlatformVersion(24).build()
                .verify().getSignerCertificates().get(0));
        assertEquals(activity.config.packageName, committed().getAppPackageName());
        // The pending patch is stub's patch plus one.
        assertEquals(StubFiles.PATCH + 1, activity.pendingPatch);
    }

    @Test public void withoutAnInstalledCopyTheWholeBundleIsDownloaded() throws Exception {
        page.primary();
        watch(() -> activity.pendingApk != null || activity.errorMessage != null);
        assertArrayEquals(bytes(stub.files.file("bundle.apk")), bytes(local("bundle.apk")));
        // No Building step, because the whole APK is downloaded instead of a delta.
        assertEquals(Arrays.asList("Preparing Lumen Isles 0", "Downloading Lumen Isles 100", "Signing 99",
                "Installing Lumen Isles 100"), progress);
        assertEquals(activity.config.packageName, committed().getAppPackageName());
    }

    @Test public void aDamagedDeltaEndsWithAnErrorAndInstallsNothing() throws Exception {
        installOwnCopy();
        File served = stub.files.file("bundle.delta"), installed = stub.files.file("installed.apk");
        byte[] delta = bytes(served), copy = bytes(installed);
        byte[] badMagic = delta.clone();
        // A single wrong first byte breaks the magic.
        badMagic[0] = 'Y';
        // One byte more than its ops write: the op stream ends too soon.
        DeltaReader header = new DeltaReader(new ByteArrayInputStream(delta, 9, 99));
        ByteArrayOutputStream longer = new ByteArrayOutputStream();
        longer.write(delta, 0, 9);
        // The varint that starts at offset 9 is rewritten one larger; header.position gives how
        // many bytes the original took, so the rest of the delta follows unchanged.
        DeltaWriter.varint(longer, header.readVarLong() + 1);
        int rest = 9 + (int) header.position;
        longer.write(delta, rest, delta.length - rest);
        // A zip whose manifest differs from the copy the delta expects.
        byte[] otherCopy = StubFiles.zip("AndroidManifest.xml", "another game", 8, "classes.dex", "other code", 0);
        byte[][][] cases = {{badMagic, copy}, {longer.toByteArray(), copy}, {delta, otherCopy}};
        String[] why = {"not a delta", "delta stream too short for its ops", "source AndroidManifest.xml"};
        for (int i = 0; i < cases.length; i++) {
            Files.write(served.toPath(), cases[i][0]);
            Files.write(installed.toPath(), cases[i][1]);
            // A fresh server state for each case, after the served and installed files are
            // replaced.
            refetch();
            activity.errorMessage = null;
            page.primary();
            waitFor(() -> activity.errorMessage != null);
            assertEquals("The update is damaged (" + why[i] + "). Tap Update again.", activity.errorMessage);
            // After each error the UI is neither busy nor showing progress, and neither the delta
            // nor the bundle is left on disk.
            assertFalse(state().getBoolean("busy") || state().has("progress"));
            assertFalse(local("bundle.apk").exists() || local("bundle.delta").exists());
        }
        // No install session was opened in any of the three cases.
        assertTrue(activity.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
    }

    @Test public void aDownloadedDeltaAndABuiltBundleAreKept() throws Exception {
        installOwnCopy();
        ApkInfo apk = activity.serverState.bundle;
        File dir = activity.getFilesDir(), installed = stub.files.file("installed.apk");
        assertFalse(state().getBoolean("baseKept"));
        // Without kept files, the delta size is due with an installed copy and the full size
        // without one.
        assertEquals(apk.deltaSize, XdlApkInstaller.downloadBytesNeeded(dir, apk, installed));
        assertEquals(apk.sizeBytes, XdlApkInstaller.downloadBytesNeeded(dir, apk, null));
        local("bundle.delta").getParentFile().mkdirs();
        Files.copy(stub.files.file("bundle.delta").toPath(), local("bundle.delta").toPath());
        // A delta of full size already in place means nothing is left to download.
        assertEquals(0, XdlApkInstaller.downloadBytesNeeded(dir, apk, installed));
        // With stub stopped, the run can only use the kept delta, so the second progress line is
        // Building, with no download step.
        stub.stop();
        page.primary();
        watch(() -> activity.pendingApk != null || activity.errorMessage != null);
        assertEquals("Building Lumen Isles 0", progress.get(1));
        assertTrue(state().getBoolean("baseKept"));
        // Opened again: the built bundle is only signed and installed.
        local("bundle.delta").delete();
        activity.pendingApk = null;
        activity.errorMessage = null;
        progress.clear();
        page.primary();
        watch(() -> activity.pendingApk != null || activity.errorMessage != null);
        assertEquals(Arrays.asList("Preparing Lumen Isles 0", "Signing 99", "Installing Lumen Isles 100"), progress);
        // Restarts stub, which was stopped above.
        stub.start();
    }

    File local(String name) {
        return XdlApkInstaller.bundleFile(activity.getFilesDir(), name);
    }

    static byte[] bytes(File file) throws Exception {
        return Files.readAllBytes(file.toPath());
    }

    void refetch() throws Exception {
        // Cleared first so the wait below only ends on the newly fetched state.
        activity.serverState = null;
        activity.fetchServerState();
        waitFor(() -> activity.serverState != null);
    }

    /** The installed copy, signed with the launcher's key as when the launcher installed it. */
    void installOwnCopy() throws Exception {
        installGame(stub.files.file("installed.apk"));
        // Robolectric's package info gets the launcher's certificate as the installed copy's
        // signer.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.config.packageName).signatures =
                new Signature[]{new Signature(own.getEncoded())};
    }

    /** The one session, committed (Robolectric's commit sends InstallReceiver a result at once). */
    PackageInstaller.SessionInfo committed() {
        // The first broadcast went to InstallReceiver, and exactly one session exists.
        assertEquals(InstallReceiver.class.getName(),
                shadowOf(activity.getApplication()).getBroadcastIntents().get(0).getComponent().getClassName());
        List<PackageInstaller.SessionInfo> sessions = activity.getPackageManager().getPackageInstaller().getAllSessions();
        assertEquals(1, sessions.size());
        return sessions.get(0);
    }

    /** Runs the main looper a task at a time until the condition holds, noting each progress sent. */
    void watch(BooleanSupplier condition) throws Exception {
        // Fails with "timed out" after 20 seconds.
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); ) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // An idle looper means background work is still running, so the loop sleeps briefly;
            // otherwise it runs one task so each intermediate state can be read.
            if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(5);
            else shadowOf(Looper.getMainLooper()).runOneTask();
            JSONObject p = state().optJSONObject("progress");
            String seen = p == null ? null : p.getString("text") + " " + p.getInt("pct");
            // Adds a line only when it differs from the last one recorded.
            if (p != null && !seen.equals(progress.isEmpty() ? null : progress.get(progress.size() - 1))) progress.add(seen);
        }
        // Drains what is left on the looper once the condition holds.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
