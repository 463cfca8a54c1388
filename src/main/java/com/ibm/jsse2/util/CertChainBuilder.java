package com.ibm.jsse2.util;

import com.ibm.jsse2.Debug;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;
import com.ibm.security.x509.NetscapeCertTypeExtension;
import com.ibm.security.x509.X509CertImpl;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

/**
 * A builder that uses the "standard" X509 chain-building algorithm. This algorithm builds a chain in one way, i.e.
 * from peer to issuer. An input certificate chain must be in the order peer to issuer. If no certificate of the given
 * chain is trusted, a trusted issuer of the last certificate in the chain is looked up. If none is found, we fail.
 */
public final class CertChainBuilder extends ChainValidator {

    static final String EXTENSION_NAME = "";
    static final String EXTENSION_ALIAS = "";
    static final String EXTENSION_LABEL = "";
    static final String EXTENSION_TAG = "";
    static final String EXTENSION_KEY = "";

    static final ObjectIdentifier netscapeCertTypeId = NetscapeCertTypeExtension.NetscapeCertType_Id;

    private final static String CERT_TYPE_NAME = "";
    private final static String CERT_TYPE_LABEL = "";
    private final static Debug debugLog = Debug.getLogger(decodeString(""));

    private Map certsBySubject;
    private Collection certs;

    /**
     * Construct a builder from a collection of X509Certificate objects.
     */
    CertChainBuilder(String variant, Collection trustedCerts) {
        super(decodeString(""), variant);
        certs = trustedCerts;
        certsBySubject = new HashMap();

        // first make a map of subject -> cert so that we can quickly look
        // up certs by subject name
        for (Iterator i = trustedCerts.iterator(); i.hasNext();) {
            X509Certificate cert = (X509Certificate) i.next();

            X500Principal subject = cert.getSubjectX500Principal();
            Collection val = (Collection) certsBySubject.get(subject);

            if (val == null) {
                val = new ArrayList(2);
                certsBySubject.put(subject, val);
            }
            val.add(cert);
        }
    }

    /**
     * Access the collection of certificates that this builder uses
     */
    public Collection getCertificates() {
        return certs;
    }

    /**
     * Validate the given certificate chain. The certificate chain may be modified (built) before it is validated. This
     * method returns the valid certificate chain which must contain at least one certificate.
     * <p>
     * 
     * @param chain
     *            a list of X509Certificates (only the EE cert needed)
     * @param params
     *            additional certificates (UNUSED)
     * @param parameters
     *            algorithm-specific parameters (UNUSED)
     * 
     * @return a valid chain of X509Certificates (at least one)
     * 
     * @throws ChainValidationException
     *             if the chain cannot be validated
     * @throws CertificateException
     *             if the chain is null or empty or cannot be validated
     */
    X509Certificate[] validateChain(X509Certificate[] chain, Collection params, Object parameters)
            throws CertificateException {
        if ((chain == null) || (chain.length == 0))
            throw new CertificateException(decodeString(""));

        Date date = (validationDate == null) ? new Date() : validationDate;
        X509Certificate[] cChain = buildPath(chain, date);

        int len = cChain.length;

        // Check each cert in the sorted chain
        // - check validity against the CERTs valid parms
        // - check issuer
        // - check signatures
        // - check extensions of all non-EE certs
        for (int i = len - 2; i >= 0; i--) {
            X509Certificate issuerCert = cChain[i + 1];
            X509Certificate subjectCert = cChain[i];

            try {
                subjectCert.checkValidity(date);
            } catch (java.security.cert.CertificateExpiredException ex) {
                throw new ChainValidationException(ChainValidationException.REASON_EXPIRED, subjectCert);
            } catch (java.security.cert.CertificateNotYetValidException ex) {
                throw new ChainValidationException(ChainValidationException.REASON_NOT_YET_VALID, subjectCert);
            }

            if (!subjectCert.getIssuerX500Principal().equals(issuerCert.getSubjectX500Principal())) {
                throw new ChainValidationException(ChainValidationException.REASON_ISSUER_MISMATCH, subjectCert);
            }

            try {
                subjectCert.verify(issuerCert.getPublicKey());
            } catch (java.security.GeneralSecurityException ex) {
                throw new ChainValidationException(ChainValidationException.REASON_SIGNATURE_FAILED, subjectCert, ex);
            }

            if (i != 0) {
                checkCertExtensions(subjectCert, i);
            }
        }

        final int lastCert = len - 1;
        X509Certificate subject = cChain[lastCert];
        // Time validation
        try {
            subject.checkValidity(date);
        } catch (java.security.cert.CertificateExpiredException ex) {
            throw new ChainValidationException(ChainValidationException.REASON_EXPIRED, subject);
        } catch (java.security.cert.CertificateNotYetValidException ex) {
            throw new ChainValidationException(ChainValidationException.REASON_NOT_YET_VALID, subject);
        }

        if (lastCert != 0) {
            // Extensions of the last cert are only checked if it is not the
            // EE Cert and has version 3.
            if (subject.getVersion() == 3) {
                checkCertExtensions(subject, cChain.length - 1);
            }
        }
        return cChain;
    }

    // check all extensions
    private void checkCertExtensions(X509Certificate cert, int constraintChainPos) throws CertificateException {
        Set criticalExtensions = cert.getCriticalExtensionOIDs();
        if (criticalExtensions == null) {
            criticalExtensions = Collections.EMPTY_SET;
        }

        checkBasicConstraints(cert, criticalExtensions, constraintChainPos);
        checkKeyUsage(cert, criticalExtensions);
        checkNetscapeCertType(cert, criticalExtensions);
        if (!criticalExtensions.isEmpty()) {
            throw new ChainValidationException(ChainValidationException.REASON_UNKNOWN, cert);
        }
    }

    private void checkNetscapeCertType(X509Certificate cert, Set criticalExtensions) throws CertificateException {
        if (variant.equals(decodeString(""))) {
            return;
        } else if (variant.equals(decodeString("")) || variant.equals(decodeString(""))) {
            if (!hasNetscapeCertType(cert, decodeString(""))) {
                throw new ChainValidationException(decodeString(""), ChainValidationException.REASON_NOT_CA, cert);
            } else {
                criticalExtensions.remove(decodeString(""));
            }
        } else if (variant.equals(decodeString("")) || variant.equals(decodeString(""))) {
            if (!hasNetscapeCertType(cert, decodeString(""))) {
                throw new ChainValidationException(decodeString(""), ChainValidationException.REASON_NOT_CA, cert);
            } else {
                criticalExtensions.remove(decodeString(""));
            }
        } else {
            throw new CertificateException(decodeString("") + variant);
        }
    }

    /**
     * Check that NetscapeCertType has the expected bit set if it is present.
     */
    static boolean hasNetscapeCertType(X509Certificate cert, String expected) {
        try {
            NetscapeCertTypeExtension nct;
            if (cert instanceof X509CertImpl) {
                nct = (NetscapeCertTypeExtension) ((X509CertImpl) cert).getExtension(netscapeCertTypeId);
                if (nct == null) {
                    // extension is absent, it is ok
                    return true;
                }
            } else {
                byte[] raw = cert.getExtensionValue(decodeString(""));
                if (raw == null) {
                    // extension is absent, it is ok
                    return true;
                }
                byte[] cooked = (new DerInputStream(raw)).getOctetString();
                DerValue val = new DerValue(cooked);
                byte[] nctBitString = val.getUnalignedBitString().toByteArray();
                nct = new NetscapeCertTypeExtension(nctBitString);
            }
            return ((Boolean) nct.get(expected)).booleanValue();
        } catch (IOException e) {
            // the extension could not be decoded
            return false;
        }
    }

    private void checkBasicConstraints(X509Certificate cert, Set criticalExtensions, int constraintChainPos)
            throws CertificateException {
        criticalExtensions.remove(decodeString(""));

        int constraints = cert.getBasicConstraints();

        if (constraints < 0) {
            // basic constraints not present, not a CA
            throw new ChainValidationException(decodeString(""), ChainValidationException.REASON_NOT_CA, cert);
        }
        if (constraintChainPos - 1 > constraints) {
            throw new ChainValidationException(decodeString(""), ChainValidationException.REASON_NOT_CA, cert);
        }
    }

    private void checkKeyUsage(X509Certificate cert, Set criticalExtensions) throws CertificateException {
        criticalExtensions.remove(decodeString(""));
        criticalExtensions.remove(decodeString(""));

        // if key usage is present, the keyCertSign bit (5) must be set
        boolean[] keyUsage = cert.getKeyUsage();
        if ((keyUsage != null) && ((keyUsage.length < 6) || !keyUsage[5])) {
            throw new ChainValidationException(decodeString(""), ChainValidationException.REASON_NOT_CA, cert);
        }
    }

    /**
     * Build a valid certificate path. If any certificate of the given chain is trusted, the chain is returned as it
     * is. Otherwise the chain is extended by a valid trusted certificate that issued its last certificate; if there is
     * none, we fail.
     */
    private X509Certificate[] buildPath(X509Certificate[] chain, Date date) throws CertificateException {

        List certificates = new ArrayList(chain.length);

        for (int i = 0; i < chain.length; i++) {

            // search for equal cert
            X509Certificate trustedCert = findMatchingCert(chain[i]);
            if (trustedCert != null) {
                if (debugLog != null && Debug.isEnabled(decodeString(""))) {
                    System.out.println(decodeString(""));
                    System.out.println(trustedCert);
                }
                return chain; // end of line, we have arrived
            }
        }

        // add cert to sorted chain (it may be extended below)
        for (int i = 0; i < chain.length; i++) {
            certificates.add(chain[i]);
            if (debugLog != null && Debug.isEnabled(decodeString("")))
                System.out.println(decodeString("") + chain[i].toString());
        }

        // none of the certs in the chain is trusted, so try to find a
        // trusted issuer of the last cert in the chain
        X509Certificate nextCert = chain[chain.length - 1];

        X500Principal nSubject = nextCert.getSubjectX500Principal();
        X500Principal nIssuer = nextCert.getIssuerX500Principal();

        // a self-signed last cert has no issuer to look up
        if (!nSubject.equals(nIssuer)) {
            List certs = (List) certsBySubject.get(nIssuer);
            if (certs != null) {
                for (Iterator i = certs.iterator(); i.hasNext();) {
                    X509Certificate newCert = (X509Certificate) i.next();
                    try {
                        newCert.checkValidity(date);
                        nextCert.verify(newCert.getPublicKey());

                        certificates.add(newCert);
                        if (debugLog != null && Debug.isEnabled(decodeString(""))) {
                            System.out.println(decodeString(""));
                            System.out.println(newCert);
                        }
                        return (X509Certificate[]) certificates.toArray(EMPTY_CHAIN);
                    } catch (java.security.cert.CertificateExpiredException ex) {
                       if (debugLog != null && Debug.isEnabled(decodeString(""))) {
                            System.out.println(decodeString(""));
                            System.out.println(newCert);
                        }
                    } catch (java.security.cert.CertificateNotYetValidException ex) {
                       if (debugLog != null && Debug.isEnabled(decodeString(""))) {
                            System.out.println(decodeString(""));
                            System.out.println(newCert);
                        }
                    } catch (java.security.GeneralSecurityException ex) {
                       if (debugLog != null && Debug.isEnabled(decodeString(""))) {
                            System.out.println(decodeString(""));
                            System.out.println(newCert);
                        }
                    }
                }
            }
        }
        if (debugLog != null && Debug.isEnabled(decodeString(""))) {
            System.out.println(decodeString(""));
        }

        throw new ChainValidationException(ChainValidationException.REASON_NO_PATH);
    }

    /**
     * Search the given certificate in the trusted certificates. Return the given cert if it is found, else return
     * null.
     */
    private X509Certificate findMatchingCert(X509Certificate cert) {
        // see if we can find this exact cert in our array of certs
        X500Principal subject = cert.getSubjectX500Principal();
        List list = (List) certsBySubject.get(subject);
        if (list == null) {
            return null;
        }
        for (Iterator i = list.iterator();i.hasNext();) {
            X509Certificate c = (X509Certificate) i.next();
            if (c.equals(cert)) {
                return cert;
            }
        }
        return null;
    }
    
    // Reverses the XOR obfuscation of string constants; the first character
    // is always processed.
    private static String decodeString(String s) {
        char[] c = s.toCharArray();
        int length = c.length;
        int m = 0;
        do {
            int cryptKey;
            switch(m % 5) {
            case 0:
                cryptKey = 45;
                break;

            case 1:
                cryptKey = 114;
                break;

            case 2:
                cryptKey = 78;
                break;

            case 3:
                cryptKey = 72;
                break;

            default:
                cryptKey = 12;
                break;
            }
            c[m] = (char)(c[m] ^ cryptKey);
            m++;
        } while(m < length);
        return new String(c);
    }
    
}
