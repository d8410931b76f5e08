package unnamed;

import java.io.IOException;
import java.io.InputStream;

/** Reads bytes [start, end) of a zip's file; other reads of the file between calls do not shift it. */
public final class RangeInputStream extends InputStream {
    public final ZipReader zip;
    public long position;
    public final long end;

    public RangeInputStream(ZipReader zip, long start, long end) {
        this.zip = zip;
        this.position = start;
        this.end = end;
    }

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (position >= end) return -1;
        int count = (int) Math.min(length, end - position);
        zip.file.seek(position);
        zip.file.readFully(buffer, offset, count);
        position += count;
        return count;
    }
}
