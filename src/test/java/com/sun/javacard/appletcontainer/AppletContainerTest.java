package com.sun.javacard.appletcontainer;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.javacard.apduio.CadT1;
import com.sun.javacard.apduio.T1Block;
import com.sun.javacard.cm.impl.ApplicationBundleImpl;
import com.sun.javacard.cm.impl.DeploymentUnitLoaderImpl;
import com.sun.javacard.jcre.Card;
import com.sun.javacard.spi.security.ProtectionDomain;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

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

    private static int freePort() throws IOException {
        ServerSocket probe = new ServerSocket(0);
        int port = probe.getLocalPort();
        probe.close();
        return port;
    }

    /** The files of a bundle of the test applet, by path in the bundle. */
    private static Map<String, byte[]> bundleFiles() throws IOException {
        Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
        files.put("META-INF/MANIFEST.MF",
                "Runtime-Descriptor-Version: 3.0\nApplication-Type: extended-applet\n".getBytes());
        files.put("APPLET-INF/applet.xml", ("<applet-app version=\"3.0\"><applet>"
                + "<applet-class>testdata.applet.EchoApplet</applet-class>"
                + "<applet-AID>//aid/A000000062/0101</applet-AID></applet></applet-app>").getBytes());
        for (String c : new String[] { "EchoApplet", "Reply" }) {
            InputStream in = AppletContainerTest.class.getResourceAsStream("/testdata/applet/" + c + ".class");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int b = in.read(); b != -1; b = in.read()) {
                out.write(b);
            }
            files.put("APPLET-INF/classes/testdata/applet/" + c + ".class", out.toByteArray());
        }
        return files;
    }

    private static void install(ApplicationBundleImpl bundle, String uri) {
        bundle.init(ProtectionDomain.createProtectionDomain(uri,
                ProtectionDomain.DEFAULT_EXTENDED_DOMAIN_ALIAS), null, null);
        bundle.newApplication("", "//aid/A000000062/0101", uri, null, null);
    }

    @BeforeAll
    static void startCardWithTwoEchoApplets() throws Exception {
        Path storage = Files.createTempDirectory("card");
        Files.createDirectories(storage.resolve("eeprom"));
        Files.createDirectories(storage.resolve("temp"));
        Files.copy(Paths.get("src/main/card/configuration.properties"),
                storage.resolve("configuration.properties"));
        Path rom = storage.resolve("rom");
        ByteArrayOutputStream jar = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(jar);
        for (Map.Entry<String, byte[]> e : bundleFiles().entrySet()) {
            Path file = rom.resolve("echo").resolve(e.getKey());
            Files.createDirectories(file.getParent());
            Files.write(file, e.getValue());
            zip.putNextEntry(new ZipEntry(e.getKey()));
            zip.write(e.getValue());
        }
        zip.close();
        Files.write(rom.resolve("echo/bundleInfo.txt"), "appType=extended-applet\nbundleID=1\n".getBytes());
        Files.write(rom.resolve("romizedAppInfo.txt"), "echo\n".getBytes());

        contactedPort = freePort();
        contactlessPort = freePort();
        System.setProperty("card.storage", storage.toString());
        System.setProperty("card.option.0", Integer.toString(freePort()));
        System.setProperty("card.option.1", Integer.toString(contactedPort));
        System.setProperty("card.option.2", "0");
        System.setProperty("card.option.3", Integer.toString(contactlessPort));
        Card.initialize();

        install(ApplicationBundleImpl.getBundleForFwId(1), "//aid/A000000062/010101");
        ApplicationBundleImpl loaded = (ApplicationBundleImpl) DeploymentUnitLoaderImpl
                .getDeploymentUnitLoaderImpl().load((byte) 11, new ByteArrayInputStream(jar.toByteArray()));
        assertEquals(2, loaded.getFirewallId());
        install(loaded, "//aid/A000000062/020202");
    }

    private static byte[] bytes(String hex) {
        String[] parts = hex.trim().split(" +");
        byte[] b = new byte[parts.length];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return b;
    }

    private static String hex(byte[] b, int off, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = off; i < off + len; i++) {
            sb.append(String.format(" %02X", b[i] & 0xFF));
        }
        return sb.substring(1);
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

    /**
     * A T=1 reader exchanges blocks of at most 32 bytes, answers waiting time extensions and
     * returns the response data and status.
     */
    private static String t1Command(CadT1 cad, boolean[] seq, int[] extensions, String apdu)
            throws Exception {
        byte[] cmd = bytes(apdu);
        T1Block tx = new T1Block();
        T1Block rx = new T1Block();
        for (int off = 0; off < cmd.length; off += 32) {
            int n = Math.min(32, cmd.length - off);
            tx.setIBlock(T1Block.HOST_ADDR, T1Block.CARD_ADDR, seq[0], off + n == cmd.length, cmd, off, n);
            seq[0] = !seq[0];
            cad.exchangeBlock(tx, rx);
        }
        ByteArrayOutputStream response = new ByteArrayOutputStream();
        while (true) {
            if (rx.getBlockType() == T1Block.TYPE_SBLOCK) {
                assertEquals(T1Block.S_WTX_REQ, rx.getSBlockType());
                extensions[0]++;
                tx.setSBlock(T1Block.HOST_ADDR, T1Block.CARD_ADDR, T1Block.S_WTX_RES, rx.getINFBytes()[0]);
            } else {
                assertEquals(T1Block.TYPE_IBLOCK, rx.getBlockType());
                response.write(rx.getINFBytes(), 0, rx.getLEN());
                if (rx.isLastBlock()) {
                    byte[] r = response.toByteArray();
                    return hex(r, 0, r.length);
                }
                tx.setRBlock(T1Block.HOST_ADDR, T1Block.CARD_ADDR, !rx.getSequence());
            }
            cad.exchangeBlock(tx, rx);
        }
    }

    @Test
    void aContactlessT1ReaderReachesTheLoadedAppletInItsOwnContext() throws Exception {
        Socket socket = new Socket("localhost", contactlessPort);
        socket.setSoTimeout(20000);
        CadT1 cad = new CadT1(socket.getInputStream(), socket.getOutputStream());
        cad.sendPowerUp();
        cad.retrieveATR();
        boolean[] seq = new boolean[1];
        int[] extensions = new int[1];
        assertEquals("90 00", t1Command(cad, seq, extensions, "00 A4 04 00 08 A0 00 00 00 62 02 02 02"));
        assertEquals("02 02 90 00", t1Command(cad, seq, extensions, "80 40 00 00 02"));
        assertEquals("90 00", t1Command(cad, seq, extensions, "80 50 00 00"));
        assertEquals(1, extensions[0]);
        StringBuilder data = new StringBuilder();
        for (int i = 0; i < 40; i++) {
            data.append(String.format(" %02X", i));
        }
        // 46 bytes in and 42 out: both ways take two blocks; Reply is loaded only now, after the
        // bundle's class files were removed
        assertEquals(data.substring(1) + " 90 00",
                t1Command(cad, seq, extensions, "80 10 00 00 28" + data + " 00"));
        cad.sendPowerDown();
        socket.close();
    }
}
