/*
 * Carries one step of the launcher's download and install flow to the activity. run() first
 * resolves the MainActivity from owner, then acts by kind. Kind 8 does the launcher download
 * itself and posts its outcome back through activity.handler as a new UiTask. The other kinds
 * update the activity's busy flags, messages or pending APK, then hand over to installApk or
 * pushStateToWeb. Each kind casts value to the type it expects, and kind 12 also reads patch,
 * which the poster sets after construction.
 */
package unnamed;

import android.net.Uri;
import android.os.SystemClock;
import android.view.WindowManager;

import java.io.File;

import online.garvorio.installer.MainActivity;

/**
 * Kind 8 (worker) downloads the newer launcher; the others run on the UI thread: 9 the base game
 * is downloaded, 10 a download or build failed, 11 the server state arrived, 12 the game APK is
 * built and signed, 13 the newer launcher is downloaded.
 */
public final class UiTask implements Runnable {

    public final Object owner;
    public final Object value;
    public final int kind;
    // The patch of the APK that kind 12 hands over.
    public int patch;

    public UiTask(Object owner, Object value, int kind) {
        this.owner = owner;
        this.value = value;
        this.kind = kind;
    }

    @Override
    public final void run() {
        // The owner is either the activity itself or a MainActivityTask whose target is the
        // activity; any other owner fails the cast.
        MainActivity activity = owner instanceof MainActivityTask
                ? (MainActivity) ((MainActivityTask) owner).target : (MainActivity) owner;
        switch (kind) {
            case 8: {
                try {
                    ApkInfo launcher = ((UpdateInfo) value).launcher;
                    // Checks the file against the launcher's size and hash; a failed check has
                    // already deleted launcher.apk before the exception reaches the catch below.
                    File apk = XdlApkInstaller.downloadChecked(activity.config, launcher.name, launcher.sizeBytes,
                            launcher.sha256, new File(activity.getCacheDir(), "launcher.apk"), null, null);
                    // Posting instead of calling moves the install back to the UI thread, since
                    // this kind runs on a worker.
                    activity.handler.post(new UiTask(activity, apk, 13));
                } catch (Throwable t) {
                    // Catching Throwable means any failure, not only I/O, goes through kind 10, so
                    // the busy state is cleared.
                    activity.handler.post(new UiTask(activity, t, 10));
                }
                break;
            }
            case 9: {
                activity.busy = false;
                activity.prepareFromUri(Uri.fromFile((File) value));
                break;
            }
            case 10: {
                Throwable t = (Throwable) value;
                activity.busy = false;
                activity.bannerBusy = false;
                activity.progressText = null;
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                // Falls back to toString() when the exception has no message, so the shown error
                // names at least the exception class.
                activity.errorMessage = t.getMessage() != null ? t.getMessage() : t.toString();
                activity.pushStateToWeb();
                break;
            }
            case 11: {
                // A null value keeps the last known server state, but the check time and the
                // fetching flag are still updated.
                if (value != null) activity.serverState = (UpdateInfo) value;
                activity.lastOnlineCheck = SystemClock.elapsedRealtime();
                activity.fetchingServer = false;
                activity.pushStateToWeb();
                break;
            }
            case 12: {
                activity.busy = false;
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                activity.pendingApk = (File) value;
                // Kept beside pendingApk; installApk then installs under the game's package name
                // from config, not this app's.
                activity.pendingPatch = patch;
                activity.installApk(activity.pendingApk, activity.config.packageName, false);
                break;
            }
            default: {
                activity.busy = false;
                // Kind 13 and any unknown kind install the given file over this app's own package.
                activity.installApk((File) value, activity.getPackageName(), true);
                break;
            }
        }
    }
}
