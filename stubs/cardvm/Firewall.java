package cardvm;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javacard.framework.Shareable;

/**
 * Stand-in for the card VM's native layer: firewall and contexts.
 * <p>
 * Each thread has a current (context, application id) pair and, below it, the
 * pairs it was switched from, the innermost of which is the previous pair. A
 * thread starts in the current pair of the thread that created it, with the
 * runtime's context 0 as its previous one. {@link #switchContext} makes a pair
 * current and keeps the one it replaces as the previous pair. A switch back to the
 * previous pair from no deeper in the Java call stack than the switch that left it
 * is a return to it, which brings back the pair before; from deeper down it is a
 * new call. A JVM does not see an application's call into a runtime entry point,
 * so while an application's context is current the runtime code it called takes
 * that context as its caller: the previous pair reported is then the current one.
 * Only in context 0 is the previous pair kept by the switches reported.
 * <p>
 * Each object has a (context, owner) pair. An explicit transfer records it.
 * Otherwise the object is in the context of the bundle whose class loader defined
 * its class, found through {@link Classes#getBundleID}; objects of the runtime's
 * and the JDK's classes are in context 0. The VM records the owner at allocation;
 * here an application's object gets the application current in its context when
 * the firewall first sees it there, and owner 0 until then.
 * <p>
 * Object marks (entry points, global access) and transient references are held
 * weakly, by identity. Checks that need to see every call, such as those the
 * context switch matrices govern, are the VM's and are not made here: the
 * matrices are only kept.
 */
public final class Firewall {

    private static final int CTX = 0;
    private static final int APP = 1;
    private static final int DEPTH = 2;

    /**
     * How many pairs a thread keeps below its current one; a thread switching on
     * without ever returning forgets the oldest.
     */
    private static final int MAX_CALLERS = 16;

    private static final int[] JCRE = { 0, 0 };

    private static final ThreadLocal<ThreadContext> THREADS = new InheritableThreadLocal<ThreadContext>() {
        @Override
        protected ThreadContext initialValue() {
            return new ThreadContext(JCRE);
        }

        @Override
        protected ThreadContext childValue(ThreadContext parent) {
            return new ThreadContext(parent.current);
        }
    };

    private static final WeakIdentityMap<int[]> OWNERS = new WeakIdentityMap<int[]>();
    private static final WeakIdentityMap<Boolean> ENTRY_POINTS = new WeakIdentityMap<Boolean>();
    private static final WeakIdentityMap<Boolean> GLOBALS = new WeakIdentityMap<Boolean>();
    private static final WeakIdentityMap<Object> TRANSIENT_REFERENTS = new WeakIdentityMap<Object>();

    private static final Map<Integer, byte[]> TO_APP_MATRICES = new HashMap<Integer, byte[]>();
    private static final Map<Integer, byte[]> FROM_APP_MATRICES = new HashMap<Integer, byte[]>();

    private static final CallStack CALL_STACK = new CallStack();

    private Firewall() {
    }

    public static short getCurrentContext() {
        return (short) THREADS.get().current[CTX];
    }

    public static byte getCurrentAppId() {
        return (byte) THREADS.get().current[APP];
    }

    public static byte getPreviousContext() {
        return (byte) THREADS.get().caller()[CTX];
    }

    public static byte getPreviousAppId() {
        return (byte) THREADS.get().caller()[APP];
    }

    /**
     * Makes (contextId, appId) the thread's current pair. A return to the previous
     * pair drops it; any other switch keeps the replaced pair, with the call stack
     * depth of the switch, as the previous one. A switch to the pair already
     * current changes nothing.
     */
    public static void switchContext(int contextId, int appId) {
        ThreadContext t = THREADS.get();
        if (t.current[CTX] == contextId && t.current[APP] == appId) {
            return;
        }
        int depth = CALL_STACK.classes().length;
        Vector<int[]> callers = t.callers;
        int[] previous = callers.isEmpty() ? null : callers.lastElement();
        if (previous != null && previous[CTX] == contextId && previous[APP] == appId
                && depth <= previous[DEPTH]) {
            callers.removeElementAt(callers.size() - 1);
        } else {
            callers.addElement(new int[] { t.current[CTX], t.current[APP], depth });
            if (callers.size() > MAX_CALLERS) {
                callers.removeElementAt(0);
            }
        }
        t.current = new int[] { contextId, appId };
    }

    /**
     * True when the caller seen by the running code is in the current context.
     */
    public static boolean isSICalledFromSameContext() {
        return getPreviousContext() == getCurrentContext();
    }

    public static int objectContext(Object obj) {
        return pairOf(obj)[CTX];
    }

    public static int objectOwner(Object obj) {
        return pairOf(obj)[APP];
    }

    public static byte getObjectOwnerId(Object obj) {
        return (byte) pairOf(obj)[APP];
    }

    /**
     * The context in the high byte, the owner in the low byte.
     */
    public static short getObjectContextAndOwner(Object obj) {
        int[] pair = pairOf(obj);
        return (short) ((pair[CTX] << 8) | (pair[APP] & 0xFF));
    }

    /**
     * Refuses (SecurityException) an object that the caller, the previous context,
     * may not access: an object of an application's class that is in another
     * context, unless it is shareable, a runtime entry point or globally
     * accessible. The runtime's context reaches every object. Objects of the
     * runtime's and the JDK's classes pass, because a JVM shares their instances
     * (interned strings) across contexts.
     */
    public static void checkPreviousContextAccess(Object obj) {
        if (obj == null) {
            return;
        }
        int caller = getPreviousContext();
        if (caller == 0 || contextOfClass(obj.getClass()) == 0 || objectContext(obj) == caller
                || obj instanceof Shareable || ENTRY_POINTS.get(obj) != null || GLOBALS.get(obj) != null) {
            return;
        }
        throw new SecurityException();
    }

    public static void setJCREentry(Object obj, boolean remove) {
        if (remove) {
            ENTRY_POINTS.remove(obj);
        } else {
            ENTRY_POINTS.put(obj, Boolean.TRUE);
        }
    }

    public static void setGloballyAccessible(Object shObj) {
        GLOBALS.put(shObj, Boolean.TRUE);
    }

    /**
     * A JVM lets any thread lock any object, so there is nothing to allow.
     */
    public static void allowMonitorEnter(Object obj) {
    }

    /**
     * A JVM thread cannot be kept from being preempted; the thread is given the
     * highest priority instead.
     */
    public static void setNonPreemptive(Thread curr) {
        curr.setPriority(Thread.MAX_PRIORITY);
    }

    /**
     * The runtime's own code makes the transfers from whatever context is current
     * here, so no ownership check is made on them.
     */
    public static Object transferOwnershipUsingStack(Object obj) throws SecurityException {
        return transferOwnershipToPreviousContext(obj);
    }

    public static Object transferOwnershipUsingSecondObject(Object obj, Object model) throws SecurityException {
        int[] pair = pairOf(model);
        return record(obj, pair[CTX], pair[APP]);
    }

    public static Object transferOwnershiptoContext(Object obj, int ctx, int ownerId) throws SecurityException {
        return record(obj, ctx, ownerId);
    }

    public static Object transferOwnershipToPreviousContext(Object obj) {
        return record(obj, getPreviousContext(), getPreviousAppId());
    }

    /**
     * Transferable are strings, the boxed Boolean, Byte, Character, Short, Integer
     * and Long, and arrays of primitives or of transferable types.
     */
    public static boolean isTransferrable(Object obj) {
        return isTransferableClass(obj.getClass());
    }

    /**
     * Copies a transferable object (arrays deeply) into the current context.
     *
     * @throws IllegalArgumentException
     *             if the object is not transferable
     */
    @SuppressWarnings("unchecked")
    public static <T> T copyTransferable(T obj) {
        if (!isTransferrable(obj)) {
            throw new IllegalArgumentException();
        }
        int[] current = THREADS.get().current;
        return (T) record(copy(obj), current[CTX], current[APP]);
    }

    public static String[] getImplementedSIListForObject(Object obj) {
        return getImplementedSIListForClass(obj.getClass());
    }

    /**
     * The names, in the VM's internal form (<code>a/b/C</code>), of the interfaces
     * extending {@link Shareable} that the class implements, directly or through
     * its superclasses and superinterfaces.
     */
    public static String[] getImplementedSIListForClass(Class clazz) {
        Set<String> names = new LinkedHashSet<String>();
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            addShareableInterfaces(c, names);
        }
        return names.toArray(new String[names.size()]);
    }

    /**
     * The package, in internal form, of the innermost class on the call stack that
     * belongs to the caller's (previous) context; null if no such class is there.
     */
    public static String getPkgNameForJCRECaller() {
        int caller = getPreviousContext();
        if (caller == 0) {
            return null;
        }
        for (Class<?> c : CALL_STACK.classes()) {
            if (contextOfClass(c) == caller) {
                return packageOf(c);
            }
        }
        return null;
    }

    public static String getPkgNameForObject(Object obj) {
        return packageOf(obj.getClass());
    }

    public static synchronized void setToAppPDMatrix(int appId, byte[] accessMatrix) {
        TO_APP_MATRICES.put(appId, accessMatrix.clone());
    }

    public static synchronized void setFromAppPDMatrix(int appId, byte[] accessMatrix) {
        FROM_APP_MATRICES.put(appId, accessMatrix.clone());
    }

    /**
     * Drops the application's matrices and its place in the others'.
     */
    public static synchronized void resetAppPDMatrix(int appId) {
        TO_APP_MATRICES.remove(appId);
        FROM_APP_MATRICES.remove(appId);
        for (byte[] matrix : TO_APP_MATRICES.values()) {
            clearSlot(matrix, appId);
        }
        for (byte[] matrix : FROM_APP_MATRICES.values()) {
            clearSlot(matrix, appId);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T getTransientReferent(Object reference) {
        return (T) TRANSIENT_REFERENTS.get(reference);
    }

    public static void setTransientReferent(Object reference, Object referent) {
        if (referent == null) {
            TRANSIENT_REFERENTS.remove(reference);
        } else {
            TRANSIENT_REFERENTS.put(reference, referent);
        }
    }

    private static int[] pairOf(Object obj) {
        if (obj == null) {
            return JCRE;
        }
        int[] pair = OWNERS.get(obj);
        if (pair != null) {
            return pair;
        }
        int ctx = contextOfClass(obj.getClass());
        int[] current = THREADS.get().current;
        if (ctx != 0 && ctx == current[CTX]) {
            pair = new int[] { ctx, current[APP] };
            OWNERS.put(obj, pair);
            return pair;
        }
        return new int[] { ctx, 0 };
    }

    private static Object record(Object obj, int ctx, int ownerId) {
        OWNERS.put(obj, new int[] { ctx, ownerId });
        return obj;
    }

    private static int contextOfClass(Class<?> c) {
        ClassLoader loader = c.getClassLoader();
        return loader == null ? 0 : Classes.getBundleID(loader);
    }

    private static String packageOf(Class<?> c) {
        while (c.isArray()) {
            c = c.getComponentType();
        }
        String name = c.getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(0, dot).replace('.', '/');
    }

    private static void addShareableInterfaces(Class<?> c, Set<String> names) {
        for (Class<?> i : c.getInterfaces()) {
            if (i != Shareable.class && Shareable.class.isAssignableFrom(i)) {
                names.add(i.getName().replace('.', '/'));
            }
            addShareableInterfaces(i, names);
        }
    }

    private static boolean isTransferableClass(Class<?> c) {
        if (c.isArray()) {
            return c.getComponentType().isPrimitive() || isTransferableClass(c.getComponentType());
        }
        return c == String.class || c == Boolean.class || c == Byte.class || c == Character.class
                || c == Short.class || c == Integer.class || c == Long.class;
    }

    @SuppressWarnings("deprecation")
    private static Object copy(Object obj) {
        if (obj instanceof String) {
            return new String((String) obj);
        } else if (obj instanceof Boolean) {
            return new Boolean((Boolean) obj);
        } else if (obj instanceof Byte) {
            return new Byte((Byte) obj);
        } else if (obj instanceof Character) {
            return new Character((Character) obj);
        } else if (obj instanceof Short) {
            return new Short((Short) obj);
        } else if (obj instanceof Integer) {
            return new Integer((Integer) obj);
        } else if (obj instanceof Long) {
            return new Long((Long) obj);
        } else if (obj.getClass().getComponentType().isPrimitive()) {
            int length = java.lang.reflect.Array.getLength(obj);
            Object array = java.lang.reflect.Array.newInstance(obj.getClass().getComponentType(), length);
            System.arraycopy(obj, 0, array, 0, length);
            return array;
        }
        Object[] source = (Object[]) obj;
        Object[] array = (Object[]) java.lang.reflect.Array.newInstance(obj.getClass().getComponentType(),
                source.length);
        for (int i = 0; i < source.length; i++) {
            array[i] = source[i] == null ? null : copy(source[i]);
        }
        return array;
    }

    private static void clearSlot(byte[] matrix, int appId) {
        if (appId >= 1 && appId <= matrix.length) {
            matrix[appId - 1] = 0;
        }
    }

    /**
     * A thread's current pair and the pairs it was switched from, innermost last,
     * each with the call stack depth of the switch that left it.
     */
    private static final class ThreadContext {

        int[] current;
        final Vector<int[]> callers = new Vector<int[]>();

        ThreadContext(int[] current) {
            this.current = current;
        }

        /**
         * The caller seen by the running code: the current pair in an
         * application's context, the previous pair in context 0.
         */
        int[] caller() {
            if (current[CTX] != 0) {
                return current;
            }
            return callers.isEmpty() ? JCRE : callers.lastElement();
        }
    }

    /**
     * Exposes the classes of the methods on the calling thread's stack, innermost
     * first.
     */
    private static final class CallStack extends SecurityManager {
        Class<?>[] classes() {
            return getClassContext();
        }
    }

    /**
     * A map whose keys are compared by identity and held weakly.
     */
    private static final class WeakIdentityMap<V> {

        private final Map<Key, V> map = new HashMap<Key, V>();
        private final ReferenceQueue<Object> queue = new ReferenceQueue<Object>();

        synchronized V get(Object obj) {
            expunge();
            return map.get(new Key(obj, null));
        }

        synchronized void put(Object obj, V value) {
            expunge();
            map.put(new Key(obj, queue), value);
        }

        synchronized void remove(Object obj) {
            expunge();
            map.remove(new Key(obj, null));
        }

        private void expunge() {
            Object key;
            while ((key = queue.poll()) != null) {
                map.remove(key);
            }
        }

        private static final class Key extends WeakReference<Object> {

            private final int hash;

            Key(Object obj, ReferenceQueue<Object> queue) {
                super(obj, queue);
                hash = System.identityHashCode(obj);
            }

            @Override
            public int hashCode() {
                return hash;
            }

            @Override
            public boolean equals(Object other) {
                if (this == other) {
                    return true;
                }
                if (!(other instanceof Key)) {
                    return false;
                }
                Object obj = get();
                return obj != null && obj == ((Key) other).get();
            }
        }
    }
}
