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
                    File f =
                            XdlApkInstaller.ensureBaseApk(
                                    activity,
                                    new DownloadProgress(
                                            this));
                    activity.handler.post(
                            new UiTask(
                                    this,
                                    f,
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
                UpdateInfo f;
                try {
                    f = XdlApkInstaller
                            .fetchManifest(
                                    activity.config,
                                    XdlApkInstaller
                                            .prefers32Bit(
                                                    activity));
                } catch (Exception e) {
                    f = null;
                }
                activity.handler.post(
                        new UiTask(
                                this,
                                f,
                                11));
                break;
            }
            case 3: {
                MainActivity activity =
                        (MainActivity) target;
                JSONObject j = MainActivity.fetchJson(
                        activity.config.authUrl
                                + "/auth/providers");
                boolean g = j != null
                        && j.optBoolean("google",
                                false);
                activity.handler.post(
                        new StatusTask(
                                this,
                                g,
                                1));
                break;
            }
            default: {
                PollResultTask result =
                        (PollResultTask) target;
                PollTask poll = result.task;
                MainActivity activity = poll.activity;
                int next = poll.attempts + 1;
                int backgroundColor = MainActivity
                        .BACKGROUND_COLOR;
                activity.checkPendingSignIn(next);
                break;
            }
        }
    }
}
