/*
 * Runs one command from the web page on the activity handler's thread, picked by the integer code
 * that JsBridge passes in; code 12 and any other unmatched code fall into the default case. Each
 * case reads or changes fields on the shared MainActivity, such as busy, serverState, errorMessage
 * and noticeText, and several end with pushStateToWeb so the page sees the new state. Long work
 * goes to a new thread only after the busy flags are set, so a repeated tap finds busy true and
 * does nothing.
 */
package unnamed;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import online.garvorio.installer.MainActivity;

import org.json.JSONArray;

public final class ActionTask implements Runnable {
    public final int action;
    public final JsBridge bridge;

    public ActionTask(JsBridge bridge, int action) {
        this.action = action;
        this.bridge = bridge;
    }

    @Override
    public void run() {
        switch (action) {
            // Installer update does nothing unless a server state is known and no other job is
            // running.
            case 0: {
                MainActivity activity = bridge.activity;
                if (activity.serverState != null && !activity.busy) {
                    // From Android 8.0 the app must be allowed to install packages; without that
                    // permission the user gets a message and this app's install-sources settings
                    // screen, and nothing is downloaded.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.getPackageManager().canRequestPackageInstalls()) {
                        activity.errorMessage = XdlApkInstaller.tr("First allow \"XD Lands Launcher\" to install apps, then come back and tap Update.", "Izinkan dulu \"XD Lands Launcher\" memasang aplikasi, lalu kembali dan tekan Perbarui.");
                        activity.pushStateToWeb();
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName()));
                        activity.startActivity(settingsIntent);
                    } else {
                        UpdateInfo info = activity.serverState;
                        // busy and bannerBusy are set and pushed before the worker starts, so the
                        // page shows progress at once and the busy check above turns away a second
                        // tap.
                        activity.busy = true;
                        activity.bannerBusy = true;
                        activity.pushStateToWeb();
                        // The worker gets the UpdateInfo object captured just above, so a later
                        // reassignment of serverState does not change this run.
                        new Thread(new UiTask(activity, info, 8)).start();
                    }
                }
                return;
            }

            case 1: {
                MainActivity activity = bridge.activity;
                activity.checkForUpdates(true);
                return;
            }

            case 2: {
                MainActivity activity = bridge.activity;
                // This flag only picks the notice wording; the same cleanup and delete calls run
                // either way.
                boolean hasReleaseAndBundle = activity.serverState != null && activity.serverState.bundle != null;
                XdlApkInstaller.cleanupStale(activity.getFilesDir(), null);
                XdlApkInstaller.deleteAllDownloads(activity);
                String message;
                String messageId;
                if (hasReleaseAndBundle) {
                    message = "Game file deleted from your phone.";
                    messageId = "File game dihapus dari HP.";
                } else {
                    message = "Base game file deleted from your phone.";
                    messageId = "File game dasar dihapus dari HP.";
                }
                // tr takes the English text first and the "id" language text second.
                activity.noticeText = XdlApkInstaller.tr(message, messageId);
                activity.pushStateToWeb();
                return;
            }

            case 3: {
                MainActivity activity = bridge.activity;
                // Clears both messages so neither appears after the push.
                activity.errorMessage = null;
                activity.noticeText = null;
                activity.pushStateToWeb();
                return;
            }

            case 4:
                MainActivity.callSuperBackPressed(bridge.activity);
                return;

            case 5: {
                MainActivity activity = bridge.activity;
                // Marks the page as loaded, then sends it the current state.
                activity.webReady = true;
                activity.pushStateToWeb();
                return;
            }

            case 6: {
                MainActivity activity = bridge.activity;
                activity.onPrimaryAction();
                return;
            }

            case 7: {
                MainActivity activity = bridge.activity;
                // Codes 7 and 8 differ only in the provider string given to startSignIn.
                activity.startSignIn("discord");
                return;
            }

            case 8: {
                MainActivity activity = bridge.activity;
                activity.startSignIn("google");
                return;
            }

            case 9: {
                MainActivity activity = bridge.activity;
                if (!activity.busy) {
                    // The key is read before any state is cleared so it can be added to
                    // signout_keys, which revokeSignOutKeys uses at the end.
                    String key = activity.getSignInKey();
                    // Drops stored identity, pending sign-in and link-polling values, and resets
                    // installed_patch to 0.
                    SharedPreferences.Editor editor = activity.prefs.edit()
                            .remove("key")
                            .remove("name")
                            .remove("state")
                            .remove("state_via")
                            .remove("link_poll")
                            .remove("state_at")
                            .putInt("installed_patch", 0);
                    if (key != null) {
                        editor.putString("signout_keys", activity.addSignOutKey(key));
                    }
                    editor.apply();
                    // The downloaded APK file is deleted and the reference cleared so a later
                    // install cannot reuse it.
                    if (activity.pendingApk != null) {
                        activity.pendingApk.delete();
                    }
                    activity.pendingApk = null;
                    // Resets in-memory sign-in state to match the cleared prefs: an empty provider
                    // list and no link or sign-in in progress.
                    activity.providers = new JSONArray();
                    activity.linkingVia = null;
                    activity.linkPending = false;
                    activity.signingIn = false;
                    activity.errorMessage = null;
                    activity.noticeText = XdlApkInstaller.tr("Signed out. Sign in with the account you want to play.", "Kamu sudah keluar. Masuk dengan akun yang ingin kamu mainkan.");
                    // A failure to stop the package is ignored so sign-out still completes.
                    try {
                        ((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).killBackgroundProcesses(activity.config.packageName);
                    } catch (Exception ignored) {
                    }
                    // State is pushed before revokeSignOutKeys runs, so the page shows the
                    // signed-out screen first.
                    activity.pushStateToWeb();
                    activity.revokeSignOutKeys();
                }
                return;
            }

            case 10: {
                MainActivity activity = bridge.activity;
                // The file picker is offered only when idle and the server state has no bundle.
                if (!activity.busy && (activity.serverState == null || activity.serverState.bundle == null)) {
                    Intent pickIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    pickIntent.addCategory(Intent.CATEGORY_OPENABLE);
                    pickIntent.setType("*/*");
                    pickIntent.addFlags(65);
                    // Any MIME type is allowed; the chosen document comes back to the activity's
                    // result handler under request code 7.
                    activity.startActivityForResult(pickIntent, 7);
                }
                return;
            }

            case 11: {
                MainActivity activity = bridge.activity;
                // getLaunchIntentForPackage returns null when the configured package is not
                // installed or has no launcher entry, and then Play does nothing.
                Intent launchIntent = activity.getPackageManager().getLaunchIntentForPackage(activity.config.packageName);
                if (launchIntent != null) {
                    activity.startActivity(launchIntent);
                }
                return;
            }

            // Reached by code 12 (reinstall): when idle and signed in, it forgets the pending APK
            // and resets installed_patch to 0 before running the primary action again.
            default: {
                MainActivity activity = bridge.activity;
                if (!activity.busy && activity.getSignInKey() != null) {
                    activity.pendingApk = null;
                    activity.prefs.edit().putInt("installed_patch", 0).apply();
                    activity.onPrimaryAction();
                }
                return;
            }
        }
    }
}
