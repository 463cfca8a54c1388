/*
 * Buffers handshake bytes in one record of content type 22 and sends that record whenever it fills
 * or flush is called, so one message may span several records. The put methods build big-endian
 * integers and length-prefixed vectors on top of the two write methods.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes handshake messages into handshake records and sends them on the
 * connection. The bytes sent are added to the handshake hash.
 */
final class HandshakeOutput extends OutputStream {
    // the record being filled
    OutputRecord record;

    private final ConnectionContext connection;

    HandshakeOutput(ProtocolVersion protocolVersion, ProtocolVersion wrapperVersion,
            HandshakeHash hash, ConnectionContext connection) {
        record = new OutputRecord((byte) 22);
        record.setVersion(protocolVersion);
        record.setNegotiatedVersion(wrapperVersion);
        record.setHandshakeHash(hash);
        this.connection = connection;
    }

    public void write(int b) throws IOException {
        if (record.remainingCapacity() == 0) {
            flush();
        }
        record.write(b);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        while (len > 0) {
            if (record.remainingCapacity() == 0) {
                flush();
            }
            // Takes only what the record can hold. With 10 bytes of room and len 25, 10 bytes go
            // in, the record is sent, and the next pass takes the other 15.
            int n = Math.min(len, record.remainingCapacity());
            record.write(b, off, n);
            off += n;
            len -= n;
        }
    }

    void putInt8(int i) throws IOException {
        write(i);
    }

    void putInt16(int i) throws IOException {
        // Most significant byte first: putInt16(0x1234) passes 0x12 and then 0x1234, and the low
        // byte of each is the one meant.
        write(i >> 8);
        write(i);
    }

    void putInt24(int i) throws IOException {
        write(i >> 16);
        write(i >> 8);
        write(i);
    }

    /**
     * Writes a vector with an 8-bit length.
     */
    void putBytes8(byte[] b) throws IOException {
        // The length goes into one byte unchecked, so callers keep vectors under 256 bytes, as
        // they keep them under 65536 for putBytes16.
        putInt8(b.length);
        write(b);
    }

    /**
     * Writes a vector with a 16-bit length.
     */
    void putBytes16(byte[] b) throws IOException {
        putInt16(b.length);
        write(b);
    }

    /**
     * Writes a vector with a 24-bit length.
     */
    void putBytes24(byte[] b) throws IOException {
        putInt24(b.length);
        write(b);
    }

    /**
     * Sends the buffered messages.
     */
    public void flush() throws IOException {
        // An empty record is never sent. The lock keeps this write from interleaving with other
        // writers that take the same lock.
        if (!record.isEmpty()) {
            synchronized (connection.getLock()) {
                connection.writeRecord(record);
            }
        }
    }

    /**
     * Adds the buffered messages to the handshake hash now.
     */
    void flushRecord() {
        record.flushRecord();
    }
}
