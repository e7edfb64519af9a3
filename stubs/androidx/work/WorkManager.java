// Stand-in for AndroidX WorkManager, which no registry reachable here serves. One per application:
// unique periodic work runs at once and then every interval on a background thread, each run only
// while a required network is connected; a retry runs again after a 30-second backoff.
package androidx.work;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class WorkManager {
    private static final long BACKOFF_MILLIS = 30_000;
    private static WorkManager instance;

    private final Context context;
    private final Map<String, PeriodicWorkRequest> work = new HashMap<>();
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "WorkManager");
        t.setDaemon(true);
        return t;
    });

    private WorkManager(Context context) {
        this.context = context;
    }

    public static synchronized WorkManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) instance = new WorkManager(app);
        return instance;
    }

    /** KEEP leaves a live work under the name alone. */
    public synchronized void enqueueUniquePeriodicWork(
            String name, ExistingPeriodicWorkPolicy policy, PeriodicWorkRequest request) {
        if (work.containsKey(name)) return;
        work.put(name, request);
        request.periodic = executor.scheduleAtFixedRate(
                () -> run(name, request), 0, request.intervalMillis, TimeUnit.MILLISECONDS);
    }

    public synchronized void cancelUniqueWork(String name) {
        PeriodicWorkRequest request = work.remove(name);
        if (request != null) request.periodic.cancel(false);
    }

    private void run(String name, PeriodicWorkRequest request) {
        synchronized (this) {
            if (work.get(name) != request) return;
        }
        if (request.constraints.requiredNetworkType == NetworkType.CONNECTED) {
            NetworkInfo network = ((ConnectivityManager) context.getSystemService(
                    Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            // Without a network, this run is simply skipped until the next interval, whereas
            // WorkManager holds the work until the network returns.
            if (network == null || !network.isConnected()) return;
        }
        Worker.Result result;
        try {
            result = request.workerClass.getConstructor(Context.class, WorkerParameters.class)
                    .newInstance(context, new WorkerParameters()).doWork();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + request.workerClass, e);
        }
        if (result == Worker.Result.retry()) {
            // Every retry waits a fixed 30 s here, whereas WorkManager's default backoff starts at
            // 30 s and grows exponentially.
            executor.schedule(() -> run(name, request), BACKOFF_MILLIS, TimeUnit.MILLISECONDS);
        }
    }
}
