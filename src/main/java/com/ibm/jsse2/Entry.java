/*
 * Subclasses supply both the encoded size and the bytes, and the two must agree. The type is fixed
 * at construction.
 */
package com.ibm.jsse2;

import java.io.IOException;

/**
 * One hello extension: its type and its encoding.
 */
abstract class Entry {
    final TypeCode type;

    Entry(TypeCode type) {
        this.type = type;
    }

    /**
     * Returns the encoded size, the 4-byte type and length header included.
     */
    abstract int encodedSize();

    abstract void write(HandshakeOutput out) throws IOException;
}
