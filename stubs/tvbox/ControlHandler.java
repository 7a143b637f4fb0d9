/*
 * Stand-in for the TV receiver box (a device that cannot be had here): a part of the box that
 * answers requests on the control port 2012. TvBox offers each request to its handlers first.
 */
package tvbox;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

public interface ControlHandler {
    /** Returns true when the request was handled (and answered if it needs an answer). */
    boolean handle(TvBox box, String command, List<String> fields, OutputStream reply) throws IOException;

    /** Starts the part's own listeners; TvBox.start calls it, TvBox.stop closes its closeables. */
    default void start(TvBox box) throws IOException {
    }
}
