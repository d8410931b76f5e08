/*
 * Runs a two-step account link. A kind 1 task, built by the five-argument constructor with the
 * activity, calls the server's link endpoint on a worker thread. It then posts a kind 0 task to
 * the activity's handler. The kind 0 task runs on the UI thread and either handles an expired key,
 * reports an error, or saves the link state and opens the sign-in page. The same six fields carry
 * different values depending on kind, and each branch casts them back.
 */
package unnamed;

import online.garvorio.installer.MainActivity;

import org.json.JSONObject;

/** Starts account linking on a worker thread, then posts the server's answer back to the UI thread. */
public final class LinkTask implements Runnable {

    /**
     * For kind 1, owner is the activity, subject the provider, payload the state, text the key,
     * and flag the caller's flag. For kind 0, owner is the kind 1 task, subject the HttpResult,
     * payload the body, flag whether the answer was good, and text the resolved URL.
     */
    public final Object owner;
    public final Object subject;
    public final boolean flag;
    public final Object payload;
    public final int kind;
    public final String text;

    /**
     * Builds the kind 0 result task that the worker posts back with its own instance as owner.
     */
    public LinkTask(LinkTask owner,
            HttpResult response, boolean good,
            JSONObject body, String redirected) {
        kind = 0;
        this.owner = owner;
        this.subject = response;
        this.flag = good;
        this.payload = body;
        this.text = redirected;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                HttpResult response = (HttpResult) subject;
                LinkTask request = (LinkTask) owner;
                MainActivity activity = (MainActivity) request.owner;
                // A 401 is handled before anything else. It clears linkingVia and goes to the
                // expired-key path without reading the body.
                if (response.statusCode == 401) {
                    activity.linkingVia = null;
                    MainActivity.handleExpiredKey(activity);
                } else {
                    JSONObject body = (JSONObject) payload;
                    if (!flag) {
                        activity.linkingVia = null;
                        String error = body != null
                                ? body.optString("error", "")
                                : null;
                        // An empty or missing server error is replaced. A negative statusCode,
                        // which means the server could not be reached, gets the connection
                        // message; any other status gets the generic failure text.
                        if (error == null || error.isEmpty()) {
                            error = response.statusCode < 0
                                    ? XdlApkInstaller
                                            .tr(
                                                    "Can't connect to the XD Lands server. Check your internet, then open the launcher again.",
                                                    "Tidak bisa terhubung ke server XD Lands. Cek internet, lalu buka lagi.")
                                    : XdlApkInstaller
                                            .tr(
                                                    "Linking failed. Try again later.",
                                                    "Gagal menautkan. Coba lagi nanti.");
                        }
                        activity.errorMessage = error;
                        activity.pushStateToWeb();
                    } else {
                        // The state, provider and poll URL are saved from the kind 1 request and
                        // this answer. PollResultTask later compares the saved "state" with its
                        // own, and drops the answer if they differ. state_at records when linking
                        // started.
                        activity.prefs.edit()
                                .putString("state",
                                        (String) request.payload)
                                .putString(
                                        "state_via",
                                        (String) request.subject)
                                .putString(
                                        "link_poll",
                                        body.optString(
                                                "poll"))
                                .putLong(
                                        "state_at",
                                        System.currentTimeMillis())
                                .apply();
                        // text is the pre-resolved URL, or null when the answer was not good or
                        // the kind 1 flag was set.
                        activity.openSignInPage(body.optString("url"), text);
                    }
                }
                break;
            }
            // Any kind other than 0 runs on a worker thread. The request URL is built from the
            // server, key, provider, state and current locale code.
            default: {
                MainActivity activity = (MainActivity) owner;
                HttpResult response = MainActivity.fetchResponse(
                        "https://" + activity.config.server
                                + ":8190/k/" + text
                                + "/auth/link/" + subject
                                + "?state=" + payload
                                + "&lang=" + XdlApkInstaller
                                        .localeCode());
                JSONObject body = response.body;
                // The answer counts as good only on HTTP 200 with a body, ok set to true, an https
                // sign-in url and a poll URL starting with http. Any other answer follows the
                // failure path on the UI thread.
                boolean good = response.statusCode == 200 && body != null
                        && body.optBoolean("ok", false)
                        && body.optString("url", "")
                                .startsWith("https://")
                        && body.optString("poll", "")
                                .startsWith("http");
                // The redirect is resolved here, before posting, so the UI-thread step only uses
                // the result. It is skipped when flag is set or the answer is not good.
                String redirected = good && !flag
                        ? MainActivity
                                .resolveDiscordRedirect(
                                        body.optString("url"))
                        : null;
                activity.handler.post(
                        new LinkTask(
                                this,
                                response, good, body,
                                redirected));
                break;
            }
        }
    }

    /**
     * Builds the kind 1 worker task. Its fields are read back through request.owner,
     * request.payload and request.subject once the result arrives.
     */
    public LinkTask(MainActivity activity,
            String key, String provider, String state, boolean flag) {
        kind = 1;
        this.owner = activity;
        this.text = key;
        this.subject = provider;
        this.payload = state;
        this.flag = flag;
    }

}
