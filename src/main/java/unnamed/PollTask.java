/*
 * Polls for one sign-in or link result on a worker thread. It posts the status and the raw answer
 * to PollResultTask on the UI thread, which decides whether to finish, fail or schedule another
 * attempt.
 */
package unnamed;

import online.garvorio.installer.MainActivity;

import org.json.JSONObject;

public final class PollTask implements Runnable {

    public final MainActivity activity;
    public final String url;
    public final String provider;
    public final String state;
    public final int attempts;

    public PollTask(
            MainActivity activity,
            String url,
            String provider,
            String state,
            int attempts) {
        super();
        this.activity = activity;
        this.url = url;
        this.provider = provider;
        this.state = state;
        this.attempts = attempts;
    }

    @Override
    public final void run() {
        // A link poll uses the URL the server gave. Otherwise the sign-in poll URL is built from
        // the provider, state and locale.
        JSONObject response = MainActivity.fetchJson(url != null
                ? url
                : activity.config.authUrl + "/auth/"
                        + provider + "/poll?state="
                        + state + "&lang="
                        + XdlApkInstaller.localeCode());
        // A failed fetch or a missing status is treated as "pending", so a network error leads to
        // a retry instead of a failure.
        String status = response != null
                ? response.optString("status", "pending")
                : "pending";
        activity.handler.post(
                new PollResultTask(this, status, response));
    }
}
