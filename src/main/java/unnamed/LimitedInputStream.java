/*
 * Wraps a stream so that at most remaining bytes can be read from it. When the budget runs out, or
 * the underlying stream ends early, reads throw instead of returning -1. This turns a truncated or
 * overrunning delta into an error.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/** Lets at most {@code remaining} bytes be read; reading past that or past the end is an error. */
public final class LimitedInputStream extends InputStream {
    public final InputStream input;
    public        long remaining;

    public LimitedInputStream(InputStream input, long remaining) {
        this.input = input;
        this.remaining = remaining;
    }

    @Override public final int read() throws IOException {
        // An exhausted budget throws rather than returning -1, so a reader asking for more than
        // the budget fails at once.
        if (remaining <= 0) throw new IOException("delta stream too short for its ops");
        int value = input.read();
        if (value < 0) throw new EOFException("delta stream");
        remaining -= 1;
        return value;
    }

    @Override
    public final int read(byte[] destination, int offset, int length) throws IOException {
        if (length == 0) return 0;
        if (remaining <= 0) throw new IOException("delta stream too short for its ops");
        // The request is clamped to remaining. With 10 bytes left, a request for 4096 reads at
        // most 10.
        int read = input.read(destination, offset, (int) Math.min(length, remaining));
        if (read < 0) throw new EOFException("delta stream");
        remaining -= read;
        return read;
    }
}
