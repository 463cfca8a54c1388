/*
 * Parses the received body as a positive Yc and hands it to the parent, which then sizes and
 * encodes it like a built message.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.math.BigInteger;

/**
 * The DH ClientKeyExchange as the server reads it: Yc in a vector with a
 * 16-bit length.
 */
final class DhClientKeyExchange extends ClientDhKeyExchange {

    DhClientKeyExchange(HandshakeInput in) throws IOException {
        super(new BigInteger(1, in.readBytes16()));
    }
}
