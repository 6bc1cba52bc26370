/*
 * Drives two instances of one test applet with APDUs over a port from TestCard.freePort and reads
 * each answer as hex, with the status word last. Setup lays two ROM bundles, starts the card,
 * installs one instance per bundle with different permissions, and selects the first instance. All
 * tests share that card, reader and selection. A test that selects the second instance therefore
 * selects the first again before it ends. Files are checked directly under storage, while tasks
 * and connections are checked through the runtime's accessors.
 */
package lorvozo.facilities;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.javacard.cm.impl.ApplicationBundleImpl;
import com.sun.javacard.cm.impl.ApplicationImpl;
import com.sun.javacard.impl.NativeMethods;
import com.sun.javacard.jcre.TaskRegistryAccessor;
import com.sun.javacard.jcre.TaskWrapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Enumeration;

import lorvozo.framework.JCRuntimePermission;
import lorvozo.io.ConnectorPermission;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import testdata.TestCard;

/**
 * The registries and the file system as an application calls them: a card whose ROM holds the
 * facilities test applet, with an instance selected over T=1 that makes the calls in its own
 * context.
 */
@Timeout(60)
class FacilitiesAppletTest {

    /**
     * APP appends the instance byte 01 to this bundle AID.
     */
    private static final String AID = "//aid/A000000062/0301";

    private static final String APP = AID + "01";

    /**
     * An ISO 7816 SELECT by AID (CLA 00, INS A4, P1 04, Lc 08) carrying the eight bytes A0 00 00
     * 00 62 03 01 01 of APP.
     */
    private static final String SELECT = "00 A4 04 00 08 A0 00 00 00 62 03 01 01";

    private static final String OTHER_AID = "//aid/A000000062/0302";

    private static final String SELECT_OTHER = "00 A4 04 00 08 A0 00 00 00 62 03 02 01";

    private static Path storage;

    /**
     * The instance id of APP, used to reach its connection table.
     */
    private static int appId;

    private static TestCard.T1Reader reader;

    @BeforeAll
    static void startCardAndSelectTheApplet() throws Exception {
        storage = TestCard.storage();
        TestCard.layRomBundle(storage, "facilities", 1, AID, "FacilitiesApplet", "Credentials");
        // Both bundles hold the same applet classes. Only the second bundle gets the manifest
        // lines below, which map its client role "notified" to the credential "pair".
        TestCard.layRomBundle(storage, "other", 2, OTHER_AID, "FacilitiesApplet", "Credentials");
        Files.write(storage.resolve("rom/other/META-INF/MANIFEST.MF"),
                "On-Card-Client-Role-List: notified\nnotified-Mapped-To-Auth-Credential: pair\n".getBytes(),
                StandardOpenOption.APPEND);
        int port = TestCard.freePort();
        TestCard.start(storage, port, 1, 0);
        // The first instance may read and write files only under its own namespace. The second
        // instance gets credentialManager.set.
        appId = ((ApplicationImpl) TestCard.install(ApplicationBundleImpl.getBundleForFwId(1), AID, APP,
                new ConnectorPermission("file:" + APP + "/*", "read,write"))).getApplicationId();
        TestCard.install(ApplicationBundleImpl.getBundleForFwId(2), OTHER_AID, OTHER_AID + "01",
                new JCRuntimePermission("credentialManager.set"));
        reader = new TestCard.T1Reader(port);
        assertEquals("90 00", command(SELECT));
    }

    private static String ascii(String s) {
        // The byte count is s.length(), so this suits only strings of one-byte characters.
        return TestCard.hex(s.getBytes(), 0, s.length());
    }

    private static String command(String apdu) throws Exception {
        return reader.command(apdu);
    }

    @Test
    void theApplicationRegistersLooksUpListsAndUnregistersAService() throws Exception {
        // With P1 01 the command is refused with 69 82, the ISO security-status word. With P1 00
        // it succeeds. After that, 80 11 and 80 12 answer 01 until 80 13, and then both answer 00.
        assertEquals("69 82", command("80 10 01 00"));
        assertEquals("90 00", command("80 10 00 00"));
        assertEquals("01 90 00", command("80 11 00 00"));
        assertEquals("01 90 00", command("80 12 00 00"));
        assertEquals("90 00", command("80 13 00 00"));
        assertEquals("00 90 00", command("80 11 00 00"));
        assertEquals("00 90 00", command("80 12 00 00"));
    }

    @Test
    void anotherContextNeitherRegistersTheFactoryNorRemovesTheEntry() throws Exception {
        // The entry is made from the first instance. From the second instance, 80 13 and 80 14 are
        // both refused. Only after the first instance is selected again does 80 13 succeed.
        assertEquals("90 00", command("80 10 02 00"));
        assertEquals("90 00", command(SELECT_OTHER));
        assertEquals("69 82", command("80 13 02 00"));
        assertEquals("69 82", command("80 14 00 00"));
        assertEquals("90 00", command(SELECT));
        assertEquals("90 00", command("80 13 02 00"));
    }

    @Test
    void aListenerIsNotifiedInItsOwnersContextUntilUnregistered() throws Exception {
        assertEquals("90 00", command("80 20 00 00"));
        assertEquals("90 00", command("80 21 00 00"));
        // After the three leading bytes comes the ASCII of the receiving URI, the event URI and
        // the data, separated by spaces.
        assertEquals("01 01 01 " + ascii(APP + " event:" + APP + "/ping data") + " 90 00", command("80 23 00 00"));
        // the runtime notifies the creation of a second instance, installed on the basic channel
        ApplicationBundleImpl.getBundleForFwId(1).newApplication("", AID, AID + "02", null, null);
        // The first instance is selected again before its notifications are read.
        assertEquals("90 00", command(SELECT));
        assertEquals("02 01 01 " + ascii(AID + "02 " + Event.EVENT_STANDARD_APP_CREATED_URI + " null") + " 90 00",
                command("80 23 00 00"));
        assertEquals("90 00", command("80 22 00 00"));
        assertEquals("90 00", command("80 21 00 00"));
        // Only the leading 02 is checked after 80 22 and 80 21.
        assertTrue(command("80 23 00 00").startsWith("02 "));
    }

    @Test
    void aListenerIsInTheCredentialRoleOnlyWhenItsRSAKeyPairMatches() throws Exception {
        assertEquals("90 00", command(SELECT_OTHER));
        assertEquals("90 00", command("80 20 00 00"));
        // 80 24 with P1 01 or P1 00 turns the leading byte of 80 23's answer to 00 or 01. This
        // relies on the credential mapping added to the second bundle's manifest in setup.
        assertEquals("90 00", command("80 24 01 00"));
        assertTrue(command("80 23 00 00").startsWith("00 "));
        assertEquals("90 00", command("80 24 00 00"));
        assertTrue(command("80 23 00 00").startsWith("01 "));
        assertEquals("90 00", command("80 22 00 00"));
        assertEquals("90 00", command(SELECT));
    }

    @Test
    void aRestartableTaskRunsAgainInItsOwnersContext() throws Exception {
        assertEquals("90 00", command("80 30 00 00"));
        assertEquals("01 90 00", command("80 31 00 00"));
        // the restart path of Card.reset
        TaskRegistryAccessor accessor = TaskRegistryAccessor.getTaskRegistryAccessor();
        for (Enumeration<Runnable> e = accessor.list(); e.hasMoreElements();) {
            accessor.runIt(e.nextElement());
        }
        // The task runs on its own thread, so the test polls up to 100 times, 100 ms apart, while
        // the answer still starts with 00.
        for (int i = 0; i < 100 && command("80 33 00 00").startsWith("00"); i++) {
            Thread.sleep(100);
        }
        assertEquals("01 01 01 90 00", command("80 33 00 00"));
        // the run that ended in an exception left the running tasks, so the task starts again
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof TaskWrapper) {
                // Waits up to 10 s for each task thread, so the earlier run has ended before 80
                // 34.
                thread.join(10000);
            }
        }
        assertEquals("90 00", command("80 34 00 00"));
        // The same poll, now waiting for the leading byte to move past 01.
        for (int i = 0; i < 100 && command("80 33 00 00").startsWith("01"); i++) {
            Thread.sleep(100);
        }
        assertEquals("02 01 01 90 00", command("80 33 00 00"));
        assertEquals("90 00", command("80 32 00 00"));
        assertEquals("00 90 00", command("80 31 00 00"));
        // After 80 32 the task registry lists nothing.
        assertFalse(accessor.list().hasMoreElements());
    }

    private static String open(String url, int mode, int connection) throws Exception {
        // Sends CLA 80, INS 40, the mode as P1, the connection slot as P2, the URL length as Lc
        // and the URL's ASCII as data. For example, the 34-character a.txt URL with mode 3 in slot
        // 0 sends "80 40 03 00 22 ...". URLs must stay under 256 characters to fit in Lc.
        return command(String.format("80 40 %02X %02X %02X ", mode, connection, url.length()) + ascii(url));
    }

    @Test
    void theApplicationOpensFilesInItsNamespaceThroughTheConnector() throws Exception {
        String url = "file:" + APP + "/a.txt";
        // Two URLs are refused with 69 82: one outside the instance's namespace, and
        // docroot/META-INF inside it.
        assertEquals("69 82", open("file:///other/a.txt", 3, 0));
        assertEquals("69 82", open("file:" + APP + "/docroot/META-INF", 3, 0));
        assertEquals("90 00", open(url, 3, 0));
        assertEquals("01 90 00", command("80 41 00 00"));
        assertEquals("90 00", command("80 42 00 00 02 68 69"));
        // The instance's files are stored in the _i1 folder of its bundle under storage.
        Path file = storage.resolve("rom/facilities/_i1/a.txt");
        assertTrue(Files.isRegularFile(file));
        // the connector's handler is in the application's connection table
        assertTrue(NativeMethods.getConnection(appId) instanceof com.sun.midp.io.j2me.file.Protocol);
        assertEquals("90 00", command("80 45 00 00"));

        assertEquals("90 00", open(url, 1, 0));
        // In the connection opened with mode 1, the write is refused with 6F 01, yet the two bytes
        // written earlier read back.
        assertEquals("6F 01", command("80 42 00 00 01 00"));
        assertEquals("68 69 90 00", command("80 43 00 00"));
        assertEquals("90 00", open(url, 2, 1));
        // Slot 1, opened with mode 2, refuses the read.
        assertEquals("6F 01", command("80 43 00 01"));
        // a file another connection of the application has open is not deleted
        assertEquals("00 90 00", command("80 44 00 00"));
        // After 80 45 00 01, the same delete answers 01 and the file is gone.
        assertEquals("90 00", command("80 45 00 01"));
        assertEquals("01 90 00", command("80 44 00 00"));
        assertFalse(Files.exists(file));
    }

    @Test
    void theApplicationListsAndDeletesItsFoldersUnderItsOwnChecks() throws Exception {
        Path folder = storage.resolve("rom/facilities/_i1");
        // These folders and the file are made straight on disk, not through the applet.
        Files.createDirectories(folder.resolve("docroot/WEB-INF/lib"));
        Files.createDirectories(folder.resolve("d"));
        Files.write(folder.resolve("d/f"), new byte[1]);
        // the listed WEB-INF still hides its lib folder
        assertEquals("90 00", open("file:" + APP + "/docroot", 3, 1));
        // Two successive 80 46 calls on slot 1 answer 01 and then 00.
        assertEquals("01 90 00", command("80 46 00 01"));
        assertEquals("00 90 00", command("80 46 00 01"));
        assertEquals("90 00", command("80 45 00 01"));
        // once its file is deleted, the folder can be deleted
        assertEquals("90 00", open("file:" + APP + "/d/f", 3, 0));
        // Deleting d/f answers 01, and only after that does deleting d succeed.
        assertEquals("01 90 00", command("80 44 00 00"));
        assertEquals("90 00", command("80 45 00 00"));
        assertEquals("90 00", open("file:" + APP + "/d", 3, 0));
        assertEquals("01 90 00", command("80 44 00 00"));
        assertEquals("90 00", command("80 45 00 00"));
        assertFalse(Files.exists(folder.resolve("d")));
    }
}
