/* Stand-in for Play services' Task (the Firebase client can't be had here; see README). */
package com.google.android.gms.tasks;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The result of an asynchronous operation.
 */
public abstract class Task<TResult> {

    /**
     * @return true if the task finished with a result
     */
    public abstract boolean isSuccessful();

    /**
     * @return the result of a successful task; a failed task throws instead
     */
    @Nullable
    public abstract TResult getResult();

    /**
     * @return the failure of a failed task, or null
     */
    @Nullable
    public abstract Exception getException();

    /**
     * Adds a listener called on the main thread once the task has finished.
     *
     * @return this task
     */
    @NonNull
    public abstract Task<TResult> addOnCompleteListener(@NonNull OnCompleteListener<TResult> listener);
}
