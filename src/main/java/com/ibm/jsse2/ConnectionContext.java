/*
 * Lets the handshake and record code drive a connection without knowing whether it is a socket or
 * an engine. Through it they query and change the connection's state, read and write records,
 * report failures as alerts, and keep the secure renegotiation values of the last handshake.
 */
package com.ibm.jsse2;

import java.io.IOException;

/**
 * What the record streams and the handshake need of a connection, a
 * socket or an engine.
 */
interface ConnectionContext {

    /**
     * Returns true if the connection is closed or failed, and throws the
     * saved exception of a failure; false while it is still open.
     */
    boolean checkUsable() throws IOException;

    /**
     * Reads and processes records until the given record holds data.
     */
    void readRecord(InputRecord record) throws IOException;

    void handleException(Exception e) throws IOException;

    void close() throws IOException;

    /**
     * Protects the record with the current write state and sends it.
     */
    void writeRecord(OutputRecord record) throws IOException;

    /**
     * Returns the object that orders the records written.
     */
    Object getLock();

    /**
     * Tells whether application data is sent with the 1/n-1 record split.
     */
    boolean shouldSplitAppData();

    void checkState() throws IOException;

    void sendWarning(byte description) throws IOException;

    /**
     * Sends a fatal alert, closes the connection and throws the resulting
     * exception.
     */
    void sendFatalAlert(byte description, String diagnostic) throws IOException;

    /**
     * Same as the overload above, but with the failure's cause in place of a diagnostic text.
     */
    void sendFatalAlert(byte description, Throwable cause) throws IOException;

    /**
     * Takes both a diagnostic and a cause, which the two sendFatalAlert overloads carry
     * separately. Given both, AlertUtil.toException puts the diagnostic in the message and keeps
     * the cause as the exception's cause.
     */
    void fatalError(byte description, String diagnostic, Throwable cause) throws IOException;

    /**
     * Switches the write side to the pending cipher, after ChangeCipherSpec.
     */
    void updateWriteState() throws IOException;

    void setProtocolVersion(ProtocolVersion version);

    String getHostName();

    int getPort();

    /**
     * Returns the stream of the received records.
     */
    RecordInputStream getAppInputStream();

    /**
     * Returns the id of the session in use.
     */
    SessionId getSessionId();

    // The secure renegotiation state (RFC 5746) of the last handshake,
    // cleared when the connection fails or closes.

    /**
     * Returns the client's verify_data.
     */
    byte[] getClientVerifyData();

    void setClientVerifyData(byte[] verifyData);

    /**
     * Returns the server's verify_data.
     */
    byte[] getServerVerifyData();

    void setServerVerifyData(byte[] verifyData);

    /**
     * Returns the hash of the peer's certificate, which a renegotiation
     * may not change.
     */
    byte[] getPeerCertificateHash();

    void setPeerCertificateHash(byte[] certificateHash);

    /**
     * Tells whether the peer supports secure renegotiation.
     */
    boolean isSecureRenegotiation();

    void setSecureRenegotiation(boolean secureRenegotiation);
}
