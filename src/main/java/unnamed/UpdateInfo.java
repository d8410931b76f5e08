package unnamed;

import org.json.JSONObject;

/** The server state: the game's bundle for this phone, the current patch and the newest launcher. */
public final class UpdateInfo {
    public final ApkInfo bundle;
    public final int installedVersion;
    // No bundle for this 32-bit phone, while there is one for 64-bit phones.
    public final boolean hasBackup;
    public final ApkInfo launcher;

    public UpdateInfo(JSONObject json, boolean prefers32Bit) {
        JSONObject bundle = json.optJSONObject(prefers32Bit ? "bundle32" : "bundle");
        this.bundle = bundle == null ? null : new ApkInfo(bundle);
        installedVersion = json.optInt("patch", 0);
        hasBackup = prefers32Bit && bundle == null && json.optJSONObject("bundle") != null;
        launcher = json.optJSONObject("launcher") == null ? null : new ApkInfo(json.optJSONObject("launcher"));
    }
}
