package com.priterex.essentialkit.utilities.common;

/**
 * Carries a byte array across the host boundary.
 */
public class BytesWrapper {
    private final byte[] bytes;

    /**
     * Keeps the array as given; reader and writer share it.
     */
    public BytesWrapper(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
