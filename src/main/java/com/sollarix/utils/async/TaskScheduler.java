/*
 * Runs each Task's doInBackground on a pooled daemon thread, then posts exactly one callback to
 * the main looper: onCancel after an InterruptedException, with the task's canceled flag set
 * first, onFail after any other throwable, and onSuccess otherwise.
 */
package com.sollarix.utils.async;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs tasks on a cached pool of background (daemon) threads and posts their outcome to the main
 * looper.
 */
public class TaskScheduler {

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "sdk-task");
        thread.setDaemon(true);
        return thread;
    });

    public static <T> void execute(final Task<T> task) {
        EXECUTOR.execute(() -> {
            Runnable outcome;
            try {
                final T result = task.doInBackground();
                outcome = () -> task.onSuccess(result);
            } catch (InterruptedException e) {
                task.canceled = true;
                outcome = task::onCancel;
            } catch (Throwable t) {
                outcome = () -> task.onFail(t);
            }
            // Posting means the callback runs on the main thread after this worker has finished,
            // never on the worker itself.
            new Handler(Looper.getMainLooper()).post(outcome);
        });
    }
}
