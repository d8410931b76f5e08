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
                UpdateInfo f;
                try {
                    f = XdlApkInstaller
                            .fetchManifest(activity.config,
                                    XdlApkInstaller
                                            .prefers32Bit(activity));
                } catch (Exception e) {
                    f = null;
                }
                XdlConfig c = activity.config;
                JSONObject s;
                try {
                    s = new JSONObject(new String(
                            XdlApkInstaller
                                    .fetchWithMirrors(c,
                                            "status.json"),
                            "UTF-8"));
                } catch (Exception e) {
                    s = null;
                }
                XdlConfig c1 = activity.config;
                JSONArray b;
                try {
                    JSONObject cl =
                            new JSONObject(new String(
                                    XdlApkInstaller
                                            .fetchWithMirrors(
                                                    c1,
                                                    "changelog.json"),
                                    "UTF-8"));
                    b = cl.getJSONArray(
                            "entries");
                } catch (Exception e) {
                    b = null;
                }
                activity.handler.post(
                        new LauncherTask(this,
                                b, s, f,
                                1));
                break;
            }
            default: {
                MainActivity activity =
                        (MainActivity) ((MainActivityTask) target).target;
                if (enabled != activity.googleEnabled) {
                    activity.googleEnabled = enabled;
                    activity.pushStateToWeb();
                }
                break;
            }
        }
    }
}
