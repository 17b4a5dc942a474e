// Stand-in for com.google.android.gms.tasks.Task (Google Play services Tasks API, not to be had here): the
// result of an asynchronous operation, completed through a TaskCompletionSource. Listeners run on the main
// thread, as with the real default executor, once the task is complete.
package com.google.android.gms.tasks;

public abstract class Task<TResult> {

    public abstract boolean isComplete();

    public abstract boolean isSuccessful();

    /** The result; throws when the task failed or is not complete (as the real one does). */
    public abstract TResult getResult();

    public abstract Exception getException();

    public abstract Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener);
}
