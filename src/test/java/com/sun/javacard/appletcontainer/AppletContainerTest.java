package com.sun.javacard.appletcontainer;

import static org.junit.jupiter.api.Assertions.*;
import static testdata.TestCard.bytes;
import static testdata.TestCard.hex;

import com.sun.javacard.apduio.CadT1;
import com.sun.javacard.cm.impl.ApplicationBundleImpl;
import com.sun.javacard.cm.impl.DeploymentUnitLoaderImpl;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import testdata.TestCard;

/**
 * Starts a card whose ROM holds a bundle of the test applet and loads a second one from a JAR,
 * installs an instance of each, and talks to them over the contacted interface (T=0) and the
 * contactless one (T=1).
 */
@Timeout(60)
class AppletContainerTest {

    private static final String SELECT_ROMIZED = "00 A4 04 00 08 A0 00 00 00 62 01 01 01";

    private static int contactedPort;

    private static int contactlessPort;

    @BeforeAll
    static void startCardWithTwoEchoApplets() throws Exception {
        Path storage = TestCard.storage();
        byte[] jar = TestCard.layRomBundle(storage, "echo", 1, "//aid/A000000062/0101", "EchoApplet", "Reply");
        contactedPort = TestCard.freePort();
        contactlessPort = TestCard.freePort();
        TestCard.start(storage, contactedPort, 0, contactlessPort);

        TestCard.install(ApplicationBundleImpl.getBundleForFwId(1), "//aid/A000000062/0101", "//aid/A000000062/010101");
        ApplicationBundleImpl loaded = (ApplicationBundleImpl) DeploymentUnitLoaderImpl
                .getDeploymentUnitLoaderImpl().load((byte) 11, new ByteArrayInputStream(jar));
        assertEquals(2, loaded.getFirewallId());
        TestCard.install(loaded, "//aid/A000000062/0101", "//aid/A000000062/020202");
    }

    /**
     * A T=0 reader: TLP224 messages as hex characters ending with ETX.
     */
    private static class T0Reader {

        private final Socket socket;

        T0Reader(int port) throws IOException {
            socket = new Socket("localhost", port);
            socket.setSoTimeout(20000);
            send("6E 00 00 00");
            receive();
        }

        private void send(String payload) throws IOException {
            byte[] p = bytes(payload);
            byte[] m = new byte[p.length + 3];
            m[0] = 0x60;
            m[1] = (byte) p.length;
            System.arraycopy(p, 0, m, 2, p.length);
            for (int i = 0; i < m.length - 1; i++) {
                m[m.length - 1] ^= m[i];
            }
            socket.getOutputStream().write((hex(m, 0, m.length).replace(" ", "") + "\u0003").getBytes());
        }

        private byte[] receive() throws IOException {
            StringBuilder sb = new StringBuilder();
            for (int c = socket.getInputStream().read(); c != 3; c = socket.getInputStream().read()) {
                if (c == -1) {
                    throw new EOFException();
                }
                sb.append((char) c);
            }
            byte[] b = new byte[sb.length() / 2];
            for (int i = 0; i < b.length; i++) {
                b[i] = (byte) Integer.parseInt(sb.substring(2 * i, 2 * i + 2), 16);
            }
            return b;
        }

        /** Sends a TPDU (0xDA with data, 0xDB without) and returns the response data and status. */
        String command(String tpdu) throws IOException {
            send(tpdu);
            byte[] r = receive();
            return hex(r, 3, r.length - 4);
        }

        void powerDown() throws IOException {
            send("4D");
            receive();
            socket.close();
        }
    }

    @Test
    void aT0ReaderSelectsTheRomizedAppletWhichKeepsItsStateAcrossSessions() throws Exception {
        T0Reader reader = new T0Reader(contactedPort);
        assertEquals("6A 82", reader.command("DA 00 A4 04 00 03 A0 00 09"));
        assertEquals("90 00", reader.command("DA " + SELECT_ROMIZED));
        assertEquals("01 90 00", reader.command("DB 80 20 00 00 01"));
        assertEquals("01 01 90 00", reader.command("DB 80 40 00 00 02"));
        // data received, so the response waits for GET RESPONSE
        assertEquals("61 03", reader.command("DA 80 10 00 00 03 07 08 09"));
        assertEquals("07 08 09 90 00", reader.command("DB 00 C0 00 00 03"));
        assertEquals("6D 00", reader.command("DB 80 30 00 00 00"));
        // an unknown AID goes to the selected applet
        assertEquals("6D 00", reader.command("DA 00 A4 04 00 03 A0 00 09"));
        reader.powerDown();

        reader = new T0Reader(contactedPort);
        assertEquals("90 00", reader.command("DA " + SELECT_ROMIZED));
        assertEquals("02 90 00", reader.command("DB 80 20 00 00 01"));
        reader.powerDown();
    }

    @Test
    void aReaderThatLeavesWithoutPoweringDownIsFollowedByANewSession() throws Exception {
        T0Reader reader = new T0Reader(contactedPort);
        assertEquals("90 00", reader.command("DA " + SELECT_ROMIZED));
        reader.socket.close();
        reader = new T0Reader(contactedPort);
        // the applet went with the reader that selected it
        assertEquals("69 99", reader.command("DB 80 40 00 00 02"));
        reader.powerDown();

        Socket socket = new Socket("localhost", contactlessPort);
        CadT1 cad = new CadT1(socket.getInputStream(), socket.getOutputStream());
        cad.sendPowerUp();
        assertNotNull(cad.retrieveATR());
        socket.close();
        new TestCard.T1Reader(contactlessPort).powerDown();
    }

    @Test
    void aContactlessT1ReaderReachesTheLoadedAppletInItsOwnContext() throws Exception {
        TestCard.T1Reader reader = new TestCard.T1Reader(contactlessPort);
        assertEquals("90 00", reader.command("00 A4 04 00 08 A0 00 00 00 62 02 02 02"));
        assertEquals("02 02 90 00", reader.command("80 40 00 00 02"));
        assertEquals("90 00", reader.command("80 50 00 00"));
        assertEquals(1, reader.extensions);
        // 46 bytes in and 42 out: both ways take two blocks; Reply is loaded only now, after the
        // bundle's class files were removed
        assertEquals(data(40).substring(1) + " 90 00", reader.command("80 10 00 00 28" + data(40) + " 00"));
        reader.powerDown();
    }

    @Test
    void deselectingTheAppletOfOneContextKeepsTheClearOnDeselectArraysOfAnother() throws Exception {
        TestCard.T1Reader reader = new TestCard.T1Reader(contactlessPort);
        assertEquals("90 00", reader.command(SELECT_ROMIZED));
        assertEquals("00 90 00", reader.command("80 60 07 00"));
        assertEquals("01 90 00", reader.command("00 70 00 00 01"));
        // channels run from 0 to 19
        assertEquals("68 81", reader.command("00 70 00 14"));
        assertEquals("90 00", reader.command("01 A4 04 00 08 A0 00 00 00 62 02 02 02"));
        assertEquals("00 90 00", reader.command("81 60 09 00"));
        assertEquals("90 00", reader.command("00 70 80 01"));
        assertEquals("07 90 00", reader.command("80 60 07 00"));
        assertEquals("01 90 00", reader.command("00 70 00 00 01"));
        assertEquals("90 00", reader.command("01 A4 04 00 08 A0 00 00 00 62 02 02 02"));
        assertEquals("00 90 00", reader.command("81 60 00 00"));
        reader.powerDown();
    }

    private static String data(int length) {
        StringBuilder data = new StringBuilder();
        for (int i = 0; i < length; i++) {
            data.append(String.format(" %02X", i & 0xFF));
        }
        return data.toString();
    }

    @Test
    void aT1CommandIsReceivedToItsEndBeforeItsResponseWhateverTheAppletLeavesUnread() throws Exception {
        TestCard.T1Reader reader = new TestCard.T1Reader(contactlessPort);
        assertEquals("90 00", reader.command(SELECT_ROMIZED));
        String echoed = data(128).substring(1) + " 90 00";
        // Lc and data fill the buffer, Le comes after it
        assertEquals(echoed, reader.command("80 10 00 00 80" + data(128) + " 00"));
        assertEquals("01 01 90 00", reader.command("80 40 00 00 02"));
        // the applet echoes the first 128 bytes and leaves the rest unread
        assertEquals(echoed, reader.command("80 10 00 00 C8" + data(200)));
        assertEquals("01 01 90 00", reader.command("80 40 00 00 02"));
        // Le is taken from the command's end: 5 is too short for the echo
        assertEquals("6F 00", reader.command("80 10 00 00 80" + data(128) + " 05"));
        assertEquals("01 01 90 00", reader.command("80 40 00 00 02"));
        // read to its end by the applet
        assertEquals("00 C8 BC 90 00", reader.command("80 14 00 00 C8" + data(200) + " 00"));
        assertEquals("01 01 90 00", reader.command("80 40 00 00 02"));
        reader.powerDown();
    }
}
