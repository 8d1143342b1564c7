/*
 * Runs a task's doInBackground on a shared cached thread pool, then posts onSuccess with its
 * result, or onFail with any Throwable it threw, to the main looper.
 */
package com.belrazo.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs a task on a background I/O thread and reports its result on the main thread.
 */
public class ThreadHelper {
    private static final String TAG = "ThreadHelper";
    private static final ExecutorService IO = Executors.newCachedThreadPool();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static <T> void executeByIo(final Task<T> task) {
        // A cached pool uses an idle thread or starts a new one, so tasks can run concurrently and
        // finish in any order.
        IO.execute(() -> {
            try {
                final T result = task.doInBackground();
                // The callback runs later on the main thread, so an exception from onSuccess is
                // not caught here.
                MAIN.post(() -> task.onSuccess(result));
            } catch (final Throwable t) {
                Log.w(TAG, "executeByIo: task failed", t);
                MAIN.post(() -> task.onFail(t));
            }
        });
    }

    public abstract static class Task<T> {
        public abstract T doInBackground() throws Throwable;

        public abstract void onSuccess(T result);

        public abstract void onCancel();

        public abstract void onFail(Throwable t);
    }
}
