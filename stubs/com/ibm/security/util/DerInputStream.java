/*
 * Stand-in for com.ibm.security.util.DerInputStream, an outside library that cannot be had here: reads a DER OCTET
 * STRING. BouncyCastle does the decoding.
 */
package com.ibm.security.util;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;

public class DerInputStream {

    private final byte[] data;

    public DerInputStream(byte[] data) {
        this.data = data;
    }

    /**
     * Rereads the array each call, unlike the library's stream, which advances.
     */
    public byte[] getOctetString() throws IOException {
        try {
            return ASN1OctetString.getInstance(ASN1Primitive.fromByteArray(data)).getOctets();
        } catch (IllegalArgumentException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
