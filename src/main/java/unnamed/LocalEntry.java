package unnamed;

/** One entry of the zip being written. */
public final class LocalEntry {
    public byte[] name;
    public int flags;
    public int method;
    public int time;
    public int date;
    public long crc;
    public long compressedSize;
    public long size;
    public int externalAttrs;
    public long localHeaderOffset;
}
