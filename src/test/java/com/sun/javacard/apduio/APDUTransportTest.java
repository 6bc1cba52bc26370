/*
 * Runs the card-side transports against the host-side readers. A T1APDUConnection or
 * T0APDUConnection listens on a free port and serves one command on an executor thread, while the
 * test thread acts as the host over a socket with CadT1 or CadT0. The card thread returns a string
 * with what it received and what its last call returned, and the host thread checks that string
 * after its own exchanges, so both sides' views are compared. A third test feeds ServerT1Protocol
 * prebuilt frames from memory to check a command that the card reads only in part.
 */
package com.sun.javacard.apduio;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class APDUTransportTest {

    private static int freePort() throws IOException {
        // Port 0 lets the system pick a free port, and closing the probe frees that port so the
        // card side can bind it.
        ServerSocket probe = new ServerSocket(0);
        int port = probe.getLocalPort();
        probe.close();
        return port;
    }

    @Test
    void aT1HostPowersUpExchangesABlockAndPowersDown() throws Exception {
        int port = freePort();
        final T1APDUConnection card = new T1APDUConnection(port, 1);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            Future<String> served = executor.submit(new Callable<String>() {
                public String call() {
                    // This blocks until the host's I-block arrives and returns the number of
                    // command bytes received, which is 5 here.
                    short received = card.t1RcvBlock((short) 0, (short) 133);
                    byte[] buffer = card.t1InitAPDUBuffer();
                    String seen = received + " bytes, INS " + Integer.toHexString(buffer[1] & 0xff) + ", last "
                            + card.t1LastBlockReceived();
                    // Status 90 00 is written into the APDU buffer, and t1SndBlockRcvAck then
                    // sends those 2 bytes as the response.
                    buffer[0] = (byte) 0x90;
                    buffer[1] = 0x00;
                    // The host answers the response with a power-down.
                    return seen + ", then " + card.t1SndBlockRcvAck((short) 0, (short) 2, true);
                }
            });
            Socket socket = new Socket("localhost", port);
            // The read timeout makes a stalled card side fail the test instead of hanging it.
            socket.setSoTimeout(10000);
            CadT1 host = new CadT1(socket.getInputStream(), socket.getOutputStream());
            host.sendPowerUp();
            assertArrayEquals(new byte[] { 0x3B, (byte) 0xF0, 0x11, 0x00, (byte) 0xFF, 0x00 }, host.retrieveATR());
            T1Block command = new T1Block();
            // The command is a single last I-block with sequence bit 0 that carries a five-byte
            // SELECT header (INS A4).
            command.setIBlock((byte) 0, (byte) 0, false, true, new byte[] { 0, (byte) 0xA4, 4, 0, 0 }, 5);
            T1Block response = new T1Block();
            assertTrue(host.exchangeBlock(command, response));
            assertEquals(T1Block.TYPE_IBLOCK, response.getBlockType());
            assertEquals(2, response.getLEN());
            assertEquals((byte) 0x90, response.getINFBytes()[0]);
            host.sendPowerDown();
            // Waiting on the future ties the host's view to the card's: it saw 5 bytes, INS A4 and
            // the last-block flag.
            assertEquals("5 bytes, INS a4, last true, then -14", served.get(10, TimeUnit.SECONDS));
            socket.close();
        } finally {
            // shutdownNow interrupts the card thread, and closing srvSock releases the port even
            // when an assertion has failed.
            executor.shutdownNow();
            card.srvSock.close();
        }
    }

    @Test
    void theResponseToACommandReadInPartIsReadFromItsStart() throws Exception {
        ByteArrayOutputStream host = new ByteArrayOutputStream();
        // Each I-block is wrapped the same way CadT1 expects: 0x80, a two-byte length whose high
        // byte is left 0, the block, and an XOR LRC over all preceding bytes. The second block
        // gets sequence bit 1 because host.size() is nonzero once the first frame has been
        // written.
        for (byte[] inf : new byte[][] { { 1, 2, 3, 4, 5 }, { 6, 7 } }) {
            T1Block block = new T1Block();
            block.setIBlock((byte) 0, (byte) 0, host.size() > 0, true, inf, inf.length);
            byte[] b = block.toByteArray();
            byte[] frame = new byte[b.length + 4];
            frame[0] = (byte) 0x80;
            frame[2] = (byte) b.length;
            System.arraycopy(b, 0, frame, 3, b.length);
            for (int i = 0; i < frame.length - 1; i++) {
                frame[frame.length - 1] ^= frame[i];
            }
            host.write(frame);
        }
        ServerT1Protocol card = new ServerT1Protocol(new ByteArrayInputStream(host.toByteArray()),
                new ByteArrayOutputStream());
        byte[] buffer = new byte[32];
        short[] len = new short[2];
        // Only 3 of the first command's 5 bytes are asked for, and len[0] reports 3.
        card.t1RcvBlock(buffer, len, (short) 0, (short) 3);
        assertEquals(3, len[0]);
        card.t1SndBlockRcvAck(buffer, 0, 2, true);
        card.t1RcvBlock(buffer, len, (short) 0, (short) 32);
        // The second frame's bytes begin at buffer[0], with none of the first command's unread
        // bytes 4 and 5 ahead of them.
        assertEquals("2: 6 7", len[0] + ": " + buffer[0] + " " + buffer[1]);
    }

    /**
     * The data array has one byte more than the payload so the LRC over the payload fits at the
     * end, and the length set includes that LRC.
     */
    private static TLP224Message message(int... bytes) {
        TLP224Message message = new TLP224Message(new byte[bytes.length + 1]);
        byte[] data = message.getData();
        for (int i = 0; i < bytes.length; i++) {
            data[i] = (byte) bytes[i];
        }
        data[bytes.length] = (byte) message.computeLRC(bytes.length);
        message.setLength(bytes.length + 1);
        return message;
    }

    @Test
    void aT0HostPowersUpSendsACommandGetsTheResponseAndResets() throws Exception {
        int port = freePort();
        final T0APDUConnection card = new T0APDUConnection(port);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            Future<String> served = executor.submit(new Callable<String>() {
                public String call() {
                    // The command is case 2 with no data, so the card receives 0 bytes and sees
                    // INS B0.
                    short received = card.t0RcvCommand();
                    String seen = received + ", INS " + Integer.toHexString(card.t0InitScratchAPDUBuffer()[1] & 0xff);
                    card.t0SndData(new byte[] { 0x11, 0x22 }, (short) 0, (short) 2, (byte) 1);
                    card.t0SetStatus((short) 0x9000);
                    // The host's reset ends the wait for the next command.
                    return seen + ", then " + card.t0SndStatusRcvCommand();
                }
            });
            Socket socket = new Socket("localhost", port);
            socket.setSoTimeout(10000);
            CadT0 host = new CadT0(socket.getInputStream(), socket.getOutputStream());
            // After 0x60, the second byte counts the bytes that follow up to the LRC: 4 for
            // POWER_UP and its three zeros.
            host.sendTLP224Message(message(0x60, 4, TLP224Message.POWER_UP, 0, 0, 0));
            TLP224Message answer = new TLP224Message();
            host.receiveTLP224Message(answer);
            byte[] data = answer.getData();
            // The power-up answer is 13 bytes long, with the ATR at data offsets 6 to 11.
            assertEquals(13, answer.getLength());
            assertArrayEquals(new byte[] { 0x3B, (byte) 0xF0, 0x11, 0x00, (byte) 0xFF, 0x00 },
                    java.util.Arrays.copyOfRange(data, 6, 12));

            host.sendTLP224Message(message(0x60, 6, TLP224Message.ISO_OUTPUT, 0x00, 0xB0, 0, 0, 2));
            host.receiveTLP224Message(answer);
            // The length 5 counts the byte after it, the two data bytes sent by the card, and
            // status 90 00.
            assertArrayEquals(new byte[] { 0x60, 5, 0x00, 0x11, 0x22, (byte) 0x90, 0x00 },
                    java.util.Arrays.copyOf(answer.getData(), 7));

            host.sendTLP224Message(message(0x60, 1, TLP224Message.POWER_DOWN));
            host.receiveTLP224Message(answer);
            // The answer to power-down carries 0 in its third byte.
            assertEquals(0, answer.getData()[2]);
            assertEquals("0, INS b0, then -14", served.get(10, TimeUnit.SECONDS));
            socket.close();
        } finally {
            executor.shutdownNow();
            card.serverSocketConnection.close();
        }
    }
}
