package testdata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.javacard.apduio.CadT1;
import com.sun.javacard.apduio.T1Block;
import com.sun.javacard.cm.impl.ApplicationBundleImpl;
import com.sun.javacard.jcre.Card;
import com.sun.javacard.spi.cardmgmt.Application;
import com.sun.javacard.spi.security.ProtectionDomain;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.Permission;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A card in a temporary storage folder with bundles of the test applets in its ROM, and a T=1
 * reader to talk to it.
 */
public final class TestCard {

    private TestCard() {
    }

    public static int freePort() throws IOException {
        ServerSocket probe = new ServerSocket(0);
        int port = probe.getLocalPort();
        probe.close();
        return port;
    }

    /** A new card storage folder with the runtime's configuration. */
    public static Path storage() throws IOException {
        Path storage = Files.createTempDirectory("card");
        Files.createDirectories(storage.resolve("eeprom"));
        Files.createDirectories(storage.resolve("temp"));
        Files.createDirectories(storage.resolve("rom"));
        Files.copy(Paths.get("src/main/card/configuration.properties"), storage.resolve("configuration.properties"));
        return storage;
    }

    /**
     * Lays the ROM bundle folder of an extended applet, whose classes (in package testdata.applet)
     * come from the test classes, and lists it to be loaded at start.
     *
     * @return the bundle as a JAR
     */
    public static byte[] layRomBundle(Path storage, String folder, int bundleId, String appletAID,
            String... classes) throws IOException {
        String[] names = new String[classes.length + 2];
        byte[][] contents = new byte[names.length][];
        names[0] = "META-INF/MANIFEST.MF";
        contents[0] = "Runtime-Descriptor-Version: 3.0\nApplication-Type: extended-applet\n".getBytes();
        names[1] = "APPLET-INF/applet.xml";
        contents[1] = ("<applet-app version=\"3.0\"><applet><applet-class>testdata.applet." + classes[0]
                + "</applet-class><applet-AID>" + appletAID + "</applet-AID></applet></applet-app>").getBytes();
        for (int i = 0; i < classes.length; i++) {
            names[i + 2] = "APPLET-INF/classes/testdata/applet/" + classes[i] + ".class";
            contents[i + 2] = classFile("testdata.applet." + classes[i]);
        }
        return layRomBundle(storage, folder, "extended-applet", bundleId, names, contents);
    }

    /**
     * Lays the ROM bundle folder of a card manager: a web application whose one servlet (in
     * package testdata.cm) takes every request to /cardmanager.
     */
    public static void layCardManager(Path storage, String folder, int bundleId, String servlet)
            throws IOException {
        String name = "testdata.cm." + servlet;
        layRomBundle(storage, folder, "CM", bundleId,
                new String[] { "META-INF/MANIFEST.MF", "WEB-INF/web.xml", "WEB-INF/classes/testdata/cm/" + servlet + ".class" },
                new byte[][] { "Runtime-Descriptor-Version: 3.0\nApplication-Type: web\nWeb-Context-Path: /cardmanager\n".getBytes(),
                        ("<web-app version=\"2.4\"><servlet><servlet-name>cm</servlet-name><servlet-class>" + name
                                + "</servlet-class></servlet><servlet-mapping><servlet-name>cm</servlet-name>"
                                + "<url-pattern>/*</url-pattern></servlet-mapping></web-app>").getBytes(),
                        classFile(name) });
    }

    /** An extension library holding these test classes, as a JAR. */
    public static byte[] library(String... classes) throws IOException {
        String[] names = new String[classes.length];
        byte[][] contents = new byte[names.length][];
        for (int i = 0; i < classes.length; i++) {
            names[i] = classes[i].replace('.', '/') + ".class";
            contents[i] = classFile(classes[i]);
        }
        return jar(names, contents);
    }

    /**
     * Lays a ROM bundle folder of these files, with its bundleInfo.txt, and lists it to be loaded
     * at start.
     *
     * @return the bundle as a JAR
     */
    public static byte[] layRomBundle(Path storage, String folder, String appType, int bundleId,
            String[] names, byte[][] contents) throws IOException {
        Path bundle = storage.resolve("rom").resolve(folder);
        for (int i = 0; i < names.length; i++) {
            Path file = bundle.resolve(names[i]);
            Files.createDirectories(file.getParent());
            Files.write(file, contents[i]);
        }
        Files.write(bundle.resolve("bundleInfo.txt"), ("appType=" + appType + "\nbundleID=" + bundleId + "\n").getBytes());
        Files.write(storage.resolve("rom/romizedAppInfo.txt"), (folder + "\n").getBytes(),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return jar(names, contents);
    }

    private static byte[] jar(String[] names, byte[][] contents) throws IOException {
        ByteArrayOutputStream jar = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(jar);
        for (int i = 0; i < names.length; i++) {
            zip.putNextEntry(new ZipEntry(names[i]));
            zip.write(contents[i]);
        }
        zip.close();
        return jar.toByteArray();
    }

    private static byte[] classFile(String className) throws IOException {
        InputStream in = TestCard.class.getResourceAsStream("/" + className.replace('.', '/') + ".class");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1; b = in.read()) {
            out.write(b);
        }
        return out.toByteArray();
    }

    /** Starts the card on the given storage and ports (contacted protocol 0: T=0, else T=1). */
    public static void start(Path storage, int contacted, int protocol, int contactless) throws IOException {
        System.setProperty("card.storage", storage.toString());
        System.setProperty("card.option.0", Integer.toString(freePort()));
        System.setProperty("card.option.1", Integer.toString(contacted));
        System.setProperty("card.option.2", Integer.toString(protocol));
        System.setProperty("card.option.3", Integer.toString(contactless));
        Card.initialize();
    }

    /** Installs an instance of the bundle's applet in a new extended domain granting these permissions. */
    public static Application install(ApplicationBundleImpl bundle, String appletAID, String uri,
            Permission... granted) {
        ProtectionDomain domain = ProtectionDomain.createProtectionDomain(uri,
                ProtectionDomain.DEFAULT_EXTENDED_DOMAIN_ALIAS);
        for (Permission p : granted) {
            domain.add(p);
        }
        bundle.init(domain, null, null);
        return bundle.newApplication("", appletAID, uri, null, null);
    }

    /**
     * Builds a web bundle served at the context path: its manifest (with the extra attributes
     * given, each ending in a newline), WEB-INF/web.xml, the classes (in package testdata.web) from
     * the test classes, and files given as pairs of a path in the bundle and its content.
     *
     * @return the bundle as a JAR
     */
    public static byte[] webBundle(String contextPath, String attributes, String webXml, String[] classes,
            String... files) throws IOException {
        String[] names = new String[2 + classes.length + files.length / 2];
        byte[][] contents = new byte[names.length][];
        names[0] = "META-INF/MANIFEST.MF";
        contents[0] = ("Runtime-Descriptor-Version: 3.0\nApplication-Type: web\nWeb-Context-Path: " + contextPath
                + "\n" + attributes).getBytes();
        names[1] = "WEB-INF/web.xml";
        contents[1] = webXml.getBytes("UTF-8");
        for (int i = 0; i < classes.length; i++) {
            names[2 + i] = "WEB-INF/classes/testdata/web/" + classes[i] + ".class";
            contents[2 + i] = classFile("testdata.web." + classes[i]);
        }
        for (int i = 0; i < files.length; i += 2) {
            names[2 + classes.length + i / 2] = files[i];
            contents[2 + classes.length + i / 2] = files[i + 1].getBytes("UTF-8");
        }
        return jar(names, contents);
    }

    /**
     * Loads a web bundle and creates its application at the URI, as the card manager does, in a new
     * web domain.
     */
    public static Application installWeb(byte[] jar, String uri) throws Exception {
        ApplicationBundleImpl bundle = (ApplicationBundleImpl) com.sun.javacard.cm.impl.DeploymentUnitLoaderImpl
                .getDeploymentUnitLoaderImpl().load((byte) 10, new java.io.ByteArrayInputStream(jar));
        bundle.init(ProtectionDomain.createProtectionDomain(uri, ProtectionDomain.DEFAULT_WEB_DOMAIN_ALIAS), null, null);
        return bundle.newApplication("", uri, uri, null, null);
    }

    /** The HTTP port of the started card. */
    public static int httpPort() {
        return Integer.parseInt(System.getProperty("card.option.0"));
    }

    /**
     * Sends one HTTP/1.1 request over the socket as a browser on this machine (trusted by the
     * card) and returns the whole response; the card closes the connection after it.
     *
     * @param headers header lines, each ending in "\r\n"
     * @param body the request body, or null
     */
    public static String http(Socket socket, String method, String path, String headers, String body)
            throws IOException {
        socket.setSoTimeout(20000);
        String request = method + " " + path + " HTTP/1.1\r\nHost: localhost\r\nUser-Agent: Firefox\r\n" + headers
                + (body == null ? "" : "Content-Length: " + body.getBytes("UTF-8").length + "\r\n") + "\r\n"
                + (body == null ? "" : body);
        socket.getOutputStream().write(request.getBytes("UTF-8"));
        InputStream in = socket.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        for (int n = in.read(chunk); n != -1; n = in.read(chunk)) {
            out.write(chunk, 0, n);
        }
        socket.close();
        return out.toString("UTF-8");
    }

    public static byte[] bytes(String hex) {
        String[] parts = hex.trim().split(" +");
        byte[] b = new byte[parts.length];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return b;
    }

    public static String hex(byte[] b, int off, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = off; i < off + len; i++) {
            sb.append(String.format(" %02X", b[i] & 0xFF));
        }
        return sb.substring(1);
    }

    /**
     * A T=1 reader: exchanges blocks of at most 32 bytes, answers waiting time extensions and
     * counts them.
     */
    public static final class T1Reader {

        private final Socket socket;

        private final CadT1 cad;

        private boolean seq;

        public int extensions;

        public T1Reader(int port) throws Exception {
            socket = new Socket("localhost", port);
            socket.setSoTimeout(20000);
            cad = new CadT1(socket.getInputStream(), socket.getOutputStream());
            cad.sendPowerUp();
            cad.retrieveATR();
        }

        /** Sends an APDU and returns the response data and status. */
        public String command(String apdu) throws Exception {
            byte[] cmd = bytes(apdu);
            T1Block tx = new T1Block();
            T1Block rx = new T1Block();
            for (int off = 0; off < cmd.length; off += 32) {
                int n = Math.min(32, cmd.length - off);
                tx.setIBlock(T1Block.HOST_ADDR, T1Block.CARD_ADDR, seq, off + n == cmd.length, cmd, off, n);
                seq = !seq;
                cad.exchangeBlock(tx, rx);
            }
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            while (true) {
                if (rx.getBlockType() == T1Block.TYPE_SBLOCK) {
                    assertEquals(T1Block.S_WTX_REQ, rx.getSBlockType());
                    extensions++;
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

        public void powerDown() throws Exception {
            cad.sendPowerDown();
            socket.close();
        }
    }
}
