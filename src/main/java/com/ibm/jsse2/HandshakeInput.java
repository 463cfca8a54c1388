/*
 * Wraps an InputRecord that accumulates handshake bytes from successive records and offers them as
 * a strict stream for parsing. Single and bulk reads throw SSLProtocolException when a message
 * runs short, instead of returning -1 or a partial count. The integer and vector readers are built
 * on read in network byte order. The hash is attached to the buffer at construction. resetInput is
 * where consumed bytes are committed to it, and skipMessage moves past bytes without that.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.InputStream;

import javax.net.ssl.SSLProtocolException;

/**
 * Reads handshake messages out of the received handshake records. The
 * bytes read are added to the handshake hash when a message is finished.
 */
final class HandshakeInput extends InputStream {
    // the received handshake bytes not yet read
    private final InputRecord buffer;

    HandshakeInput(HandshakeHash hash) {
        buffer = new InputRecord();
        buffer.setHandshakeHash(hash);
    }

    /**
     * Adds the handshake bytes of a received record.
     */
    void incomingRecord(InputRecord record) throws IOException {
        buffer.append(record);
    }

    public int available() {
        return buffer.available();
    }

    public boolean markSupported() {
        return true;
    }

    public void mark(int readLimit) {
        // mark and reset delegate to the buffer, so a caller can return to a marked position
        // within the received bytes.
        buffer.mark(readLimit);
    }

    public void reset() {
        buffer.reset();
    }

    public long skip(long n) {
        return buffer.skip(n);
    }

    public int read() throws IOException {
        int b = buffer.read();
        if (b < 0) {
            throw new SSLProtocolException("handshake message too short");
        }
        return b;
    }

    /**
     * Fills the given range exactly.
     */
    public int read(byte[] b, int off, int len) throws IOException {
        // Checking available first means a short message never yields a partial read: the caller
        // gets all len bytes or an exception.
        if (len > buffer.available()) {
            throw new SSLProtocolException("handshake message too short");
        }
        return buffer.read(b, off, len);
    }

    int readInt8() throws IOException {
        return read();
    }

    int readInt16() throws IOException {
        // Big-endian: the bytes 0x01 0x02 give 258. Java evaluates the operands left to right, so
        // the first byte read is the high one.
        return (read() << 8) | read();
    }

    int readInt24() throws IOException {
        return (read() << 16) | (read() << 8) | read();
    }

    /**
     * Reads a vector with an 8-bit length.
     */
    byte[] readBytes8() throws IOException {
        // The length byte is read first. InputStream's read(b) then passes the whole array to the
        // exact-fill read, so a length larger than what remains throws.
        byte[] b = new byte[readInt8()];
        read(b);
        return b;
    }

    /**
     * Reads a vector with a 16-bit length.
     */
    byte[] readBytes16() throws IOException {
        byte[] b = new byte[readInt16()];
        read(b);
        return b;
    }

    /**
     * Reads a vector with a 24-bit length.
     */
    byte[] readBytes24() throws IOException {
        byte[] b = new byte[readInt24()];
        read(b);
        return b;
    }

    /**
     * Skips a message that is not part of the handshake hash.
     */
    void skipMessage(int n) {
        buffer.advance(n);
    }

    /**
     * Adds the bytes read so far to the handshake hash.
     */
    void resetInput() {
        // Call this once a message has been fully parsed, so its bytes enter the hash in order
        // before the next message is read.
        buffer.flushPending();
    }
}
