/*
 * Holds one entry that the DeltaPatch file constructor parses.
 */
package unnamed;

public final class DeltaEntry {
    public String name;
    public int flags;
    public long size;
    public long checksum;
    public long[] offsets;
    public byte[][] blocks;
    public long sourceOffset;
}
