/*
 * A job is built with AsyncJobBuilder; start then runs the background action on a new thread and
 * posts its result through a handler bound to the main looper. The cancelled flag is read twice,
 * once on the worker before posting and once on the main thread before delivery. This way a cancel
 * that lands between the post and the delivery still drops the result.
 */
package dk.daltario.dialognet.cuncurrency;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action on a worker thread of its own and hands its result to a second action on the main
 * thread. A job that is cancelled before its result is delivered delivers nothing.
 */
public class AsyncJob<T> {

    /**
     * Static, so all jobs share one handler; it is bound to the main looper whichever thread loads
     * the class.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    private AsyncAction<T> backgroundAction;
    private AsyncResultAction<T> resultAction;
    private Thread thread;
    /**
     * Volatile because cancel writes it on one thread while the worker thread and the main thread
     * read it.
     */
    private volatile boolean cancelled;

    public void start() {
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Needs a background action: the builder leaves it null when doInBackground was
                // never called.
                final T result = backgroundAction.doAsync();
                // Without a result action the result is computed and then dropped.
                if (resultAction != null && !cancelled) {
                    MAIN_HANDLER.post(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again because cancel may run after the post but before this
                            // runnable does.
                            if (!cancelled) {
                                resultAction.onResult(result);
                            }
                        }
                    });
                }
            }
        });
        thread.start();
    }

    /**
     * Interrupts the worker thread, if started, and drops the result. No effect on a job that
     * never started.
     */
    public void cancel() {
        cancelled = true;
        if (thread != null) {
            // Interrupting only signals the thread; doAsync stops early only if it checks for
            // interruption or blocks in an interruptible call.
            thread.interrupt();
        }
    }

    /**
     * Work done off the main thread; its return value goes to the result action.
     */
    public interface AsyncAction<T> {
        T doAsync();
    }

    /**
     * Receives the background result on the main thread.
     */
    public interface AsyncResultAction<T> {
        void onResult(T result);
    }

    /**
     * Puts a job together from its two actions.
     */
    public static class AsyncJobBuilder<T> {

        private AsyncAction<T> backgroundAction;
        private AsyncResultAction<T> resultAction;

        public AsyncJobBuilder<T> doInBackground(AsyncAction<T> backgroundAction) {
            this.backgroundAction = backgroundAction;
            return this;
        }

        public AsyncJobBuilder<T> doWhenFinished(AsyncResultAction<T> resultAction) {
            this.resultAction = resultAction;
            return this;
        }

        public AsyncJob<T> create() {
            AsyncJob<T> job = new AsyncJob<T>();
            job.backgroundAction = backgroundAction;
            job.resultAction = resultAction;
            return job;
        }
    }
}
