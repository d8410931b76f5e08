/*
 * Reads a fixed byte range of a RandomAccessFile through a 64 KiB buffer, seeking before each
 * refill so other users of the same file may move its pointer in between.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public final class FileSliceStream extends InputStream {

	public final byte[] buffer = new byte[65536];
	public final RandomAccessFile file;
	public final long endPos;
	/**
	 * File offset just past the buffered chunk; readLimit - readPos bytes of it are still unread.
	 */
	public long filePos;
	public int readPos;
	public int readLimit;

	public FileSliceStream(RandomAccessFile file, long position, long length) {
		this.file = file;
		this.filePos = position;
		this.endPos = position + length;
	}

	public boolean fillBuffer() throws IOException {
		if (filePos >= endPos) return false;
		// A 100000-byte range is read as 65536 bytes, then 34464.
		int readLen = (int) Math.min(buffer.length, endPos - filePos);
		file.seek(filePos);
		file.readFully(buffer, 0, readLen);
		filePos += readLen;
		readPos = 0;
		readLimit = readLen;
		return true;
	}

	@Override
	public int read() throws IOException {
		if (readPos == readLimit && !fillBuffer()) return -1;
		return buffer[readPos++] & 0xFF;
	}

	@Override
	public int read(byte[] dest, int off, int len) throws IOException {
		if (len == 0) return 0;
		if (readPos == readLimit && !fillBuffer()) return -1;
		// Returns only what is buffered, which may be fewer than len, so callers loop for a full
		// read.
		int count = Math.min(len, readLimit - readPos);
		System.arraycopy(buffer, readPos, dest, off, count);
		readPos += count;
		return count;
	}
}
