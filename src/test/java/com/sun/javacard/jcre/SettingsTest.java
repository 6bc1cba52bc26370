/*
 * Checks three sources of settings. JCRuntime reads configuration properties from a file in the
 * card storage, CommandLineOptions reads numbered "card.option.N" system properties with defaults,
 * and the logger's level options are observed in a child JVM's output. Tests that change system
 * properties save the previous values and restore them in finally.
 */
package com.sun.javacard.jcre;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.javacard.Logger;
import com.sun.javacard.impl.CommandLineOptions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SettingsTest {

    private static String setProperty(String name, String value) {
        // Both System calls return the previous value, so the result is what to restore later; a
        // null value clears the property, because System.setProperty rejects null.
        return (value == null) ? System.clearProperty(name) : System.setProperty(name, value);
    }

    @Test
    void configurationPropertiesComeFromTheFileInTheCardStorage(@TempDir Path storage) throws Exception {
        String old = setProperty("card.storage", storage.toString());
        try {
            // Before the file exists the default comes back; later lookups must see the file
            // written after this call.
            assertEquals("dflt", JCRuntime.getConfigProperty("a.b", "dflt"));
            Files.write(storage.resolve("configuration.properties"), "a.b = one\nc=\n".getBytes("ISO-8859-1"));
            assertEquals("one", JCRuntime.getConfigProperty("a.b", "dflt"));
            // "c=" gives an empty string rather than the default, and the spaces around "=" in
            // "a.b = one" are trimmed by the properties format.
            assertEquals("", JCRuntime.getConfigProperty("c", "dflt"));
            assertEquals("dflt", JCRuntime.getConfigProperty("d", "dflt"));
        } finally {
            setProperty("card.storage", old);
        }
    }

    @Test
    void optionsComeFromSystemPropertiesWithDefaults() {
        String old = setProperty("card.option.0", null);
        String oldExact = setProperty("card.option.10", null);
        try {
            // With option 0 unset the port defaults to 8019, and with option 10 unset the logger
            // is not exact.
            assertEquals(8019, CommandLineOptions.getHttpPort());
            assertFalse(CommandLineOptions.isLoggerExact());
            System.setProperty("card.option.0", "8123");
            System.setProperty("card.option.10", "1");
            assertEquals(8123, CommandLineOptions.getHttpPort());
            assertTrue(CommandLineOptions.isLoggerExact());
            System.setProperty("card.option.0", "http");
            // A non-numeric port value is refused with IllegalArgumentException.
            assertThrows(IllegalArgumentException.class, () -> CommandLineOptions.getHttpPort());
        } finally {
            setProperty("card.option.0", old);
            setProperty("card.option.10", oldExact);
        }
    }

    /** Logs one message at each of the error, warn and info levels. */
    public static class LogEachLevel {
        public static void main(String[] args) {
            Logger.error("e");
            Logger.warn("w");
            Logger.info("i");
        }
    }

    /**
     * Launches LogEachLevel in a new JVM and returns what it printed. The options go before "-cp",
     * so they act as JVM options such as -D system properties. The array holds java, the options,
     * "-cp", the class path and the class name, hence length plus four. stderr is merged into the
     * captured output, the process must end within 30 seconds, and CRs are dropped so line ends
     * compare on any platform.
     */
    private static String logWith(String... options) throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        String[] command = new String[options.length + 4];
        command[0] = java;
        System.arraycopy(options, 0, command, 1, options.length);
        command[options.length + 1] = "-cp";
        command[options.length + 2] = System.getProperty("java.class.path");
        command[options.length + 3] = LogEachLevel.class.getName();
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        InputStream in = process.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        assertTrue(process.waitFor(30, TimeUnit.SECONDS));
        return out.toString("ISO-8859-1").replace("\r", "");
    }

    @Test
    void theLoggerHonoursTheLevelOption() throws Exception {
        // With option 9 set to 3, error and warn print; adding option 10 leaves warn alone; with
        // no options all three levels print.
        assertEquals("  [error] : e\n   [warn] : w\n", logWith("-Dcard.option.9=3"));
        assertEquals("   [warn] : w\n", logWith("-Dcard.option.9=3", "-Dcard.option.10=1"));
        assertEquals("  [error] : e\n   [warn] : w\n   [info] : i\n", logWith());
    }
}
