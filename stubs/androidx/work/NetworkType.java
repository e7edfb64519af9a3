// Stand-in for AndroidX WorkManager's NetworkType (see WorkManager.java).
package androidx.work;

public enum NetworkType {
    CONNECTED
}
