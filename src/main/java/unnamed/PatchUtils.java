/*
 * Rebuilds an APK from a base APK plus a patch manifest, writing a fresh ZIP file with local
 * headers, a central directory and an end record. buildOutputApk walks the base entries in order.
 * It copies unchanged compressed data as-is and re-encodes changed entries through a
 * HashingOutputStream, which gathers CRC-32, SHA-256 and the byte count while writing. Changed
 * data comes either from a downloaded file or from applyPatch, which merges base bytes with a
 * binary diff. Multi-byte fields are written little-endian through shortToBytes and intToBytes,
 * and each rewritten header's CRC and sizes are filled in once its data is out.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;

public abstract class PatchUtils {
    /**
     * Encodes entry names into the name bytes written to both the local and the central headers.
     */
    public static final Charset utf8Charset = Charset.forName("UTF-8");

    /* Patch format: the magic "XDOP", a uint32 record count, then records of
       [uint32 offset in the original][uint32 original bytes to skip][uint32 new_size][new_size new bytes].
       Original bytes up to each offset are copied unchanged.
       If the caller supplied a find/replace pair, every block of new bytes is scanned
       for the find bytes and each match is overwritten with the replacement bytes; otherwise it is copied as-is. */
    public static void applyPatch(DigestInputStream originalIn, DataInputStream patchIn, HashingOutputStream out, byte[] buf, byte[] findBytes, byte[] replaceBytes) throws IOException {
        // The 4-byte magic is read and checked first, so a mismatch stops before a single byte
        // reaches out.
        byte[] magic = new byte[4];
        patchIn.readFully(magic);
        if ((magic[0] != 88) || (magic[1] != 68) || (magic[2] != 79) || (magic[3] != 80)) {
            throw new IOException(XdlApkInstaller.tr("The patch is damaged.", "patch rusak"));
        }
        byte[] countBuf = new byte[4];
        patchIn.readFully(countBuf);
        long diffCount = 0L;
        // Counts and record fields are little-endian unsigned 32-bit values held in a long, so
        // values above Integer.MAX_VALUE stay positive.
        long totalDiffCount = ZipReader.readUnsignedInt(countBuf, 0);
        // lastOffset tracks how far the original has been consumed, so records must come in
        // ascending offset order without overlap. Example: a record (offset 10, skip 4, new 3)
        // copies base bytes 0-9, drops bytes 10-13 and writes 3 new bytes. A next record at offset
        // 20 then copies 20 - 14 = 6 more base bytes. A smaller offset would give a negative
        // count, which copyStream treats as copy-to-end.
        long lastOffset = 0L;
        while (true) {
            long j = diffCount;
            if (j < totalDiffCount) {
                byte[] intBuf = new byte[4];
                patchIn.readFully(intBuf);
                long offset = ZipReader.readUnsignedInt(intBuf, 0);
                byte[] intBuf2 = new byte[4];
                patchIn.readFully(intBuf2);
                long origSize = ZipReader.readUnsignedInt(intBuf2, 0);
                byte[] intBuf3 = new byte[4];
                patchIn.readFully(intBuf3);
                long newSize = ZipReader.readUnsignedInt(intBuf3, 0);
                copyStream(originalIn, out, offset - lastOffset, buf);
                long remaining = origSize;
                // Skipped original bytes are read into buf and discarded. They still pass through
                // the DigestInputStream, so the base hash covers them too. A base that ends early
                // throws EOFException.
                while (remaining > 0) {
                    int count3 = originalIn.read(buf, 0, (int) Math.min((long) buf.length, remaining));
                    if (count3 >= 0) {
                        remaining = remaining - ((long) count3);
                    } else {
                        throw new EOFException();
                    }
                }
                // Without a find pattern the new bytes stream straight from the patch, so no
                // full-size array is needed.
                if (findBytes == null) {
                    copyStream(patchIn, out, newSize, buf);
                } else {
                    // Read the new bytes, overwrite each match of findBytes, then write them.
                    byte[] dataBuf = new byte[(int) newSize];
                    // The whole block is held in memory so that matches anywhere in it are found.
                    // newSize is cast to int, so it must fit in one array.
                    patchIn.readFully(dataBuf);
                    int i = 0;
                    while (true) {
                        int i2 = i;
                        // Every start position where the pattern still fits is tried. Example:
                        // finding "ab" in "xaby" (length 4) tests positions 0 to 2 and overwrites
                        // bytes 1-2.
                        if (i2 + findBytes.length <= dataBuf.length) {
                            int j2 = 0;
                            boolean match = true;
                            while (true) {
                                int count4 = j2;
                                // The inner loop stops at the first differing byte, leaving match
                                // false.
                                if (count4 >= findBytes.length || !match) {
                                    break;
                                } else if (dataBuf[i2 + count4] == findBytes[count4]) {
                                    match = true;
                                    j2 = count4 + 1;
                                } else {
                                    match = false;
                                    j2 = count4 + 1;
                                }
                            }
                            if (match) {
                                // The replacement is copied over the match in place, so it must be
                                // exactly as long as findBytes; buildOutputApk enforces equal
                                // length. Scanning resumes one byte later, on the already replaced
                                // data.
                                System.arraycopy(replaceBytes, 0, dataBuf, i2, replaceBytes.length);
                            }
                            i = i2 + 1;
                        } else {
                            // The block is written once, after the scan passes the last position
                            // where the pattern fits.
                            out.write(dataBuf);
                            break;
                        }
                    }
                }
                diffCount = j + 1;
                // The original is now consumed up to the end of the skipped range.
                lastOffset = offset + origSize;
            } else {
                // Copy the rest of the original after the last record.
                copyStream(originalIn, out, -1, buf);
                patchIn.close();
                originalIn.close();
                return;
            }
        }
    }

    // Copies n bytes, or everything up to the end of the stream when n is negative.
    public static void copyStream(InputStream in, OutputStream out, long n, byte[] buf) throws IOException {
        // ncur counts the bytes still owed, and a negative value never changes, so that case ends
        // only at end of stream. Example: n = 100000 with a 65536-byte buffer reads 65536 bytes,
        // then 34464.
        long ncur = n;
        while (true) {
            long j = ncur;
            // An n of zero returns at once without touching either stream.
            if (j != 0) {
                int count2 = buf.length;
                if (j >= 0) {
                    count2 = (int) Math.min((long) count2, j);
                }
                // A read that returns 0 bytes simply loops again.
                int count3 = in.read(buf, 0, count2);
                if (count3 >= 0) {
                    out.write(buf, 0, count3);
                    if (j > 0) {
                        ncur = j - ((long) count3);
                    } else {
                        ncur = j;
                    }
                } else if (j >= 0) {
                    throw new EOFException();
                } else {
                    return;
                }
            } else {
                return;
            }
        }
    }

    /**
     * Formats each byte as two lowercase hex digits, masking with 255 so negative bytes are not
     * sign-extended; {0x0A, (byte) 0xFF} gives "0aff". The manifest hash checks compare this
     * string with equals, so they match lowercase hex only.
     */
    public static String toHex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02x", Integer.valueOf(b & 255)));
        }
        return sb.toString();
    }

    /**
     * Takes the low 16 bits, least significant byte first, as ZIP fields are stored. For example,
     * 0x1234 gives {0x34, 0x12}, and higher bits are dropped.
     */
    public static byte[] shortToBytes(int value) {
        byte b = (byte) (value >> 0);
        return new byte[]{b, (byte) (value >> 8)};
    }

    /**
     * Takes the low 32 bits of the long, least significant byte first; bits above 32 are dropped.
     */
    public static byte[] intToBytes(long value) {
        byte b = (byte) (value >> 0);
        byte b2 = (byte) (value >> 8);
        byte b3 = (byte) (value >> 16);
        return new byte[]{b, b2, b3, (byte) (value >> 24)};
    }

    // Writes the new APK by replaying each entry from the base APK.
    // Entries matched by manifest.isOmitted and directory entries are left out; unchanged entries are copied as-is.
    // Changed or added entries are written from their downloaded file or patch result and checked against the manifest.
    public static void buildOutputApk(ZipReader apk, File destinationFile, PatchManifest manifest, String replacement, DownloadProgress progress) throws IOException, NoSuchAlgorithmException {
        // The presence of armeabi-v7a libil2cpp.so marks the base as 32-bit, and the manifest's
        // baseVersion marker says which kind the manifest expects. The two must agree before any
        // output is created.
        boolean baseIs32 = apk.entriesByName.containsKey("lib/armeabi-v7a/libil2cpp.so");
        boolean baseMatches32 = false;
        if (manifest.baseVersion != null && manifest.baseVersion.contains("2001141741")) {
            baseMatches32 = true;
        }
        if (baseIs32 != baseMatches32) {
            String english;
            String indonesian;
            if (baseIs32) {
                english = "This base game file is 32-bit, but this phone uses the 64-bit one.";
                indonesian = "File game dasar ini versi 32-bit, sedangkan HP ini memakai versi 64-bit.";
            } else {
                english = "This base game file is 64-bit, but this phone needs the 32-bit one.";
                indonesian = "File game dasar ini versi 64-bit, sedangkan HP ini butuh versi 32-bit.";
            }
            throw new InstallException(XdlApkInstaller.tr(english, indonesian));
        }
        // Before anything is written, each entry the manifest changes must exist in the base. When
        // the entry carries a sha256, its recorded size must also equal the base entry's
        // uncompressed size.
        for (Map.Entry<String, ReleaseInfo2> modified : manifest.entries.entrySet()) {
            ApkEntry base = apk.entriesByName.get(modified.getKey());
            ReleaseInfo2 patch = modified.getValue();
            if (base == null || (patch.sha256 != null && base.size != patch.size)) {
                throw new InstallException(XdlApkInstaller.tr("This file is not the base game XD Lands needs.",
                        "File ini bukan game dasar yang dibutuhkan XD Lands."));
            }
        }
        // The destination is truncated so bytes from an earlier file cannot trail the new ZIP. The
        // finally below closes it even when building fails, which leaves a partial file.
        RandomAccessFile raf = new RandomAccessFile(destinationFile, "rw");
        raf.setLength(0);
        RandomAccessWriter out = new RandomAccessWriter(raf, 0);
        try {
            // Collects each written header in output order, because the central directory is built
            // from this list at the end.
            List<LocalEntry> entries = new ArrayList<>();
            List<ApkEntry> baseEntries = apk.entries;
            int baseEntryCount = baseEntries.size();
            // One 64 KiB buffer is shared by every copy in this method and by applyPatch.
            byte[] buffer = new byte[65536];
            int processed = 0;
            for (ApkEntry entry : baseEntries) {
                processed++;
                // Names ending in "/" are directories and get no entry in the output.
                if (!manifest.isOmitted(entry.name) && !entry.name.endsWith("/")) {
                    ReleaseInfo2 modified2 = manifest.entries.get(entry.name);
                    // An entry is stored uncompressed if its exact name is listed or its name
                    // starts with any listed prefix.
                    boolean store = manifest.storedNames.contains(entry.name);
                    if (!store) {
                        int i = 0;
                        String[] strArr = manifest.storedPrefixes;
                        int length = strArr.length;
                        while (true) {
                            if (i < length) {
                                if (entry.name.startsWith(strArr[i])) {
                                    store = true;
                                    break;
                                }
                                i++;
                            } else {
                                store = false;
                                break;
                            }
                        }
                    }
                    LocalEntry out2 = new LocalEntry();
                    out2.name = entry.name.getBytes(utf8Charset);
                    // Only bit 2048 of the general-purpose flags is kept, the ZIP flag for UTF-8
                    // names. A data-descriptor bit is therefore cleared, which matters because
                    // this writer puts the CRC and sizes in the local header instead.
                    out2.flags = entry.flags & 2048;
                    out2.time = entry.time;
                    out2.date = entry.date;
                    out2.externalAttrs = entry.externalAttrs;
                    // Recorded before the header is written, so the central directory can point
                    // back here and writeAt can patch this header later.
                    out2.localHeaderOffset = out.position();
                    // Data is re-encoded only when the manifest changes it, or when it must be
                    // stored but the base compressed it. Every other entry keeps its base method
                    // and bytes.
                    if (modified2 != null || (store && entry.method != ZipEntry.STORED)) {
                        out2.method = store ? ZipEntry.STORED : ZipEntry.DEFLATED;
                        // The header goes out before the data, while the CRC and sizes are still
                        // unknown. Those 12 bytes sit at offset 14 (after the 4-byte signature and
                        // five 2-byte fields) and are rewritten once the data is done.
                        writeLocalHeader(out, out2);
                        long dataStart = out.position();
                        CRC32 crc = new CRC32();
                        MessageDigest sha = MessageDigest.getInstance("SHA-256");
                        OutputStream raw = new OutputStreamWrapper(out);
                        Deflater deflater = null;
                        DeflaterOutputStream deflaterOut = null;
                        OutputStream sink = raw;
                        if (out2.method == ZipEntry.DEFLATED) {
                            // Level 6 with nowrap set produces raw deflate data without a zlib
                            // header or checksum, which is the form ZIP entries hold.
                            Deflater deflater2 = new Deflater(6, true);
                            DeflaterOutputStream sink2 = new DeflaterOutputStream(raw, deflater2, 65536);
                            deflater = deflater2;
                            deflaterOut = sink2;
                            sink = sink2;
                        }
                        // Hashing sits in front of the deflater, so the CRC, SHA-256 and written
                        // count all describe the uncompressed bytes, as the ZIP CRC and size
                        // fields require.
                        HashingOutputStream out3 = new HashingOutputStream(sink, crc, sha);
                        MessageDigest baseSha = null;
                        if (modified2 == null) {
                            // A stored-list entry with unchanged content is inflated from the base
                            // and written again uncompressed.
                            copyStream(apk.openEntryStream(entry), out3, -1, buffer);
                        } else if (modified2.path != null) {
                            // A full replacement file is read from the manifest directory by its
                            // relative path.
                            InputStream fileIn = new FileInputStream(new File(manifest.dir, modified2.path));
                            try {
                                copyStream(fileIn, out3, -1, buffer);
                            } finally {
                                fileIn.close();
                            }
                        } else {
                            // A patch replaces this file with a diff against the base entry.
                            baseSha = MessageDigest.getInstance("SHA-256");
                            // The base entry is decompressed through a SHA-256 digest, so the base
                            // content can be verified once the patch has consumed it.
                            DigestInputStream patchIn = new DigestInputStream(apk.openEntryStream(entry), baseSha);
                            byte[] findBytes = null;
                            byte[] replaceBytes = null;
                            // A signature turns on find/replace inside the new bytes. The caller's
                            // replacement must be present and encode to the same length, or the
                            // install stops.
                            if (modified2.signature != null) {
                                findBytes = modified2.signature.getBytes("US-ASCII");
                                replaceBytes = replacement == null ? null : replacement.getBytes("US-ASCII");
                                if (replaceBytes == null || replaceBytes.length != findBytes.length) {
                                    throw new IOException(XdlApkInstaller.tr("Sign in with Discord first.", "Masuk dengan Discord dulu."));
                                }
                            }
                            // The diff file is named by the entry's sha256 inside the manifest
                            // directory.
                            DataInputStream diffIn = new DataInputStream(new FileInputStream(new File(manifest.dir, modified2.sha256)));
                            try {
                                applyPatch(patchIn, diffIn, out3, buffer, findBytes, replaceBytes);
                            } finally {
                                diffIn.close();
                                patchIn.close();
                            }
                        }
                        // finish pushes out the remaining compressed bytes and must run before
                        // compressedSize is measured, or the size would come out short. end
                        // releases the deflater's resources.
                        if (deflaterOut != null) {
                            deflaterOut.finish();
                            deflater.end();
                        }
                        out2.crc = crc.getValue();
                        // size is the uncompressed count and compressedSize is how far the file
                        // position moved; for stored data the two are equal.
                        out2.size = out3.written;
                        out2.compressedSize = out.position() - dataStart;
                        // Fill in the CRC and sizes of the local header written above.
                        out.writeAt(out2.localHeaderOffset + 14, intToBytes(out2.crc), intToBytes(out2.compressedSize), intToBytes(out2.size));
                        if (modified2 != null) {
                            // applyPatch read the base to its end, so baseSha covers the whole
                            // base entry. This check runs before the result check, so a wrong base
                            // is reported as such.
                            if (baseSha != null && !toHex(baseSha.digest()).equals(modified2.baseSha256)) {
                                throw new InstallException(XdlApkInstaller.tr("This file is damaged or not the original. Delete the base game file in the version card, then tap Install again.",
                                        "File ini rusak atau bukan yang asli. Hapus file game dasar di kartu Versi, lalu tekan Pasang lagi."));
                            } else if (out2.size != modified2.resultSize || (modified2.resultSha256 != null && !toHex(sha.digest()).equals(modified2.resultSha256))) {
                                throw new InstallException(XdlApkInstaller.tr("Couldn't process the file. Delete the base game file in the version card, then tap Install again.",
                                        "Gagal memproses file. Hapus file game dasar di kartu Versi, lalu tekan Pasang lagi."));
                            }
                        }
                    } else {
                        // Unchanged entries are copied byte-for-byte, without recompression.
                        out2.method = entry.method;
                        out2.crc = entry.crc;
                        out2.compressedSize = entry.compressedSize;
                        out2.size = entry.size;
                        writeLocalHeader(out, out2);
                        long dataStart2 = apk.localDataOffset(entry);
                        // Exactly compressedSize raw bytes are copied, so a base file that ends
                        // short throws EOFException.
                        copyStream(new RangeInputStream(apk, dataStart2, dataStart2 + entry.compressedSize), out, entry.compressedSize, buffer);
                    }
                    entries.add(out2);
                    // Progress is reported every 16 entries and after each changed one, scaled
                    // from 10 to 80. For example, 160 of 320 entries gives 160 * 70 / 320 + 10 =
                    // 45.
                    if (processed % 16 == 0 || modified2 != null) {
                        ((InstallTask) ((DownloadProgress) progress.owner).owner).status.update(XdlApkInstaller.tr("Processing...", "Memproses..."), processed * 70 / Math.max(1, baseEntryCount) + 10);
                    }
                }
            }
            // Files the manifest adds that the base APK does not contain.
            for (Map.Entry<String, ReleaseInfo2> added : manifest.addedFiles.entrySet()) {
                ReleaseInfo2 addedInfo = added.getValue();
                // An added file must not already exist in the base; a clash means the wrong base
                // was given.
                if (apk.entriesByName.containsKey(added.getKey())) {
                    throw new InstallException(XdlApkInstaller.tr("This file is not the base game XD Lands needs.",
                            "File ini bukan game dasar yang dibutuhkan XD Lands."));
                }
                LocalEntry addedEntry = new LocalEntry();
                addedEntry.name = added.getKey().getBytes(utf8Charset);
                // Fixed DOS time and date for added files.
                addedEntry.time = 41408;
                addedEntry.date = 20368;
                // Added files are always deflated, so storedNames and storedPrefixes do not apply
                // to them.
                addedEntry.method = ZipEntry.DEFLATED;
                addedEntry.localHeaderOffset = out.position();
                writeLocalHeader(out, addedEntry);
                long addedStart = out.position();
                CRC32 addedCrc = new CRC32();
                MessageDigest addedSha = MessageDigest.getInstance("SHA-256");
                Deflater addedDeflater = new Deflater(6, true);
                DeflaterOutputStream addedDeflaterOut = new DeflaterOutputStream(new OutputStreamWrapper(out), addedDeflater, 65536);
                HashingOutputStream addedOut = new HashingOutputStream(addedDeflaterOut, addedCrc, addedSha);
                InputStream addedIn = new FileInputStream(new File(manifest.dir, addedInfo.path));
                try {
                    copyStream(addedIn, addedOut, -1, buffer);
                } finally {
                    addedIn.close();
                }
                addedDeflaterOut.finish();
                addedDeflater.end();
                addedEntry.crc = addedCrc.getValue();
                addedEntry.size = addedOut.written;
                addedEntry.compressedSize = out.position() - addedStart;
                out.writeAt(addedEntry.localHeaderOffset + 14, intToBytes(addedEntry.crc), intToBytes(addedEntry.compressedSize), intToBytes(addedEntry.size));
                // Unlike for changed entries, the hash check here always runs: a missing
                // resultSha256 makes equals false and fails the install.
                if (addedEntry.size != addedInfo.resultSize || !toHex(addedSha.digest()).equals(addedInfo.resultSha256)) {
                    throw new InstallException(XdlApkInstaller.tr("Couldn't process the file. Delete the base game file in the version card, then tap Install again.",
                            "Gagal memproses file. Hapus file game dasar di kartu Versi, lalu tekan Pasang lagi."));
                }
                entries.add(addedEntry);
            }
            // The central directory starts right after the last entry's data; its offset and size
            // go into the end record.
            long cdOffset = out.position();
            for (LocalEntry proper : entries) {
                // Each central record mirrors its local header, with version 20 for both made-by
                // and needed. Extra length, comment length, disk number and internal attributes
                // are all zero.
                out.write(intToBytes(ZipEntry.CENSIG));
                out.write(shortToBytes(20));
                out.write(shortToBytes(20));
                out.write(shortToBytes(proper.flags));
                out.write(shortToBytes(proper.method));
                out.write(shortToBytes(proper.time));
                out.write(shortToBytes(proper.date));
                out.write(intToBytes(proper.crc));
                out.write(intToBytes(proper.compressedSize));
                out.write(intToBytes(proper.size));
                out.write(shortToBytes(proper.name.length));
                out.write(shortToBytes(0));
                out.write(shortToBytes(0));
                out.write(shortToBytes(0));
                out.write(shortToBytes(0));
                // Masking with 4294967295L undoes the sign extension of the int attributes before
                // the low 32 bits are written.
                out.write(intToBytes(proper.externalAttrs & 4294967295L));
                out.write(intToBytes(proper.localHeaderOffset));
                out.write(proper.name);
            }
            long cdSize = out.position() - cdOffset;
            // End of central directory record.
            out.write(intToBytes(ZipEntry.ENDSIG));
            // Both disk numbers are 0, and the entry count is written twice (this disk and total)
            // in 16 bits each; the archive gets no comment.
            out.write(shortToBytes(0));
            out.write(shortToBytes(0));
            out.write(shortToBytes(entries.size()));
            out.write(shortToBytes(entries.size()));
            out.write(intToBytes(cdSize));
            out.write(intToBytes(cdOffset));
            out.write(shortToBytes(0));
            out.flush();
        } finally {
            raf.close();
        }
    }

    /**
     * Writes the 30-byte fixed local header and then the name: signature, version 20, flags,
     * method, time, date, CRC, compressed and uncompressed size, name length, and a zero extra
     * length. The CRC field starts at offset 14, which is where buildOutputApk patches it.
     */
    public static void writeLocalHeader(RandomAccessWriter out, LocalEntry entry) throws IOException {
        out.write(intToBytes(ZipEntry.LOCSIG));
        out.write(shortToBytes(20));
        out.write(shortToBytes(entry.flags));
        out.write(shortToBytes(entry.method));
        out.write(shortToBytes(entry.time));
        out.write(shortToBytes(entry.date));
        out.write(intToBytes(entry.crc));
        out.write(intToBytes(entry.compressedSize));
        out.write(intToBytes(entry.size));
        out.write(shortToBytes(entry.name.length));
        out.write(shortToBytes(0));
        out.write(entry.name);
    }
}
