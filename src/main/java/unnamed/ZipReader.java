/*
 * Reads a ZIP (APK) file's central directory into memory and exposes its entries both in file
 * order and by name. The constructor finds the end record, loads the whole central directory and
 * parses each record into an ApkEntry. Entry data is reached lazily: localDataOffset reads the
 * local header once and caches the data offset, and openEntryStream wraps that range in a plain or
 * inflating stream. All reads go through one RandomAccessFile, so the seek position is shared, and
 * close releases that file.
 */
package unnamed;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public final class ZipReader implements Closeable {
    public static final Charset utf8Charset;
    public final byte[] centralDirectory;

    public final RandomAccessFile file;
    public final ArrayList<ApkEntry> entries = new ArrayList<>();
    public final HashMap<String, ApkEntry> entriesByName = new HashMap<>();

    static {
        Charset forName = Charset.forName("UTF-8");
        utf8Charset = forName;
    }

    public ZipReader(File f) throws IOException {
        this.file = new RandomAccessFile(f, "r");
        long fSize = this.file.length();
        // The end record is 22 bytes and may be followed by a comment of up to 65535 bytes. The
        // last 65557 bytes, or the whole file if it is smaller, must therefore contain it.
        int locatorOffset = (int) Math.min(fSize, 65557);
        byte[] tail = new byte[locatorOffset];
        this.file.seek(fSize - ((long) locatorOffset));
        this.file.readFully(tail);
        // Search backwards for the end of central directory record.
        int off = tail.length - 22;
        while (true) {
            if (off >= 0) {
                if (readUnsignedInt(tail, off) != 101010256) {
                    off--;
                } else {
                    break;
                }
            } else {
                off = -1;
                break;
            }
        }
        if (off < 0) {
            throw new IOException(XdlApkInstaller.tr("This is not an APK (zip) file.", "Ini bukan file APK (zip)."));
        }
        // Reads fields from the end record: the total entry count at 10, the directory size at 12
        // and the directory offset at 16.
        int numEntries = readUnsignedShort(tail, off + 10);
        long cdSize = readUnsignedInt(tail, off + 12);
        long cdOffset = readUnsignedInt(tail, off + 16);
        this.centralDirectory = new byte[((int) cdSize)];
        this.file.seek(cdOffset);
        this.file.readFully(this.centralDirectory);
        int pos = 0;
        // Each record is 46 fixed bytes followed by the name, the extra field and the comment, so
        // pos advances by their sum to reach the next record.
        for (int i = 0; i < numEntries; i++) {
            if (readUnsignedInt(this.centralDirectory, pos) != 33639248) {
                throw new IOException(XdlApkInstaller.tr("The APK is damaged (central directory).",
                        "Isi APK rusak (central directory)."));
            }
            ApkEntry e = new ApkEntry();
            // -1 marks the data offset as not yet read; localDataOffset fills it in.
            e.dataOffset = -1;
            e.flags = readUnsignedShort(this.centralDirectory, pos + 8);
            e.method = readUnsignedShort(this.centralDirectory, pos + 10);
            e.time = readUnsignedShort(this.centralDirectory, pos + 12);
            e.date = readUnsignedShort(this.centralDirectory, pos + 14);
            e.crc = readUnsignedInt(this.centralDirectory, pos + 16);
            e.compressedSize = readUnsignedInt(this.centralDirectory, pos + 20);
            e.size = readUnsignedInt(this.centralDirectory, pos + 24);
            int nameLength = readUnsignedShort(this.centralDirectory, pos + 28);
            int extraLength = readUnsignedShort(this.centralDirectory, pos + 30);
            int commentLength = readUnsignedShort(this.centralDirectory, pos + 32);
            e.externalAttrs = (int) readUnsignedInt(this.centralDirectory, pos + 38);
            e.localHeaderOffset = readUnsignedInt(this.centralDirectory, pos + 42);
            e.name = new String(this.centralDirectory, pos + 46, nameLength, utf8Charset);
            e.centralOffset = pos;
            e.recordLength = nameLength + 46 + extraLength + commentLength;
            pos += e.recordLength;
            this.entries.add(e);
            // With duplicate names the list keeps both entries, but the map keeps the later one.
            this.entriesByName.put(e.name, e);
        }
    }

    public static int readUnsignedShort(byte[] data, int off) {
        return (data[off] & 255) | ((data[off + 1] & 255) << 8);
    }

    /**
     * Little-endian: the bytes {0x78, 0x56, 0x34, 0x12} give 0x12345678. The result is a long, so
     * the top bit never acts as a sign.
     */
    public static long readUnsignedInt(byte[] data, int off) {
        long high = (long) readUnsignedShort(data, off + 2);
        return (high << 16) | ((long) readUnsignedShort(data, off));
    }

    public final InputStream openEntryStream(ApkEntry e) throws IOException {
        // The raw range runs from the data offset for compressedSize bytes. Method 8 data is raw
        // deflate, so the Inflater is created with nowrap.
        InputStream raw = new RangeInputStream(this, localDataOffset(e), localDataOffset(e) + e.compressedSize);
        switch (e.method) {
            case 0:
                return raw;
            case 8:
                return new InflaterInputStream(raw, new Inflater(true), 65536);
            default:
                throw new IOException(XdlApkInstaller.tr("Unknown compression in ", "Kompresi tidak dikenal di ") + e.name);
        }
    }

    // Offset of the entry's data, read once from its local header and then cached.
    public final long localDataOffset(ApkEntry e) throws IOException {
        if (e.dataOffset >= 0) {
            return e.dataOffset;
        }
        byte[] fixedHeader = new byte[30];
        this.file.seek(e.localHeaderOffset);
        this.file.readFully(fixedHeader);
        if (readUnsignedInt(fixedHeader, 0) != 67324752) {
            throw new IOException(XdlApkInstaller.tr("The APK is damaged (", "Isi APK rusak (") + e.name + ").");
        }
        // Uses the local header's own name and extra lengths (at 26 and 28), since they may differ
        // from the central directory's.
        long dataOffset = e.localHeaderOffset + 30 + ((long) readUnsignedShort(fixedHeader, 26)) + ((long) readUnsignedShort(fixedHeader, 28));
        e.dataOffset = dataOffset;
        return dataOffset;
    }

    @Override
    public final void close() throws IOException {
        this.file.close();
    }
}
