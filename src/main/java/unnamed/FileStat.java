package unnamed;

/** One of a delta's four streams: codec (mode), decoded size, stored length (offset), start (time). */
public final class FileStat {
    public int mode;
    public long size;
    public long offset;
    public long time;
}
