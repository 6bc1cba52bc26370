package com.sun.javacard.apduio;

/**
 * Told by the server side of a T=0 or T=1 protocol when the card is powered
 * up or down.
 */
public interface CadServerListener {

    /**
     * Called when the host powers the card up.
     * 
     * @param evt the event, whose source is the protocol.
     */
    public void powerUp(CadEvent evt);

    /**
     * Called when the host powers the card down.
     * 
     * @param evt the event, whose source is the protocol.
     */
    public void powerDown(CadEvent evt);
}
