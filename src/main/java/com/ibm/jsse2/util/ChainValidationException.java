package com.ibm.jsse2.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * This is a special CertificateException class that holds validation status information: the reason of the failure
 * and the certificate that caused it.
 */
public class ChainValidationException extends CertificateException {

    // No path could be built to a trusted CA
    public static final Object REASON_NO_PATH = decodeString("");

    public static final Object REASON_UNKNOWN = decodeString("");

    // Certificate issuer is not a CA or the basic constraints prevented the
    // signing
    // of another certificate
    public static final Object REASON_NOT_CA = decodeString("");

    // A certificate has expired
    public static final Object REASON_EXPIRED = decodeString("");

    // A certificate is not yet valid
    public static final Object REASON_NOT_YET_VALID = decodeString("");

    // A certificate's signature did not validate
    public static final Object REASON_SIGNATURE_FAILED = decodeString("");

    // The issuer name does not match the subject name
    public static final Object REASON_ISSUER_MISMATCH = decodeString("");

    private Object type;
    private X509Certificate cert;

    /**
     * Constructs the exception with a message.
     * <p>
     * 
     * @param msg
     *            the exception message
     */
    public ChainValidationException(String msg) {
        super(msg);
    }

    /**
     * Constructs the exception with a message and a cause.
     * <p>
     * 
     * @param msg
     *            the exception message
     * @param t
     *            the cause
     */
    public ChainValidationException(String msg, Throwable t) {
        super(msg);
        initCause(t);
    }

    /**
     * Constructs the exception with a reason, which is also used as the message.
     * <p>
     * 
     * @param reason
     *            must be one of REASON_* (null OK)
     */
    public ChainValidationException(Object reason) {
        this(reason, null);
    }

    /**
     * Constructs the exception with a reason, which is also used as the message, and the certificate that caused it.
     * <p>
     * 
     * @param reason
     *            must be one of REASON_* (null OK)
     * @param cert
     *            the certificate that caused the exception (null OK)
     */
    public ChainValidationException(Object reason, X509Certificate cert) {
        super((String) reason);
        type = reason;
        this.cert = cert;
    }

    public ChainValidationException(Object reason, X509Certificate cert, Throwable t) {
        this(reason, cert);
        initCause(t);
    }

    public ChainValidationException(String message, Object reason, X509Certificate cert) {
        super(message);
        type = reason;
        this.cert = cert;
    }

    public ChainValidationException(String message, Object reason, X509Certificate cert, Throwable t) {
        this(message, reason, cert);
        initCause(t);
    }

    /**
     * Access the reason why the exception was thrown
     * <p>
     * 
     * @return reason
     */
    public Object getType() {
        return type;
    }

    /**
     * Access the certificate that caused the exception
     * <p>
     * 
     * @return the certificate that caused the exception, null if not known
     */
    public X509Certificate getCert() {
        return cert;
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
                cryptKey = 39;
                break;

            case 1:
                cryptKey = 84;
                break;

            case 2:
                cryptKey = 90;
                break;

            case 3:
                cryptKey = 93;
                break;

            default:
                cryptKey = 2;
                break;
            }
            c[m] = (char)(c[m] ^ cryptKey);
            m++;
        } while(m < length);
        return new String(c);
    }
    
}
