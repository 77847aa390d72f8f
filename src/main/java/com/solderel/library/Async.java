package com.solderel.library;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Minimal background helper. Jobs run on a small thread pool; callbacks return
 * to the main thread and are skipped if the host Activity is finishing.
 */
final class Async {
    /**
     * At most three jobs run at once; further jobs queue.
     */
    private static final ExecutorService POOL =
            Executors.newFixedThreadPool(3);
    static final Handler MAIN =
            new Handler(Looper.getMainLooper());

    interface Ok<T> {
        void ok(T v);
    }

    interface Fail {
        void fail(Exception e);
    }

    interface Job<T> {
        T run() throws Exception;
    }

    private Async() {
    }

    static <T> void run(Activity host, Job<T> job, Ok<T> ok, Fail fail) {
        POOL.execute(() -> {
            T result = null;
            Exception err = null;
            try {
                result = job.run();
            } catch (Exception e) {
                err = e;
            }
            final Exception e2 = err;
            final T r2 = result;
            MAIN.post(() -> {
                // With a null host, callbacks are always delivered. A finishing host gets neither
                // ok nor fail.
                if (host != null && host.isFinishing()) return;
                // Exactly one of fail or ok runs; ok may receive a null result.
                if (e2 != null) {
                    if (fail != null) fail.fail(e2);
                } else if (ok != null) {
                    ok.ok(r2);
                }
            });
        });
    }

    // Fire-and-forget background work; exceptions are swallowed.
    static void bg(Runnable r) {
        // Only Exception is caught; Errors still reach the pool thread.
        POOL.execute(() -> {
            try {
                r.run();
            } catch (Exception ignored) {
            }
        });
    }
}
