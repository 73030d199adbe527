/*
 * Immutable status record with a mutable note that starts empty.
 */
package unnamed;

public final class StatusEntry {
    public String note = "";
    public final String kind;
    public final String title;
    public final String subtitle;
    public final String detail;
    public final String text;
    public final long timestamp;

    public StatusEntry(String kind, String title, String subtitle, String detail, String text, long timestamp) {
        this.kind = kind;
        this.title = title;
        this.subtitle = subtitle;
        this.detail = detail;
        String str = text;
        // A null text is stored as an empty string, so readers never meet null here, while the
        // other strings may still be null.
        this.text = str == null ? "" : str;
        this.timestamp = timestamp;
    }
}
