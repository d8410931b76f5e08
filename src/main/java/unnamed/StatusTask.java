/*
 * Kind 0 fetches the update manifest, status.json and changelog.json on a worker thread and posts
 * all three to a LauncherTask. Kind 1 runs on the UI thread after MainActivityTask kind 3 and
 * applies whether google sign-in is enabled. target is cast according to kind, so the two must
 * match.
 */
package unnamed;

import online.garvorio.installer.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StatusTask implements Runnable {

    public final int kind;
    public final Object target;
    public final boolean enabled;

    public StatusTask(Object target, boolean enabled, int kind) {
        this.kind = kind;
        this.target = target;
        this.enabled = enabled;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                MainActivity activity = (MainActivity) target;
                // Each of the three fetches is caught on its own, so one failure gives null for
                // that value alone and the others still arrive.
                UpdateInfo state;
                try {
                    state = XdlApkInstaller
                            .fetchManifest(activity.config,
                                    XdlApkInstaller
                                            .prefers32Bit(activity));
                } catch (Exception e) {
                    state = null;
                }
                JSONObject status;
                try {
                    status = new JSONObject(new String(
                            XdlApkInstaller
                                    .fetchWithMirrors(activity.config,
                                            "status.json"),
                            "UTF-8"));
                } catch (Exception e) {
                    status = null;
                }
                JSONArray history;
                try {
                    JSONObject changelog =
                            new JSONObject(new String(
                                    XdlApkInstaller
                                            .fetchWithMirrors(
                                                    activity.config,
                                                    "changelog.json"),
                                    "UTF-8"));
                    // getJSONArray throws if "entries" is missing or not an array. That case also
                    // yields a null history.
                    history = changelog.getJSONArray(
                            "entries");
                } catch (Exception e) {
                    history = null;
                }
                activity.handler.post(
                        new LauncherTask(this,
                                history, status, state,
                                1));
                break;
            }
            default: {
                // For this kind, target is the MainActivityTask from kind 3, and the activity is
                // its own target.
                MainActivity activity =
                        (MainActivity) ((MainActivityTask) target).target;
                // The page is pushed only when the value changed, so a repeated identical answer
                // causes no UI update.
                if (enabled != activity.googleEnabled) {
                    activity.googleEnabled = enabled;
                    activity.pushStateToWeb();
                }
                break;
            }
        }
    }
}
