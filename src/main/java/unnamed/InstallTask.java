/*
 * Builds, signs and hands over the game APK on a worker thread, reporting progress through the
 * ProgressReporter it was given. It copies the picked base APK into the cache and clears the patch
 * folder. It loads the version's manifest from the mirrors and downloads every file the manifest
 * lists into that folder. Then it passes the base zip, the manifest and the key to
 * PatchUtils.buildOutputApk and signs the result. Success and failure both end as a UiTask posted
 * to the activity's handler.
 */
package unnamed;

import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import online.garvorio.installer.MainActivity;

import org.json.JSONObject;

/**
 * Builds the game from a base game APK (worker thread): copies the base from its URI, fetches the
 * patch manifest of the server's patch and its files, writes the game APK with the sign-in key in
 * place of the placeholder, signs it and hands it to the install.
 */
public final class InstallTask implements Runnable {

    public final MainActivity activity;
    public final UpdateInfo server;
    public final String key;
    public final ProgressReporter status;
    public final Uri base;

    public InstallTask(MainActivity activity, UpdateInfo server, String key, ProgressReporter status, Uri base) {
        this.activity = activity;
        this.server = server;
        this.key = key;
        this.status = status;
        this.base = base;
    }

    @Override
    public final void run() {
        try {
            status.update(XdlApkInstaller.tr("Reading the base game", "Membaca game dasar"), 2);
            File source = new File(activity.getCacheDir(), "base.apk");
            InputStream in = activity.getContentResolver().openInputStream(base);
            OutputStream out = new FileOutputStream(source);
            try {
                // A limit of -1 copies the whole stream; both streams are closed even when the
                // copy fails.
                PatchUtils.copyStream(in, out, -1, new byte[65536]);
            } finally {
                in.close();
                out.close();
            }

            // For example, installedVersion 5 gives "patches/5-32/" when 32-bit is preferred and
            // "patches/5/" otherwise.
            String folder = "patches/" + server.installedVersion + (XdlApkInstaller.prefers32Bit(activity) ? "-32/" : "/");
            File dir = new File(activity.getFilesDir(), "downloads/patch");
            // Clearing first keeps files from an earlier patch out of this manifest's folder.
            XdlApkInstaller.deleteTree(dir);
            dir.mkdirs();
            PatchManifest manifest = new PatchManifest(new JSONObject(new String(
                    XdlApkInstaller.fetchWithMirrors(activity.config, folder + "manifest.json"), "UTF-8")), dir);
            DownloadProgress progress = new DownloadProgress(this);
            // Changed entries are downloaded first, then added files, each map in its JSON order
            // because the maps are LinkedHashMaps.
            for (Map<String, ReleaseInfo2> files : new Map[]{manifest.entries, manifest.addedFiles}) {
                for (ReleaseInfo2 file : files.values()) {
                    // A patch file is named by its SHA-256, a whole file by its path.
                    String name = file.path != null ? file.path : file.sha256;
                    File dest = new File(dir, name);
                    dest.getParentFile().mkdirs();
                    OutputStream fileOut = new FileOutputStream(dest);
                    try {
                        XdlApkInstaller.download(activity.config, folder + name, fileOut, -1, null, null);
                    } finally {
                        fileOut.close();
                    }
                    // Only files named by their hash are checked here; a file saved under its path
                    // is not hashed at this step.
                    if (file.path == null && !XdlApkInstaller.sha256(dest).equals(file.sha256)) {
                        throw new InstallException(XdlApkInstaller.tr("The update download is damaged. Tap Install again.",
                                "Unduhan pembaruan rusak. Tekan Pasang lagi."));
                    }
                }
            }
            status.update(XdlApkInstaller.tr("Processing...", "Memproses..."), 10);

            File built = new File(activity.getCacheDir(), "built.apk");
            ZipReader zip = new ZipReader(source);
            try {
                // The double wrap still reports through this task's status, because
                // DownloadProgress unwraps one level back to this InstallTask.
                PatchUtils.buildOutputApk(zip, built, manifest, key, new DownloadProgress(progress));
            } finally {
                zip.close();
            }
            status.update(XdlApkInstaller.tr("Signing", "Menandatangani"), 90);
            File signed = new File(activity.getFilesDir(), "game.apk");
            SigningKeys.sign(activity, built, signed);
            // The intermediate files are removed only on success; an exception skips these lines
            // and leaves them in the cache.
            built.delete();
            source.delete();
            // Kind 12 carries the signed APK, and patch records which server version it was built
            // for.
            UiTask done = new UiTask(activity, signed, 12);
            done.patch = server.installedVersion;
            activity.handler.post(done);
        } catch (Throwable t) {
            // Any Throwable, including an InstallException with its readable message, goes to the
            // UI as a kind 10 UiTask.
            activity.handler.post(new UiTask(activity, t, 10));
        }
    }
}
