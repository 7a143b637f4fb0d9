package media;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The audio frames between the capture and the encode worker.
 */
public class FrameQueue {
    private final LinkedBlockingQueue<AudioFrame> queue;

    public FrameQueue(int capacity) {
        queue = new LinkedBlockingQueue<AudioFrame>(capacity);
    }

    /** Drops the frame when the queue is full. */
    public void enqueue(AudioFrame frame) {
        queue.offer(frame);
    }

    public int size() {
        return queue.size();
    }

    public void clear() {
        queue.clear();
    }

    /** Returns null when no frame came within the timeout. */
    public AudioFrame dequeue(int timeoutMs) {
        try {
            return queue.poll(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            return null;
        }
    }
}
