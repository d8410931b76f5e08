/*
 * Parses a patch manifest's JSON into maps and lists that the build reads while copying the base
 * zip. Absent sections become empty maps or arrays rather than null, except baseVersion. isOmitted
 * answers for each base entry whether it is dropped. The storedNames and storedPrefixes fields
 * tell which entries to write without compression. dir is where InstallTask has saved the
 * downloaded files.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What turns a base game into the game: entries patched or replaced (entries), files added
 * (addedFiles), entries left out (omit), and which entries are written stored. Its files are
 * downloaded into dir.
 */
public final class PatchManifest {
    public final String baseVersion;
    public final Map<String, ReleaseInfo2> entries;
    public final Map<String, ReleaseInfo2> addedFiles;
    public final String[] omitted;
    /**
     * Filled from the "stored" array in the constructor; a missing array leaves the set empty.
     */
    public final Set<String> storedNames = new HashSet<>();
    public final String[] storedPrefixes;
    public final File dir;

    public PatchManifest(JSONObject json, File dir) {
        this.dir = dir;
        // Null when the manifest names no base version.
        baseVersion = json.optString("baseVersion", null);
        entries = files(json.optJSONObject("entries"));
        addedFiles = files(json.optJSONObject("added"));
        // A missing "omit" array becomes an empty one, so isOmitted is false for every name.
        omitted = XdlConfig.strings(json.optJSONArray("omit") == null ? new JSONArray() : json.optJSONArray("omit"));
        JSONArray stored = json.optJSONArray("stored");
        for (int i = 0; stored != null && i < stored.length(); i++) storedNames.add(stored.optString(i));
        storedPrefixes = XdlConfig.strings(json.optJSONArray("storedPrefixes") == null ? new JSONArray() : json.optJSONArray("storedPrefixes"));
    }

    /** An entry of the base left out of the game: a listed name, or under a listed folder ("META-INF/"). */
    public boolean isOmitted(String name) {
        for (String omit : omitted) {
            // A trailing slash means a folder: "META-INF/" matches "META-INF/CERT.SF", while
            // "classes.dex" matches only that exact name.
            if (omit.endsWith("/") ? name.startsWith(omit) : name.equals(omit)) return true;
        }
        return false;
    }

    public static Map<String, ReleaseInfo2> files(JSONObject json) {
        Map<String, ReleaseInfo2> out = new LinkedHashMap<>();
        // A missing section gives an empty map, so callers can iterate it without a null check.
        if (json == null) return out;
        for (Iterator<String> names = json.keys(); names.hasNext(); ) {
            String name = names.next();
            JSONObject o = json.optJSONObject(name);
            ReleaseInfo2 info = new ReleaseInfo2();
            info.size = o.optLong("size", 0);
            info.sha256 = o.optString("sha256", null);
            info.path = o.optString("path", null);
            info.signature = o.optString("signature", null);
            info.baseSha256 = o.optString("baseSha256", null);
            // An absent resultSize becomes -1, and absent strings become null rather than empty.
            info.resultSize = o.optLong("resultSize", -1);
            info.resultSha256 = o.optString("resultSha256", null);
            out.put(name, info);
        }
        return out;
    }

    public static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // Reads to the end, closes the stream even on failure, and decodes the bytes as UTF-8.
            PatchUtils.copyStream(in, out, -1, new byte[8192]);
        }
        finally {
            in.close();
        }
        return out.toString("UTF-8");
    }
}
