package streaming;

/**
 * Takes a command from the box; a queued command wakes the stream loop early.
 */
public interface CommandSink {
    void enqueueCommand(int cmd);
}
