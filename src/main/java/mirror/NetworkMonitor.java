package mirror;

import android.content.Context;
import android.os.Handler;

/**
 * Tells the mirror screen, on the main thread, what becomes of VideoDecoder's stream from the TV:
 * onCloseRequested when the first video arrives (the wait is over), onClose when the TV ends the
 * stream, onError when the connection fails.
 */
public class NetworkMonitor {

    public interface NetworkMonitorListener {
        void onCloseRequested();

        void onError();

        void onClose();
    }

    private final Handler handler;
    private final NetworkMonitorListener listener;

    public NetworkMonitor(Context context, NetworkMonitorListener listener) {
        this.handler = new Handler(context.getMainLooper());
        this.listener = listener;
    }

    public void start() {
        VideoDecoder.getInstance().setMonitor(this);
    }

    public void stop() {
        VideoDecoder.getInstance().setMonitor(null);
    }

    void onStarted() {
        handler.post(listener::onCloseRequested);
    }

    void onClosed() {
        handler.post(listener::onClose);
    }

    void onFailed() {
        handler.post(listener::onError);
    }
}
