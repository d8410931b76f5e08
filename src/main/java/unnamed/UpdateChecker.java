/*
 * Checks for a newer launcher in two steps. The worker step fetches the server state and posts a
 * kind 1 copy carrying it to activity.handler. On the UI thread, that copy clears checkingUpdate
 * and compares the launcher patch with this app's version code. It then sets the banner or, for a
 * user-started check, a notice or error, and pushes state to the web page.
 */
package unnamed;

import online.garvorio.installer.MainActivity;

/**
 * Kind 0 (worker) reads the newest launcher from the server state; kind 1 (UI thread) sets the
 * banner when it is newer than this one, and answers a check the user started.
 */
public final class UpdateChecker implements Runnable {

    public final MainActivity activity;
    public final boolean userInitiated;
    public final int kind;
    public UpdateInfo info;

    public UpdateChecker(MainActivity activity, boolean userInitiated, int kind) {
        this.activity = activity;
        this.userInitiated = userInitiated;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                UpdateChecker done = new UpdateChecker(activity, userInitiated, 1);
                try {
                    // Any fetch or parse failure leaves info null, which the UI step reads as an
                    // unreachable server.
                    done.info = XdlApkInstaller.fetchManifest(activity.config, XdlApkInstaller.prefers32Bit(activity));
                } catch (Exception e) {
                    done.info = null;
                }
                activity.handler.post(done);
                break;
            }
            default: {
                activity.checkingUpdate = false;
                if (info != null && info.launcher != null
                        && info.launcher.patch > MainActivity.getVersionCode(activity)) {
                    activity.bannerText = XdlApkInstaller.tr("A new launcher is out", "Ada versi baru launcher");
                    if (userInitiated) activity.noticeText = null;
                } else if (userInitiated && info != null) {
                    activity.noticeText = XdlApkInstaller.tr("The launcher is up to date.", "Launcher sudah versi terbaru.");
                } else if (userInitiated) {
                    activity.noticeText = null;
                    activity.errorMessage = XdlApkInstaller.tr("Can't reach the Lumen Isles server. Check your internet.",
                            "Tidak bisa terhubung ke server Lumen Isles. Cek internet.");
                }
                // Pushed in every case, so a background check that found nothing still publishes
                // the cleared checkingUpdate flag.
                activity.pushStateToWeb();
                break;
            }
        }
    }
}
