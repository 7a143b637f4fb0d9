package app.audio;

/**
 * Cast status from the box or the mirror session: 0 streaming, 1 stop, anything else failed.
 */
public interface StatusCallback {
    void onStatusChanged(int statusCode);
}
