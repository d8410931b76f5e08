package unnamed;

import org.json.JSONObject;

/** A file on the mirrors: a server bundle, a base game edition or a launcher APK. */
public final class ApkInfo {
    public int patch;
    public String packageName;
    public String name;
    public long sizeBytes;
    public String sha256;
    // The bundle as a delta against the installed copy; empty when there is none.
    public String delta;
    public long deltaSize;

    public ApkInfo(JSONObject json) {
        patch = json.optInt("patch", 0);
        packageName = json.optString("packageName", "");
        name = json.optString("name");
        sizeBytes = json.optLong("size", 0);
        sha256 = json.optString("sha256", "");
        delta = json.optString("delta", "");
        deltaSize = json.optLong("deltaSize", 0);
    }
}
