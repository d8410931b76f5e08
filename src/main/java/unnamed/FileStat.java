package unnamed;

/** One of a delta's four streams: codec (mode), decoded size, stored length, and start in the file. */
public final class FileStat {
    public int mode;
    public long size;
    public long length;
    public long start;
}
