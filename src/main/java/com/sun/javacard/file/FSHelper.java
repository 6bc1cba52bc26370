package com.sun.javacard.file;

import com.sun.javacard.impl.NativeMethods;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Private class for helping detect 'unsound' programs, based on
 * file system rules like 'open streams to a file cannot be deleted'.
 */

class FSHelper {
    /**
     * Verify is it safe to delete files or directory. Some conditions like
     * Open Streams cannot be deleted etc.
     * @param actualPath - the particular path name
     * @param deletingAll - flag whether deleting all files or not
     */
    boolean canDelete(boolean isJCRECaller,
               FileConnection fc,
               String actualPath,
               boolean deletingAll) throws IOException
    {
        /**
        *  If in case system is trying to delete directory or file ,
        * then the api checks for two conditions and permits
        *
        * 1)checks there is no other opened connection to the file or any
        *   sub directory items under the diectory
        *
        * 2)checks there is any open input or output stream exist for the file
        *   or sub directory items under the directory
        * Based on the above two condition api allows to delete directory or
        * file
        *
        * for JCRE the open connection and parent directory checks are skipped.
        */

        String pathCopy = new String(actualPath);
        // The trailing slash makes "/a/b" match children such as "/a/b/c" but not siblings such as
        // "/a/bc".
        String subDirStr =
                pathCopy.endsWith("/") ? pathCopy : pathCopy + "/";

        // For JCRE callers the open-connection and parent-writability checks are skipped; the
        // stream checks below apply to every caller.
        if(!isJCRECaller) {
            Enumeration<String> list = FileConnection.openConnections.keys();
            while ( list.hasMoreElements() ) {
                String node = new String(list.nextElement());
                if(node.equals(actualPath)) {
                    Vector<FileConnection> cons =
                        FileConnection.openConnections.get(node);
                    for(FileConnection openFC : cons) {
                        // The caller's own connection does not block deletion; any other
                        // connection on the same path does.
                        if(openFC.equals(fc)) {
                            continue;
                        }
                        return false;
                    }
                }
                else if(!deletingAll && node.startsWith(subDirStr)) {
                    return false;
                }
                else if(node.startsWith(subDirStr)) {
                    if(deletingAll) {
                        Vector<FileConnection> cons =
                                FileConnection.openConnections.get(node);
                        if(cons == null && cons.size() <= 0) {
                            continue;
                        }
                    }
                    return false;
                }
            }

            // Deletion needs a writable parent; the parent connection is closed either way.
            FileConnection fcParent = fc.getParentFile();
            if(fcParent != null) {
                if(!fcParent.isWriteable()) {
                    fcParent.close();
                    return false;
                }
                fcParent.close();
            }
        }
        // Output streams are checked before input streams; a stream held by any other connection
        // on the path or below it blocks deletion.
        if(areStreamsOpen(fc,pathCopy,
                FileConnection.outputStreams, false)
                || (areStreamsOpen(fc,pathCopy, FileConnection.inputStreams, true)) ) {
            return false;
        }

        return true;
    }


    /**
     * Checks if there exists open streams for the file or sub directory items
     * @param actualPath
     * @param connections
     * @return true if another connection has an open stream there
     */
    boolean areStreamsOpen(FileConnection fc, String actualPath,
            Hashtable<String, Vector<FileConnection>> connections, boolean isInput) {
        String subDirPath = actualPath.endsWith("/") ?
            actualPath : actualPath + "/";
        Enumeration<String> list = connections.keys();
        while(list.hasMoreElements()) {
            String node = new String(list.nextElement());
            if(node.equals(actualPath) || node.startsWith(subDirPath)) {
                Vector<FileConnection> FCs =
                    connections.get(node);
                for(FileConnection aFC : FCs) {
                    if(aFC.equals(fc))
                        continue;
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * close the opened input or output streams
     * @param actualPath
     */
    void closeStreamsForDeletedFilesOrDirs(String actualPath) {
        String pathCopy = new String(actualPath);
        closeStreamsHelper(pathCopy,
            FileConnection.outputStreams, false);
        closeStreamsHelper(pathCopy,
            FileConnection.inputStreams, true);
    }


    /**
     * Closes streams for a particular file
     * @param actualPath
     * @param connections
     */
    void closeStreamsHelper(String actualPath,
        Hashtable<String, Vector<FileConnection>> connections, boolean isInput) {
        // Close failures are ignored so one bad stream does not stop the rest, and the path's
        // whole entry is dropped afterwards.
        String subDirPath = actualPath.endsWith("/") ?
            actualPath : actualPath + "/";
        Enumeration<String> list = connections.keys();
        while(list.hasMoreElements()) {
            String node = new String(list.nextElement());
            if(node.equals(actualPath) || node.startsWith(subDirPath)) {
                Vector<FileConnection> FCs =
                    connections.get(node);
                for(FileConnection aFC : new Vector<FileConnection>(FCs)) {
                    try {
                        if(isInput) {
                            aFC.is.close();
                        }
                        else {
                            aFC.os.close();
                        }
                    }catch(Exception e){}
                }
                connections.remove(node);
            }
        }
    }

    /**
     * The per-path vector is created on the first connection; the same connection added twice is
     * listed twice.
     */
    void addToOpenConnections(FileConnection fc, String actualPath){
        Vector<FileConnection> connections = null;
        if(FileConnection.openConnections.containsKey(actualPath)) {
            connections =
                FileConnection.openConnections.get(actualPath);
        }
        else {
            connections = new Vector<FileConnection>();
            FileConnection.openConnections.put(actualPath, connections);
        }
        connections.addElement(fc);
    }

    /**
     * The path key is dropped with its last connection so the table keeps no empty vectors; the
     * native removal runs even if fc was not listed.
     */
    void removeFromOpenConnections(FileConnection fc, String actualPath){
        Vector<FileConnection> oc =
            FileConnection.openConnections.get(actualPath);
        if(oc != null && oc.size() > 0) {
            oc.removeElement(fc);
            if(oc.size() == 0) {
                FileConnection.openConnections.remove(actualPath);
            }
        }
        NativeMethods.removeConnection(fc);
    }

}
