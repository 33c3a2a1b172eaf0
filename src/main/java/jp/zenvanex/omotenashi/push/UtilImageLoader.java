/*
 * Downloads one bitmap over HTTP on a private single-thread executor and passes it to a callback
 * on the main thread. loadAsync wraps the blocking getBitmapFromURL in a FutureTask, whose done
 * hook reads the result and posts it. A failed load reaches the callback as null.
 */
package jp.zenvanex.omotenashi.push;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import jp.zenvanex.omotenashi.core.OmoteLog;

class UtilImageLoader {

    @Nullable
    final CyPushImageLoaderCallback _callback;

    @NonNull
    private final ExecutorService executorService;

    public UtilImageLoader(@Nullable CyPushImageLoaderCallback callback) {
        // Each instance has its own executor, which is shut down right after the first task is
        // queued. Each instance therefore serves one loadAsync call, and the executor rejects a
        // second call.
        executorService = Executors.newSingleThreadExecutor();
        this._callback = callback;
    }

    public void loadAsync(String... imageUrl) {
        // Only the first URL is used; calling with no URL throws ArrayIndexOutOfBoundsException
        // here, on the caller's thread.
        Callable<Bitmap> callable = new LoadCallable(imageUrl);
        // 読み込み完了後、コールバックをメインスレッドで呼び出す
        FutureTask<Bitmap> futureTask = new FutureTask<Bitmap>(callable) {
            @Override
            public void done() {
                if (_callback != null) {
                    try {
                        final Bitmap bitmap = get();

                        new Handler(Looper.getMainLooper()).post(() -> _callback.callback(bitmap));

                    } catch (ExecutionException e) {
                        e.printStackTrace();
                        // The load failed, so the caller gets a null bitmap.
                        new Handler(Looper.getMainLooper()).post(() -> _callback.callback(null));
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        executorService.execute(futureTask);
        // shutdown still lets the queued task run to the end, then lets the thread terminate.
        executorService.shutdown();
    }

    @Nullable
    public static Bitmap getBitmapFromURL(@NonNull String imageUrl) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(imageUrl);
            connection = (HttpURLConnection)url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            try (InputStream input = connection.getInputStream()) {
                return BitmapFactory.decodeStream(input);
            }
        } catch (IOException e) {
            OmoteLog.w("Invalid image URL: %s", imageUrl);
            return null;
        } finally {
            if (connection != null) {
                // Disconnect runs on every path, after try-with-resources has already closed the
                // stream.
                connection.disconnect();
            }
        }
    }

    private static class LoadCallable implements Callable<Bitmap> {
        String imageUrl;

        LoadCallable(String... url) {
            this.imageUrl = url[0];
        }

        @Override
        public Bitmap call() {
            return getBitmapFromURL(imageUrl);
        }
    }

    /**
     * Invoked on the main thread with the loaded bitmap, or with null when loading failed.
     */
    public interface CyPushImageLoaderCallback {
        void callback(@Nullable Bitmap bitmap);
    }
}
