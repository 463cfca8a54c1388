/*
 * Gives the SSL socket classes a delegate. The delegate is either the object itself, when it owns
 * the connection, or a plain socket it is layered over. Connection queries are routed to whichever
 * one it is. The class also maps TLS alert description codes to names and to the SSLException
 * subtype a caller should see, with a diagnostic or a cause folded into the message.
 */
package com.ibm.jsse2;

import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSocket;

/**
 * Base of the SSL socket: a socket of its own, or one layered over a
 * connected socket (the delegate), and the names and exceptions of the
 * TLS alerts.
 */
abstract class AlertUtil extends SSLSocket {
    // this socket, or the socket it is layered over
    Socket delegate;

    AlertUtil() {
        // Pointing at itself makes the queries below fall through to the inherited Socket
        // behaviour.
        delegate = this;
    }

    AlertUtil(Socket socket) {
        // When layered, address, ports and connection state are answered by the wrapped socket.
        delegate = socket;
    }

    public boolean isConnected() {
        // The same identity test picks the source in each of these four queries.
        return (delegate == this) ? super.isConnected() : delegate.isConnected();
    }

    public InetAddress getInetAddress() {
        return (delegate == this) ? super.getInetAddress() : delegate.getInetAddress();
    }

    public int getPort() {
        return (delegate == this) ? super.getPort() : delegate.getPort();
    }

    public int getLocalPort() {
        return (delegate == this) ? super.getLocalPort() : delegate.getLocalPort();
    }

    /**
     * Returns the name of an alert description.
     */
    static String alertName(byte description) {
        // Codes that are not listed fall to the default. Because Java bytes are signed, this
        // includes any byte above 127.
        switch (description) {
        case 0:
            return "close_notify";
        case 10:
            return "unexpected_message";
        case 20:
            return "bad_record_mac";
        case 21:
            return "decryption_failed";
        case 22:
            return "record_overflow";
        case 30:
            return "decompression_failure";
        case 40:
            return "handshake_failure";
        case 41:
            return "no_certificate";
        case 42:
            return "bad_certificate";
        case 43:
            return "unsupported_certificate";
        case 44:
            return "certificate_revoked";
        case 45:
            return "certificate_expired";
        case 46:
            return "certificate_unknown";
        case 47:
            return "illegal_parameter";
        case 48:
            return "unknown_ca";
        case 49:
            return "access_denied";
        case 50:
            return "decode_error";
        case 51:
            return "decrypt_error";
        case 60:
            return "export_restriction";
        case 70:
            return "protocol_version";
        case 71:
            return "insufficient_security";
        case 80:
            return "internal_error";
        case 90:
            return "user_canceled";
        case 100:
            return "no_renegotiation";
        case 110:
            return "unsupported_extension";
        default:
            // The mask shows the code as unsigned: a byte of 200 arrives as -56 and prints as 200.
            return "<UNKNOWN ALERT: " + (description & 0xff) + ">";
        }
    }

    static SSLException toException(byte description, String diagnostic) {
        return toException(description, null, diagnostic);
    }

    /**
     * Returns the exception for a fatal alert: handshake and certificate
     * alerts give an SSLHandshakeException, the alerts about the records an
     * SSLProtocolException.
     */
    static SSLException toException(byte description, Throwable cause, String diagnostic) {
        String message = alertName(description);
        // A diagnostic takes precedence over the cause in the message text. The cause is still
        // attached below.
        if (diagnostic != null) {
            message += ": " + diagnostic;
        } else if (cause != null) {
            message += ": " + cause;
        }
        SSLException e;
        // Example: 48 (unknown_ca) with diagnostic "x" gives SSLHandshakeException "unknown_ca:
        // x". 22 (record_overflow) gives SSLProtocolException, and 80 (internal_error) gives a
        // plain SSLException.
        if (description == 40 || (description >= 41 && description <= 49) || description == 51) {
            e = new SSLHandshakeException(message);
        } else if (description == 10 || description == 20 || description == 22
                || description == 50) {
            e = new SSLProtocolException(message);
        } else {
            e = new SSLException(message);
        }
        // The exception is freshly made here, so initCause runs on one that has no cause yet.
        if (cause != null) {
            e.initCause(cause);
        }
        return e;
    }
}
