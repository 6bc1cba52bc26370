package cardvm;

/**
 * Stand-in for the card VM's native layer: firewall and contexts.
 * TODO(skeleton): filled by its area owner.
 */
public final class Firewall {

    private Firewall() {
    }

    public static short getCurrentContext() {
        throw new UnsupportedOperationException("TODO getCurrentContext");
    }

    public static byte getCurrentAppId() {
        throw new UnsupportedOperationException("TODO getCurrentAppId");
    }

    public static byte getObjectOwnerId(Object obj) {
        throw new UnsupportedOperationException("TODO getObjectOwnerId");
    }

    public static short getObjectContextAndOwner(Object obj) {
        throw new UnsupportedOperationException("TODO getObjectContextAndOwner");
    }

    public static byte getPreviousContext() {
        throw new UnsupportedOperationException("TODO getPreviousContext");
    }

    public static byte getPreviousAppId() {
        throw new UnsupportedOperationException("TODO getPreviousAppId");
    }

    public static void checkPreviousContextAccess(Object obj) {
        throw new UnsupportedOperationException("TODO checkPreviousContextAccess");
    }

    public static void setJCREentry(Object obj, boolean remove) {
        throw new UnsupportedOperationException("TODO setJCREentry");
    }

    public static Object transferOwnershipUsingStack(Object bArray) throws SecurityException {
        throw new UnsupportedOperationException("TODO transferOwnershipUsingStack");
    }

    public static Object transferOwnershipUsingSecondObject(Object bArray1, Object bArray2) throws SecurityException {
        throw new UnsupportedOperationException("TODO transferOwnershipUsingSecondObject");
    }

    public static Object transferOwnershiptoContext(Object bArray, int ctx, int ownerId) throws SecurityException {
        throw new UnsupportedOperationException("TODO transferOwnershiptoContext");
    }

    public static Object transferOwnershipToPreviousContext(Object bArray) {
        throw new UnsupportedOperationException("TODO transferOwnershipToPreviousContext");
    }

    public static <T> T copyTransferable(T obj) {
        throw new UnsupportedOperationException("TODO copyTransferable");
    }

    public static void switchContext(int contextId, int appId) {
        throw new UnsupportedOperationException("TODO switchContext");
    }

    public static void setGloballyAccessible(Object shObj) {
        throw new UnsupportedOperationException("TODO setGloballyAccessible");
    }

    public static void allowMonitorEnter(Object obj) {
        throw new UnsupportedOperationException("TODO allowMonitorEnter");
    }

    public static int objectContext(Object obj) {
        throw new UnsupportedOperationException("TODO objectContext");
    }

    public static int objectOwner(Object obj) {
        throw new UnsupportedOperationException("TODO objectOwner");
    }

    public static boolean isTransferrable(Object obj) {
        throw new UnsupportedOperationException("TODO isTransferrable");
    }

    public static void setNonPreemptive(Thread curr) {
        throw new UnsupportedOperationException("TODO setNonPreemptive");
    }

    public static String[] getImplementedSIListForObject(Object obj) {
        throw new UnsupportedOperationException("TODO getImplementedSIListForObject");
    }

    public static String[] getImplementedSIListForClass(Class clazz) {
        throw new UnsupportedOperationException("TODO getImplementedSIListForClass");
    }

    public static String getPkgNameForJCRECaller() {
        throw new UnsupportedOperationException("TODO getPkgNameForJCRECaller");
    }

    public static String getPkgNameForObject(Object obj) {
        throw new UnsupportedOperationException("TODO getPkgNameForObject");
    }

    public static boolean isSICalledFromSameContext() {
        throw new UnsupportedOperationException("TODO isSICalledFromSameContext");
    }

}
