/*
 * Its two kinds share one class through untyped fields whose meaning depends on kind. Kind 0 drops
 * stale files and fetches the bundle unless the target is already ready. The bundle comes whole or
 * as a delta, which applyDelta rebuilds against the installed APK. It then signs the target into
 * game.apk and posts a kind 12 UiTask, or a kind 10 UiTask on any failure. Kind 1 copies the
 * non-null parts of a status answer into the activity and refreshes the web view.
 */
package unnamed;

import android.util.Pair;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import online.garvorio.installer.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Kind 0 (worker; activity, key, the server's bundle, its ProgressReporter) builds the bundle's
 * APK: a delta against the installed copy, or the whole bundle when there is none, then signs it
 * and hands it to the install. Kind 1 (UI thread; StatusTask, history, status, server state)
 * shows what StatusTask fetched.
 */
public final class LauncherTask implements Runnable {

    /**
     * Kind 0 uses owner as the MainActivity, second as the ApkInfo and third as the
     * ProgressReporter; kind 1 uses owner as the StatusTask and first, second and third as
     * history, player stats and server state.
     */
    public final Object owner;
    public final Object first;
    public final Object second;
    public final Object third;
    public final int kind;

    public LauncherTask(Object owner, Object first, Object second, Object third, int kind) {
        this.owner = owner;
        this.first = first;
        this.second = second;
        this.third = third;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                MainActivity activity = (MainActivity) owner;
                ApkInfo apk = (ApkInfo) second;
                try {
                    File filesDir = activity.getFilesDir();
                    // Stale files are cleaned before the readiness check, so a ready target is
                    // never removed afterwards.
                    XdlApkInstaller.cleanupStale(filesDir, apk);
                    File target = XdlApkInstaller.bundleFile(filesDir, apk.name);
                    // A target that is already ready skips both downloads and goes straight to
                    // signing.
                    if (!XdlApkInstaller.isTargetReady(filesDir, apk)) {
                        File installed = activity.findApkFile();
                        DownloadProgress progress = new DownloadProgress(this);
                        // With no installed APK or no delta named, the whole bundle is downloaded
                        // and checked against its size and SHA-256.
                        if (installed == null || apk.delta.isEmpty()) {
                            XdlApkInstaller.downloadChecked(activity.config, apk.name, apk.sizeBytes, apk.sha256, target,
                                    progress, XdlApkInstaller.tr("Downloading Lumen Isles", "Mengunduh Lumen Isles"));
                        } else {
                            File delta = XdlApkInstaller.bundleFile(filesDir, apk.delta);
                            // The delta is fetched only while bytes are still needed; its hash
                            // argument is empty because applyDelta checks the rebuilt result
                            // instead.
                            if (XdlApkInstaller.downloadBytesNeeded(filesDir, apk, installed) > 0) {
                                XdlApkInstaller.downloadChecked(activity.config, apk.delta, apk.deltaSize, "", delta,
                                        progress, XdlApkInstaller.tr("Downloading the update", "Mengunduh pembaruan"));
                            }
                            try {
                                applyDelta(delta, installed, target);
                            } catch (IOException e) {
                                // Both files are removed so the next attempt downloads a fresh
                                // delta instead of reusing a damaged one or a partial target.
                                delta.delete();
                                target.delete();
                                throw new IOException(XdlApkInstaller.tr("The update is damaged (", "Pembaruan rusak (")
                                        + e.getMessage() + XdlApkInstaller.tr("). Tap Update again.", "). Tekan Perbarui lagi."));
                            }
                        }
                    }
                    ((ProgressReporter) third).update(XdlApkInstaller.tr("Signing", "Menandatangani"), 99);
                    File signed = new File(filesDir, "game.apk");
                    SigningKeys.sign(activity, target, signed);
                    UiTask done = new UiTask(activity, signed, 12);
                    done.patch = apk.patch;
                    activity.handler.post(done);
                } catch (Throwable t) {
                    activity.handler.post(new UiTask(activity, t, 10));
                }
                break;
            }
            default: {
                MainActivity activity = (MainActivity) ((StatusTask) owner).target;
                // A null part keeps the activity's previous value, so an answer with only some
                // parts still updates the rest.
                if (first != null) activity.history = (JSONArray) first;
                if (second != null) activity.playerStats = (JSONObject) second;
                if (third != null) activity.serverState = (UpdateInfo) third;
                activity.pushStateToWeb();
                break;
            }
        }
    }

    /**
     * Writes the delta's target. Its entries name windows of the installed APK (flag 1: from the
     * entry's local header, else from its data), checked by CRC. Stream 0 holds one op byte per
     * step, stream 1 the numbers: 0 copies length bytes of a window from an offset, 1 takes them
     * from stream 2, 2 adds stream 3's bytes to a window's bytes. The result must have the
     * header's size and SHA-256.
     */
    public final void applyDelta(File deltaFile, File installed, File target) throws Exception {
        DeltaPatch delta = new DeltaPatch(deltaFile);
        ArrayList<?> entries = (ArrayList<?>) delta.entries;
        ZipReader zip = new ZipReader(installed);
        RandomAccessFile raFile = new RandomAccessFile(deltaFile, "r");
        OutputStream out = new FileOutputStream(target);
        try {
            for (Object o : entries) {
                DeltaEntry entry = (DeltaEntry) o;
                // Each source entry must exist in the installed APK with the CRC the delta
                // expects, or the whole delta is refused.
                ApkEntry found = zip.entriesByName.get(entry.name);
                if (found == null || found.crc != entry.checksum) throw new IOException("source " + entry.name);
                // Flag 1 starts the window at the local header, so header bytes can be copied too;
                // otherwise it starts at the entry's data.
                entry.sourceOffset = (entry.flags & 1) != 0 ? found.localHeaderOffset : zip.localDataOffset(found);
            }
            // Windows are read from the installed APK's own open file, which the finally block
            // closes through zip.
            FileWindowReader window = new FileWindowReader(zip.file);
            DeltaReader[] streams = new DeltaReader[4];
            for (int i = 0; i < 4; i++) {
                FileStat stat = ((FileStat[]) delta.streams)[i];
                FileSliceStream slice = new FileSliceStream(raFile, stat.start, stat.length);
                // Mode 2 is LZMA, mode 1 raw deflate (Inflater(true) expects no zlib header), and
                // any other mode reads the slice as stored.
                InputStream in = stat.mode == 2 ? new LzmaInputStream(slice, stat.size)
                        : stat.mode == 1 ? new InflaterInputStream(slice, new Inflater(true)) : slice;
                streams[i] = new DeltaReader(new LimitedInputStream(in, stat.size));
            }
            // Progress counts bytes written against totalSize and reports under this task with the
            // building label.
            DeltaPatch progress = new DeltaPatch(new long[1], delta.totalSize, new int[]{-1},
                    new Pair<>(this, XdlApkInstaller.tr("Building Lumen Isles", "Membangun Lumen Isles")));
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            long written = 0;
            // Each step reads its op byte from stream 0 and its length from stream 1; ops 0 and 2
            // also read an entry index and an offset from stream 1.
            while (written < delta.totalSize) {
                int op = streams[0].readByte();
                long length = streams[1].readVarLong();
                DeltaEntry entry = null;
                long offset = 0;
                if (op == 0 || op == 2) {
                    // The index must lie between 0 and the last entry, so a delta cannot name an
                    // entry that was not checked above.
                    entry = (DeltaEntry) entries.get(XdlApkInstaller.toCheckedInt(streams[1].readVarLong(), entries.size() - 1));
                    offset = streams[1].readVarLong();
                    // For example, an entry of size 1000 with offset 900 and length 200 reaches
                    // 1100 and is rejected.
                    if (offset + length > entry.size) throw new IOException("delta copy");
                } else if (op != 1) {
                    throw new IOException("delta op " + op);
                }
                for (long done = 0; done < length; ) {
                    // Chunks are at most 64 KiB; a length of 150000 is written as 65536, 65536 and
                    // 18928 bytes.
                    byte[] chunk = new byte[(int) Math.min(65536, length - done)];
                    if (op == 1) {
                        streams[2].readFully(chunk);
                    } else {
                        window.readSegment(entry, offset + done, chunk, 0, chunk.length);
                        if (op == 2) {
                            byte[] diff = new byte[chunk.length];
                            streams[3].readFully(diff);
                            // Byte addition wraps modulo 256: 0xF0 plus 0x20 gives 0x10.
                            for (int k = 0; k < chunk.length; k++) chunk[k] += diff[k];
                        }
                    }
                    out.write(chunk);
                    sha.update(chunk);
                    done += chunk.length;
                }
                written += length;
                progress.addProgress(length);
            }
            // The loop checks the total only before each step, so a last step can overshoot: total
            // 100, last step at 90 with length 20 ends at 110 and is rejected. delta.progress
            // holds the expected SHA-256.
            if (written != delta.totalSize || !Arrays.equals(sha.digest(), (byte[]) delta.progress)) {
                throw new IOException("delta result");
            }
        } finally {
            // The output and both files are closed on every path; on failure the caller then
            // deletes the delta and the target.
            out.close();
            raFile.close();
            zip.close();
        }
    }
}
