/*
 * Holds several background and timer jobs in one Runnable, chosen by kind. Kind 0 is a repeating
 * refresh on the handler. Kinds 1 to 3 do network or file work and post a UiTask or StatusTask
 * back with the result. Any other kind continues sign-in polling from a PollResultTask target.
 * target is cast to what each kind expects, so kind and target must match when the task is built.
 */
package unnamed;

import java.io.File;

import online.garvorio.installer.MainActivity;

import org.json.JSONObject;

public final class MainActivityTask implements Runnable {

    public final int kind;
    public final Object target;

    public MainActivityTask(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                MainActivity activity =
                        (MainActivity) target;
                // The refresh is skipped while the activity is busy or updating. Even so, the task
                // always reposts itself 120 seconds later, so the cycle continues until the
                // handler's callbacks are removed.
                if (!activity.busy
                        && !activity.updating) {
                    activity.fetchServerState();
                }
                activity.handler.postDelayed(this, 120_000L);
                break;
            }
            case 1: {
                MainActivity activity =
                        (MainActivity) target;
                try {
                    // The base APK is prepared with progress reported through DownloadProgress.
                    // Any Throwable is caught and posted as UiTask kind 10 instead of the file as
                    // kind 9, so the UI always gets an answer.
                    File baseApk =
                            XdlApkInstaller.ensureBaseApk(
                                    activity,
                                    new DownloadProgress(
                                            this));
                    activity.handler.post(
                            new UiTask(
                                    this,
                                    baseApk,
                                    9));
                } catch (Throwable t) {
                    activity.handler.post(
                            new UiTask(
                                    this,
                                    t,
                                    10));
                }
                break;
            }
            case 2: {
                MainActivity activity =
                        (MainActivity) target;
                UpdateInfo state;
                try {
                    // Any manifest fetch failure becomes a null state. UiTask kind 11 therefore
                    // receives null instead of an exception.
                    state = XdlApkInstaller
                            .fetchManifest(
                                    activity.config,
                                    XdlApkInstaller
                                            .prefers32Bit(
                                                    activity));
                } catch (Exception e) {
                    state = null;
                }
                activity.handler.post(
                        new UiTask(
                                this,
                                state,
                                11));
                break;
            }
            case 3: {
                MainActivity activity =
                        (MainActivity) target;
                JSONObject providers = MainActivity.fetchJson(
                        activity.config.authUrl
                                + "/auth/providers");
                // A failed fetch, null here, counts as google disabled. StatusTask kind 1 updates
                // the activity only when the value changed.
                boolean google = providers != null
                        && providers.optBoolean("google",
                                false);
                activity.handler.post(
                        new StatusTask(
                                this,
                                google,
                                1));
                break;
            }
            // Scheduled by PollResultTask while a poll is still pending. The sign-in check is
            // restarted with the attempt count one higher.
            default: {
                PollResultTask result =
                        (PollResultTask) target;
                PollTask poll = result.task;
                MainActivity activity = poll.activity;
                int next = poll.attempts + 1;
                activity.checkPendingSignIn(next);
                break;
            }
        }
    }
}
