// Stand-in for com.google.android.gms.tasks.TaskCompletionSource (Google Play services Tasks API, not to be
// had here): the producer side of a Task. Listeners are posted to the main looper.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class TaskCompletionSource<TResult> {

    private final Impl task = new Impl();

    public Task<TResult> getTask() {
        return task;
    }

    public void setResult(TResult result) {
        task.complete(result, null);
    }

    /**
     * A null e is accepted here and yields a successful task; the real setException rejects null.
     */
    public void setException(Exception e) {
        task.complete(null, e);
    }

    private final class Impl extends Task<TResult> {
        private boolean complete;
        private TResult result;
        private Exception exception;
        private final List<OnCompleteListener<TResult>> listeners = new ArrayList<>();

        synchronized void complete(TResult result, Exception exception) {
            if (complete)
                throw new IllegalStateException("Task is already complete");
            complete = true;
            this.result = result;
            this.exception = exception;
            for (OnCompleteListener<TResult> l : listeners)
                post(l);
            listeners.clear();
        }

        private void post(final OnCompleteListener<TResult> listener) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
        }

        @Override
        public synchronized boolean isComplete() {
            return complete;
        }

        @Override
        public synchronized boolean isSuccessful() {
            return complete && exception == null;
        }

        @Override
        public synchronized TResult getResult() {
            if (!complete)
                throw new IllegalStateException("Task is not yet complete");
            // A failure is wrapped in a plain RuntimeException here; the real getResult throws
            // RuntimeExecutionException.
            if (exception != null)
                throw new RuntimeException(exception);
            return result;
        }

        @Override
        public synchronized Exception getException() {
            return exception;
        }

        @Override
        public synchronized Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
            if (complete)
                post(listener);
            else
                listeners.add(listener);
            return this;
        }
    }
}
