/*
 * Revokes signed-out keys on a worker, then updates the stored list on the UI thread. The worker
 * posts a kind 0 copy holding only the keys that count as revoked.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import online.garvorio.installer.MainActivity;

/**
 * Kind 2 (worker) revokes each signed-out key at the server; kind 0 (UI thread) drops the revoked
 * ones from signout_keys. A key the server no longer knows (401) counts as revoked.
 */
public final class SignOutTask implements Runnable {

    public final MainActivity activity;
    public final String[] keys;
    public final int kind;

    public SignOutTask(MainActivity activity, String[] keys, int kind) {
        this.activity = activity;
        this.keys = keys;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 2: {
                List<String> revoked = new ArrayList<>();
                for (String key : keys) {
                    int status = MainActivity.fetchResponse("https://" + activity.config.server + ":8190/k/" + key
                            + "/revoke").statusCode;
                    // Any other status, including a failed request, keeps the key in signout_keys
                    // for a later attempt.
                    if (status == 200 || status == 401) revoked.add(key);
                }
                activity.handler.post(new SignOutTask(activity, revoked.toArray(new String[0]), 0));
                break;
            }
            default: {
                List<String> left = new ArrayList<>(Arrays.asList(
                        activity.prefs.getString("signout_keys", "").trim().split(" +")));
                // removeAll drops every copy of a revoked key, duplicates included.
                left.removeAll(Arrays.asList(keys));
                activity.prefs.edit().putString("signout_keys", String.join(" ", left).trim()).apply();
                // Cleared here, after the preference is written.
                activity.signingOut = false;
                break;
            }
        }
    }
}
