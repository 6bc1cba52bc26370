/*
 * Starts one card from ROM bundles laid out in temporary storage: a library applet, an echo applet
 * and a card manager. It drives the card as a host would. HTTP requests to /cardmanager/ create
 * and delete instances, T=1 readers on the same port select them, and the card management API
 * loads a library and a bundle directly. All tests share the started card, so an instance one test
 * creates is still there for the others unless it is deleted.
 */
package com.sun.javacard.cm.impl;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.javacard.spi.cardmgmt.ApplicationGroup;
import com.sun.javacard.spi.cardmgmt.DeploymentUnitLoader;
import com.sun.javacard.spi.cardmgmt.Library;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import testdata.TestCard;

/**
 * Card management as the card manager does it: a card whose ROM holds the test card manager and
 * a bundle of an applet that uses an extension library.
 */
@Timeout(60)
class CardManagementTest {

    private static final String AID = "//aid/A000000062/0401";

    private static final String ECHO_AID = "//aid/A000000062/0101";

    private static int port;

    @BeforeAll
    static void startCardWithACardManager() throws Exception {
        Path storage = TestCard.storage();
        // The number given with each bundle is the one the library test passes to getBundleForFwId
        // to reach the lib bundle.
        TestCard.layRomBundle(storage, "lib", 1, AID, "LibraryApplet");
        TestCard.layRomBundle(storage, "echo", 2, ECHO_AID, "EchoApplet", "Reply");
        TestCard.layCardManager(storage, "cm", 3, "CardManager");
        port = TestCard.freePort();
        TestCard.start(storage, port, 1, 0);
    }

    /** Sends a request to the card manager as a trusted client, a browser on the card's host. */
    private static String cardManager(String method, String query) throws Exception {
        // Any status other than 200 fails the assertion with the full response as its message; on
        // success, the body after the blank line ending the headers is returned.
        String response = TestCard.http(new Socket("localhost", TestCard.httpPort()), method, "/cardmanager/?" + query,
                "", "");
        assertTrue(response.startsWith("HTTP/1.1 200 "), response);
        return response.substring(response.indexOf("\r\n\r\n") + 4);
    }

    @Test
    void theCardManagerCreatesAndDeletesAnInstanceOfARomBundleInItsOwnContext() throws Exception {
        // The instance URI is the bundle AID with "01" appended, and its hex digits match the
        // SELECT data A0 00 00 00 62 01 01 01 used below.
        String uri = ECHO_AID + "01";
        // The values are URL-encoded because the AIDs contain slashes.
        String query = "bundle=echo&aid=" + URLEncoder.encode(ECHO_AID, "UTF-8") + "&uri=" + URLEncoder.encode(uri, "UTF-8");
        assertEquals(uri, cardManager("POST", query));
        TestCard.T1Reader reader = new TestCard.T1Reader(port);
        assertEquals("90 00", reader.command("00 A4 04 00 08 A0 00 00 00 62 01 01 01"));
        reader.powerDown();

        // the next reader is served once the power-down has deselected the instance
        reader = new TestCard.T1Reader(port);
        // DELETE answers "true", and afterwards a SELECT of that AID on the reader opened before
        // the delete gets 6A 82.
        assertEquals("true", cardManager("DELETE", query));
        assertEquals("6A 82", reader.command("00 A4 04 00 08 A0 00 00 00 62 01 01 01"));
        reader.powerDown();
    }

    @Test
    void aLibraryLoadedThroughTheCardManagementApiIsKeptOnceAnAppletHasCalledIt() throws Exception {
        Library library = (Library) DeploymentUnitLoader.getDeploymentUnitLoader().load(Library.TYPE_EXTENSION_LIB,
                new ByteArrayInputStream(TestCard.library("testdata.lib.Increment")));
        TestCard.install(ApplicationBundleImpl.getBundleForFwId(1), AID, AID + "01");
        TestCard.T1Reader reader = new TestCard.T1Reader(port);
        assertEquals("90 00", reader.command("00 A4 04 00 08 A0 00 00 00 62 04 01 01"));
        // The applet answers 08 to P1 07, the result of its call into the loaded library.
        assertEquals("08 90 00", reader.command("80 10 07 00 01"));
        reader.powerDown();
        // unload(false) returns false once an applet has called the library.
        assertFalse(library.unload(false));
    }

    @Test
    void aBundleWithAFileThatCannotBeWrittenIsNotLoaded() throws Exception {
        // The entries x and x/y cannot both be written, since x would have to be both a file and a
        // directory, so loading throws IOException.
        byte[] jar = TestCard.webBundle("/clash", "", "<web-app version=\"2.4\"/>", new String[0], "x", "1", "x/y", "2");
        assertThrows(IOException.class, () -> DeploymentUnitLoader.getDeploymentUnitLoader().load(ApplicationGroup.TYPE_WEB,
                new ByteArrayInputStream(jar)));
    }
}
