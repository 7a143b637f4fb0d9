package streaming;

/**
 * Told when the live view must end (the box closed it, or Wi-Fi went away).
 */
public interface CloseListener {
    void onCloseRequested();
}
