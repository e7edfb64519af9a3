// Stand-in for AndroidX WorkManager's ExistingPeriodicWorkPolicy (see WorkManager.java).
package androidx.work;

public enum ExistingPeriodicWorkPolicy {
    KEEP
}
