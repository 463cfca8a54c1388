/*
 * Carries the DH client key exchange as a value. messageLength and writeBody both depend on
 * whether Yc is set: the implicit form sends an empty body, the explicit form a vector of Yc's
 * unsigned bytes.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;
import java.math.BigInteger;

/**
 * The DH ClientKeyExchange as the client builds it: the client's public
 * value Yc in a vector with a 16-bit length, or an empty body when Yc is in
 * the client's certificate.
 */
class ClientDhKeyExchange extends HandshakeMessage {
    // Yc, null when implicit
    private final BigInteger publicValue;

    ClientDhKeyExchange() {
        publicValue = null;
    }

    ClientDhKeyExchange(BigInteger publicValue) {
        this.publicValue = publicValue;
    }

    BigInteger getPublicValue() {
        return publicValue;
    }

    int messageType() {
        return 16;
    }

    int messageLength() {
        // Example: a 1024-bit Yc with its top bit set gives a 129-byte toByteArray. toUnsigned
        // trims that to 128, so the body length is 2 + 128 = 130.
        return (publicValue == null) ? 0 : 2 + toUnsigned(publicValue).length;
    }

    void writeBody(HandshakeOutput out) throws IOException {
        if (publicValue != null) {
            out.putBytes16(toUnsigned(publicValue));
        }
    }

    void print(PrintStream o) {
        o.println("ClientKeyExchange, DH" + ((publicValue == null) ? "" : ", Yc " + publicValue.toString(16)));
    }
}
