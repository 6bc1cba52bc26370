package cardvm;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.WeakHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Stand-in for the card VM's native layer: class loading, bundles and reflection.
 * <p>
 * Each card class loader id has a record here: its parent, bundle id and the bundles it holds.
 * The classes on a card class path are defined by a java.lang.ClassLoader for each bundle,
 * which reads the class files from the card's storage (the card path <code>/eeprom/x</code> is
 * {@link FileSystem#hostFile}). Class path elements are separated by spaces, colons or
 * semicolons; an element <code>N,path</code> belongs to bundle N, any other to the loader's
 * bundle. A loader asks its parent first, then the bundles it holds. The bootstrap loader (id 0)
 * serves the runtime's own classes, those of the {@link #PLATFORM} packages, from the host. The
 * class files of a folder are read when the folder is first searched, so a bundle keeps its
 * classes when its class files are removed after loading.
 * <p>
 * A bundle's shareable interface classes are promoted to the shareable interface loader (id 1),
 * so every bundle sees the same classes. A bundle depends on another once one of its classes
 * resolves a class of the other, which the JVM does at the first use in a method body as well as
 * while the bundle loads. Sealed library packages take no classes from another bundle.
 * <p>
 * Reflective calls run in the context they name and return to the caller's context.
 */
public final class Classes {

    /** Packages of the runtime, served by the bootstrap loader. */
    private static final String[] PLATFORM = { "java.", "javax.", "jdk.", "sun.", "com.sun.",
            "javacard.", "lorvozo.", "org.mortbay.", "org.xml.", "org.w3c.", "cardvm." };

    private static final int SHAREABLE_INTERFACE_LOADER = 1;

    private static final int CLASSIC_LIBRARY_LOADER = 2;

    private static final int EXTENSION_LIBRARY_LOADER = 3;

    /** Card class loaders by id. */
    private static final Map<Integer, Loader> LOADERS = new HashMap<Integer, Loader>();

    /** Ids 0 to 3 are the runtime's fixed loaders. */
    private static short nextLoaderId = 4;

    /** The bundle being unloaded, 0 for none. */
    private static int unloadingBundle;

    /** For each bundle, the bundles that depend on it. */
    private static final Map<Integer, Set<Integer>> DEPENDENTS = new HashMap<Integer, Set<Integer>>();

    /** Resource streams opened from libraries, by bundle; a stream counts until it is collected. */
    private static final Map<InputStream, Integer> STREAMS = new WeakHashMap<InputStream, Integer>();

    /** Sealed packages (a/b form) of the extension and classic libraries, with their bundle. */
    private static final Map<String, Integer> SEALED_EXTENSION = new HashMap<String, Integer>();

    private static final Map<String, Integer> SEALED_CLASSIC = new HashMap<String, Integer>();

    private Classes() {
    }

    /**
     * A card class loader: the record the card's ClassLoader keeps in the VM.
     */
    private static final class Loader {

        final Loader parent;

        int bundleId;

        /** The bundles whose classes this loader defines, with their class loaders. */
        final Map<Integer, BundleLoader> bundles = new LinkedHashMap<Integer, BundleLoader>();

        /** The shareable interface classes being promoted, between initSIPromoting and done. */
        List<String> shareables = new ArrayList<String>();

        Loader(Loader parent, int bundleId) {
            this.parent = parent;
            this.bundleId = bundleId;
        }

        synchronized BundleLoader bundle(int bundle) {
            BundleLoader b = bundles.get(Integer.valueOf(bundle));
            if (b == null) {
                b = new BundleLoader(this, bundle);
                bundles.put(Integer.valueOf(bundle), b);
            }
            return b;
        }

        /**
         * Gives each bundle of the class path the folders the path lists for it.
         */
        synchronized void setClassPath(String cp) {
            Map<Integer, List<File>> dirs = new HashMap<Integer, List<File>>();
            StringTokenizer st = new StringTokenizer((cp == null) ? "" : cp, " :;");
            while (st.hasMoreTokens()) {
                String element = st.nextToken();
                int bundle = bundleId;
                int comma = element.indexOf(',');
                if (comma != -1) {
                    bundle = Integer.parseInt(element.substring(0, comma));
                    element = element.substring(comma + 1);
                }
                List<File> list = dirs.get(Integer.valueOf(bundle));
                if (list == null) {
                    list = new ArrayList<File>();
                    dirs.put(Integer.valueOf(bundle), list);
                }
                list.add(FileSystem.hostFile(element));
            }
            for (Map.Entry<Integer, List<File>> e : dirs.entrySet()) {
                bundle(e.getKey().intValue()).dirs = e.getValue();
            }
        }

        /**
         * Finds a class through the parent, then through this loader's bundles; null when none
         * has it.
         */
        Class<?> find(String name) {
            Class<?> c = (parent != null) ? parent.find(name) : platformClass(name);
            if (c != null) {
                return c;
            }
            BundleLoader[] all;
            synchronized (this) {
                all = bundles.values().toArray(new BundleLoader[0]);
            }
            for (BundleLoader b : all) {
                c = b.own(name);
                if (c != null) {
                    return c;
                }
            }
            return null;
        }
    }

    /**
     * Defines the classes of one bundle of a card class loader.
     */
    private static final class BundleLoader extends ClassLoader {

        final Loader owner;

        final int bundleId;

        List<File> dirs = new ArrayList<File>();

        /** Class files read so far, by class name. */
        final Map<String, byte[]> classFiles = new HashMap<String, byte[]>();

        final Set<File> read = new HashSet<File>();

        /** Whether this loader has defined a class. */
        boolean defined;

        BundleLoader(Loader owner, int bundleId) {
            super(null);
            this.owner = owner;
            this.bundleId = bundleId;
        }

        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            Class<?> c = owner.find(name);
            if (c == null) {
                throw new ClassNotFoundException(name);
            }
            int other = getBundleID(c.getClassLoader());
            synchronized (Classes.class) {
                if (other != 0 && other != bundleId) {
                    Set<Integer> dependents = DEPENDENTS.get(Integer.valueOf(other));
                    if (dependents == null) {
                        dependents = new HashSet<Integer>();
                        DEPENDENTS.put(Integer.valueOf(other), dependents);
                    }
                    dependents.add(Integer.valueOf(bundleId));
                }
            }
            return c;
        }

        /**
         * Returns the class if this bundle has it, defining it on first use; null otherwise.
         */
        synchronized Class<?> own(String name) {
            Class<?> c = findLoadedClass(name);
            if (c != null) {
                return c;
            }
            byte[] b = classFile(name);
            if (b == null || bundleId == unloadingBundle || sealedElsewhere(name)) {
                return null;
            }
            defined = true;
            return defineClass(name, b, 0, b.length);
        }

        synchronized byte[] classFile(String name) {
            for (File dir : dirs) {
                if (read.add(dir)) {
                    readFolder(dir, "");
                }
            }
            return classFiles.get(name);
        }

        private void readFolder(File dir, String pkg) {
            File[] files = dir.listFiles();
            if (files == null) {
                return;
            }
            for (File f : files) {
                String n = f.getName();
                if (f.isDirectory()) {
                    readFolder(f, pkg + n + ".");
                } else if (n.endsWith(".class") && !classFiles.containsKey(pkg + n.substring(0, n.length() - 6))) {
                    try {
                        classFiles.put(pkg + n.substring(0, n.length() - 6), Files.readAllBytes(f.toPath()));
                    } catch (IOException e) {
                        // an unreadable class file is a missing class
                    }
                }
            }
        }

        private boolean sealedElsewhere(String name) {
            int dot = name.lastIndexOf('.');
            String pkg = (dot == -1) ? "" : name.substring(0, dot).replace('.', '/');
            Integer sealer;
            synchronized (Classes.class) {
                sealer = SEALED_EXTENSION.get(pkg);
                if (sealer == null) {
                    sealer = SEALED_CLASSIC.get(pkg);
                }
            }
            return sealer != null && sealer.intValue() != bundleId;
        }
    }

    private static Class<?> platformClass(String name) {
        for (String p : PLATFORM) {
            if (name.startsWith(p)) {
                try {
                    return Class.forName(name, false, Classes.class.getClassLoader());
                } catch (ClassNotFoundException e) {
                    return null;
                }
            }
        }
        return null;
    }

    private static synchronized Loader loader(int id) {
        return LOADERS.get(Integer.valueOf(id));
    }

    /**
     * Returns the bundle whose classes the class loader defines, 0 for the runtime's and the JDK's
     * loaders. The firewall takes it as the context of the objects of those classes.
     */
    public static int getBundleID(ClassLoader loader) {
        return (loader instanceof BundleLoader) ? ((BundleLoader) loader).bundleId : 0;
    }

    // ---- card class loaders (com.sun.javacard.ClassLoader)

    public static synchronized short getNextAvailableID() {
        return nextLoaderId++;
    }

    public static void initClassLoader(int id, int parentID, String classPath, int level, int bundleId) {
        Loader l;
        synchronized (Classes.class) {
            l = new Loader((id == 0) ? null : LOADERS.get(Integer.valueOf(parentID)), bundleId);
            LOADERS.put(Integer.valueOf(id), l);
        }
        l.setClassPath(classPath);
    }

    public static void setClassPath(int id, String cp) {
        loader(id).setClassPath(cp);
    }

    /**
     * Gives the loader its bundle; what the class path gave the former bundle goes with it while
     * that bundle has no classes.
     */
    public static void setBundleID(int id, int bundleID) {
        Loader l = loader(id);
        synchronized (l) {
            BundleLoader former = l.bundles.get(Integer.valueOf(l.bundleId));
            if (former != null && !former.defined && l.bundleId != bundleID) {
                l.bundles.remove(Integer.valueOf(l.bundleId));
                l.bundle(bundleID).dirs = former.dirs;
            }
            l.bundleId = bundleID;
        }
    }

    /**
     * Does nothing: nothing on the JVM reads a loader's application type back.
     */
    public static void setAppType(int id, int appType) {
    }

    /**
     * Does nothing: nothing on the JVM reads back whether a loader's classes were preloaded.
     */
    public static void setPreloaded(int id, boolean isPreloaded) {
    }

    public static Class<?> loadClass(int id, String name) throws ClassNotFoundException {
        Class<?> c = loader(id).find(name);
        if (c == null) {
            throw new ClassNotFoundException(name);
        }
        return c;
    }

    /**
     * Drops the bundle's classes from the loader, and its promoted shareable interfaces and sealed
     * packages with them.
     */
    public static void freeClasses(int bundleID, int loaderID) {
        Integer bundle = Integer.valueOf(bundleID);
        Loader l = loader(loaderID);
        synchronized (l) {
            l.bundles.remove(bundle);
        }
        Loader si = loader(SHAREABLE_INTERFACE_LOADER);
        synchronized (si) {
            si.bundles.remove(bundle);
        }
        synchronized (Classes.class) {
            SEALED_EXTENSION.values().removeAll(Arrays.asList(bundle));
            SEALED_CLASSIC.values().removeAll(Arrays.asList(bundle));
        }
    }

    /**
     * Starts promoting the loader's shareable interface classes (comma-separated names): the
     * shareable interface loader takes their class files, so it defines them for every bundle.
     * Sealed packages are sealed through {@link #sealPackage} and need nothing here.
     */
    public static void initSIPromoting(String shareableClasses, String sealedPackages, int loaderId) {
        Loader l = loader(loaderId);
        BundleLoader from = l.bundle(l.bundleId);
        BundleLoader to = loader(SHAREABLE_INTERFACE_LOADER).bundle(l.bundleId);
        List<String> names = new ArrayList<String>();
        StringTokenizer st = new StringTokenizer(shareableClasses, ",");
        while (st.hasMoreTokens()) {
            String name = st.nextToken();
            byte[] b = from.classFile(name);
            if (b != null) {
                synchronized (to) {
                    to.classFiles.put(name, b);
                }
                names.add(name);
            }
        }
        l.shareables = names;
    }

    /**
     * Defines the promoted shareable interface classes in the shareable interface loader.
     */
    public static void processShareables(int loaderId) {
        Loader si = loader(SHAREABLE_INTERFACE_LOADER);
        for (String name : loader(loaderId).shareables) {
            if (si.find(name) == null) {
                throw new NoClassDefFoundError(name);
            }
        }
    }

    public static void doneSIPromoting(int loaderId) {
        loader(loaderId).shareables = new ArrayList<String>();
    }

    // ---- bundles

    /**
     * Does nothing: a dependency is recorded whenever a class resolves another bundle's class, so
     * nothing reads back which bundle is loading.
     */
    public static void setIsLoading(int bundleID) {
    }

    /**
     * @return the bundles that depend on the bundle, or null when none does
     */
    public static synchronized int[] getDependenciesOnBundle(int bundleID) {
        Set<Integer> dependents = DEPENDENTS.get(Integer.valueOf(bundleID));
        if (dependents == null || dependents.isEmpty()) {
            return null;
        }
        int[] ids = new int[dependents.size()];
        int i = 0;
        for (Integer id : dependents) {
            ids[i++] = id.intValue();
        }
        return ids;
    }

    public static synchronized void removeBundleDependencies(int bundleID) {
        DEPENDENTS.remove(Integer.valueOf(bundleID));
        for (Set<Integer> dependents : DEPENDENTS.values()) {
            dependents.remove(Integer.valueOf(bundleID));
        }
    }

    public static void storeStream(InputStream iStream, int iStreamId) {
        synchronized (STREAMS) {
            STREAMS.put(iStream, Integer.valueOf(iStreamId));
        }
    }

    public static int getStreamCount(int bundleID) {
        int count = 0;
        synchronized (STREAMS) {
            for (Integer id : STREAMS.values()) {
                if (id.intValue() == bundleID) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Marks the bundle as being unloaded, 0 for none: no more of its classes are defined.
     */
    public static synchronized void setUnloadFlag(int bundleID) {
        unloadingBundle = bundleID;
    }

    /**
     * Does nothing: nothing on the JVM reads back whether an applet's install method is running.
     */
    public static void setInstallInProgressFlagValue(boolean mode) {
    }

    /**
     * Deletes the applications' objects. The JVM frees every object that is no longer
     * referenced; references kept from other contexts, for which the VM refuses the deletion,
     * cannot be seen here, so the deletion always succeeds.
     *
     * @return 1
     */
    public static int deleteApp(short[] appIds) {
        return 1;
    }

    /**
     * @return whether the package (a/b form) is sealed or already holds classes of an extension
     *         library (extension true) or a classic library (extension false)
     */
    public static boolean isPackageSealed(String packageName, boolean extension) {
        synchronized (Classes.class) {
            if ((extension ? SEALED_EXTENSION : SEALED_CLASSIC).containsKey(packageName)) {
                return true;
            }
        }
        Loader l = loader(extension ? EXTENSION_LIBRARY_LOADER : CLASSIC_LIBRARY_LOADER);
        BundleLoader[] all;
        synchronized (l) {
            all = l.bundles.values().toArray(new BundleLoader[0]);
        }
        String prefix = packageName.replace('/', '.') + ".";
        for (BundleLoader b : all) {
            synchronized (b) {
                for (String name : b.classFiles.keySet()) {
                    if (name.startsWith(prefix) && name.indexOf('.', prefix.length()) == -1) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static synchronized void sealPackage(String packageName, int bundleID, boolean extension) {
        (extension ? SEALED_EXTENSION : SEALED_CLASSIC).put(packageName, Integer.valueOf(bundleID));
    }

    /**
     * Does nothing: nothing on the JVM reads the saved channel of a card interface back.
     */
    public static void saveChannelInfo(int interfaceID, byte channel, byte appID,
            byte firewallID, boolean classicApplet) {
    }

    // ---- JAR archives

    /**
     * @return the names of the files (not folders) in the archive
     */
    public static String[] getJarEntries(byte[] jarData) throws IOException {
        List<String> names = new ArrayList<String>();
        ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(jarData));
        for (ZipEntry e = zis.getNextEntry(); e != null; e = zis.getNextEntry()) {
            if (!e.isDirectory()) {
                names.add(e.getName());
            }
        }
        return names.toArray(new String[names.size()]);
    }

    /**
     * @return the content of the named entry, or null when the archive has no such file
     */
    public static byte[] readJarEntry(byte[] element, byte[] jarData) throws IOException {
        String name = new String(element);
        ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(jarData));
        for (ZipEntry e = zis.getNextEntry(); e != null; e = zis.getNextEntry()) {
            if (e.getName().equals(name)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                for (int n = zis.read(buf); n > 0; n = zis.read(buf)) {
                    out.write(buf, 0, n);
                }
                return out.toByteArray();
            }
        }
        return null;
    }

    // ---- reflection

    /**
     * @return the method with this name and JVM descriptor, declared by the class or a
     *         superclass, or null when there is none
     */
    public static Object lookupMethod(Class<?> holder, String name, String signature) {
        Class<?>[] params;
        try {
            params = parameterTypes(signature, holder.getClassLoader());
        } catch (ClassNotFoundException e) {
            return null;
        }
        for (Class<?> c = holder; c != null; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Method m = c.getDeclaredMethod(name, params);
                m.setAccessible(true);
                return m;
            } catch (NoSuchMethodException e) {
                // look in the superclass
            }
        }
        return null;
    }

    private static Class<?>[] parameterTypes(String signature, ClassLoader loader)
            throws ClassNotFoundException {
        List<Class<?>> types = new ArrayList<Class<?>>();
        int i = signature.indexOf('(') + 1;
        while (signature.charAt(i) != ')') {
            int start = i;
            while (signature.charAt(i) == '[') {
                i++;
            }
            if (signature.charAt(i) == 'L') {
                i = signature.indexOf(';', i);
            }
            i++;
            types.add(type(signature.substring(start, i), loader));
        }
        return types.toArray(new Class<?>[types.size()]);
    }

    private static Class<?> type(String descriptor, ClassLoader loader) throws ClassNotFoundException {
        switch (descriptor.charAt(0)) {
        case 'Z': return boolean.class;
        case 'B': return byte.class;
        case 'C': return char.class;
        case 'S': return short.class;
        case 'I': return int.class;
        case 'J': return long.class;
        case 'F': return float.class;
        case 'D': return double.class;
        case '[': return java.lang.reflect.Array.newInstance(type(descriptor.substring(1), loader), 0).getClass();
        default:
            return Class.forName(descriptor.substring(1, descriptor.length() - 1).replace('/', '.'), false, loader);
        }
    }

    /**
     * Calls the method in the context (newCC, newAppId) and returns to the caller's context. An
     * instance method takes its object as the first argument. Numbers are narrowed or widened to
     * the parameter types; what the method throws reaches the caller unchanged.
     */
    public static Object invoke(Object method, int newCC, int newAppId, Object[] args) {
        java.lang.reflect.Method m = (java.lang.reflect.Method) method;
        if (args == null) {
            args = new Object[0];
        }
        int first = Modifier.isStatic(m.getModifiers()) ? 0 : 1;
        Object target = (first == 0) ? null : args[0];
        Class<?>[] types = m.getParameterTypes();
        Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            values[i] = convert(args[first + i], types[i]);
        }
        short prevCtx = Firewall.getCurrentContext();
        byte prevAppId = Firewall.getCurrentAppId();
        Firewall.switchContext(newCC, newAppId);
        try {
            return m.invoke(target, values);
        } catch (InvocationTargetException e) {
            throw Classes.<RuntimeException>rethrow(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } finally {
            Firewall.switchContext(prevCtx, prevAppId);
        }
    }

    private static Object convert(Object value, Class<?> type) {
        if (!(value instanceof Number)) {
            return value;
        }
        Number n = (Number) value;
        if (type == byte.class) {
            return Byte.valueOf(n.byteValue());
        } else if (type == short.class) {
            return Short.valueOf(n.shortValue());
        } else if (type == int.class) {
            return Integer.valueOf(n.intValue());
        } else if (type == long.class) {
            return Long.valueOf(n.longValue());
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T rethrow(Throwable t) throws T {
        throw (T) t;
    }

}
