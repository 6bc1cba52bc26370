/*
 * Checks that T1Block encodes and decodes I-, R- and S-blocks as NAD, PCB, LEN, information field
 * and XOR LRC, and that bad parameters or frames raise T1Exception with a specific status. The
 * second test also runs CadT1 over in-memory streams. It covers the transport wrapping around a
 * block, refusal of frames with an unknown lead byte or a missing body, and reading a frame that
 * arrives in small pieces.
 */
package com.sun.javacard.apduio;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;

import org.junit.jupiter.api.Test;

class T1BlockTest {

    @Test
    void blocksAreFramedWithNadPcbLenAndAnXorLrc() throws Exception {
        T1Block block = new T1Block();
        // This overload takes an offset and a length, so only bytes 1 and 2 of the array go into
        // the information field.
        block.setIBlock(T1Block.HOST_ADDR, T1Block.CARD_ADDR, true, false, new byte[] { 9, 1, 2 }, 1, 2);
        byte[] frame = block.toByteArray();
        // NAD 0x21, PCB: I-block with sequence bit and more data to come, LEN 2.
        assertArrayEquals(new byte[] { 0x21, 0x60, 2, 1, 2, 0x21 ^ 0x60 ^ 2 ^ 1 ^ 2 }, frame);
        T1Block read = T1Block.readBlock(frame, 0, frame.length);
        assertEquals(T1Block.TYPE_IBLOCK, read.getBlockType());
        assertTrue(read.getSequence());
        assertFalse(read.isLastBlock());

        // NAD and LEN are both 0, so the R-block's LRC equals its PCB, 0x90.
        block.setRBlock((byte) 0, (byte) 0, true);
        assertArrayEquals(new byte[] { 0, (byte) 0x90, 0, (byte) 0x90 }, block.toByteArray());
        assertTrue(block.getSequence());
        block.setSBlock((byte) 0, (byte) 0, T1Block.S_WTX_REQ, 5);
        // The WTX request carries one byte, 5, and its LRC is 0xC3 ^ 1 ^ 5 = 0xC7.
        assertArrayEquals(new byte[] { 0, (byte) 0xC3, 1, 5, (byte) 0xC7 }, block.toByteArray());
        assertEquals(T1Block.S_WTX_REQ, block.getSBlockType());
        assertEquals("S(WTX_REQ): NAD:0 LEN:1", block.toString());
    }

    private static void assertStatus(int status, org.junit.jupiter.api.function.Executable call) {
        assertEquals(status, assertThrows(T1Exception.class, call).getStatus());
    }

    @Test
    void badBlocksAndFramesAreRefused() throws Exception {
        final T1Block block = new T1Block();
        // A 33-byte field is refused, and so is offset 1 with length 2 over a 2-byte array.
        assertStatus(T1Exception.T1_WRONG_LENGTH, () -> block.setIBlock((byte) 0, (byte) 0, false, true, new byte[33], 33));
        assertStatus(T1Exception.T1_WRONG_LENGTH, () -> block.setIBlock((byte) 0, (byte) 0, false, true, new byte[2], 1, 2));
        // 0xC1 is not an S-block type that setSBlock supports.
        assertStatus(T1Exception.T1_FUNCTION_NOT_SUPPORTED, () -> block.setSBlock((byte) 0, (byte) 0, 0xC1, 0));
        // The frame length must be LEN plus 4, and the LRC must match.
        assertStatus(T1Exception.T1_BLOCK_IO_ERROR, () -> T1Block.readBlock(new byte[] { 0, 0, 1, 7, 7, 0 }, 0, 6));
        assertStatus(T1Exception.T1_BLOCK_IO_ERROR, () -> T1Block.readBlock(new byte[] { 0, 0, 1, 7, 0 }, 0, 5));

        // The transport wraps a block as 0x80, a two-byte length, the block and an LRC over all.
        T1Block ack = new T1Block();
        ack.setRBlock((byte) 0, (byte) 0, false);
        byte[] ackFrame = ack.toByteArray();
        // The outer LRC at index 7 is built by the loop below from the seven bytes before it.
        byte[] wrapped = { (byte) 0x80, 0, 4, ackFrame[0], ackFrame[1], ackFrame[2], ackFrame[3], 0 };
        for (int i = 0; i < 7; i++) {
            wrapped[7] ^= wrapped[i];
        }
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        CadT1 cad = new CadT1(new ByteArrayInputStream(wrapped), sent);
        T1Block answer = new T1Block();
        block.setIBlock((byte) 0, (byte) 0, false, true, new byte[] { 1 }, 1);
        assertTrue(cad.exchangeBlock(block, answer));
        assertEquals(T1Block.TYPE_RBLOCK, answer.getBlockType());
        // CadT1 sent 0x80, length 5, the I-block 0 0 1 1 with inner LRC 0, and outer LRC 0x80 ^ 5
        // ^ 1 ^ 1 = 0x85.
        assertArrayEquals(new byte[] { (byte) 0x80, 0, 5, 0, 0, 1, 1, 0, (byte) 0x85 },
                sent.toByteArray());
        // A frame led by 0xE0 makes receiveBlock return false. A 0x10 lead, or a 0x80 frame whose
        // declared 40 bytes never come, raises a block I/O error.
        assertFalse(new CadT1(new ByteArrayInputStream(new byte[] { (byte) 0xE0, 0, 0, (byte) 0xE0 }), sent)
                .receiveBlock(answer));
        assertStatus(T1Exception.T1_BLOCK_IO_ERROR,
                () -> new CadT1(new ByteArrayInputStream(new byte[] { 0x10, 0, 0, 0x10 }), sent).receiveBlock(answer));
        assertStatus(T1Exception.T1_BLOCK_IO_ERROR,
                () -> new CadT1(new ByteArrayInputStream(new byte[] { (byte) 0x80, 0, 40 }), sent).receiveBlock(answer));
        // A frame that the stream hands over in pieces is read whole; one cut short ends in EOF.
        CadT1 pieces = new CadT1(new ByteArrayInputStream(wrapped) {
            public synchronized int read(byte[] b, int off, int len) {
                // Each read hands over at most two bytes, so receiveBlock has to keep reading to
                // get the whole frame.
                return super.read(b, off, Math.min(len, 2));
            }
        }, sent);
        assertTrue(pieces.receiveBlock(answer));
        assertEquals(T1Block.TYPE_RBLOCK, answer.getBlockType());
        // Only the first 6 of the 8 frame bytes are available.
        assertThrows(EOFException.class,
                () -> new CadT1(new ByteArrayInputStream(wrapped, 0, 6), sent).receiveBlock(answer));
    }
}
