package cardvm;

/**
 * Stand-in for the card VM's native layer: class loading, bundles and reflection.
 * TODO(skeleton): filled by its area owner.
 */
public final class Classes {

    private Classes() {
    }

    public static void setIsLoading(int bundleID) {
        throw new UnsupportedOperationException("TODO setIsLoading");
    }

    public static int[] getDependenciesOnBundle(int bundleID) {
        throw new UnsupportedOperationException("TODO getDependenciesOnBundle");
    }

    public static void removeBundleDependencies(int bundleID) {
        throw new UnsupportedOperationException("TODO removeBundleDependencies");
    }

    public static void storeStream(java.io.InputStream iStream, int iStreamId) {
        throw new UnsupportedOperationException("TODO storeStream");
    }

    public static int getStreamCount(int bundleID) {
        throw new UnsupportedOperationException("TODO getStreamCount");
    }

    public static void setUnloadFlag(int bundleID) {
        throw new UnsupportedOperationException("TODO setUnloadFlag");
    }

    public static void setInstallInProgressFlagValue(boolean mode) {
        throw new UnsupportedOperationException("TODO setInstallInProgressFlagValue");
    }

}
