// Stand-in for AndroidX WorkManager's Worker (see WorkManager.java): doWork runs on its thread.
package androidx.work;

import android.content.Context;

public abstract class Worker {
    private final Context context;

    /**
     * Drops params, which WorkManager's Worker keeps for its accessors.
     */
    public Worker(Context context, WorkerParameters params) {
        this.context = context;
    }

    public Context getApplicationContext() {
        return context.getApplicationContext();
    }

    public abstract Result doWork();

    public static class Result {
        private static final Result SUCCESS = new Result();
        private static final Result RETRY = new Result();

        public static Result success() {
            return SUCCESS;
        }

        public static Result retry() {
            return RETRY;
        }
    }
}
