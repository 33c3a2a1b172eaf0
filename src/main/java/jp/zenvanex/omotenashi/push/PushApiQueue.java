package jp.zenvanex.omotenashi.push;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayDeque;
import java.util.Queue;

import jp.zenvanex.omotenashi.core.Omotenashi;

/**
 * Holds calls that need the Omotenashi instance until initialize hands it over with
 * {@link #dequeAll(Omotenashi)}; after that, appended calls run at once on the calling thread.
 * Calls come from the main thread and from FCM's service thread, so every method is synchronized
 * and calls run in the order they were appended.
 */
class PushApiQueue {

    /**
     * A call to run with the Omotenashi instance.
     */
    interface ApiTask {
        void run(@NonNull Omotenashi omotenashi);
    }

    @NonNull
    private final Queue<ApiTask> _waitingTasks = new ArrayDeque<>();
    @Nullable
    private Omotenashi _omotenashi;

    /**
     * Runs the task now if the instance is known, otherwise keeps it until dequeAll.
     */
    synchronized void append(@NonNull ApiTask task) {
        if (_omotenashi == null) {
            _waitingTasks.add(task);
            return;
        }
        task.run(_omotenashi);
    }

    /**
     * Runs every waiting task in order, then keeps the instance for later appends.
     */
    synchronized void dequeAll(@NonNull Omotenashi omotenashi) {
        // The instance is kept only after the queue is empty, so a task that appends another one
        // queues it behind those still waiting instead of running it first.
        ApiTask task;
        while ((task = _waitingTasks.poll()) != null) {
            task.run(omotenashi);
        }
        _omotenashi = omotenashi;
    }
}
