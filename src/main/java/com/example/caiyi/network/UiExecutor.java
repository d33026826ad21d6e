/*
 * Runs a blocking task on a shared cached thread pool and posts its result to a callback on the
 * main thread. A thrown exception is swallowed and the callback gets null, so null means either
 * failure or a null result.
 */
package com.example.caiyi.network;

import android.os.Handler;
import android.os.Looper;

import com.example.caiyi.utils.UserSession;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class UiExecutor {

    public interface Task<T> {
        T run() throws Exception;
    }

    public interface Callback<T> {
        void onResult(T result);
    }

    private static final ExecutorService IO = Executors.newCachedThreadPool();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private UiExecutor() {
    }

    public static <T> void run(Task<T> task, Callback<T> callback) {
        IO.execute(() -> {
            T result = null;
            try {
                result = task.run();
            } catch (Exception ignored) {
            }
            // Drop the callback while the app is redirecting to login
            if (UserSession.isHandlingUnauthorized()) return;
            T finalResult = result;
            MAIN.post(() -> callback.onResult(finalResult));
        });
    }
}
