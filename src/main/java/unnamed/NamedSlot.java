package unnamed;

public final class NamedSlot {
    public final DownloadProgress owner;
    public final String name;
    /**
     * Unlike owner and name, the index is mutable and can change after construction.
     */
    public int slotIndex;

    public NamedSlot(DownloadProgress owner, String name) {
        this.owner = owner;
        this.name = name;
        // Each new slot starts at index -1.
        slotIndex = -1;
    }
}
