/*
 * Keeps two running message digests over the same handshake bytes, both created together from
 * DigestFactory by name. Every update and reset is applied to both in the same order, so they
 * always cover identical input. copyFirst and copySecond hand out clones, so a caller can finish a
 * snapshot while the originals keep accumulating.
 */
package com.ibm.jsse2;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

final class HandshakeHash
{
    private final MessageDigest firstDigest;
    private final MessageDigest secondDigest;
    
    HandshakeHash(final boolean withCertificateVerify) {
        // The count passed to DigestFactory is 3 when the flag is set and 2 otherwise; both
        // digests get the same count.
        final int copies = withCertificateVerify ? 3 : 2;
        try {
            this.firstDigest = DigestFactory.getMessageDigest(decodeText(""), copies);
            this.secondDigest = DigestFactory.getMessageDigest(decodeText(""), copies);
        }
        catch (NoSuchAlgorithmException ex) {
            // A missing algorithm or provider becomes an unchecked RuntimeException that keeps the
            // original as its cause, so construction yields either both digests or none.
            throw new RuntimeException(decodeText(""), ex);
        }
        catch (NoSuchProviderException ex2) {
            throw new RuntimeException(decodeText("").concat(String.valueOf(JsseSettings.getProviderName())).concat(decodeText("")), ex2);
        }
    }
    
    void update(final byte b) {
        this.firstDigest.update(b);
        this.secondDigest.update(b);
    }
    
    void update(final byte[] b, final int off, final int len) {
        this.firstDigest.update(b, off, len);
        this.secondDigest.update(b, off, len);
    }
    
    void reset() {
        this.firstDigest.reset();
        this.secondDigest.reset();
    }
    
    MessageDigest copyFirst() {
        return cloneDigest(this.firstDigest);
    }
    
    MessageDigest copySecond() {
        return cloneDigest(this.secondDigest);
    }
    
    /**
     * Cloning leaves the source digest's state untouched, whereas calling digest on it would reset
     * it; a digest that cannot be cloned becomes a RuntimeException.
     */
    private static MessageDigest cloneDigest(final MessageDigest messageDigest) {
        try {
            return (MessageDigest)messageDigest.clone();
        }
        catch (CloneNotSupportedException ex) {
            throw new RuntimeException(decodeText(""), ex);
        }
    }
    
    // Reverses the XOR obfuscation of string constants with a repeating five-value key.
    private static String decodeText(final String s) {
        final char[] charArray = s.toCharArray();
        final int length = charArray.length;
        int i = 0;
        do {
            int key;
            switch (i % 5) {
                case 0: {
                    key = 122;
                    break;
                }
                case 1: {
                    key = 114;
                    break;
                }
                case 2: {
                    key = 125;
                    break;
                }
                case 3: {
                    key = 73;
                    break;
                }
                default: {
                    key = 116;
                    break;
                }
            }
            charArray[i] = (char)(charArray[i] ^ key);
            ++i;
        } while (i < length);
        return new String(charArray);
    }
}
