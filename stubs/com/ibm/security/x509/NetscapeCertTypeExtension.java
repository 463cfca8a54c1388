/*
 * Stand-in for com.ibm.security.x509.NetscapeCertTypeExtension, an outside library that cannot be had here: the
 * Netscape certificate type extension, whose bits name what a certificate may be used for.
 */
package com.ibm.security.x509;

import java.io.IOException;

import com.ibm.security.util.ObjectIdentifier;

public class NetscapeCertTypeExtension extends Extension {

    public static ObjectIdentifier NetscapeCertType_Id = new ObjectIdentifier("2.16.840.1.113730.1.1");

    // the bit names, in the order of the bits: bit 0 is the high bit of the first byte
    private static final String[] BIT_NAMES = { "ssl_client", "ssl_server", "s_mime", "object_signing", "reserved",
            "ssl_ca", "s_mime_ca", "object_signing_ca" };

    private final byte[] bits;

    public NetscapeCertTypeExtension(byte[] bitString) {
        // Only copies the bits; the library class also encodes them as the extension's value.
        bits = bitString.clone();
    }

    // Boolean.TRUE if the named bit is set
    public Object get(String name) throws IOException {
        for (int i = 0; i < BIT_NAMES.length; i++) {
            if (BIT_NAMES[i].equals(name)) {
                return Boolean.valueOf(bits.length > 0 && (bits[0] & (0x80 >> i)) != 0);
            }
        }
        throw new IOException("unknown Netscape certificate type bit: " + name);
    }
}
