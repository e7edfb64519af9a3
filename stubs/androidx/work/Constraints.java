// Stand-in for AndroidX WorkManager's Constraints (see WorkManager.java).
package androidx.work;

public class Constraints {
    final NetworkType requiredNetworkType;

    private Constraints(NetworkType requiredNetworkType) {
        this.requiredNetworkType = requiredNetworkType;
    }

    public static class Builder {
        private NetworkType requiredNetworkType;

        public Builder setRequiredNetworkType(NetworkType networkType) {
            requiredNetworkType = networkType;
            return this;
        }

        public Constraints build() {
            // Left unset, this stays null, unlike WorkManager's NOT_REQUIRED default.
            return new Constraints(requiredNetworkType);
        }
    }
}
