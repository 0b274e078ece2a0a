/*
 * Abstract base, built on SizedPacket, for the message type that FrameReader produces.
 */
package net.talvora.frame;

import app.packet.SizedPacket;

public abstract class Frame extends SizedPacket {

    protected Frame(byte[] buffer) {
        super(buffer);
    }
}
