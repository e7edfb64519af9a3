// Stand-in for AndroidX WorkManager's WorkerParameters (see WorkManager.java).
package androidx.work;

public class WorkerParameters {
}
