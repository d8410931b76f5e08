package online.garvorio.installer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Checking for a newer launcher, and updating to it. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest extends Harness {
    /**
     * The banner expected once the server reports a newer launcher.
     */
    static final String BANNER = "A new launcher is out";

    @Test public void aNewerLauncherSetsTheBannerAtStartAndOnCheck() throws Exception {
        // checkForUpdates(false) is the quiet check: with no newer launcher it sets neither a
        // banner nor a notice.
        activity.checkForUpdates(false);
        waitFor(() -> !activity.checkingUpdate);
        assertTrue(state().isNull("banner") && state().isNull("notice"));
        // The user's check does report that the launcher is up to date.
        page.check();
        waitFor(() -> "The launcher is up to date.".equals(activity.noticeText));
        assertTrue(state().isNull("banner"));
        stub.launcherVersion = 2;
        activity.checkForUpdates(false);
        waitFor(() -> !activity.checkingUpdate);
        assertEquals(BANNER, state().getString("banner"));
        // A quiet check that finds an update leaves the earlier notice as it was.
        assertEquals("The launcher is up to date.", activity.noticeText);
        // Cleared so the user's check must set the banner again; when it finds an update it shows
        // no notice.
        activity.bannerText = null;
        page.check();
        waitFor(() -> BANNER.equals(activity.bannerText));
        assertTrue(state().isNull("notice"));
    }

    @Test public void updateAsksForThePermissionThenInstallsTheNewLauncher() throws Exception {
        stub.launcherVersion = 2;
        // Robolectric keeps this grant from an earlier test.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        page.updateInstaller();
        // Without the permission the update stops at the settings screen, and neither busy flag is
        // left set.
        waitFor(() -> activity.errorMessage != null);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
        assertFalse(activity.busy || activity.bannerBusy);

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        page.updateInstaller();
        // Robolectric's commit answers at once, without a status; that answer is dropped below.
        for (long end = System.currentTimeMillis() + 20000; !activity.updating; ) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(5);
            else shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertTrue(activity.bannerBusy);
        // The downloaded launcher is saved in the cache directory byte for byte as served.
        assertArrayEquals(Files.readAllBytes(stub.files.file("launcher.apk").toPath()),
                Files.readAllBytes(new File(activity.getCacheDir(), "launcher.apk").toPath()));
        List<PackageInstaller.SessionInfo> sessions = activity.getPackageManager().getPackageInstaller().getAllSessions();
        assertEquals(1, sessions.size());
        assertEquals(activity.getPackageName(), sessions.get(0).getAppPackageName());
        // With no activity set on InstallReceiver, the queued answer from the commit reaches no
        // activity, so bannerBusy stays set.
        InstallReceiver.activity = null;
        waitFor(() -> true);
        InstallReceiver.activity = activity;
        assertTrue(activity.bannerBusy);
        // A failure delivered with the activity set ends the update, shows its message and keeps
        // the banner so it can be tried again.
        new InstallReceiver().onReceive(activity, new Intent().putExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE).putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "x"));
        waitFor(() -> !activity.bannerBusy);
        assertEquals("Couldn't install the new launcher: x", state().getString("error"));
        assertEquals(BANNER, state().getString("banner"));
    }

    @Test public void aFailedDownloadEndsTheUpdateAndSaysWhy() throws Exception {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        stub.stop();
        // With the server stopped the download fails: both busy flags clear, an error shows, and
        // no session is created.
        page.updateInstaller();
        waitFor(() -> activity.errorMessage != null);
        assertFalse(state().getBoolean("busy") || state().getBoolean("bannerBusy"));
        assertFalse(state().isNull("error"));
        assertTrue(activity.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
        stub.start();
    }

    @Test public void anUpdateLinkChecksAndTellsWhatToDoOncePerIntent() throws Exception {
        stub.launcherVersion = 2;
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("garvorio://update"));
        // While signed out, the link sets its error at once and starts a check that brings up the
        // banner.
        activity.onNewIntent(link);
        assertEquals("Sign in first, then reinstall Lumen Isles.", state().getString("error"));
        waitFor(() -> !activity.checkingUpdate);
        assertEquals(BANNER, activity.bannerText);
        activity.errorMessage = null;
        // The same Intent object delivered again starts no check and sets no error.
        activity.onNewIntent(link);
        assertFalse(activity.checkingUpdate);
        assertNull(activity.errorMessage);
        signIn("0123456789abcdef0123456789abcdef", "Ana");
        // A new Intent with the same link, now signed in, asks the user to tap Update and starts
        // another check.
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("garvorio://update")));
        assertEquals("Lumen Isles needs an update: tap Update.", state().getString("error"));
        assertTrue(activity.checkingUpdate);
        waitFor(() -> !activity.checkingUpdate);
    }
}
