/*
 * Holds one release record's version, sizes, time, location, hashes and signature as plain public
 * fields.
 */
package unnamed;

public final class ReleaseInfo2 {
    public String version;
    public long size;
    public long timestamp;
    public String url;
    public String sha256;
    public String path;
    public String signature;
    public String baseSha256;
    public long resultSize;
    public String resultSha256;
}
