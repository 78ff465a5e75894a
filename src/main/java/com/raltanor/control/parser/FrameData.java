/*
 * Holds the fields of the last frame decoded by FrameBuilder.parseFrame: its type, flags, declared
 * payload length, payload bytes and received checksum.
 */
package com.raltanor.control.parser;

public class FrameData {
    private byte type;
    private byte flags;
    private int length;
    /**
     * A fixed 500-byte store: setPayload copies len bytes into it and getPayload returns this
     * array itself, so bytes past getLength keep older contents.
     */
    private byte[] payload = new byte[500];
    private byte checksum;

    public void setFlags(byte flags) {
        this.flags = flags;
    }

    public void setType(byte type) {
        this.type = type;
    }

    public byte[] getPayload() {
        return payload;
    }

    public int getLength() {
        return this.length;
    }

    public byte getType() {
        return this.type;
    }

    public void setChecksum(byte checksum) {
        this.checksum = checksum;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public void setPayload(byte[] data, int len) {
        for (int i = 0; i < len; i++) {
            payload[i] = data[i];
        }
    }
}
