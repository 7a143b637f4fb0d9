package media;

/**
 * A thread that runs runLoop once; runLoop checks isRunning to know when to end.
 */
public abstract class WorkerThread {
    private volatile boolean running;
    private Thread thread;

    protected abstract void runLoop();

    public boolean isRunning() {
        return running;
    }

    public void startWorker() {
        running = true;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    runLoop();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                running = false;
            }
        });
        thread.start();
    }

    public void stopWorker() {
        running = false;
    }
}
