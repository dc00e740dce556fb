// Stand-in for Fotoapparat 2.x's PendingResult (io.fotoapparat, not on any reachable registry): a
// result of the camera's worker thread, handed to the listener on the main thread (null on failure).
package io.fotoapparat.result;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public class PendingResult<T> {
    private final ExecutorService worker;
    private final Future<T> future;

    PendingResult(ExecutorService worker, Callable<T> task) {
        this.worker = worker;
        this.future = worker.submit(task);
    }

    public void whenDone(final WhenDoneListener<T> listener) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                T value;
                try {
                    value = future.get();
                } catch (Exception e) {
                    value = null;
                }
                final T result = value;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.whenDone(result);
                    }
                });
            }
        });
    }
}
