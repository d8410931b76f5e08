/*
 * Serves byte ranges of a delta entry's source data, read from a file and patched with that
 * entry's replacement blocks. readSegment first copies the source bytes through a 1 MiB window
 * that is kept between calls, so reads that stay close together reuse one buffer fill. It then
 * writes any overlapping replacement block bytes over the copied data.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;

/** Reads the source file through a 1 MiB window buffer and overlays an entry's replacement blocks. */
public final class FileWindowReader {
    public final  RandomAccessFile file;
    public final  long fileLength;
    public final  byte[] buffer = new byte[1 * 1024 * 1024];
    /**
     * A value of -1 means the window holds nothing yet, so the first readSegment always fills it.
     */
    public        long bufferStart = -1;
    public        int bufferLength;

    public FileWindowReader(RandomAccessFile file) throws IOException {
        this.file = file;
        this.fileLength = file.length();
    }

    public final void readSegment(
            DeltaEntry delta, long deltaOffset, byte[] destination, int destinationStart, int length)
            throws IOException {
        long start = delta.sourceOffset + deltaOffset;
        for (int index = 0; index < length; ) {
            // The window is refilled when it is empty or when start falls outside [bufferStart,
            // bufferStart + bufferLength).
            if (bufferStart < 0 || start < bufferStart || start >= bufferStart + bufferLength) {
                file.seek(start);
                // At most 1 MiB is read, and never past the end of the file. A start at or beyond
                // fileLength gives a length of 0 or less, which is reported as end of file.
                bufferLength = (int) Math.min(buffer.length, fileLength - start);
                if (bufferLength <= 0) throw new EOFException();
                file.readFully(buffer, 0, bufferLength);
                bufferStart = start;
            }
            // The copy takes whichever is smaller: the bytes still needed, or the bytes left in
            // the window from start. A longer segment is split across several refills.
            int readLength = (int) Math.min(length - index, bufferStart + bufferLength - start);
            System.arraycopy(
                    buffer, (int) (start - bufferStart), destination, destinationStart + index, readLength);
            index += readLength;
            start += readLength;
        }
        for (int blockIndex = 0; blockIndex < delta.offsets.length; blockIndex += 1) {
            long blockStart = delta.offsets[blockIndex];
            long blockEnd = blockStart + delta.blocks[blockIndex].length;
            // Only the overlap of the block and the requested range is written. With a block at
            // 100 and length 10, deltaOffset 105 and length 20, pos runs from 105 to 109, copying
            // block[5..9] into destination[0..4].
            for (long pos = Math.max(blockStart, deltaOffset);
                    pos < Math.min(blockEnd, deltaOffset + length);
                    pos += 1) {
                destination[destinationStart + (int) (pos - deltaOffset)] =
                        delta.blocks[blockIndex][(int) (pos - blockStart)];
            }
        }
    }
}
