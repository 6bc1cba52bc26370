package cardvm;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Set;

/**
 * Stand-in for the card VM's native layer: file system. The card's storage is one host folder, named
 * by the system property <code>card.storage</code> (default <code>src/main/card</code>); a card
 * path such as <code>/eeprom/x</code> is the file <code>eeprom/x</code> in it. A handle stands for
 * one card path, follows it through a rename, and is never reused. Read and write rights are the
 * owner's permission bits of the host file, so they hold even for a root user. A file or folder
 * created to be deleted on reset is deleted when the JVM, and with it the card, ends.
 */
public final class FileSystem {

    /** Handle to card path. */
    private static final Hashtable<Integer, String> paths = new Hashtable<Integer, String>();

    /** Card path to handle. */
    private static final Hashtable<String, Integer> handles = new Hashtable<String, Integer>();

    private static int lastHandle = 0;

    /** The file last read or written, kept open; only one at a time. */
    private static RandomAccessFile openFile;

    private static int openHandle;

    private static boolean openForWrite;

    private FileSystem() {
    }

    /**
     * @return the card's storage folder
     */
    public static File storage() {
        return new File(System.getProperty("card.storage", "src/main/card"));
    }

    /**
     * @param cardPath a path on the card, such as <code>/eeprom/x</code>
     * @return the host file that holds it
     */
    public static File hostFile(String cardPath) {
        return new File(storage(), cardPath);
    }

    private static synchronized int handleOf(String cardPath) {
        Integer handle = handles.get(cardPath);
        if (handle == null) {
            handle = Integer.valueOf(++lastHandle);
            handles.put(cardPath, handle);
            paths.put(handle, cardPath);
        }
        return handle.intValue();
    }

    private static File fileOf(int handle) {
        String path = paths.get(Integer.valueOf(handle));
        return (path == null) ? null : hostFile(path);
    }

    private static synchronized RandomAccessFile open(int handle, boolean write) throws IOException {
        if (openFile == null || openHandle != handle || (write && !openForWrite)) {
            closeOpenFile();
            File file = fileOf(handle);
            if (file == null || !file.isFile()) {
                throw new IOException("No such file");
            }
            openFile = new RandomAccessFile(file, write ? "rw" : "r");
            openHandle = handle;
            openForWrite = write;
        }
        return openFile;
    }

    private static synchronized void closeOpenFile() {
        if (openFile != null) {
            try {
                openFile.close();
            } catch (IOException e) {
                // nothing was buffered
            }
            openFile = null;
        }
    }

    private static boolean hasPermission(File file, PosixFilePermission permission) {
        try {
            Set<PosixFilePermission> permissions = Files.getPosixFilePermissions(file.toPath());
            return permissions.contains(permission);
        } catch (UnsupportedOperationException e) {
            return (permission == PosixFilePermission.OWNER_WRITE) ? file.canWrite() : file.canRead();
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean exists(String path) {
        return hostFile(path).exists();
    }

    public static boolean isDirectory(String path) {
        return hostFile(path).isDirectory();
    }

    public static boolean isFile(String path) {
        return hostFile(path).isFile();
    }

    /**
     * Creates an empty file, and any missing folder above it.
     *
     * @return the handle of the new file, or 0 if it could not be created (or already exists)
     */
    public static int create(String path, boolean deleteOnReset, int mode) {
        File file = hostFile(path);
        File parent = file.getParentFile();
        try {
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                return 0;
            }
            if (!file.createNewFile()) {
                return 0;
            }
        } catch (IOException e) {
            return 0;
        }
        if (deleteOnReset) {
            file.deleteOnExit();
        }
        return handleOf(path);
    }

    /**
     * Creates a folder and any missing folder above it.
     *
     * @return the handle of the folder, or 0 if there is no folder there afterwards
     */
    public static int mkdirs(String path, boolean deleteOnReset, int mode) {
        File file = hostFile(path);
        if (file.mkdirs() && deleteOnReset) {
            file.deleteOnExit();
        }
        return file.isDirectory() ? handleOf(path) : 0;
    }

    /**
     * Deletes a file, or a folder with everything in it.
     *
     * @param force whether to delete files and folders without the write right too; without it,
     *            nothing is deleted when one of them lacks that right
     * @return whether the path is gone
     */
    public static boolean delete(String path, boolean force) {
        File file = hostFile(path);
        if (!file.exists() || (!force && !allWritable(file))) {
            return false;
        }
        closeOpenFile();
        return deleteTree(file);
    }

    private static boolean allWritable(File file) {
        if (!hasPermission(file, PosixFilePermission.OWNER_WRITE)) {
            return false;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                if (!allWritable(child)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        return file.delete();
    }

    /**
     * @return the length of a file, or 0 for a folder or a missing file
     */
    public static int length(String path) {
        File file = hostFile(path);
        return file.isFile() ? (int) file.length() : 0;
    }

    private static String[] children(String path) {
        String[] names = hostFile(path).list();
        if (names == null) {
            return new String[0];
        }
        Arrays.sort(names);
        return names;
    }

    /**
     * @return the number of entries in a folder, 0 if it is not one
     */
    public static int childCount(String path) {
        return children(path).length;
    }

    /**
     * @return the name of an entry of a folder, in the order of their names, or null
     */
    public static String childName(String path, int index) {
        String[] names = children(path);
        return (index >= 0 && index < names.length) ? names[index] : null;
    }

    /**
     * @return the handle of an existing file or folder, or 0 if there is none
     */
    public static int open(String path, boolean append) {
        return hostFile(path).exists() ? handleOf(path) : 0;
    }

    /**
     * @return the byte at an index of a file, or -1 past its end or on error
     */
    public static synchronized int read(int handle, int index) {
        try {
            RandomAccessFile file = open(handle, false);
            if (index >= file.length()) {
                return -1;
            }
            file.seek(index);
            return file.read();
        } catch (IOException e) {
            return -1;
        }
    }

    /**
     * Writes the byte at an index of a file; the file grows as needed.
     */
    public static synchronized void write(int handle, int index, byte data) {
        try {
            RandomAccessFile file = open(handle, true);
            file.seek(index);
            file.write(data);
        } catch (IOException e) {
            throw new RuntimeException("Write failed: " + e.getMessage());
        }
    }

    /**
     * @return the number of bytes of a file after a position, 0 on error
     */
    public static int getAvailable(int handle, int pos) {
        File file = fileOf(handle);
        return (file == null) ? 0 : (int) Math.max(0, file.length() - pos);
    }

    /**
     * Moves the file or folder of a handle to another card path; the handle follows it.
     *
     * @return whether it was moved
     */
    public static synchronized boolean renameTo(int handle, String newPath) {
        String oldPath = paths.get(Integer.valueOf(handle));
        if (oldPath == null) {
            return false;
        }
        closeOpenFile();
        if (!hostFile(oldPath).renameTo(hostFile(newPath))) {
            return false;
        }
        handles.remove(oldPath);
        Integer other = handles.remove(newPath);
        if (other != null) {
            paths.remove(other);
        }
        handles.put(newPath, Integer.valueOf(handle));
        paths.put(Integer.valueOf(handle), newPath);
        return true;
    }

    /**
     * @return the time of the last change, in milliseconds, or 0 if there is no such file
     */
    public static long getLastModified(int handle) {
        File file = fileOf(handle);
        return (file == null) ? 0 : file.lastModified();
    }

    public static boolean setLastModified(int handle, long time) {
        File file = fileOf(handle);
        return file != null && file.setLastModified(time);
    }

    public static boolean setReadOnly(int handle) {
        File file = fileOf(handle);
        return file != null && file.setWritable(false);
    }

    public static boolean setReadable(int handle, boolean readable) {
        File file = fileOf(handle);
        return file != null && file.setReadable(readable);
    }

    public static boolean setWritable(int handle, boolean writable) {
        File file = fileOf(handle);
        return file != null && file.setWritable(writable);
    }

    public static boolean isWritable(int handle) {
        File file = fileOf(handle);
        return file != null && file.exists() && hasPermission(file, PosixFilePermission.OWNER_WRITE);
    }

    public static boolean isReadable(int handle) {
        File file = fileOf(handle);
        return file != null && file.exists() && hasPermission(file, PosixFilePermission.OWNER_READ);
    }

    /**
     * @return the free bytes of the host volume that holds the storage folder
     */
    public static long getFreeSpace() {
        return storage().getUsableSpace();
    }

    /**
     * @return the size in bytes of the host volume that holds the storage folder
     */
    public static long getTotalSpace() {
        return storage().getTotalSpace();
    }
}
