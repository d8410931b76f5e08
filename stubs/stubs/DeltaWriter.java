// Stand-in: writes, for the stand-in server, the delta that LauncherTask applies to the installed APK.
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.*;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.LZMAOutputStream;

import unnamed.ApkEntry;
import unnamed.XdlApkInstaller;
import unnamed.ZipReader;

/**
 * Pairs target and installed entries by name alone. An entry is reused only if its installed
 * record is byte-identical except for one span of under 4096 bytes lying before the target's data,
 * or if its compressed data has the same nonzero length. Any other entry, including a resized one,
 * is sent as literal bytes.
 */
public final class DeltaWriter {
    /** A window of the installed APK (flags 1: from the local header, 0: from the data). */
    public static final class Window {
        public String name;
        public int flags;
        public long size, crc;
        /** Bytes overlaid at their offset: at most 1000 blocks of at most 4096 bytes. */
        public final TreeMap<Long, byte[]> blocks = new TreeMap<>();
    }

    /**
     * Per target local record: copy the installed record if identical (or differing only in a
     * header span, fixed by one block), add diffs if the data has the same length, else literal.
     * Streams: 0 ops (stored), 1 numbers (raw deflate), 2 literals (LZMA), 3 diffs (stored).
     */
    public static byte[] write(File installedApk, byte[] t) throws Exception {
        List<Window> windows = new ArrayList<>();
        ByteArrayOutputStream[] st = new ByteArrayOutputStream[4];
        for (int i = 0; i < 4; i++) st[i] = new ByteArrayOutputStream();
        File tmp = File.createTempFile("delta", ".apk");
        try (ZipReader src = new ZipReader(installedApk)) {
            Files.write(tmp.toPath(), t);
            List<ApkEntry> order;
            try (ZipReader tz = new ZipReader(tmp)) {
                order = new ArrayList<>(tz.entries);
                for (ApkEntry e : order) tz.localDataOffset(e);
            }
            order.sort(Comparator.comparingLong(e -> e.localHeaderOffset));
            int lit = 0;
            for (ApkEntry te : order) {
                ApkEntry se = src.entriesByName.get(te.name);
                if (se == null) continue;
                int start = (int) te.localHeaderOffset, data = (int) te.dataOffset;
                int end = (int) (data + te.compressedSize);
                long sData = src.localDataOffset(se);
                byte[] rec = new byte[(int) (sData - se.localHeaderOffset + se.compressedSize)];
                src.file.seek(se.localHeaderOffset);
                src.file.readFully(rec);
                boolean same = rec.length == end - start;
                int first = -1, last = -1;
                for (int k = 0; same && k < rec.length; k++) {
                    if (rec[k] != t[start + k]) { if (first < 0) first = k; last = k; }
                }
                boolean copy = same && last < data - start && last - first < 4096;
                if (!copy && (se.compressedSize != te.compressedSize || te.compressedSize == 0)) continue;
                literal(st, t, lit, copy ? start : data);
                lit = end;
                Window w = new Window();
                w.name = se.name;
                w.crc = se.crc;
                w.flags = copy ? 1 : 0;
                w.size = copy ? rec.length : se.compressedSize;
                windows.add(w);
                op(st, copy ? 0 : 2, w.size, windows.size() - 1, 0);
                if (copy && first >= 0) w.blocks.put((long) first, Arrays.copyOfRange(t, start + first, start + last + 1));
                for (int k = 0; !copy && k < w.size; k++) st[3].write(t[data + k] - rec[(int) (sData - se.localHeaderOffset) + k]);
            }
            literal(st, t, lit, t.length);
        } finally {
            tmp.delete();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(XdlApkInstaller.magic);
        varint(out, 1);
        varint(out, t.length);
        out.write(MessageDigest.getInstance("SHA-256").digest(t));
        varint(out, windows.size());
        for (Window w : windows) {
            byte[] name = w.name.getBytes(StandardCharsets.UTF_8);
            varint(out, name.length);
            out.write(name);
            varint(out, w.flags);
            varint(out, w.size);
            // Each window gets at most one block here, although the Window comment allows up to
            // 1000.
            for (int s = 0; s < 32; s += 8) out.write((int) (w.crc >>> s));
            varint(out, w.blocks.size());
            for (Map.Entry<Long, byte[]> b : w.blocks.entrySet()) {
                varint(out, b.getKey());
                varint(out, b.getValue().length);
                out.write(b.getValue());
            }
        }
        varint(out, 4);
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        for (int i = 0; i < 4; i++) {
            byte[] raw = st[i].toByteArray();
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            Deflater d = new Deflater(9, true);
            try (OutputStream o = i == 1 ? new DeflaterOutputStream(z, d)
                    : i == 2 ? new LZMAOutputStream(z, new LZMA2Options(), raw.length) : z) {
                o.write(raw);
            }
            d.end();
            // i % 3 gives codecs 0, 1, 2, 0 for streams 0 to 3, that is stored, raw deflate, LZMA
            // and stored.
            varint(out, i % 3);
            varint(out, raw.length);
            varint(out, z.size());
            z.writeTo(packed);
        }
        packed.writeTo(out);
        return out.toByteArray();
    }

    /** Little-endian base-128: 7 bits a byte, high bit set when more follow. */
    public static void varint(ByteArrayOutputStream out, long v) {
        for (; v >= 0x80; v >>>= 7) out.write((int) (v & 0x7f) | 0x80);
        out.write((int) v);
    }

    static void literal(ByteArrayOutputStream[] st, byte[] t, int from, int to) {
        if (to <= from) return;
        op(st, 1, to - from);
        st[2].write(t, from, to - from);
    }

    static void op(ByteArrayOutputStream[] st, int op, long... nums) {
        st[0].write(op);
        for (long n : nums) varint(st[1], n);
    }
}
