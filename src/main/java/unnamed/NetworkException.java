/*
 * The reason defaults to http_ plus the status, or to network when status is 0, so it is never
 * null.
 */
package unnamed;

/**
 * Network or HTTP failure with a short reason code.
 */
public final class NetworkException extends Exception {
    public final int httpStatus;
    public final String reason;
    public boolean qrRequired;

    public NetworkException(int status, String reason) {
        super(reason);
        this.httpStatus = status;
        this.reason = reason != null ? reason
                : (status != 0 ? "http_" + status : "network");
    }
}
