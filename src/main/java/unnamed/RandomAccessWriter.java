/*
 * Output stream over a RandomAccessFile that keeps its own write position. writeAt patches bytes
 * earlier in the file without moving that position, so sequential writing resumes where it
 * stopped.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/** Writes a file in order, and lets a header written earlier be filled in later. */
public final class RandomAccessWriter extends OutputStream {
    public final RandomAccessFile file;
    public long pos;

    public RandomAccessWriter(RandomAccessFile file, long pos) {
        this.file = file;
        this.pos = pos;
    }

    public long position() {
        return pos;
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[]{(byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] data, int offset, int length) throws IOException {
        // Seeking before every write matters because writeAt, or any other user of the file, may
        // have moved the file pointer.
        file.seek(pos);
        file.write(data, offset, length);
        pos += length;
    }

    /**
     * pos is left unchanged: with pos at 500, writeAt(30, header) patches bytes from 30 on and the
     * next write still starts at 500.
     */
    public void writeAt(long at, byte[]... parts) throws IOException {
        file.seek(at);
        for (byte[] part : parts) file.write(part);
    }
}
