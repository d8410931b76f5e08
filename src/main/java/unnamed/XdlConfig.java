package unnamed;

import android.content.res.AssetManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The launcher's settings, read from assets/config.json. Fields stay assignable so that a run or a
 * test can point the launcher at another server.
 */
public final class XdlConfig {
    public String packageName;
    public String authUrl;
    public String server;
    public String[] allowedHosts;
    public String[] mirrors;
    public boolean webviewDebug;
    // The base game for 64-bit phones first, then for 32-bit ones.
    public ApkInfo[] editions;

    public XdlConfig(AssetManager assets) throws Exception {
        JSONObject json = new JSONObject(PatchManifest.readAll(assets.open("config.json")));
        packageName = json.getString("packageName");
        authUrl = json.getString("authUrl");
        server = json.getString("server");
        allowedHosts = strings(json.getJSONArray("allowedHosts"));
        mirrors = strings(json.getJSONArray("mirrors"));
        webviewDebug = json.optBoolean("webviewDebug", false);
        JSONArray list = json.getJSONArray("editions");
        editions = new ApkInfo[list.length()];
        for (int i = 0; i < editions.length; i++) editions[i] = new ApkInfo(list.getJSONObject(i));
    }

    public static String[] strings(JSONArray array) {
        String[] out = new String[array.length()];
        for (int i = 0; i < out.length; i++) out[i] = array.optString(i);
        return out;
    }
}
