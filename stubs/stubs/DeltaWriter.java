// Stand-in: writes, for the stand-in server, the delta that LauncherTask applies to the installed APK.
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.LZMAOutputStream;

import unnamed.ApkEntry;
import unnamed.XdlApkInstaller;
import unnamed.ZipReader;

public final class DeltaWriter {
    /** A window of the installed APK: flag 1 starts at the local header, 0 at the data. */
    public static final class Window {
        public String name;
        public int flags;
        public long size;
        public long crc;
        /** Bytes that overwrite the window at their offset (each at most 4096, at most 1000). */
        public final TreeMap<Long, byte[]> blocks = new TreeMap<>();
    }

    /** Windows plus the four streams: ops, numbers, literal bytes, diff bytes. */
    public static final class Plan {
        public byte[] target;
        public final List<Window> windows = new ArrayList<>();
        public final ByteArrayOutputStream[] streams = new ByteArrayOutputStream[4];
        /** Codec per stream: 0 stored, 1 raw deflate, 2 LZMA alone. */
        public int[] modes = {0, 1, 2, 0};
    }

    public static byte[] write(File installedApk, byte[] targetApk) throws Exception {
        return encode(plan(installedApk, targetApk));
    }

    /** Copies identical local records, adds over same-length data, takes everything else literally. */
    public static Plan plan(File installedApk, byte[] t) throws Exception {
        Plan p = new Plan();
        p.target = t;
        for (int i = 0; i < 4; i++) p.streams[i] = new ByteArrayOutputStream();
        File tmp = File.createTempFile("delta", ".apk");
        try (ZipReader src = new ZipReader(installedApk)) {
            Files.write(tmp.toPath(), t);
            List<ApkEntry> order;
            long[] dataStarts;
            try (ZipReader tz = new ZipReader(tmp)) {
                order = new ArrayList<>(tz.entries);
                order.sort(Comparator.comparingLong(e -> e.localHeaderOffset));
                dataStarts = new long[order.size()];
                for (int i = 0; i < order.size(); i++) dataStarts[i] = tz.localDataOffset(order.get(i));
            }
            int lit = 0;
            for (int i = 0; i < order.size(); i++) {
                ApkEntry te = order.get(i), se = src.entriesByName.get(te.name);
                int start = (int) te.localHeaderOffset, data = (int) dataStarts[i];
                int end = (int) (data + te.compressedSize);
                if (se == null || start < lit) continue;
                long sData = src.localDataOffset(se);
                byte[] rec = read(src, se.localHeaderOffset, (int) (sData - se.localHeaderOffset + se.compressedSize));
                int first = -1, last = -1;
                if (rec.length == end - start) {
                    for (int k = 0; k < rec.length; k++) {
                        if (rec[k] != t[start + k]) { if (first < 0) first = k; last = k; }
                    }
                }
                if (rec.length == end - start && last < data - start && last - first < 4096) {
                    Window w = window(p, se, 1, rec.length);
                    if (first >= 0) w.blocks.put((long) first, Arrays.copyOfRange(t, start + first, start + last + 1));
                    literal(p, lit, start);
                    op(p, 0, end - start, p.windows.indexOf(w), 0);
                } else if (se.compressedSize == te.compressedSize && se.compressedSize > 0) {
                    byte[] old = read(src, sData, (int) se.compressedSize);
                    literal(p, lit, data);
                    op(p, 2, old.length, p.windows.indexOf(window(p, se, 0, old.length)), 0);
                    for (int k = 0; k < old.length; k++) p.streams[3].write(t[data + k] - old[k]);
                } else {
                    continue;
                }
                lit = end;
            }
            literal(p, lit, t.length);
        } finally {
            tmp.delete();
        }
        return p;
    }

    /** Serializes a plan: header, windows, four stream descriptors, then the streams. */
    public static byte[] encode(Plan p) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(XdlApkInstaller.magic);
        varint(out, 1);
        varint(out, p.target.length);
        out.write(MessageDigest.getInstance("SHA-256").digest(p.target));
        varint(out, p.windows.size());
        for (Window w : p.windows) {
            byte[] name = w.name.getBytes(StandardCharsets.UTF_8);
            varint(out, name.length);
            out.write(name);
            varint(out, w.flags);
            varint(out, w.size);
            for (int s = 0; s < 32; s += 8) out.write((int) (w.crc >>> s));
            varint(out, w.blocks.size());
            for (Map.Entry<Long, byte[]> b : w.blocks.entrySet()) {
                varint(out, b.getKey());
                varint(out, b.getValue().length);
                out.write(b.getValue());
            }
        }
        varint(out, 4);
        byte[][] stored = new byte[4][];
        for (int i = 0; i < 4; i++) {
            byte[] raw = p.streams[i].toByteArray();
            stored[i] = compress(p.modes[i], raw);
            varint(out, p.modes[i]);
            varint(out, raw.length);
            varint(out, stored[i].length);
        }
        for (byte[] s : stored) out.write(s);
        return out.toByteArray();
    }

    public static byte[] compress(int mode, byte[] raw) throws Exception {
        if (mode == 0) return raw;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (mode == 1) {
            Deflater d = new Deflater(9, true);
            try (DeflaterOutputStream z = new DeflaterOutputStream(out, d)) { z.write(raw); }
            d.end();
        } else {
            try (LZMAOutputStream z = new LZMAOutputStream(out, new LZMA2Options(), raw.length)) { z.write(raw); }
        }
        return out.toByteArray();
    }

    public static void varint(ByteArrayOutputStream out, long v) {
        for (; v >= 0x80; v >>>= 7) out.write((int) (v & 0x7f) | 0x80);
        out.write((int) v);
    }

    static Window window(Plan p, ApkEntry e, int flags, long size) {
        for (Window w : p.windows) if (w.name.equals(e.name) && w.flags == flags) return w;
        Window w = new Window();
        w.name = e.name;
        w.flags = flags;
        w.size = size;
        w.crc = e.crc;
        p.windows.add(w);
        return w;
    }

    static void literal(Plan p, int from, int to) {
        if (to <= from) return;
        op(p, 1, to - from);
        p.streams[2].write(p.target, from, to - from);
    }

    static void op(Plan p, int op, long... nums) {
        p.streams[0].write(op);
        for (long n : nums) varint(p.streams[1], n);
    }

    static byte[] read(ZipReader z, long at, int n) throws Exception {
        byte[] b = new byte[n];
        z.file.seek(at);
        z.file.readFully(b);
        return b;
    }
}
