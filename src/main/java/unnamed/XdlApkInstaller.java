/*
 * Gathers the launcher's network and file helpers. download walks config.mirrors in order and
 * streams from the first mirror that answers with HTTP 200. fetchWithMirrors, downloadChecked and
 * fetchManifest build on it, and downloadChecked adds the size and SHA-256 check. The base game
 * lives under files/downloads and the server bundle under files/bundle, and size-only checks tell
 * whether a file from an earlier run can be reused. The static english flag picks the text of
 * every tr message and the locale code.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import online.garvorio.installer.MainActivity;

import org.json.JSONObject;

/** Static helpers: language, the launcher's signature, and everything that is downloaded. */
public final class XdlApkInstaller {

    /**
     * Shared by all callers; switching it changes every later tr and localeCode result.
     */
    public static boolean english = true;

    // The first eight bytes of a delta file.
    public static final byte[] magic = {'X', 'D', 'L', 'D', 'E', 'L', 'T', 'A'};

    public static String tr(String en, String id) {
        return english ? en : id;
    }

    public static String localeCode() {
        return english ? "en" : "id";
    }

    /**
     * Accepts 0 through max inclusive: with max 100, a value of 100 returns 100, while 101 or -1
     * throws.
     */
    public static int toCheckedInt(long value, int max) throws IOException {
        if (value < 0 || value > max) throw new IOException("delta value " + value);
        return (int) value;
    }

    public static boolean prefers32Bit(Context context) {
        // The context is unused; a device that reports no 64-bit ABI counts as 32-bit.
        return Build.SUPPORTED_64_BIT_ABIS.length == 0;
    }

    public static List<byte[]> getSignatureBytes(Context context) throws Exception {
        PackageInfo info = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
        List<byte[]> out = new ArrayList<>();
        // Returns an empty list, not null, when the package reports no signatures.
        if (info.signatures != null) {
            for (Signature signature : info.signatures) out.add(signature.toByteArray());
        }
        return out;
    }

    public static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Eight seconds to connect and thirty for each read, so a stalled mirror fails instead of
        // holding the worker.
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(30000);
        int status;
        try {
            // getResponseCode sends the request, so a network failure surfaces here and is
            // rewrapped with a translated message while keeping the cause.
            status = connection.getResponseCode();
        }
        catch (IOException e) {
            throw new IOException(tr("Can't reach the download server: ", "Tidak bisa terhubung ke server unduhan: ") + e.getMessage(), e);
        }
        // Any status other than 200 is a failure for this mirror, and the message includes the
        // URL.
        if (status != HttpURLConnection.HTTP_OK) {
            throw new IOException(tr("Download failed: ", "Gagal mengunduh: ") + url + " (HTTP " + status + ")");
        }
        return connection;
    }

    /** The bytes of a file from the first mirror that serves it. */
    public static byte[] fetchWithMirrors(XdlConfig config, String name) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Passes size -1 with no progress listener, so the progress arithmetic is never reached.
        download(config, name, out, -1, null, null);
        return out.toByteArray();
    }

    /**
     * Writes a file from the first mirror that serves it to out, telling progress (when given) as
     * a share of size. A mirror that fails before writing a byte is skipped for the next one.
     */
    public static void download(XdlConfig config, String name, OutputStream out, long size,
            DownloadProgress progress, String text) throws IOException {
        // Thrown as is when config.mirrors is empty; otherwise it is replaced by the last mirror's
        // error.
        IOException last = new IOException(tr("No download server answered.", "Tidak ada server unduhan yang menjawab."));
        for (String mirror : config.mirrors) {
            // Reset for each mirror; it tells whether this mirror has already written into out.
            long done = 0;
            try {
                InputStream in = open(mirror + "/" + name).getInputStream();
                byte[] buffer = new byte[65536];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    done += n;
                    // Percent of size: 50 of 200 bytes gives 25, and Math.max keeps a size of 0 or
                    // less from dividing by zero.
                    if (progress != null) progress.update(text, (int) (done * 100 / Math.max(1, size)));
                }
                in.close();
                return;
            }
            catch (IOException e) {
                // Bytes already in out cannot be taken back, so a mid-stream failure ends the
                // whole download instead of appending another mirror's copy.
                if (done > 0) throw e;
                last = e;
            }
        }
        throw last;
    }

    /** Downloads a file into dest and checks its size and SHA-256; a bad copy is deleted. */
    public static File downloadChecked(XdlConfig config, String name, long size, String sha256, File dest,
            DownloadProgress progress, String text) throws Exception {
        // Creates the destination folder on first use.
        dest.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(dest);
        try {
            download(config, name, out, size, progress, text);
        }
        catch (IOException e) {
            // A failed download leaves no partial file behind.
            dest.delete();
            throw e;
        }
        finally {
            out.close();
        }
        // The size must match exactly; the hash is compared, ignoring case, only when sha256 is
        // non-empty.
        if (dest.length() != size || (!sha256.isEmpty() && !sha256.equalsIgnoreCase(sha256(dest)))) {
            dest.delete();
            throw new IOException(tr("The download is damaged. Try again.", "Unduhan rusak. Coba lagi."));
        }
        return dest;
    }

    public static String sha256(File file) throws Exception {
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        InputStream in = new FileInputStream(file);
        byte[] buffer = new byte[65536];
        int n;
        while ((n = in.read(buffer)) > 0) sha.update(buffer, 0, n);
        in.close();
        // Hex text from PatchUtils.toHex, which downloadChecked compares ignoring case.
        return PatchUtils.toHex(sha.digest());
    }

    public static UpdateInfo fetchManifest(XdlConfig config, boolean prefers32Bit) throws Exception {
        // state.json is read whole into memory and decoded as UTF-8 before parsing.
        return new UpdateInfo(new JSONObject(new String(fetchWithMirrors(config, "state.json"), "UTF-8")), prefers32Bit);
    }

    /** The base game edition for this phone: the 64-bit one, or the 32-bit one. */
    public static ApkInfo pickEdition(Context context) {
        // Precondition: context is the MainActivity, whose config lists the 64-bit edition at
        // index 0 and the 32-bit one at index 1.
        return ((MainActivity) context).config.editions[prefers32Bit(context) ? 1 : 0];
    }

    public static File baseApkFile(Context context) {
        return new File(new File(context.getFilesDir(), "downloads"), pickEdition(context).name);
    }

    public static boolean isBaseDownloaded(Context context) {
        File base = baseApkFile(context);
        // Only the length is compared, not the hash, so a present file of the right size is reused
        // without reading it.
        return base.isFile() && base.length() == pickEdition(context).sizeBytes;
    }

    public static File ensureBaseApk(MainActivity activity, DownloadProgress progress) throws Exception {
        File base = baseApkFile(activity);
        // An already present base file is returned without downloading or hashing it again.
        if (isBaseDownloaded(activity)) return base;
        ApkInfo edition = pickEdition(activity);
        return downloadChecked(activity.config, edition.name, edition.sizeBytes, edition.sha256, base, progress,
                tr("Downloading the base game", "Mengunduh game dasar"));
    }

    /** Where a server bundle's files are kept: its full APK and its delta. */
    public static File bundleFile(File filesDir, String name) {
        return new File(new File(filesDir, "bundle"), name);
    }

    /** The bundle's APK was built (or downloaded) and checked earlier. */
    public static boolean isTargetReady(File filesDir, ApkInfo apk) {
        File target = bundleFile(filesDir, apk.name);
        return target.isFile() && target.length() == apk.sizeBytes;
    }

    /** Bytes still to download: the delta when there is an installed copy, else the whole bundle. */
    public static long downloadBytesNeeded(File filesDir, ApkInfo apk, File installedApk) {
        if (isTargetReady(filesDir, apk)) return 0;
        // The delta is chosen only when an installed APK is given and the bundle names a delta
        // file.
        boolean delta = installedApk != null && !apk.delta.isEmpty();
        long size = delta ? apk.deltaSize : apk.sizeBytes;
        File file = bundleFile(filesDir, delta ? apk.delta : apk.name);
        // Example: with an installed copy and a deltaSize of 4000, a 4000-byte delta already in
        // files/bundle gives 0, while a 3000-byte partial one still gives 4000.
        return file.isFile() && file.length() == size ? 0 : size;
    }

    /** Deletes the bundle files other than those of keep (all of them when keep is null). */
    public static void cleanupStale(File filesDir, ApkInfo keep) {
        File[] files = new File(filesDir, "bundle").listFiles();
        // listFiles returns null when files/bundle does not exist yet, so there is nothing to
        // delete.
        if (files == null) return;
        for (File file : files) {
            // Keeps only files named exactly like keep's APK or delta.
            if (keep == null || !(file.getName().equals(keep.name) || file.getName().equals(keep.delta))) file.delete();
        }
    }

    public static void deleteAllDownloads(Context context) {
        deleteTree(new File(context.getFilesDir(), "downloads"));
    }

    public static void deleteTree(File file) {
        File[] children = file.listFiles();
        // Children go first because File.delete cannot remove a non-empty folder; a plain file has
        // no children and is simply deleted.
        if (children != null) for (File child : children) deleteTree(child);
        file.delete();
    }
}
