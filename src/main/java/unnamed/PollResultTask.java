/*
 * Handles each poll answer from PollTask on the UI thread. A poll whose state no longer matches
 * the saved "state" preference only ends signing-in. A good answer with a poll url finishes a
 * link. A good answer without one finishes a sign-in. "error" clears the saved state, and any
 * other status retries after 1.5 seconds until attempts reaches 8. Every path that does not return
 * early pushes the new state to the web page.
 */
package unnamed;

import android.content.SharedPreferences;

import online.garvorio.installer.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/** Applies a sign-in or link poll answer on the UI thread. */
public final class PollResultTask implements Runnable {

    public final PollTask task;
    public final String status;
    public final JSONObject response;

    public PollResultTask(
            PollTask task,
            String status,
            JSONObject response) {
        super();
        this.task = task;
        this.status = status;
        this.response = response;
    }

    @Override
    public final void run() {
        PollTask poll = task;
        // This check drops answers from an older attempt. A newer request replaces "state", and a
        // finished one removes it, so the mismatch applies in both cases.
        if (!poll.state
                .equals(poll.activity.prefs.getString("state",
                        null))) {
            MainActivity activity = poll.activity;
            activity.signingIn = false;
            activity.pushStateToWeb();
            return;
        }
        // ok implies response is non-null, because PollTask reports "pending" whenever the fetch
        // returned null. The branches below read response without a null check for this reason.
        boolean ok = "ok".equals(status);
        // A non-null url means this was a link poll started by LinkTask, which saved link_poll.
        if (ok && poll.url != null) {
            String key = response.optString("key", "");
            String oldKey = poll.activity
                    .getSignInKey();
            SharedPreferences.Editor editor = poll.activity.prefs.edit()
                    .remove("state").remove(
                            "state_via")
                    .remove("link_poll");
            if (!response.optString("name", "")
                    .isEmpty()) {
                editor.putString("name",
                        response.optString("name"));
            }
            // A new key replaces the stored one and resets installed_patch to 0. An empty or
            // unchanged key leaves both alone.
            if (!key.isEmpty() && !key.equals(oldKey)) {
                editor.putString("key", key).putInt(
                        "installed_patch", 0);
            }
            editor.apply();
            poll.activity.signingIn = false;
            poll.activity.linkPending = false;
            poll.activity.linkingVia = null;
            // If the answer does not name the linked provider, the one that was polled is used.
            String linked = response.optString("linked",
                    poll.provider);
            poll.activity.noticeText =
                    "discord".equals(linked)
                            ? XdlApkInstaller
                                    .tr(
                                            "Discord is now linked to your account.",
                                            "Discord sudah tertaut ke akunmu.")
                            : XdlApkInstaller
                                    .tr(
                                            "Google is now linked to your account.",
                                            "Google sudah tertaut ke akunmu.");
            poll.activity.loadHistory();
        } else if (!ok) {
            if ("error".equals(status)) {
                poll.activity.prefs.edit()
                        .remove("state")
                        .remove("state_via")
                        .remove("link_poll")
                        .apply();
                poll.activity.signingIn = false;
                poll.activity.linkPending = false;
                poll.activity.linkingVia = null;
                // The server's error text is shown when present; otherwise a default is chosen by
                // whether this was a link or a sign-in.
                poll.activity.errorMessage =
                        response.optString(
                                "error",
                                poll.url != null
                                        ? XdlApkInstaller
                                                .tr(
                                                        "Linking failed.",
                                                        "Gagal menautkan.")
                                        : XdlApkInstaller
                                                .tr(
                                                        "Sign-in failed.",
                                                        "Gagal masuk."));
            } else {
                // Any status other than "ok" or "error", including "pending", retries via
                // MainActivityTask's default kind after 1500 ms, returning without a push. Once
                // attempts reaches 8 the flags are cleared and polling stops without an error
                // message.
                if (poll.attempts < 8) {
                    poll.activity.handler.postDelayed(
                            new MainActivityTask(this,
                                    4),
                            1500L);
                    return;
                }
                poll.activity.signingIn = false;
                poll.activity.linkPending = false;
                poll.activity.linkingVia = null;
            }
        } else {
            // Sign-in success stores the new key and name, clears the saved state and resets
            // installed_patch to 0.
            String oldKey = poll.activity
                    .getSignInKey();
            SharedPreferences.Editor editor = poll.activity.prefs.edit()
                    .putString("key",
                            response.optString("key"))
                    .putString("name",
                            response.optString("name"))
                    .remove("state")
                    .remove("state_via")
                    .putInt("installed_patch", 0);
            // A previous key that differs from the new one is added to signout_keys, and
            // revokeSignOutKeys is then called for the stored list.
            if (oldKey != null && !oldKey.equals(
                    response.optString("key"))) {
                editor.putString("signout_keys",
                        poll.activity.addSignOutKey(
                                oldKey));
            }
            editor.apply();
            // The pending APK is discarded and installed_patch is reset, so the next install
            // starts fresh for the new account.
            if (poll.activity.pendingApk != null) {
                poll.activity.pendingApk.delete();
            }
            poll.activity.pendingApk = null;
            poll.activity.revokeSignOutKeys();
            poll.activity.signingIn = false;
            poll.activity.linkPending = false;
            // providers is replaced with a list holding only the provider just used.
            poll.activity.providers =
                    new JSONArray()
                            .put(poll.provider);
            poll.activity.noticeText =
                    XdlApkInstaller.tr(
                            "Signed in as ",
                            "Masuk sebagai ")
                            + response.optString("name")
                            + ".";
            poll.activity.loadHistory();
        }
        poll.activity.pushStateToWeb();
    }
}
