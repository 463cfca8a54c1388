/*
 * The common base for certificate chain validators. Each instance is fixed to one type and one
 * usage variant. getInstance always builds a CertChainBuilder. The public validate() passes the
 * chain to the subclass's validateChain with no extra parameters, and the subclass returns the
 * chain it accepted, which may end in a trusted issuer that the caller did not supply.
 */
package com.ibm.jsse2.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;

/**
 * The base of the certificate chain validators: a validator of one type, for one usage variant, that validates
 * certificate chains against a collection of trusted certificates.
 */
public abstract class ChainValidator {

    /**
     * A zero-length chain shared by the subclasses in this package.
     */
    static final X509Certificate[] EMPTY_CHAIN = new X509Certificate[0];

    final String type;
    final String variant;

    // the time the chain is validated for; null means now
    Date validationDate;

    /**
     * Package-private, so only validators in this package can extend the class.
     */
    ChainValidator(String type, String variant) {
        this.type = type;
        this.variant = variant;
    }

    /**
     * Get a validator for the given usage variant that trusts the given collection of X509Certificate objects.
     */
    public static ChainValidator getInstance(String variant, Collection trustedCerts) {
        // The usage variant is passed through to the builder, whatever its value.
        return new CertChainBuilder(variant, trustedCerts);
    }

    /**
     * Validate the given certificate chain (in the order peer to issuer) and return the valid chain, which may have
     * been extended by a trusted issuer.
     * 
     * @throws CertificateException
     *             if the chain cannot be validated
     */
    public X509Certificate[] validate(X509Certificate[] chain) throws CertificateException {
        // Both extra arguments are null, so the subclass uses its defaults for them.
        return validateChain(chain, null, null);
    }

    /**
     * Access the collection of trusted certificates
     */
    public abstract Collection getCertificates();

    abstract X509Certificate[] validateChain(X509Certificate[] chain, Collection params, Object parameters)
            throws CertificateException;
}
