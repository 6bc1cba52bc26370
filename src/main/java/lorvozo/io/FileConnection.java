package lorvozo.io;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

import javax.microedition.io.StreamConnection;

/**
 * A connection to a file or folder of the card's file system, as opened with
 * <code>Connector.open("file:...")</code>. Paths are those of the application's file namespace;
 * read and write permissions are checked on the application's behalf.
 */
@TransactionType(TransactionTypeValue.SUPPORTS)
public interface FileConnection extends StreamConnection {

    /**
     * Opens a connection to another file, given by an absolute URL or by a path relative to this
     * one.
     *
     * @param fileURL the URL or relative path
     * @return the new connection
     * @exception IOException if this connection is closed
     */
    public FileConnection open(String fileURL) throws IOException;

    /**
     * @return whether the file or folder exists
     * @exception IOException if the connection is closed
     */
    public boolean exists() throws IOException;

    /**
     * @return whether this is an existing folder
     * @exception IOException if the connection is closed
     */
    public boolean isDirectory() throws IOException;

    /**
     * Creates the file, empty.
     *
     * @return false if it already exists or cannot be created
     * @exception IOException if the connection is closed or the folder cannot be written
     */
    public boolean createNewFile() throws IOException;

    /**
     * Creates the folder; its parent folder must exist.
     *
     * @return whether the folder was created
     * @exception IOException if the connection is closed
     */
    public boolean mkdir() throws IOException;

    /**
     * Creates the folder and every missing folder above it.
     *
     * @return whether the folder was created
     * @exception IOException if the connection is closed
     */
    public boolean mkdirs() throws IOException;

    /**
     * Deletes the file, or the folder with its content. Refused while another connection has it
     * open or has a stream open on it.
     *
     * @return whether it was deleted
     * @exception IOException if the connection is closed
     */
    public boolean delete() throws IOException;

    /**
     * Renames or moves the file or folder.
     *
     * @param destFileURL the new URL or path
     * @return whether it was renamed; false if the destination exists
     * @exception IOException if the connection is closed
     */
    public boolean renameTo(String destFileURL) throws IOException;

    /**
     * @return the names of the entries of the folder, or null if this is not a readable folder
     * @exception IOException if the connection is closed
     */
    public Enumeration<String> list() throws IOException;

    /**
     * @return the length of the file in bytes, 0 if it is missing or unreadable, -1 for a folder
     * @exception IOException if the connection is closed
     */
    public long getLength() throws IOException;

    /**
     * @return the time of the last change in milliseconds, 0 if the file is missing or unreadable
     * @exception IOException if the connection is closed
     */
    public long getLastModified() throws IOException;

    /**
     * @return whether the file exists and can be read
     * @exception IOException if the connection is closed
     */
    public boolean canRead() throws IOException;

    /**
     * @return whether the file exists and can be written
     * @exception IOException if the connection is closed
     */
    public boolean canWrite() throws IOException;

    /**
     * Opens an output stream that writes at the end of the file or from its start.
     *
     * @param append whether to write at the end of the file
     * @return the output stream
     * @exception IOException if the stream cannot be opened
     */
    public OutputStream openOutputStream(boolean append) throws IOException;

    /**
     * @return the name of the file or folder, the last part of its path
     */
    public String getName();

    /**
     * @return the path of the file or folder
     */
    public String getPath();

    /**
     * @return the URL of the file or folder, starting with <code>file://</code>
     */
    public String getURL();
}
