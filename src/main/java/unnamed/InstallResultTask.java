/*
 * Applies the outcome of a package install on the UI thread. In updating mode the banner returns
 * to its idle text and any failure becomes an error. Otherwise a success stores the pending patch
 * number and clears the pending APK file. A failure is reported with a conflict-specific or
 * general message. The activity then pushes its state to the web page.
 */
package unnamed;

import android.content.pm.PackageInstaller;

import online.garvorio.installer.MainActivity;

public final class InstallResultTask implements Runnable {

    public final MainActivity activity;
    public final boolean success;
    public final int status;
    public final String message;

    public InstallResultTask(
            MainActivity activity,
            boolean success,
            int status,
            String message) {
        super();
        this.activity = activity;
        this.success = success;
        this.status = status;
        this.message = message;
    }

    @Override
    public final void run() {
        activity.progressText = null;
        // The updating branch handles a launcher self-update and never touches pendingApk or
        // installed_patch.
        if (activity.updating) {
            activity.updating = false;
            activity.bannerBusy = false;
            activity.bannerText = XdlApkInstaller.tr(
                    "A new launcher is out",
                    "Ada versi baru launcher");
            // STATUS_FAILURE_ABORTED is left without an error message both here and below, so an
            // aborted install only resets the state.
            if (!success
                    && status != PackageInstaller.STATUS_FAILURE_ABORTED) {
                activity.errorMessage = XdlApkInstaller.tr(
                        "Couldn't install the new launcher",
                        "Gagal memasang launcher baru")
                        + (message != null ? ": " + message : ".");
            }
        } else if (success) {
            // On success the downloaded APK is no longer needed. installed_patch records
            // pendingPatch, the patch just installed.
            if (activity.pendingApk != null) {
                activity.pendingApk.delete();
            }
            activity.pendingApk = null;
            activity.prefs.edit()
                    .putInt("installed_patch", activity.pendingPatch)
                    .apply();
            activity.noticeText = XdlApkInstaller.tr(
                    "XD Lands is installed. Tap Play!",
                    "XD Lands terpasang. Tekan Main!");
        } else if (status
                == PackageInstaller.STATUS_FAILURE_CONFLICT) {
            activity.errorMessage = XdlApkInstaller.tr(
                    "There is an old XD Lands on this "
                            + "phone. Uninstall it first, then "
                            + "tap Install now again.",
                    "Ada XD Lands versi lama di HP ini. "
                            + "Copot dulu, lalu tekan Pasang "
                            + "sekarang lagi.");
        } else if (status
                != PackageInstaller.STATUS_FAILURE_ABORTED) {
            // The installer's message is appended when present; otherwise the text ends with a
            // period.
            activity.errorMessage = XdlApkInstaller.tr(
                    "Install failed", "Gagal memasang")
                    + (message != null ? ": " + message : ".");
        }
        activity.pushStateToWeb();
    }
}
