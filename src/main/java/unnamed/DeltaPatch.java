/*
 * Parses a delta patch file's header into memory and checks that its declared layout ends exactly
 * at the file's end. The file constructor reads a magic tag, a version, a total size, 32 raw
 * bytes, a list of entries carrying byte blocks at offsets, and four stream descriptors whose
 * start offsets it computes. The four-argument constructor stores objects supplied by the caller,
 * which addProgress treats as a byte counter, a last-percent slot and a listener pair.
 */
package unnamed;

import android.util.Pair;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

public final class DeltaPatch {
    /**
     * Loose types because the two constructors store different things here: the file constructor
     * puts a byte[32], an ArrayList of DeltaEntry and a FileStat[4] in them.
     */
    public final Serializable progress;
    public final long totalSize;
    public final Serializable entries;
    public final Object streams;

    public DeltaPatch(File file) throws IOException {
        byte[] header;
        long version;
        int fileCount;
        FileStat fileStats;
        DeltaEntry entry;
        FileStat stat;
        int entryCount;
        this.entries = new ArrayList<Object>();
        this.streams = new FileStat[4];
        // The file is closed in the finally block, so only the parsed values and the recorded
        // stream offsets outlive the constructor.
        RandomAccessFile raFile = new RandomAccessFile(file, "r");
        try {
            DeltaReader reader = new DeltaReader(new FileSliceStream(raFile, 0L, raFile.length()));
            header = new byte[8];
            reader.readFully(header);
            // The first 8 bytes must equal XdlApkInstaller.magic, and only format version 1 is
            // accepted.
            if (!Arrays.equals(header, XdlApkInstaller.magic)) {
                throw new IOException("not a delta");
            }
            version = reader.readVarLong();
            if (version != 1L) {
                throw new IOException("delta format");
            }
            this.totalSize = reader.readVarLong();
            this.progress = new byte[32];
            reader.readFully((byte[])this.progress);
            version = reader.readVarLong();
            // The entry count, reused in version, may not exceed 0x186A0 (100000).
            if (version > 0x186A0) {
                throw new IOException("delta entries");
            }
            entryCount = 0;
            while (entryCount < version) {
                entry = new DeltaEntry();
                entry.offsets = new long[0];
                entry.blocks = new byte[0][];
                entry.sourceOffset = -1L;
                // Each length goes through toCheckedInt with its own bound: 65535 for a name, 1000
                // for blocks per entry and 4096 bytes per block.
                int nameLength = XdlApkInstaller.toCheckedInt(reader.readVarLong(), 65535);
                byte[] nameBytes = new byte[nameLength];
                reader.readFully(nameBytes);
                entry.name = new String(nameBytes, "UTF-8");
                entry.flags = (int)reader.readVarLong();
                entry.size = reader.readVarLong();
                // Four bytes combined with the first one read as the lowest.
                entry.checksum = (long)reader.readByte() | (long)reader.readByte() << 8 | (long)reader.readByte() << 16 | (long)reader.readByte() << 24;
                fileCount = XdlApkInstaller.toCheckedInt(reader.readVarLong(), 1000);
                entry.offsets = new long[fileCount];
                entry.blocks = new byte[fileCount][];
                int i = 0;
                while (i < fileCount) {
                    entry.offsets[i] = reader.readVarLong();
                    int blockSize = XdlApkInstaller.toCheckedInt(reader.readVarLong(), 4096);
                    entry.blocks[i] = new byte[blockSize];
                    reader.readFully(entry.blocks[i]);
                    // Each block must fit inside the entry's size; with size 100, a 16-byte block
                    // at offset 90 reaches 106 and fails.
                    if (entry.offsets[i] + (long)entry.blocks[i].length > entry.size) {
                        throw new IOException("delta fix");
                    }
                    ++i;
                }
                ((ArrayList<Object>)this.entries).add(entry);
                ++entryCount;
            }
            if (reader.readVarLong() != 4L) {
                throw new IOException("delta streams");
            }
            fileCount = 0;
            while (fileCount < 4) {
                stat = new FileStat();
                stat.mode = (int)reader.readVarLong();
                stat.size = reader.readVarLong();
                stat.length = reader.readVarLong();
                fileStats = stat;
                // Each of the four streams must use mode 0, 1 or 2.
                if (fileStats.mode < 0 || fileStats.mode > 2) {
                    throw new IOException("delta codec");
                }
                ((FileStat[])this.streams)[fileCount] = fileStats;
                ++fileCount;
            }
            InputStream in = reader.input;
            // Offset of the next unread byte: for a FileSliceStream, its file position minus the
            // bytes still buffered, as 65536 - (65536 - 1200) = 1200.
            long pos = in instanceof FileSliceStream
                    ? ((FileSliceStream)in).filePos - (((FileSliceStream)in).readLimit - ((FileSliceStream)in).readPos)
                    : reader.position;
            entryCount = ((FileStat[])this.streams).length;
            fileCount = 0;
            while (fileCount < entryCount) {
                fileStats = ((FileStat[])this.streams)[fileCount];
                // Streams follow each other in order, each starting where the one before ends.
                fileStats.start = pos;
                pos += fileStats.length;
                ++fileCount;
            }
            // With a 1200-byte header and stream lengths 10, 20, 30 and 40, the file must be
            // exactly 1300 bytes.
            if (pos != raFile.length()) {
                throw new IOException("delta length");
            }
        }
        finally {
            raFile.close();
        }
    }

    /**
     * Adds to the counter and reports a percent capped at 99, with totalSize floored at 1 to avoid
     * dividing by zero; 150 of 200 gives 75. Expects progress as a long[], entries as an int[] and
     * streams as a Pair holding a LauncherTask and a String.
     */
    public void addProgress(long amount) {
        long[] done = (long[])this.progress;
        done[0] += amount;
        int percent = (int)Math.min(99L, done[0] * 100L / Math.max(1L, this.totalSize));
        int[] lastPercent = (int[])this.entries;
        // The listener is called only when the percent changes, and the stored percent is updated
        // only when the pair is present.
        if (percent != lastPercent[0]) {
            Pair<?, ?> holder = (Pair<?, ?>)this.streams;
            if (holder != null) {
                lastPercent[0] = percent;
                ((ProgressListener)((LauncherTask)holder.first).third).onProgress((String)holder.second, percent);
            }
        }
    }

    public DeltaPatch(Serializable progress, long totalSize, Serializable entries, Object streams) {
        this.progress = progress;
        this.totalSize = totalSize;
        this.entries = entries;
        this.streams = streams;
    }
}
