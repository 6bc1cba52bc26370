package com.sun.javacard.file;

import com.sun.javacard.URI;
import com.sun.javacard.impl.NativeMethods;
import com.sun.javacard.util.URIUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import com.sun.javacard.security.AccessController;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import lorvozo.framework.JCSystem;
import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;
import lorvozo.io.ConnectorPermission;

import javax.microedition.io.Connector;

/**
 * The class default is SUPPORTS, while the native wrappers that change the file system further
 * down are annotated REQUIRED.
 */
@TransactionType(TransactionTypeValue.SUPPORTS)
public class FileConnection implements lorvozo.io.FileConnection {

  public static final char PATHSEPARATOR = '/';

  public static final String PATHSEPARATORSTRING = "/";

  private static final String URLSCHEME = "file://";

  private static final String WEBINF = "WEB-INF";

  private static final String METAINF = "META-INF";

  /**
   * Shared by every connection and bumped on each createTempFile call, so names made in one run
   * differ by this number.
   */
  private static long tempFileCounter = 0;

  /**
   * Passed to create0 and mkdirs0, so setting it through deleteOnReset() affects only nodes
   * created afterwards by this connection.
   */
  private boolean deleteOnReset = false;

  /**
   * Propagated to the connections built by open, getParentFile and listFiles, so a checked
   * connection only yields checked children and parents.
   */
  private boolean accessCheck = false;

  /**
   * Set by close and never cleared; many operations then throw IOException, but isFile, length,
   * lastModified and create do not test it.
   */
  private boolean closed = false;

  /**
   * Non-null while an input stream is open on this connection; the stream's own close sets it back
   * to null.
   */
  NativeInputStream is = null;

  NativeOutputStream os = null;

  /**
   * Connector mode: READ blocks output streams and WRITE blocks input streams. Only the
   * access-checked branch of the three-argument constructor stores the caller's value; otherwise
   * it stays READ_WRITE.
   */
  private int mode = Connector.READ_WRITE;

  /**
   * Set on the first successful output stream and never reset, so a connection yields at most one
   * output stream over its life, even after that stream is closed.
   */
  boolean outputStreamOpened = false;

  /**
   * Same rule as outputStreamOpened, for input streams.
   */
  boolean inputStreamOpened = false;

  /**
   * Last segment of path; "/" when the only separator is the leading one.
   */
  private String name = null;

  /**
   * Visible path with a leading separator and, after fixPath, no trailing one; permission URLs,
   * getPath and getURL are derived from it.
   */
  private String path;

  /**
   * Native handle from open0, create0 or mkdirs0; zero means none yet, so handle-based calls open
   * one first and keep it for later calls.
   */
  int handle = 0;

  /**
   * Parent used by the two-argument constructor when no parent path is given.
   */
  private static final String TMP = PATHSEPARATORSTRING + "eeprom" + PATHSEPARATORSTRING + "tmp";

  static Hashtable<String,Vector<FileConnection>> openConnections = new Hashtable<String,Vector<FileConnection>>();

  /**
   * Keyed by actualPath, the connections that opened an input stream; NativeInputStream.close
   * removes the entry and drops the key once its list is empty.
   */
  static Hashtable<String,Vector<FileConnection>> inputStreams = new Hashtable<String,Vector<FileConnection>>();

  /**
   * Output-stream counterpart of inputStreams, maintained by openOutputStream and
   * NativeOutputStream.close.
   */
  static Hashtable<String,Vector<FileConnection>> outputStreams = new Hashtable<String,Vector<FileConnection>>();

  /**
   * Application URI to backing folder; the access-checked constructor and renameTo put this folder
   * in place of the URI to build backing paths.
   */
  static Hashtable<String,String> fileMap = new Hashtable<String,String>();

  private static FSHelper fsHelper = new FSHelper();



  /**
   * Backing path for native calls; equals the visible path without access checks, otherwise the
   * mapped folder plus the part of path after the application URI.
   */
  String actualPath = null;

  /**
   * docroot, webinf and metainf fence off protected nodes in the constructor and in list; they
   * stay null for connections made by the two-argument constructors.
   */
  String docroot = null;

  String webinf = null;

  String metainf = null;

  static {
    NativeMethods.setJCREentry(fileMap, false);
    NativeMethods.setJCREentry(inputStreams, false);
    NativeMethods.setJCREentry(outputStreams, false);
    NativeMethods.setJCREentry(openConnections, false);
    NativeMethods.setJCREentry(fsHelper, false);
  }



  /**
   * Child connection named name under the parent's visible path, built without access checks.
   */
  public FileConnection(FileConnection parent, String name) {

    this(parent.getAbsolutePath(), name);

  }



  /**
   * Joins parentPath and name with one separator, so ("/a/", "b") and ("/a", "b") both give
   * "/a/b"; actualPath is then set to the fixed path, so no folder mapping or access check
   * applies.
   */
  public FileConnection(String parentPath, String name) {

    if (null == parentPath)
      parentPath = TMP;

    this.name = name;

    path = parentPath;



    if (!path.endsWith(PATHSEPARATORSTRING)) {

      path = path + PATHSEPARATORSTRING;

    }

    path = path + name;



    this.name = name;

    fixPath();

    // Taken after fixPath so the backing path matches the visible one.
    actualPath = path;

    mode = Connector.READ_WRITE;

  }



  /**
   * After the delegate runs, actualPath is replaced by the raw argument rather than the normalized
   * and separator-fixed path.
   */
  public FileConnection(String path) {

    this(path, false, Connector.READ_WRITE);

    actualPath = path;

  }



  /**
   * Builds the visible path, and with accessCheck the mapped backing path, registering the
   * connection through fsHelper.
   */
  public FileConnection(String path, boolean accessCheck, int mode) {

    // Normalizing first makes the WEB-INF and META-INF comparisons below work on the canonical
    // form of the path.
    path = URIUtils.normalize(path);

    this.accessCheck = accessCheck;

    // These prefixes come from the current application URI, so the fence applies to the calling
    // application's own docroot.
    docroot = JCSystem.getURI() + PATHSEPARATORSTRING + "docroot";

    webinf = docroot + PATHSEPARATORSTRING + WEBINF;

    metainf = docroot + PATHSEPARATORSTRING + METAINF;



    if (accessCheck) {

      String appURI = JCSystem.getURI();

      // actualPath starts as the folder mapped for this application; the rest of the visible path
      // is appended below.
      actualPath = fileMap.get(appURI);



      // WEB-INF/classes, WEB-INF/lib, WEB-INF/web.xml and META-INF are off limits
      if (path.equals(webinf + "/classes") || 
          path.startsWith(webinf + "/classes/") 
          || path.equals(webinf + "/lib") ||
          path.startsWith(webinf + "/lib/") 
          || path.equals(webinf + "/web.xml") ||
          path.equals(webinf + "/web.xml/")
          ||
          path.equals(metainf) |
          path.startsWith(metainf + PATHSEPARATORSTRING)

      )

        throw new SecurityException("FileConnection to this node cannot be opened");
      // Checked after the protected-node fence, so a WEB-INF or META-INF path is refused with the
      // more specific message.
      if (!URIUtils.isInAppNamespace(path))

        throw new SecurityException("FileURL is not in applications file namespace");

      // Append the rest of the name
      if (path.indexOf(appURI) != -1)

        actualPath = actualPath + path.substring(appURI.length());

      else

        actualPath = actualPath + path;




      // With application URI "//app" mapped to folder F, the path "//app/docroot/x" gives
      // actualPath F + "/docroot/x"; only this branch registers the connection with fsHelper.
      fsHelper.addToOpenConnections(this, actualPath);

      this.mode = mode;

    } else {

      // Without access checks the normalized path is the backing path, before the separator fix
      // below is applied to path.
      actualPath = path;

    }

    // Only path gets the leading separator; actualPath keeps the form it was given above.
    if (path.charAt(0) != PATHSEPARATOR) {

      path = PATHSEPARATOR + path;

    }

    this.path = path;

    // "/a/b" gives the name "b"; a path whose only separator is the leading one, such as "/a",
    // gives "/".
    int index = path.lastIndexOf(PATHSEPARATOR);



    if (index == 0) {

      name = PATHSEPARATORSTRING;

    } else {

      name = path.substring(index + 1);

    }

    // Runs after the name is taken, so a trailing separator is dropped from path but not reflected
    // in name.
    fixPath();

  }



  /**
   * Replaces the visible path and rebuilds docroot, webinf and metainf from it instead of from the
   * current application URI; actualPath and name are left unchanged.
   */
  public void setPathInternal(String path) {

    this.path = path;

    docroot = path + PATHSEPARATORSTRING + "docroot";

    webinf = docroot + PATHSEPARATORSTRING + WEBINF;

    metainf = docroot + PATHSEPARATORSTRING + METAINF;

  }



  /**
   * A later call for the same application URI replaces the earlier folder.
   */
  public static void addToMap(String appURI, String folder) {

    fileMap.put(appURI, folder);

  }



  public static String getFromMap(String appURI) {

    return fileMap.get(appURI);

  }



  /**
   * Moves a folder mapping to a new application URI; does nothing if the old URI has none, and
   * replaces any folder already mapped to the new URI.
   */
  public static void updateMap(String oldAppURI, String newAppURI) {

    String folderName = fileMap.get(oldAppURI);

    if (null == folderName)

      return;

    fileMap.remove(oldAppURI);

    fileMap.put(newAppURI, folderName);

  }



  public static void deleteFromMap(String appURI) {

    fileMap.remove(appURI);

  }



  /**
   * Opens a second connection resolved against this one, inheriting accessCheck and using
   * READ_WRITE mode.
   */
  public FileConnection open(String fileURL) throws IOException {

    if (closed) {

      throw new IOException("FileConnection is closed");

    }

    // Parsed only to decide below whether the URL carries a scheme.
    URI fileURI = new URI(fileURL);

    String resolvedURL = URIUtils.resolveWithScheme("file", fileURL);

    if (!resolvedURL.startsWith(URLSCHEME)) {

      throw new IllegalArgumentException();

    }

    fileURL = URIUtils.normalize(fileURL);

    // An absolute URL keeps the text after its first colon; otherwise the URL is appended to this
    // path, so with path "/a" both "b" and "/b" give "/a/b".
    if (fileURI.isAbsolute()) {

      // Extract the path part
      int colon = fileURL.indexOf(':');

      fileURL = fileURL.substring(colon + 1);

    } else if (!fileURL.startsWith(PATHSEPARATORSTRING)) {

      fileURL = path + PATHSEPARATOR + fileURL;

    } else {

      fileURL = path + fileURL;

    }

    return new FileConnection(fileURL, accessCheck, Connector.READ_WRITE);

  }



  /**
   * Forces one leading separator and strips one trailing separator, so "a/" becomes "/a"; a lone
   * "/" becomes the empty string.
   */
  private void fixPath() {

    if (!path.startsWith(PATHSEPARATORSTRING))

      path = PATHSEPARATORSTRING + path;

    if (path.endsWith(PATHSEPARATORSTRING)) {

      path = path.substring(0, path.length() - 1);

    }

  }



  public String getAbsolutePath() {

    return path;

  }



  /**
   * Checks read permission on the file URL of the visible path, then asks the native layer about
   * the backing path.
   */
  public boolean exists() throws IOException {

    if (closed) {

      throw new IOException("FileConnection has been closed");

    }

    if (accessCheck)

      AccessController.checkPermission(new ConnectorPermission(URIUtils.resolveWithScheme(FileConnection.URLSCHEME, path), "read"));

    return exists0(actualPath);

  }



  /**
   * Goes through exists() first, so the closed test and read permission apply and a missing node
   * reports false.
   */
  public boolean isDirectory() throws IOException {

    if (closed) {

      throw new IOException("FileConnection has been closed");

    }

    boolean exists = exists();

    if (!exists)

      return false;

    return isDirectory0(actualPath);

  }



  /**
   * Asks the native layer directly, with no closed test or permission check.
   */
  public boolean isFile() {

    return isFile0(actualPath);

  }



  /**
   * Does nothing if a handle is already held; callers learn the outcome from handle, and the
   * modification time is stamped only when create0 returns a nonzero handle.
   */
  public void create() {

    if (handle != 0)

      return;

    handle = create0(actualPath, deleteOnReset, mode);

    if (handle != 0)

      setLastModified0(handle, System.currentTimeMillis());

  }



  /**
   * Creates the backing path and any missing ancestors with no permission, existence or closed
   * check, and without stamping a modification time.
   */
  public void makeApplicationRootDir() {

    if (handle != 0)

      return;

    handle = mkdirs0(actualPath, deleteOnReset, mode);

  }



  /**
   * Returns false if the node exists or this connection already holds a handle; canCreateFileOrDir
   * throws IOException when the nearest existing ancestor is not a writable directory.
   */
  public boolean createNewFile() throws IOException {

    boolean canCreate = canCreateFileOrDir(/*throwExceptionForNonWritableParent */true, /*
                                                                               *
                                                                               * checkForParentsWritePermission
                                                                               */false);

    if (!canCreate)

      return false;



    if ((handle != 0) || exists0(actualPath)) {

      return false;

    }

    handle = create0(actualPath, deleteOnReset, mode);

    if (handle == 0) {

      return false;

    } else {

      setLastModified0(handle, System.currentTimeMillis());



      return true;

    }

  }



  /**
   * Returns false if the node exists, true straight away without access checks, and otherwise
   * walks up to the nearest existing ancestor and tests it. For "/app/a/b/c" where only "/app/a"
   * exists, "/app/a/b" is skipped, optionally after a write-permission check, and "/app/a" must be
   * a writable directory.
   */
  boolean canCreateFileOrDir(boolean throwExceptionForNonWritableParent, boolean checkForWritePermssionsForParentDirs) throws IOException {

    if (closed) {

      throw new IOException("FileConnection has been closed");

    }

    if (accessCheck)

      AccessController.checkPermission(new ConnectorPermission(URIUtils.resolveWithScheme(FileConnection.URLSCHEME, path), "write"));

    if (exists0(actualPath))

      return false;

    // By this time we know that the currentPath doesn't exist.
    if (!accessCheck)

      return true;

    /*
     * keep on going up until we find a path that exists. if it exitst and its a
     * directory and isWriteable, then return true otherwise throw exception or
     * return false
     */
    FileConnection parentFile = getParentFile();

    while (null != parentFile) {

      boolean fileExists = parentFile.exists0(parentFile.actualPath);

      if (fileExists)

        break;

      if (checkForWritePermssionsForParentDirs && accessCheck) {

        AccessController.checkPermission(new ConnectorPermission(URIUtils.resolveWithScheme(FileConnection.URLSCHEME, parentFile.path), "write"));

      }

      FileConnection nextParent = parentFile.getParentFile();

      // Each missing ancestor is closed before moving up, so only the ancestor that ends the walk
      // is still open afterwards.
      parentFile.close();

      parentFile = nextParent;

    }

    // Null means the walk reached "/" or the application root without finding an existing node.
    if (null == parentFile)

      return false;



    // Since this parent is pointing to an existing file
    // check if this parent directory is writeable
    if (parentFile.isWriteable() && parentFile.isDirectory0(parentFile.actualPath)) {

      parentFile.close();

      return true;

    }

    parentFile.close();

    if (throwExceptionForNonWritableParent)

      throw new IOException("Cannot create in non-writeable directory");

    return false;

  }



  /**
   * Creates one level only: the parent must already exist and be a writable directory, which is
   * tested here because canCreateFileOrDir returns true early without access checks.
   */
  public boolean mkdir() throws IOException {

    boolean canCreate = canCreateFileOrDir(/*throwExceptionForNonWritableParent*/false, /*
                                                                                 *
                                                                                 * checkForParentsWritePermission
                                                                                 */
    false);

    if (!canCreate)

      return false;

    FileConnection parentFile = getParentFile();

    if (null == parentFile)

      return false;

    if (parentFile.exists0(parentFile.actualPath) && parentFile.isWriteable() && parentFile.isDirectory0(parentFile.actualPath)) {

      handle = mkdirs0(actualPath, deleteOnReset, mode);

      boolean done = (handle != 0);

      if (done)

        setLastModified0(handle, System.currentTimeMillis());

      parentFile.close();

      return done;

    }

    // either it doesn't exist or cant write to parent
    parentFile.close();

    return false;

  }



  /**
   * Write permission is checked for every missing ancestor, then mkdirs0 creates the whole chain
   * in one call.
   */
  public boolean mkdirs() throws IOException {

    boolean canCreate = canCreateFileOrDir(/* throwExceptionForNonWritableParent */false, /*
                                                                                   *
                                                                                   * checkForParentsWritePermission
                                                                                   */
    true);

    if (!canCreate)

      return false;



    handle = mkdirs0(actualPath, deleteOnReset, mode);

    boolean done = (handle != 0);

    if (done)

      setLastModified0(handle, System.currentTimeMillis());

    return done;

  }



  /**
   * Deletes a single node with force set; canWrite returns false for a missing node, and
   * fsHelper.canDelete gets true as its first argument when access checks are off.
   */
  public boolean delete() throws IOException {

    if (closed) {

      throw new IOException("FileConnection has been closed");

    }

    boolean canWrite = canWrite();

    if (!canWrite)

      return false;

    boolean canDelete = fsHelper.canDelete(!accessCheck, this, actualPath, /* checkForSubDirsAlso */
    false);

    if (!canDelete)

      return false;

    // After a successful delete, this connection's own streams are closed; streams of other
    // connections are left to them.
    boolean deleted = delete0(actualPath, true);

    if (deleted) {

      try {

        if (is != null)

          is.close();

        if (os != null)

          os.close();

      } catch (IOException e) {

        // A failure while closing is only printed; the method still reports the delete as done.
        e.printStackTrace();

      }

    }

    return deleted;

  }



  /**
   * Deletes the backing path with force off, with no closed test, permission or stream checks.
   */
  public boolean deleteInternal() {

    return delete0(actualPath, false);

  }



  /**
   * exists() applies the read permission check; readability then comes from the native flags
   * through a lazily opened handle.
   */
  public boolean canRead() throws IOException {

    boolean fileExists = exists();

    if (!fileExists) {

      return false;

    }

    return isReadable();

  }



  /**
   * Opens a handle if none is held and keeps it, so later handle-based calls reuse it.
   */
  private boolean isReadable() {

    if (handle == 0) {

      handle = open0(actualPath, false);

    }

    return isReadable0(handle);

  }



  /**
   * The write permission check runs before the existence test, so it can throw even for a missing
   * node.
   */
  public boolean canWrite() throws IOException {

    if (closed) {

      throw new IOException("FileConnection has been closed");

    }

    if (accessCheck)

      AccessController.checkPermission(new ConnectorPermission(URIUtils.resolveWithScheme(FileConnection.URLSCHEME, path), "write"));

    boolean fileExists = exists0(actualPath);

    if (!fileExists) {

      return false;

    }

    return isWriteable();

  }



  boolean isWriteable() {

    if (handle == 0) {

      handle = open0(actualPath, false);

    }

    return isWriteable0(handle);

  }



  /**
   * Builds "/temp/" + prefix + counter + suffix, so ("x", ".t") on the first call gives
   * "/temp/x0.t"; nothing is created on disk and no access check applies.
   */
  public static FileConnection createTempFile(String prefix, String suffix) {

    return new FileConnection("/temp/" + prefix + tempFileCounter++ + suffix);

  }

  public void deleteOnExit() {}



  /**
   * Affects only nodes created later through create, createNewFile, mkdir, mkdirs or
   * openOutputStream on this connection.
   */
  public void deleteOnReset() throws IOException {

    if (closed) {

      throw new IOException("FileConnection has been closed");

    }

    deleteOnReset = true;

  }



  /**
   * Recursive delete: the node must be writable, fsHelper.canDelete must allow it with the
   * subdirectory flag set, and for a directory every descendant must be writable.
   */
  public boolean deleteAll() throws IOException {

    if (closed) {

      throw new IOException("FileConnection has been closed");

    }

    boolean canWrite = canWrite();

    if (!canWrite)

      return false;



    /*
     * also check if there is no open stream under the children. this will be
     * taken care of in fs helper.
     */
    boolean canDelete = fsHelper.canDelete(!accessCheck, this, actualPath, true);

    if (!canDelete) {

      return false;

    }

    // Refuse if any file below this directory is not writable
    if (isDirectory0(actualPath) && isAnyFileInDirectoryNotWritable(this))

      return false;

    // Force is off here, unlike delete; on success fsHelper.closeStreamsForDeletedFilesOrDirs
    // receives the deleted backing path.
    boolean deleted = delete0(actualPath, false);

    if (deleted)

      fsHelper.closeStreamsForDeletedFilesOrDirs(actualPath);

    return deleted;

  }



  /**
   * Depth-first: returns true at the first child that is not writable, descending into writable
   * subdirectories. listFiles returns null for an unreadable or non-directory node, which counts
   * as nothing found.
   */
  boolean isAnyFileInDirectoryNotWritable(FileConnection aDirectory) throws IOException {

    boolean result = false;

    FileConnection FCs[] = aDirectory.listFiles();

    if (null != FCs) {

      int len = FCs.length;

      for (int i = 0; i < len; i++) {

        FileConnection fc = FCs[i];

        
        if (!fc.isWriteable()) {
          result = true;
          break;
        }
       
        else {

          boolean isSubDirectory = fc.isDirectory0(fc.actualPath);

          if (isSubDirectory) {

            result = isAnyFileInDirectoryNotWritable(fc);

            if (result)

              break;

          }

        }

      }

      // Every child connection is closed, including those after an early break.
      for (int i = 0; i < len; i++) {

        FCs[i].close();

      }

    }

    return result;

  }



  /**
   * Paths are not resolved further, so the canonical form is this connection and its path.
   */
  public FileConnection getCanonicalFile() {

    return this;

  }



  public String getCanonicalPath() {

    return path;

  }



  public String getName() {

    return name;

  }



  /**
   * Strips one leading "//", so "//app/a" is returned as "app/a"; other paths are returned as they
   * are.
   */
  public String getPath() {

    String pathToReturn = path;

    if (pathToReturn.startsWith(PATHSEPARATORSTRING + PATHSEPARATORSTRING)) {

      pathToReturn = pathToReturn.substring(new String(PATHSEPARATORSTRING + PATHSEPARATORSTRING).length());

    }

    return pathToReturn;

  }



  public String toString() {

    return getPath();

  }



  /**
   * Returns null at "/" and at the application root, so upward walks stop there. Otherwise the
   * parent is the text before the last separator, so "//app/a/b" gives "//app/a", and "/a" gives
   * the root. The caller must close the returned connection.
   */
  private FileConnection getParentFile(String forPath) {

    FileConnection rv = null;

    String appURI = "";

    if (forPath.startsWith(FileConnection.URLSCHEME))

      forPath = forPath.substring(forPath.indexOf(':') + 1);

    String strippedPath = forPath;

    if (forPath.startsWith(PATHSEPARATORSTRING + PATHSEPARATORSTRING))

      strippedPath = forPath.substring(2);

    // Without access checks appURI stays empty, so only "/" stops an upward walk.
    if (this.accessCheck) {

      appURI = JCSystem.getURI();

      if (appURI.startsWith(PATHSEPARATORSTRING + PATHSEPARATORSTRING)) {

        appURI = appURI.substring(2);

      }

    }

    // Both appURI and strippedPath have had a leading "//" removed, so the comparison works whichever
    // form the path uses.
    if (strippedPath.equals(PATHSEPARATORSTRING) || appURI.equals(strippedPath) || forPath.equals(appURI))

      rv = null;

    else {

      rv = new FileConnection(forPath.substring(0, Math.max(forPath.lastIndexOf(FileConnection.PATHSEPARATOR), 1)), accessCheck, Connector.READ_WRITE);

    }

    return rv;

  }



  public FileConnection getParentFile() {

    return getParentFile(path);

  }



  /**
   * The temporary parent connection is closed once its path has been read.
   */
  public String getParent() {

    FileConnection parent = getParentFile();

    if (parent == null)

      return null;

    String path = parent.getPath();

    parent.close();

    return path;

  }



  public String getURL() {

    String urlToReturn = path;

    if (urlToReturn.startsWith(PATHSEPARATORSTRING + PATHSEPARATORSTRING)) {

      urlToReturn = urlToReturn.substring(new String(PATHSEPARATORSTRING + PATHSEPARATORSTRING).length());

    }

    return URLSCHEME + urlToReturn;

  }



  /**
   * No closed test or permission check; a handle is opened if none is held.
   */
  public long lastModified() {

    if (handle == 0) {

      handle = open0(actualPath, false);

    }

    return getLastModified0(handle);

  }



  /**
   * Raw native length with no checks; NativeOutputStream uses it to start appending at the end.
   */
  public int length() {

    return length0(actualPath);

  }



  /**
   * Returns child names, or null when the node is not a directory, is unreadable, or, under access
   * checks, lies under META-INF.
   */
  public Enumeration<String> list() throws IOException {

    if (closed) {

      throw new IOException("FileConnection has been closed");

    }
    if (!this.isDirectory())
      return null;

    boolean canRead = canRead();

    if (!canRead)

      return null;



    boolean isWEBINF = false;

    if (accessCheck) {

      if (this.path.equals(webinf))

        isWEBINF = true;

      if (this.path.startsWith(metainf))

        return null;

    }

    // Names are fetched one by one by index from the native layer.
    int childCount = childCount0(actualPath);

    Vector<String> children = new Vector<String>();

    for (int i = 0; i < childCount; i++) {

      String node = childName0(actualPath, i);

      // Filtering uses prefixes, so under WEB-INF a child named "library" is hidden along with
      // "lib", and any docroot child starting with "META-INF" is hidden.
      if (accessCheck) {

        if (isWEBINF && (node.startsWith("classes") || node.startsWith("lib") || node.startsWith("web.xml")))

          continue;



        if (path.equals(docroot) && node.startsWith("META-INF"))

          continue;

      }

      children.addElement(node);

    }

    return children.elements();

  }



  /**
   * Needs an open connection, an existing non-directory, a mode other than WRITE, no input stream
   * now or earlier, and read permission; any failure gives a bare IOException.
   */
  public InputStream openInputStream() throws IOException {

    final boolean canOpenInputStream = (!closed) && exists() && !isDirectory() && mode != Connector.WRITE && is == null;

    if (!canOpenInputStream || !canRead()) {

      throw new IOException();

    }

    if (inputStreamOpened)

      throw new IOException();

    // An existing handle is reused, so the stream reads through whatever handle this connection
    // already holds.
    if (handle == 0) {
    
      handle = open0(actualPath, /* append */
      false);
    }
    is = new NativeInputStream(this);

    // Registered under the backing path so streams can be found by path; NativeInputStream.close
    // removes it.
    Vector<FileConnection> isv = inputStreams.get(actualPath);

    if (isv == null) {

      isv = new Vector<FileConnection>();

      inputStreams.put(actualPath, isv);

    }

    isv.addElement(this);

    inputStreamOpened = true;

    return is;

  }



  public DataInputStream openDataInputStream() throws IOException {

    return new DataInputStream(openInputStream());

  }



  public OutputStream openOutputStream() throws IOException {

    return openOutputStream(false);

  }



  /**
   * Needs an open connection, no current or earlier output stream, a mode other than READ, a
   * non-directory target and write permission; a missing file is created first.
   */
  public OutputStream openOutputStream(boolean append) throws IOException {

    final boolean canOpenOutputStream = (!closed) && (os == null) && (mode != Connector.READ) && !isDirectory0(actualPath);
    if (!canOpenOutputStream) {
      throw new IOException();
    }

    if (outputStreamOpened) {
      throw new IOException();
    }
    
    if (accessCheck)

      AccessController.checkPermission(new ConnectorPermission(URIUtils.resolveWithScheme(FileConnection.URLSCHEME, path), "write"));



    boolean fileExists = exists0(actualPath);

    if (!fileExists) {

      /*
       * if file doesn't exist check if it can be created. For being able to
       * create it parent has to exist and be writeable
       */
      FileConnection parentFile = getParentFile();

      if (null == parentFile) {

        // Null means the target is "/" or the application root, where no file can be created.
        throw new IOException();

      }

      boolean parentExists = parentFile.exists0(parentFile.actualPath);

      if (parentExists) {

        boolean canCreate = true;

        // The parent is tested only when it exists; if it is missing, creation is left to create0,
        // and a zero handle raises IOException below.
        if (!parentFile.isWriteable() || !parentFile.isDirectory0(parentFile.actualPath)) {

          canCreate = false;

        }

        if (!canCreate) {

          parentFile.close();

          throw new IOException();

        }

      }

      // Closed on every path that reaches here, before create() opens the new file.
      parentFile.close();

      create();

      if (handle == 0) {

        throw new IOException();

      }

      setLastModified0(handle, System.currentTimeMillis());

    } else {
      
      boolean isWrite = isWriteable();

      if (!isWrite) {

        throw new IOException();

      }

      // The handle is reopened with the caller's append flag, replacing any handle held before.
      handle = open0(actualPath, append);
    }



    // Position starts at the file length when appending, otherwise at zero.
    os = new NativeOutputStream(this, append);

    Vector<FileConnection> osv = outputStreams.get(actualPath);

    if (osv == null) {

      osv = new Vector<FileConnection>();

      outputStreams.put(actualPath, osv);

    }

    osv.addElement(this);

    outputStreamOpened = true;

    return os;

  }



  public DataOutputStream openDataOutputStream(boolean append) throws IOException {

    return new DataOutputStream(openOutputStream(append));

  }



  public DataOutputStream openDataOutputStream() throws IOException {

    return new DataOutputStream(openOutputStream(false));

  }



  /**
   * Marks the connection closed and hands it to fsHelper.removeFromOpenConnections; streams opened
   * from it are not closed here.
   */
  public void close() {

    closed = true;

    fsHelper.removeFromOpenConnections(this, actualPath);

  }



  /**
   * Returns null for a non-directory, and also when list refuses the node; child connections must
   * be closed by the caller.
   */
  public FileConnection[] listFiles() throws IOException {

    boolean isDir = isDirectory();

    if (!isDir) {

      return null;

    }

    FileConnection fs[] = null;

    Enumeration<String> children = list();

    if (null != children) {

      Vector<FileConnection> files = new Vector<FileConnection>();

      while (children.hasMoreElements()) {

        // 1 hop on the path; under access checks the child is checked as this connection is
        files.addElement(accessCheck ? new FileConnection(path + PATHSEPARATOR + children.nextElement(), true, Connector.READ_WRITE)
            : new FileConnection(actualPath, children.nextElement()));

      }

      // The array keeps the order in which the native layer reported the children.
      fs = new FileConnection[files.size()];

      files.copyInto(fs);

    }

    return fs;

  }



  /**
   * Returns 0 when the node is missing or not readable, rather than throwing.
   */
  public long getLastModified() throws IOException {

    if (closed) {

      throw new IOException("FileConnection has been closed");

    }

    boolean fileExists = exists();

    if (!fileExists) {

      return 0;

    }

    boolean canRead = isReadable();

    if (!canRead) {

      return 0;

    }

    if (handle == 0) {

      handle = open0(actualPath, false);

    }

    return getLastModified0(handle);

  }



  /**
   * Write permission is checked before the argument, so a negative time from a caller without
   * permission raises SecurityException, not IllegalArgumentException.
   */
  public boolean setLastModified(long time) throws IOException {

    if (closed) {

      throw new IOException("FileConnection has been closed");

    }

    if (accessCheck)

      AccessController.checkPermission(new ConnectorPermission(URIUtils.resolveWithScheme(FileConnection.URLSCHEME, path), "write"));

    if (time < 0) {

      throw new IllegalArgumentException("Negative time value");

    }

    boolean fileExists = exists0(actualPath);

    if (!fileExists) {

      return false;

    }

    if (handle == 0) {

      handle = open0(actualPath, false);

    }

    boolean isWrite = isWriteable0(handle);

    if (!isWrite) {

      return false;

    }

    return setLastModified0(handle, time);

  }



  /**
   * Order: resolve and validate the destination URL, check permissions, require a writable
   * existing source in a writable parent, refuse an existing destination, check the destination's
   * nearest existing ancestor, create missing destination directories, then rename through the
   * handle.
   */
  public boolean renameTo(String destFileURL) throws IOException {

    if (closed) {

      throw new IOException("FileConnection has been closed");

    }

    if (destFileURL == null)

      throw new NullPointerException();

    String toFile = URIUtils.resolveWithScheme("file", destFileURL);

    toFile = URIUtils.normalize(toFile);

    if (!toFile.startsWith(URLSCHEME)) {

      throw new IllegalArgumentException();

    }

    boolean isInAppNamespace = URIUtils.isInAppNamespace(toFile);

    if (!isInAppNamespace)

      throw new SecurityException();

    if (accessCheck) {

      /*
       * permission checks on source and destination
       */
      AccessController.checkPermission(new ConnectorPermission(URIUtils.resolveWithScheme(FileConnection.URLSCHEME, path), "write"));

      AccessController.checkPermission(new ConnectorPermission(toFile, "write"));

    }

    boolean fileExists = exists0(actualPath);

    if (!fileExists) {

      return false;

    }

    boolean isWrite = isWriteable();

    if (!isWrite) {

      return false;

    }

    FileConnection currentParent = getParentFile();

    if (null == currentParent) {

      return false;

    }

    boolean canWriteToCurrentParent = currentParent.isWriteable();

    if (!canWriteToCurrentParent) {

      currentParent.close();

      return false;

    } else

      currentParent.close();

    String appURI = JCSystem.getURI();

    String actualRoot = fileMap.get(appURI);

    // the paths begin with "file:" followed by the application URI, so use substring(5)
    String relativePath = toFile.substring(5);

    relativePath = relativePath.substring(appURI.length());

    String newName = actualRoot + relativePath;

    if (exists0(newName)) {

      return false;

    }

    if (handle == 0)

      handle = open0(actualPath, false);

    // canRename walks up from the destination's parent to its nearest existing ancestor, which
    // must be a writable directory.
    boolean can = canRename(toFile);

    if (!can)

      return false;

    FileConnection newParent = getParentFile(toFile);

    boolean newParentExists = newParent.exists0(newParent.actualPath);

    if (!newParentExists) {

      // Missing destination directories are created with deleteOnReset off, whatever this
      // connection's flag is.
      newParent.handle = mkdirs0(newParent.actualPath, false, Connector.READ_WRITE);

      if (newParent.handle == 0) {

        newParent.close();

        return false;

      } else {

        newParent.close();

      }

    } else {

      newParent.close();

    }

    boolean renamed = renameTo0(handle, newName);

    if (renamed) {

      // Both paths move to the destination; name becomes the text after the last separator of the
      // new visible path.
      path = appURI + relativePath;

      actualPath = newName;

      int ndx = path.lastIndexOf(PATHSEPARATOR);

      if (ndx == -1) {

        name = null;

      } else

        name = path.substring(ndx + 1);

    }

    return renamed;

  }



  /**
   * Walks up from the parent of newPath, closing each temporary connection, and returns true only
   * if the first existing ancestor is a writable directory; false if the walk ends without one.
   */
  boolean canRename(String newPath) {

    FileConnection newParent = getParentFile(newPath);

    FileConnection newGrandParent = null;

    while (newParent != null) {

      if (newParent.exists0(newParent.actualPath)) {

        if (newParent.isDirectory0(newParent.actualPath) && newParent.isWriteable()) {

          newParent.close();

          return true;

        } else {

          newParent.close();

          return false;

        }

      } else {

        newGrandParent = newParent.getParentFile();

        newParent.close();

        newParent = newGrandParent;

      }

    }

    return false;

  }



  /**
   * Like setReadable and setWritable below: write permission, false for a missing node, then a
   * native call through a lazily opened handle.
   */
  public boolean setReadOnly() throws IOException {

    if (closed) {

      throw new IOException("FileConnection has been closed");

    }

    if (accessCheck)

      AccessController.checkPermission(new ConnectorPermission(URIUtils.resolveWithScheme(FileConnection.URLSCHEME, path), "write"));

    boolean fileExists = exists0(actualPath);

    if (!fileExists) {

      return false;

    }

    if (handle == 0) {

      handle = open0(actualPath, false);

    }

    return setReadOnly0(handle);

  }



  public boolean setReadable(boolean readable) throws IOException {

    if (closed) {

      throw new IOException("FileConnection has been closed");

    }

    if (accessCheck)

      AccessController.checkPermission(new ConnectorPermission(URIUtils.resolveWithScheme(FileConnection.URLSCHEME, path), "write"));

    boolean fileExists = exists0(actualPath);

    if (!fileExists) {

      return false;

    }

    if (handle == 0) {

      handle = open0(actualPath, false);

    }

    return setReadable0(handle, readable);

  }



  public boolean setWritable(boolean writable) throws IOException {

    if (closed) {

      throw new IOException("FileConnection has been closed");

    }

    if (accessCheck)

      AccessController.checkPermission(new ConnectorPermission(URIUtils.resolveWithScheme(FileConnection.URLSCHEME, path), "write"));

    boolean fileExists = exists0(actualPath);

    if (!fileExists) {

      return false;

    }

    if (handle == 0) {

      handle = open0(actualPath, false);

    }

    return setWriteable0(handle, writable);

  }



  /**
   * Asks for space on the whole file system; the read permission is checked on this connection's
   * path.
   */
  public long getFreeSpace() throws IOException {

    if (closed) {

      throw new IOException("FileConnection has been closed");

    }

    if (accessCheck)

      AccessController.checkPermission(new ConnectorPermission(URIUtils.resolveWithScheme(FileConnection.URLSCHEME, path), "read"));

    return getFreeSpace0();

  }



  public long getTotalSpace() throws IOException {

    if (closed) {

      throw new IOException("FileConnection has been closed");

    }

    if (accessCheck)

      AccessController.checkPermission(new ConnectorPermission(URIUtils.resolveWithScheme(FileConnection.URLSCHEME, path), "read"));

    return getTotalSpace0();

  }



  /**
   * Returns 0 for a missing or unreadable node and -1 for a directory, otherwise the native
   * length.
   */
  public long getLength() throws IOException {

    if (closed) {

      throw new IOException("FileConnection has been closed");

    }

    boolean exists = exists();

    if (!exists) {

      return 0;

    }

    if (isDirectory()) {

      return -1;

    }

    if (!isReadable()) {

      return 0;

    }

    return length0(actualPath);

  }

  /**
   * Bytes left from position pos, asked of the native layer through this connection's handle.
   */
  int getAvailable(int pos) {
  
    return getAvailable0(handle, pos);
 
 }

  /**
   * Reads one byte per call from the connection's handle at its own position, starting at zero.
   */
  static class NativeInputStream extends InputStream {

    private FileConnection fileConnection;

    int pos = 0;

    boolean open = true;



    public NativeInputStream(FileConnection fileConnection) {

      this.fileConnection = fileConnection;

    }



    @Override
    public int read() throws IOException {

      if (!open) {

        throw new IOException();

      }

      final int data = fileConnection.readByte(pos);

      // End of data leaves pos unchanged, so later calls keep returning -1 unless the file grows.
      if (data == -1) {

        return -1;
      }

      pos++;

      return data;

    }



    @Override
    public int available() {

      return fileConnection.getAvailable(pos);

    }



    /**
     * Records the caller's context and application, switches to context 0,0 to fetch this path's
     * list and pass it to transferOwnershiptoContext, and switches back before removing the
     * connection from it.
     */
    @Override
    public void close() throws IOException {

      open = false;

      int currentContext = 0;

      int currentApp = 0;

      currentContext = NativeMethods.getCurrentContext();

      currentApp = NativeMethods.getCurrentAppId();

      NativeMethods.switchContext(0, 0);

      Vector<FileConnection> isv = inputStreams.get(fileConnection.actualPath);

      NativeMethods.transferOwnershiptoContext(isv, currentContext, currentApp);

      NativeMethods.switchContext(currentContext, currentApp);

      if (isv != null && isv.size() > 0) {

        isv.removeElement(fileConnection);

        if (isv.size() == 0) {

          inputStreams.remove(fileConnection.actualPath);

        }

      }

      // Clearing is lets the connection's stream checks see no open stream, but inputStreamOpened
      // still blocks a second one.
      fileConnection.is = null;

    }

  }



  static class NativeOutputStream extends OutputStream {

    private FileConnection fileConnection;

    int pos = 0;

    boolean open = true;

    boolean append = false;



    public NativeOutputStream(FileConnection fileConnection) {

      this.fileConnection = fileConnection;

      append = false;

    }



    /**
     * When appending, writing starts at the current length, so a 10-byte file receives its next
     * byte at index 10.
     */
    private NativeOutputStream(FileConnection fileConnection, boolean append) {

      this.fileConnection = fileConnection;

      this.append = append;

      if (this.append) {

        pos += this.fileConnection.length();

      }

    }



    @Override
    public void write(int b) throws IOException {

      if (!open) {

        throw new IOException();

      }

      // Each byte goes to the current position, which then advances, and the modification time is
      // stamped on every byte.
      fileConnection.writeByte(pos++, b);

      fileConnection.setLastModified0(fileConnection.handle, System.currentTimeMillis());



    }



    @Override
    public void close() throws IOException {

      open = false;

      Vector<FileConnection> osv = outputStreams.get(fileConnection.actualPath);

      if (osv != null && osv.size() > 0) {

        osv.removeElement(fileConnection);

        if (osv.size() == 0) {

          outputStreams.remove(fileConnection.actualPath);

        }

      }

      // The native handle stays open on the connection; only the stream registration and os are
      // cleared.
      fileConnection.os = null;

    }

  }



  int readByte(int index) {

    return read0(handle, index);

  }



  void writeByte(int index, int data) {
    // Only the low eight bits are kept, so 0x1FF is written as the byte 0xFF.
    write0(handle, index, (byte) (data & 0xff));
  }



  private int read0(int handle, int index) {

    return cardvm.FileSystem.read(handle, index);

  }



  private boolean exists0(String path) {

    return cardvm.FileSystem.exists(path);

  }



  boolean isDirectory0(String path) {

    return cardvm.FileSystem.isDirectory(path);

  }



  private boolean isFile0(String path) {

    return cardvm.FileSystem.isFile(path);

  }



  /**
   * The wrappers from here on that change the file system are marked REQUIRED, while the read-only
   * ones use the class-level SUPPORTS.
   */
  @TransactionType(TransactionTypeValue.REQUIRED)
  private int create0(String path, boolean deleteOnReset, int mode) {

    return cardvm.FileSystem.create(path, deleteOnReset, mode);

  }



  @TransactionType(TransactionTypeValue.REQUIRED)
  private int mkdirs0(String path, boolean deleteOnReset, int mode) {

    return cardvm.FileSystem.mkdirs(path, deleteOnReset, mode);

  }



  @TransactionType(TransactionTypeValue.REQUIRED)
  private boolean delete0(String path, boolean force) {

    return cardvm.FileSystem.delete(path, force);

  }



  private int length0(String path) {

    return cardvm.FileSystem.length(path);

  }



  private int childCount0(String path) {

    return cardvm.FileSystem.childCount(path);

  }



  private String childName0(String path, int index) {

    return cardvm.FileSystem.childName(path, index);

  }



  private void write0(int handle, int index, byte data) {

    cardvm.FileSystem.write(handle, index, data);

  }



  int open0(String path, boolean append) {

    return cardvm.FileSystem.open(path, append);

  }



  @TransactionType(TransactionTypeValue.REQUIRED)

  private boolean renameTo0(int handle, String newPath) {

    return cardvm.FileSystem.renameTo(handle, newPath);

  }



  private long getLastModified0(int handle) {

    return cardvm.FileSystem.getLastModified(handle);

  }



  @TransactionType(TransactionTypeValue.REQUIRED)
  boolean setLastModified0(int handle, long time) {

    return cardvm.FileSystem.setLastModified(handle, time);

  }



  @TransactionType(TransactionTypeValue.REQUIRED)

  private boolean setReadOnly0(int handle) {

    return cardvm.FileSystem.setReadOnly(handle);

  }



  @TransactionType(TransactionTypeValue.REQUIRED)

  private boolean setReadable0(int handle, boolean readable) {

    return cardvm.FileSystem.setReadable(handle, readable);

  }



  @TransactionType(TransactionTypeValue.REQUIRED)

  private boolean setWriteable0(int handle, boolean writable) {

    return cardvm.FileSystem.setWritable(handle, writable);

  }



  private long getFreeSpace0() {

    return cardvm.FileSystem.getFreeSpace();

  }



  private long getTotalSpace0() {

    return cardvm.FileSystem.getTotalSpace();

  }



  boolean isWriteable0(int handle) {

    return cardvm.FileSystem.isWritable(handle);

  }



  boolean isReadable0(int handle) {

    return cardvm.FileSystem.isReadable(handle);

  }

  private int getAvailable0(int handle, int pos) {

    return cardvm.FileSystem.getAvailable(handle, pos);

  }
  
  
}
