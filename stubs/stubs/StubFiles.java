// Stand-in data for the stand-in server (not the real game files): a tiny base game APK, the patch
// manifest with its XDOP patch and files, an installed copy and a newer bundle with the delta
// between them, a newer launcher APK and the changelog, all written here by this code.
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import unnamed.PatchUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Writes every file into dir once, in the constructor, from fixed contents and a fixed entry time,
 * so sizes and hashes match between runs. installed.apk and bundle.apk differ only in two bytes of
 * the stored assets/level2.dat and in the added assets/level3.dat.
 */
public final class StubFiles {
    public static final int PATCH = 14;
    // The manifest's placeholder, as long as a sign-in key (32 hex characters).
    public static final String PLACEHOLDER = "@@KEY-PLACEHOLDER-0123456789AB@@";
    public static final String BASE_CFG = "name=Lumen Isles\nserver=old.example\nkey=\n";

    public final File dir;

    public StubFiles(File dir) throws Exception {
        this.dir = dir;
        byte[] lib = new byte[3000];
        for (int i = 0; i < lib.length; i++) lib[i] = (byte) (i * 7 % 13);
        put("base.apk", zip("META-INF/MANIFEST.MF", "Manifest-Version: 1.0\nCreated-By: base game build\n", 8,
                "AndroidManifest.xml", "base manifest", 8, "lib/arm64-v8a/libgame.so", lib, 8,
                "assets/game.cfg", BASE_CFG, 8, "assets/old.bin", "old art", 0, "assets/dir/", "", 0));

        // The XDOP patch: replaces the server name, and inserts the key's placeholder after "key=".
        int at = BASE_CFG.indexOf("old.example");
        byte[] patch = bytes(PatchUtils.intToBytes(0x504F4458L), PatchUtils.intToBytes(2),
                PatchUtils.intToBytes(at), PatchUtils.intToBytes(11), PatchUtils.intToBytes(23), "play.lumenisles.example",
                PatchUtils.intToBytes(BASE_CFG.length() - 1), PatchUtils.intToBytes(0), PatchUtils.intToBytes(32), PLACEHOLDER);
        String patchName = sha(patch);
        put("patches/" + PATCH + "/" + patchName, patch);
        put("patches/" + PATCH + "/files/new.bin", bytes("new art, twice as good"));
        put("patches/" + PATCH + "/files/extra.txt", bytes("an added file"));
        JSONObject cfg = new JSONObject().put("size", BASE_CFG.length()).put("sha256", patchName)
                .put("baseSha256", sha(bytes(BASE_CFG))).put("signature", PLACEHOLDER)
                .put("resultSize", BASE_CFG.length() + 23 - 11 + 32);
        put("patches/" + PATCH + "/manifest.json", bytes(new JSONObject().put("baseVersion", "1.0.64")
                .put("omit", new JSONArray().put("META-INF/")).put("storedPrefixes", new JSONArray().put("lib/"))
                .put("entries", new JSONObject().put("assets/game.cfg", cfg)
                        .put("assets/old.bin", added("files/new.bin")))
                .put("added", new JSONObject().put("assets/extra.txt", added("files/extra.txt"))).toString()));

        byte[] code = new byte[5000];
        for (int i = 0; i < code.length; i++) code[i] = (byte) (i * 31 % 251);
        byte[] level = new byte[2000];
        for (int i = 0; i < level.length; i++) level[i] = (byte) (i % 97);
        put("installed.apk", zip("AndroidManifest.xml", "game manifest", 8, "classes.dex", code, 0,
                "assets/level1.dat", "the first level ".repeat(40), 8, "assets/level2.dat", level, 0));
        level[100] = 42;
        level[1500] = 7;
        put("bundle.apk", zip("AndroidManifest.xml", "game manifest", 8, "classes.dex", code, 0,
                "assets/level1.dat", "the first level ".repeat(40), 8, "assets/level2.dat", level, 0,
                "assets/level3.dat", "a new level ".repeat(30), 8));
        put("bundle.delta", DeltaWriter.write(file("installed.apk"), Files.readAllBytes(file("bundle.apk").toPath())));

        put("launcher.apk", zip("AndroidManifest.xml", "launcher manifest", 8, "classes.dex", "launcher code", 8));
        put("changelog.json", bytes(new JSONObject().put("entries", new JSONArray()
                .put(new JSONObject().put("version", "1.5").put("scope", "game").put("patch", PATCH + 1).put("notes", "Level three."))
                .put(new JSONObject().put("version", "1.4").put("scope", "game").put("patch", PATCH).put("notes", "New art.")))
                .toString()));
    }

    public File file(String name) {
        return new File(dir, name);
    }

    /** What the server state says of a served file. */
    public JSONObject info(String name, int patch) throws Exception {
        return new JSONObject().put("name", name).put("patch", patch).put("size", file(name).length())
                .put("sha256", sha(Files.readAllBytes(file(name).toPath())));
    }

    public JSONObject added(String path) throws Exception {
        byte[] data = Files.readAllBytes(file("patches/" + PATCH + "/" + path).toPath());
        return new JSONObject().put("path", path).put("resultSize", data.length).put("resultSha256", sha(data));
    }

    public void put(String name, byte[] data) throws Exception {
        file(name).getParentFile().mkdirs();
        Files.write(file(name).toPath(), data);
    }

    /** A zip of (name, String or byte[] content, method) triples, with a fixed time. */
    public static byte[] zip(Object... entries) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(out);
        for (int i = 0; i < entries.length; i += 3) {
            byte[] data = bytes(entries[i + 1]);
            ZipEntry entry = new ZipEntry((String) entries[i]);
            entry.setTime(1700000000000L);
            entry.setMethod((Integer) entries[i + 2]);
            if (entry.getMethod() == ZipEntry.STORED) {
                CRC32 crc = new CRC32();
                crc.update(data);
                entry.setCrc(crc.getValue());
                entry.setSize(data.length);
            }
            zip.putNextEntry(entry);
            zip.write(data);
            zip.closeEntry();
        }
        zip.close();
        return out.toByteArray();
    }

    public static byte[] bytes(Object... parts) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object part : parts) out.write(part instanceof String ? ((String) part).getBytes("UTF-8") : (byte[]) part);
        return out.toByteArray();
    }

    public static String sha(byte[] data) throws Exception {
        return PatchUtils.toHex(MessageDigest.getInstance("SHA-256").digest(data));
    }
}
