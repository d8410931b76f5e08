/*
 * Plain holder for one central-directory record; LauncherTask reads its crc and localHeaderOffset
 * to find and check delta source windows.
 */
package unnamed;

/** One entry of a zip's central directory. */
public final class ApkEntry {
    public String name;
    public int flags;
    public int method;
    public int time;
    public int date;
    public long crc;
    public long compressedSize;
    public long size;
    public int externalAttrs;
    public long localHeaderOffset;
    public int centralOffset;
    public int recordLength;
    public long dataOffset;
}
