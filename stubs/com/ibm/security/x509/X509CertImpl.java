/*
 * Stand-in for com.ibm.security.x509.X509CertImpl, an outside library that cannot be had here: the type of an X.509
 * certificate that also hands out its extensions decoded. Nothing here makes one (certificates come from the JDK's
 * CertificateFactory), so only its getExtension is declared.
 */
package com.ibm.security.x509;

import java.io.IOException;
import java.security.cert.X509Certificate;

import com.ibm.security.util.ObjectIdentifier;

/**
 * Abstract here, unlike the library's concrete class, which can be built from encoded bytes.
 */
public abstract class X509CertImpl extends X509Certificate {

    // null if the certificate has no such extension
    public abstract Extension getExtension(ObjectIdentifier id) throws IOException;
}
