/* Stand-in for androidx.media3 (not served by the registries here): only what LiveActivity uses. */
package androidx.media3.common;

public class PlaybackException extends Exception {
    public static final int ERROR_CODE_IO_UNSPECIFIED = 2000;
    public static final int ERROR_CODE_IO_BAD_HTTP_STATUS = 2001;
    public static final int ERROR_CODE_IO_FILE_NOT_FOUND = 2002;
    public static final int ERROR_CODE_PARSING_MANIFEST_MALFORMED = 3000;
    public static final int ERROR_CODE_BEHIND_LIVE_WINDOW = 1000;

    public final int errorCode;

    public PlaybackException(String message, Throwable cause, int errorCode) {
        super(message, cause);
        this.errorCode = errorCode;
    }
}
