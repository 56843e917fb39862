/*
 * Runs a subclass's doInBackground off the calling thread and relays its publishProgress calls to
 * the main thread through one shared Handler. execute hands each task to a serial executor, which
 * feeds the shared pool one task at a time. executeOnExecutor lets a caller pick another executor,
 * such as the pool itself. A task goes from PENDING to RUNNING when started, and to FINISHED when
 * doInBackground returns or throws; it can be started only once. Cancelling goes through the
 * FutureTask, which also decides whether progress is still delivered.
 */
package com.privotra.thetachat.util;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayDeque;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An AsyncTask of the app's own, with executors apart from android.os.AsyncTask's, so its long
 * transfers do not queue behind (or hold up) the other background tasks. It can be started from
 * any thread; progress is delivered on the main thread.
 */
public abstract class AsyncTask2<Params, Progress, Result> {
    public enum Status {
        PENDING, RUNNING, FINISHED
    }

    /**
     * Keeps 5 threads. Once they are busy, up to 10 tasks wait in the queue, and only then does
     * the pool grow toward 128 threads. A task that arrives with 128 threads busy and the queue
     * full is refused by the default rejection policy, which throws.
     */
    public static final Executor THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(5, 128, 1,
            TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(10), new ThreadFactory() {
                private final AtomicInteger count = new AtomicInteger(1);

                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "AsyncTask2 #" + count.getAndIncrement());
                    t.setDaemon(true);
                    return t;
                }
            });

    /** Runs the tasks started with execute one at a time, in order. */
    private static final Executor SERIAL_EXECUTOR = new Executor() {
        private final ArrayDeque<Runnable> tasks = new ArrayDeque<Runnable>();
        private Runnable active;

        @Override
        public synchronized void execute(final Runnable r) {
            // The wrapper calls scheduleNext in finally, so the next queued task starts even when
            // this one throws.
            tasks.offer(new Runnable() {
                @Override
                public void run() {
                    try {
                        r.run();
                    } finally {
                        scheduleNext();
                    }
                }
            });
            // A task is started here only when none is active; otherwise the running task's
            // wrapper picks up the next one. Both methods lock this executor, so active and the
            // queue change together.
            if (active == null) {
                scheduleNext();
            }
        }

        private synchronized void scheduleNext() {
            active = tasks.poll();
            if (active != null) {
                THREAD_POOL_EXECUTOR.execute(active);
            }
        }
    };

    private static Handler sHandler;

    private volatile Status mStatus = Status.PENDING;
    private FutureTask<Result> mFuture;

    protected abstract Result doInBackground(Params... params);

    protected void onProgressUpdate(Progress... values) {
    }

    public final Status getStatus() {
        return mStatus;
    }

    public final AsyncTask2<Params, Progress, Result> execute(Params... params) {
        return executeOnExecutor(SERIAL_EXECUTOR, params);
    }

    public final AsyncTask2<Params, Progress, Result> executeOnExecutor(Executor exec,
            final Params... params) {
        // A second call throws, and so does a call made after cancel but before any start.
        if (mStatus != Status.PENDING) {
            throw new IllegalStateException("Cannot execute task: status is " + mStatus);
        }
        mStatus = Status.RUNNING;
        mFuture = new FutureTask<Result>(new Callable<Result>() {
            @Override
            public Result call() throws Exception {
                try {
                    return doInBackground(params);
                } finally {
                    // Set in finally, so the status reaches FINISHED whether doInBackground
                    // returns or throws.
                    mStatus = Status.FINISHED;
                }
            }
        });
        exec.execute(mFuture);
        return this;
    }

    /**
     * Before any start there is no future, so cancelling just marks the task FINISHED and reports
     * success.
     */
    public final boolean cancel(boolean mayInterruptIfRunning) {
        if (mFuture == null) {
            mStatus = Status.FINISHED;
            return true;
        }
        return mFuture.cancel(mayInterruptIfRunning);
    }

    public final boolean isCancelled() {
        return mFuture != null && mFuture.isCancelled();
    }

    /** Called from doInBackground; onProgressUpdate then runs on the main thread. */
    protected final void publishProgress(final Progress... values) {
        // Progress published after cancel is dropped; values posted before it still arrive.
        if (isCancelled()) {
            return;
        }
        handler().post(new Runnable() {
            @Override
            public void run() {
                onProgressUpdate(values);
            }
        });
    }

    /**
     * Created on first use and bound to the main looper whatever thread calls. It is synchronized
     * so concurrent first calls share one Handler.
     */
    private static synchronized Handler handler() {
        if (sHandler == null) {
            sHandler = new Handler(Looper.getMainLooper());
        }
        return sHandler;
    }
}
