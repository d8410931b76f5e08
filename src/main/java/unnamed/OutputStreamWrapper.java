package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/** Passes writes on to the zip writer but not close, so a deflater's finish leaves it open. */
public final class OutputStreamWrapper extends OutputStream {
    public final OutputStream out;

    public OutputStreamWrapper(OutputStream out) {
        this.out = out;
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b);
    }

    @Override
    public void write(byte[] data, int offset, int length) throws IOException {
        out.write(data, offset, length);
    }
}
