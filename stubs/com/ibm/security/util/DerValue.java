/*
 * Stand-in for com.ibm.security.util.DerValue, an outside library that cannot be had here: one DER encoded value,
 * read as a BIT STRING. BouncyCastle does the decoding.
 */
package com.ibm.security.util;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1Primitive;

public class DerValue {

    private final ASN1Primitive value;

    public DerValue(byte[] encoded) throws IOException {
        value = ASN1Primitive.fromByteArray(encoded);
    }

    // the bits of a BIT STRING of any length, unused trailing bits cleared
    public BitString getUnalignedBitString() throws IOException {
        try {
            return new BitString(ASN1BitString.getInstance(value).getBytes());
        } catch (IllegalArgumentException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    public static final class BitString {

        private final byte[] bits;

        BitString(byte[] bits) {
            this.bits = bits;
        }

        // bit 0 is the high bit of the first byte
        public byte[] toByteArray() {
            return bits.clone();
        }
    }
}
