package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/** Reads bytes and numbers from a delta stream, counting how many bytes were consumed. */
public final class DeltaReader {
    public final InputStream input;
    public       long        position;

    public DeltaReader(InputStream input) { this.input = input; }

    public final int readByte() throws IOException {
        int value = input.read();
        if (value < 0) throw new EOFException("delta");
        position += 1;
        return value;
    }

    public final void readFully(byte[] destination) throws IOException {
        for (int offset = 0; offset < destination.length; ) {
            int read = input.read(destination, offset, destination.length - offset);
            if (read < 0) throw new EOFException("delta");
            offset += read; position += read;
        }
    }

    /** Reads a little-endian base-128 number; values that do not fit a non-negative long are rejected. */
    public final long readVarLong() throws IOException {
        long result = 0;
        for (int shift = 0; shift < 64; shift += 7) {
            int current = readByte();
            result |= (long) (current & 0x7f) << shift;
            if ((current & 0x80) == 0) {
                if (result < 0) throw new IOException("delta number");
                return result;
            }
        }
        throw new IOException("delta number");
    }
}
