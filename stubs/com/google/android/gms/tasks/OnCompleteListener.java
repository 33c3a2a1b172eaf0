/* Stand-in for Play services' OnCompleteListener (the Firebase client can't be had here; see README). */
package com.google.android.gms.tasks;

import androidx.annotation.NonNull;

/**
 * Called once a task has finished, successfully or not.
 */
public interface OnCompleteListener<TResult> {
    void onComplete(@NonNull Task<TResult> task);
}
