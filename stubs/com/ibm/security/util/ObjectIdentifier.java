/*
 * Stand-in for com.ibm.security.util.ObjectIdentifier, an outside library that cannot be had here: an ASN.1 object
 * identifier, kept by BouncyCastle's ASN1ObjectIdentifier, which checks its dotted form.
 */
package com.ibm.security.util;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * Unlike the library class, this stub does not override equals, so two instances compare by
 * identity.
 */
public final class ObjectIdentifier {

    private final ASN1ObjectIdentifier oid;

    public ObjectIdentifier(String id) {
        oid = new ASN1ObjectIdentifier(id);
    }
}
