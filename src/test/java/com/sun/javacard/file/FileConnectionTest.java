package com.sun.javacard.file;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.cldc.io.ConnectionBaseInterface;
import com.sun.javacard.cm.impl.ApplicationImpl;
import com.sun.javacard.impl.NativeMethods;
import com.sun.javacard.jcre.Card;
import com.sun.javacard.spi.cardmgmt.Application;
import com.sun.javacard.util.JCSystemAccessor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Vector;

import javax.microedition.io.Connector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileConnectionTest {

    @TempDir
    static Path storage;

    private static String oldStorage;

    @BeforeAll
    static void useTemporaryStorage() {
        oldStorage = System.setProperty("card.storage", storage.toString());
        JCSystemAccessor.instantiateJCSystemAccessor();
    }

    @AfterAll
    static void restoreStorage() {
        if (oldStorage == null) {
            System.clearProperty("card.storage");
        } else {
            System.setProperty("card.storage", oldStorage);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0) {
            out.write(c);
        }
        in.close();
        return out.toString("ISO-8859-1");
    }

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
        assertEquals(-1, dir.getLength());

        FileConnection file = new FileConnection(dir, "a.txt");
        assertTrue(file.createNewFile());
        assertFalse(file.createNewFile());
        long before = System.currentTimeMillis() - 2000;
        write(file.openOutputStream(), "hello");
        assertEquals(5, file.getLength());
        assertTrue(file.getLastModified() >= before);
        write(new FileConnection("/eeprom/job/dir/a.txt").openOutputStream(true), " world");

        FileConnection reader = new FileConnection("/eeprom/job/dir/a.txt");
        InputStream in = reader.openInputStream();
        assertEquals(11, in.available());
        // Another connection cannot delete a file while a stream is open on it.
        FileConnection other = new FileConnection("/eeprom/job/dir/a.txt");
        assertFalse(other.delete());
        assertEquals("hello world", read(in));
        assertEquals("hello world",
                new String(Files.readAllBytes(storage.resolve("eeprom/job/dir/a.txt")), "ISO-8859-1"));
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
        assertFalse(dir.deleteAll());
        assertTrue(locked.setWritable(true));
        assertTrue(dir.deleteAll());
        assertFalse(dir.exists());
        file.close();
        assertThrows(IOException.class, () -> file.exists());
    }

    @Test
    void pathsJoinWithOneSeparatorAndNameTheLastPart() {
        assertEquals("/a/b", new FileConnection("/a/", "b").getAbsolutePath());
        assertEquals("/a/b", new FileConnection("/a", "b").getAbsolutePath());
        assertEquals("/eeprom/tmp/x", new FileConnection((String) null, "x").getAbsolutePath());
        FileConnection app = new FileConnection("///app/x/y", false, 3);
        assertEquals("y", app.getName());
        assertEquals("/app/x/y", app.getPath());
        assertEquals("file:///app/x/y", app.getURL());
        assertEquals("/app/x", app.getParent());
        assertEquals("/", new FileConnection("/", false, 3).getName());
    }

    @SuppressWarnings("unchecked")
    private static ApplicationImpl addApplication(String appURI, int appId) throws Exception {
        Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
        Field theUnsafe = unsafeClass.getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        ApplicationImpl app = (ApplicationImpl) unsafeClass.getMethod("allocateInstance", Class.class)
                .invoke(theUnsafe.get(null), ApplicationImpl.class);
        Field uri = Application.class.getDeclaredField("appURI");
        uri.setAccessible(true);
        uri.set(app, appURI);
        app.setApplicationID(appId);
        Field apps = ApplicationImpl.class.getDeclaredField("createdApps");
        apps.setAccessible(true);
        ((Vector<Application>) apps.get(null)).addElement(app);
        return app;
    }

    @SuppressWarnings("unchecked")
    private static void removeApplication(ApplicationImpl app) throws Exception {
        Field apps = ApplicationImpl.class.getDeclaredField("createdApps");
        apps.setAccessible(true);
        ((Vector<Application>) apps.get(null)).removeElement(app);
    }

    @Test
    void anApplicationOpensItsFilesThroughTheConnector() throws Exception {
        // Permission checks pass only while the card is not initialized.
        Assumptions.assumeFalse(Card.isInitialized());
        assertTrue(new FileConnection("/eeprom/apps/fc").mkdirs());
        FileConnection.addToMap("///fcapp", "/eeprom/apps/fc");
        ApplicationImpl app = addApplication("///fcapp", 77);
        NativeMethods.switchContext(9, 77);
        try {
            lorvozo.io.FileConnection file =
                    (lorvozo.io.FileConnection) Connector.open("file:///fcapp/a.txt");
            assertTrue(file.createNewFile());
            write(file.openOutputStream(), "data");
            assertTrue(new File(storage.toFile(), "eeprom/apps/fc/a.txt").isFile());
            assertTrue(file.renameTo("sub/b.txt"));
            assertEquals("/fcapp/sub/b.txt", file.getPath());
            assertEquals(4, file.getLength());
            assertTrue(new File(storage.toFile(), "eeprom/apps/fc/sub/b.txt").isFile());

            // The handler the connector opened is in the application's table until it is closed.
            Object handler = NativeMethods.getConnection(77);
            assertTrue(handler instanceof com.sun.midp.io.j2me.file.Protocol);
            ((ConnectionBaseInterface) handler).close();
            assertNull(NativeMethods.getConnection(77));

            lorvozo.io.FileConnection readOnly =
                    (lorvozo.io.FileConnection) Connector.open("file:///fcapp/sub/b.txt", Connector.READ);
            assertThrows(IOException.class, () -> readOnly.openOutputStream());
            assertEquals("data", read(readOnly.openInputStream()));
            lorvozo.io.FileConnection writeOnly =
                    (lorvozo.io.FileConnection) Connector.open("file:///fcapp/sub/b.txt", Connector.WRITE);
            assertThrows(IOException.class, () -> writeOnly.openInputStream());

            assertThrows(SecurityException.class, () -> Connector.open("file:///other/a.txt"));
            assertThrows(SecurityException.class,
                    () -> Connector.open("file:///fcapp/docroot/WEB-INF/classes/A.class"));
            assertThrows(SecurityException.class, () -> Connector.open("file:///fcapp/docroot/META-INF"));
            // An application cannot delete a file that another of its connections has open.
            assertFalse(readOnly.delete());
            writeOnly.close();
            assertTrue(readOnly.delete());
            assertFalse(file.exists());
        } finally {
            NativeMethods.switchContext(0, 0);
            removeApplication(app);
            FileConnection.deleteFromMap("///fcapp");
        }
    }
}
