/*
 * Wraps an output stream so that every byte written through it also feeds a CRC-32, a digest and a
 * byte counter. All three are shared objects passed in by the caller, who reads them after
 * writing.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.zip.CRC32;

/** Counts, CRCs and hashes the uncompressed bytes on their way to the sink. */
public final class HashingOutputStream extends OutputStream {
    public final OutputStream sink;
    public final CRC32 crc;
    public final MessageDigest sha;
    public long written;

    public HashingOutputStream(OutputStream sink, CRC32 crc, MessageDigest sha) {
        this.sink = sink;
        this.crc = crc;
        this.sha = sha;
    }

    @Override
    public void write(int b) throws IOException {
        // A single byte takes the array path so the sink, CRC, digest and count stay in step.
        write(new byte[]{(byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] data, int offset, int length) throws IOException {
        // The sink is written first; if it throws, the CRC, digest and count are not updated for
        // that chunk.
        sink.write(data, offset, length);
        crc.update(data, offset, length);
        sha.update(data, offset, length);
        written += length;
    }
}
