/*
 * Builds ApplicationModule instances from applet and Java Card descriptor files written under a
 * temporary card storage directory, and checks what they expose. A third test drives the
 * descriptor attribute reader Util directly. The class setup points the card.storage system
 * property at the temporary directory and then instantiates JCSystemAccessor. Afterwards the
 * previous value is put back, so later tests in the same JVM see the original setting.
 */
package com.sun.javacard.cm.impl;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.javacard.cm.impl.jcrd.FormatErrorException;
import com.sun.javacard.cm.impl.jcrd.JCRuntimeDesc;
import com.sun.javacard.cm.impl.jcrd.ModuleInfo;
import com.sun.javacard.cm.impl.jcrd.Util;
import com.sun.javacard.file.FileConnection;
import com.sun.javacard.util.JCSystemAccessor;

import java.io.BufferedReader;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ApplicationModuleTest {

    @TempDir
    static Path storage;

    private static String oldStorage;

    private static ModuleInfo moduleInfo;

    @BeforeAll
    static void useTemporaryStorage() throws Exception {
        // setProperty returns the previous value, or null if the property was unset, and
        // restoreStorage uses that to choose between clearing and resetting it.
        oldStorage = System.setProperty("card.storage", storage.toString());
        JCSystemAccessor.instantiateJCSystemAccessor();
        // The parsed runtime descriptor marks a.Hidden as unexposed, and every module built below
        // shares it.
        moduleInfo = new JCRuntimeDesc(new BufferedReader(new StringReader(
                "Runtime-Descriptor-Version: 3.0\nApplication-Type: extended-applet\n"
                + "Unexposed-Shareable-Interface: a.Hidden\n"))).getModule("");
    }

    @AfterAll
    static void restoreStorage() {
        if (oldStorage == null) {
            System.clearProperty("card.storage");
        } else {
            System.setProperty("card.storage", oldStorage);
        }
    }

    private static ApplicationModule module(String name, String appletApp) throws Exception {
        Path inf = storage.resolve("eeprom").resolve(name).resolve("APPLET-INF");
        Files.createDirectories(inf);
        // appletApp is spliced in before the applet element, so a test can inject extra elements.
        Files.write(inf.resolve("applet.xml"), ("<applet-app version=\"3.0\">" + appletApp
                + "<applet><applet-class>a.App</applet-class><applet-AID>//aid/A000000062/01</applet-AID>"
                + "</applet></applet-app>").getBytes());
        // Two shareable interfaces are declared, and the runtime descriptor hides a.Hidden, which
        // leaves only a.Shown exposed.
        Files.write(inf.resolve("javacard.xml"), ("<javacard-app version=\"3.0\"><shareable-interface-classes>"
                + "<class name=\"a.Shown\"/><class name=\"a.Hidden\"/></shareable-interface-classes>"
                + "</javacard-app>").getBytes());
        return new ApplicationModule(new FileConnection("/eeprom/" + name), moduleInfo, (byte) 11);
    }

    @Test
    void anAppletModuleReadsItsDescriptorsAndExposesOnlyTheSharedInterfacesLeftExposed()
            throws Exception {
        ApplicationModule am = module("m1", "");
        assertEquals(Arrays.asList("a.App"), am.getAppletAppDesc().getAppletClasses());
        assertEquals(Arrays.asList("a.Shown"), am.getExposedSIList());
        // There is no classes directory yet, so the class path is null; after the directory is
        // created, a new module reports it.
        assertNull(am.getAppClassPath());
        assertNull(am.getWebAppDesc());

        Files.createDirectories(storage.resolve("eeprom/m1/APPLET-INF/classes"));
        assertEquals("/eeprom/m1/APPLET-INF/classes", module("m1", "").getAppClassPath());
    }

    @Test
    void anAppletDescriptorWithAnUnknownElementIsAFormatError() {
        // The unknown icon element fails construction, and the exception's message names it.
        FormatErrorException e = assertThrows(FormatErrorException.class, () -> module("m2", "<icon/>"));
        assertTrue(e.getMessage().contains("icon"));
    }

    @Test
    void aCommentOpeningASectionIsSkippedAndTheSectionsAttributesAreRead() throws Exception {
        // The blank line ends the first section, which holds A, and the second section opens with
        // a "# b" comment line.
        BufferedReader br = new BufferedReader(new StringReader("A: 1\n\n# b\nB: 2\nC: 3\n"));
        StringBuffer name = new StringBuffer();
        StringBuffer value = new StringBuffer();
        StringBuffer lastLine = new StringBuffer();
        // startNewFile resets the reader before the first section, and startReadNewSection is
        // called between sections; the second readAttribute then skips the comment and fills name
        // and value with B.
        Util.startNewFile();
        Util.readAttribute(br, name, value, lastLine);
        Util.startReadNewSection();
        Util.readAttribute(br, name, value, lastLine);
        assertEquals("B: 2", name + ": " + value);
    }
}
