// Stand-in for com.google.android.gms.tasks.OnCompleteListener (Google Play services Tasks API, not to be
// had here): called once a Task completes.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
