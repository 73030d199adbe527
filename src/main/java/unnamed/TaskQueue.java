/*
 * A named background queue: one HandlerThread and its Handler. Every post runs
 * the task on that thread in order; the delayed forms take the delay in ms first.
 */
package unnamed;

import android.os.Handler;
import android.os.HandlerThread;

public final class TaskQueue {
    public final Handler handler;

    public TaskQueue(String name) {
        HandlerThread thread = new HandlerThread(name);
        thread.start();
        this.handler = new Handler(thread.getLooper());
    }

    public static TaskQueue start(String name) {
        return new TaskQueue(name);
    }

    public static TaskQueue named(String name) {
        return new TaskQueue(name);
    }

    public boolean post(Runnable r) {
        return handler.post(r);
    }

    public boolean post(long delayMs, Runnable r) {
        return handler.postDelayed(r, delayMs);
    }

    public boolean postDelayed(long delayMs, Runnable r) {
        return post(delayMs, r);
    }

    public boolean schedule(long delayMs, Runnable r) {
        return post(delayMs, r);
    }

    public void cancel(Runnable r) {
        handler.removeCallbacks(r);
    }
}
