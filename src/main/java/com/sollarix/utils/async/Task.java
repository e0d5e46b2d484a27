package com.sollarix.utils.async;

/**
 * Work for {@link TaskScheduler}: doInBackground runs on a background thread, and exactly one of
 * onSuccess, onFail or onCancel then runs on the main looper.
 */
public abstract class Task<T> {

    /**
     * Set by the scheduler when doInBackground was interrupted.
     */
    volatile boolean canceled;

    public abstract T doInBackground() throws InterruptedException;

    public abstract void onSuccess(T result);

    public abstract void onFail(Throwable t);

    public abstract void onCancel();

    public boolean isCanceled() {
        return canceled;
    }
}
