/*
 * Immutable holder of the newest app the server offers: its version code, apk URL and SHA-256, with
 * no behaviour of its own.
 */
package unnamed;

/**
 * A version code with the apk's URL and hash.
 */
public final class UpdateInfo {
    public final long versionCode;
    public final String url;
    public final String sha256;
    public UpdateInfo(long versionCode, String url, String sha256) {
        this.versionCode = versionCode;
        this.url = url;
        this.sha256 = sha256;
    }
}
