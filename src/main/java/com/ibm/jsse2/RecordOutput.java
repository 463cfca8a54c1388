/*
 * Turns application writes into records of content type 23 and sends each record as soon as it is
 * filled, so nothing stays buffered between writes. Both write methods hold the stream lock, which
 * keeps the records of one write together against other writes on this stream.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The application data output stream of a connection.
 */
final class RecordOutput extends OutputStream {
    // the application data record being filled
    OutputRecord record;

    private final ConnectionContext connection;

    private final byte[] oneByte = new byte[1];

    RecordOutput(ConnectionContext connection) {
        this.connection = connection;
        record = new OutputRecord((byte) 23);
    }

    public synchronized void write(int b) throws IOException {
        oneByte[0] = (byte) b;
        write(oneByte, 0, 1);
    }

    public synchronized void write(byte[] b, int off, int len) throws IOException {
        connection.checkState();
        // the first byte goes in a record of its own (1/n-1 split)
        if (len > 1 && connection.shouldSplitAppData()) {
            record.write(b, off, 1);
            connection.writeRecord(record);
            off++;
            len--;
        }
        // Sent chunk by chunk, each chunk no larger than the record's remaining capacity, so a
        // long write becomes several records.
        while (len > 0) {
            int n = Math.min(len, record.remainingCapacity());
            record.write(b, off, n);
            connection.writeRecord(record);
            off += n;
            len -= n;
        }
    }

    public void close() throws IOException {
        connection.close();
    }
}
