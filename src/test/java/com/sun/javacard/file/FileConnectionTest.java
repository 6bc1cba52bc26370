/*
 * Exercises FileConnection against a JUnit temporary directory used as card storage. Paths under
 * "/eeprom" land in files below that directory, as the test checks by reading
 * "eeprom/job/dir/a.txt" straight from disk. Before any connection is made, the "card.storage"
 * system property is set and then JCSystemAccessor is instantiated. The tests cover creating,
 * writing, appending, listing and deleting files, the one-stream-per-connection rule, read-only
 * files blocking recursive deletion, and how paths and names are formed.
 */
package com.sun.javacard.file;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.javacard.util.JCSystemAccessor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileConnectionTest {

    @TempDir
    static Path storage;

    @BeforeAll
    static void useTemporaryStorage() {
        System.setProperty("card.storage", storage.toString());
        JCSystemAccessor.instantiateJCSystemAccessor();
    }

    /**
     * Reads one byte at a time until read returns -1, then closes the stream; ISO-8859-1 maps each
     * byte to one char, so the string length equals the byte count.
     */
    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0) {
            out.write(c);
        }
        in.close();
        return out.toString("ISO-8859-1");
    }

    /**
     * Closes right after writing, so each call leaves a complete file and the stream no longer
     * pins it.
     */
    private static void write(OutputStream out, String text) throws IOException {
        out.write(text.getBytes("ISO-8859-1"));
        out.close();
    }

    @Test
    void filesUnderEepromAreCreatedWrittenAppendedListedAndDeleted() throws Exception {
        FileConnection dir = new FileConnection("/eeprom/job/dir");
        assertTrue(dir.mkdirs());
        assertTrue(dir.exists());
        assertTrue(dir.isDirectory());
        // A directory reports length -1 rather than a byte count.
        assertEquals(-1, dir.getLength());

        FileConnection file = new FileConnection(dir, "a.txt");
        assertTrue(file.createNewFile());
        assertFalse(file.createNewFile());
        // Two seconds of slack let a modification time that the file system rounds down still
        // pass.
        long before = System.currentTimeMillis() - 2000;
        write(file.openOutputStream(), "hello");
        assertEquals(5, file.getLength());
        assertTrue(file.getLastModified() >= before);
        // openOutputStream(true) appends through a second connection: 5 bytes of "hello" plus 6 of
        // " world" give the 11 checked below.
        write(new FileConnection("/eeprom/job/dir/a.txt").openOutputStream(true), " world");

        FileConnection reader = new FileConnection("/eeprom/job/dir/a.txt");
        InputStream in = reader.openInputStream();
        assertEquals(11, in.available());
        // Another connection cannot delete a file while a stream is open on it.
        FileConnection other = new FileConnection("/eeprom/job/dir/a.txt");
        assertFalse(other.delete());
        // read consumes to the end and closes the stream, which is what lets the same other
        // connection delete the file afterwards.
        assertEquals("hello world", read(in));
        assertEquals("hello world",
                new String(Files.readAllBytes(storage.resolve("eeprom/job/dir/a.txt")), "ISO-8859-1"));
        // list yields names relative to the directory, not full paths.
        assertEquals(Collections.singletonList("a.txt"), Collections.list(dir.list()));

        assertTrue(other.delete());
        assertFalse(other.exists());
        assertFalse(new File(storage.toFile(), "eeprom/job/dir/a.txt").exists());
    }

    @Test
    void streamAndDeletionRulesHold() throws Exception {
        FileConnection file = new FileConnection("/eeprom/rules/f");
        assertTrue(file.createNewFile());
        write(file.openOutputStream(), "x");
        // One output stream a connection, even after it is closed.
        assertThrows(IOException.class, () -> file.openOutputStream());
        InputStream in = file.openInputStream();
        assertThrows(IOException.class, () -> file.openInputStream());
        // The connection holding the stream may delete the file; the stream is closed with it.
        assertTrue(file.deleteAll());
        assertThrows(IOException.class, () -> in.read());

        FileConnection dir = new FileConnection("/eeprom/rules/d");
        assertTrue(dir.mkdirs());
        FileConnection locked = new FileConnection(dir, "locked");
        assertTrue(locked.createNewFile());
        assertTrue(locked.setReadOnly());
        assertFalse(locked.canWrite());
        // Recursive deletion fails while a child is read-only; making it writable again lets the
        // whole directory go.
        assertFalse(dir.deleteAll());
        assertTrue(locked.setWritable(true));
        assertTrue(dir.deleteAll());
        assertFalse(dir.exists());
        file.close();
        // After close, even a query such as exists throws IOException.
        assertThrows(IOException.class, () -> file.exists());
    }

    @Test
    void pathsJoinWithOneSeparatorAndNameTheLastPart() {
        // Whether or not the parent ends in "/", the two parts join with exactly one separator.
        assertEquals("/a/b", new FileConnection("/a/", "b").getAbsolutePath());
        assertEquals("/a/b", new FileConnection("/a", "b").getAbsolutePath());
        // A null parent puts the file under "/eeprom/tmp".
        assertEquals("/eeprom/tmp/x", new FileConnection((String) null, "x").getAbsolutePath());
        FileConnection app = new FileConnection("///app/x/y", false, 3);
        assertEquals("y", app.getName());
        assertEquals("/app/x/y", app.getPath());
        assertEquals("file:///app/x/y", app.getURL());
        assertEquals("/app/x", app.getParent());
        // The root names itself "/", and it is also the parent of "/eeprom".
        assertEquals("/", new FileConnection("/", false, 3).getName());
        assertEquals("/", new FileConnection("/eeprom", false, 3).getParentFile().getName());
    }
}
