package com.sun.javacard.appletcontainer;

import static org.junit.jupiter.api.Assertions.*;

import javacard.framework.JCSystem;

import org.junit.jupiter.api.Test;

class ChannelManagerTest {

    @Test
    void deselectingAChannelClearsTheClearOnDeselectTransientsOnly() {
        byte[] deselect = JCSystem.makeTransientByteArray((short) 1, JCSystem.CLEAR_ON_DESELECT);
        byte[] reset = JCSystem.makeTransientByteArray((short) 1, JCSystem.CLEAR_ON_RESET);
        deselect[0] = 5;
        reset[0] = 5;
        ChannelManager channels = new ChannelManager(null, 0);
        // context 1: a firewall id equal to the CLEAR_ON_RESET event
        channels.setContext((byte) 0, (short) 0x0101);
        channels.clearTransientObjs((byte) 0, JCSystem.CLEAR_ON_DESELECT);
        assertEquals(0, deselect[0]);
        assertEquals(5, reset[0]);
    }
}
