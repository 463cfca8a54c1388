/*
 * Signs or verifies handshake data through a Signature, in one of two modes chosen by the
 * constructor from the algorithm name or the key's algorithm. In dual-digest mode, update calls
 * feed a 16-byte digest and a 20-byte digest, not the Signature. Sign and verify then join the two
 * results into 36 bytes and pass that to the Signature. In the other mode every update goes
 * straight to the Signature. Callers init, then update, then sign or verify.
 */
package com.ibm.jsse2;

import java.security.DigestException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Arrays;

/** Wraps a Signature; in dual digest mode the data is digested with
  * MD5 and SHA-1 and the combined digests are signed or verified.
  */
final class HandshakeSigner {

    private Signature signature;


    // Dual digest mode state
    boolean dualDigest = false;
    private MessageDigest md5Digest;
    private MessageDigest sha1Digest;
    /**
     * True while both digests hold no input, so resetDigests can skip work when nothing has been
     * hashed since the last reset or finish.
     */
    private boolean digestsReset;


    HandshakeSigner(String algorithm) throws NoSuchAlgorithmException {
        signature = CryptoProviderFactory.lookupSignature(algorithm);

        // indicate we need MD5 and SHA
        if (algorithm.equals(decode(""))) {
            dualDigest = true;
            md5Digest = CryptoProviderFactory.getMessageDigest();
            sha1Digest = CryptoProviderFactory.getDefaultMessageDigest();
            digestsReset = true;
        }
    }


    /** For use only with keys */
    HandshakeSigner(PrivateKey key, String algorithm) throws NoSuchAlgorithmException {

        signature = CryptoProviderFactory.getSignature(key, algorithm);

        if ( key.getAlgorithm().equalsIgnoreCase(decode(""))) {
            dualDigest = true;
            md5Digest = CryptoProviderFactory.getMessageDigest();
            sha1Digest = CryptoProviderFactory.getDefaultMessageDigest();
            digestsReset = true;
        }

    }


    /**
     * Leaves digestsReset unchanged, so a following initSign resets the supplied digests only if
     * update has added data since the last reset or finish.
     */
    void setDigests(MessageDigest md5, MessageDigest sha1) {
        md5Digest = md5;
        sha1Digest = sha1;
    }


    private void resetDigests() {
        if (!digestsReset) {
            md5Digest.reset();
            sha1Digest.reset();
            digestsReset = true;
        }
    }


    // For verify ...
    void initVerify(PublicKey key) throws InvalidKeyException {
        signature.initVerify(key);
    }

    // For sign ...
    void initSign(PrivateKey key) throws InvalidKeyException {
        // Clears any leftover digest input so the new signature covers only data added after this
        // call.
        if (dualDigest) {
            resetDigests();
        }
        signature.initSign(key);
    }

    // For sign ...
    void initSign(PrivateKey key, SecureRandom rng) throws InvalidKeyException {
        if (dualDigest) {
            resetDigests();
        }
        signature.initSign(key, rng);
    }


    void update(byte val) throws SignatureException {
        if (dualDigest) {
            // Marks the digests as holding data, so the next initSign knows it must reset them.
            digestsReset = false;
            md5Digest.update(val);
            sha1Digest.update(val);
        } else {
            signature.update(val);
        }
    }


    void update(byte[] b) throws SignatureException {
        update(b, 0, b.length);
    }


    void update(byte[] b, int off, int len) throws SignatureException {
        if (dualDigest) {
            digestsReset = false;
            md5Digest.update(b, off, len);
            sha1Digest.update(b, off, len);
        } else {
            signature.update(b, off, len);
        }
    }

    private byte[] finishDigests() throws DigestException {
        // Returns null outside dual-digest mode; sign and verify call it only in dual-digest mode.
        byte[] sigData = null;

        if (dualDigest) {
            // Output layout is the 16-byte digest then the 20-byte digest. MessageDigest.digest
            // with an offset also resets each digest, which is why the flag goes back to true.
            sigData = new byte[16 + 20];

                md5Digest.digest(sigData, 0, 16);
                sha1Digest.digest(sigData, 16, 20);

            digestsReset = true;
        }
        return sigData;
    }


    byte[] sign() throws SignatureException {
        if (dualDigest) {
            try {
                byte[] sigData = finishDigests();
                signature.update(sigData);
            } catch (GeneralSecurityException e) {
                // Digest failures are rethrown as SignatureException with the original as cause,
                // matching the declared exception.
                throw (SignatureException) new SignatureException().initCause(e);
            }
        }
        return signature.sign();
    }


    boolean verify(byte[] sig) throws SignatureException {
        if (dualDigest) {
            try {
                byte[] sigData = finishDigests();
                signature.update(sigData);
            } catch (GeneralSecurityException e) {
                throw (SignatureException) new SignatureException().initCause(e);
            }
        }
        return signature.verify(sig, 0, sig.length);
    }

    boolean verify(byte[] sig, int offset, int length) throws SignatureException {
        if (dualDigest) {
            // In dual-digest mode the requested range is copied out and handed to the one-argument
            // verify, which first feeds the combined digests to the Signature.
            return verify(Arrays.copyOfRange(sig, offset, offset + length));
        }
        return signature.verify(sig, offset, length);
    }

    private static java.lang.String decode(java.lang.String str) {
        char[] chars = str.toCharArray();
        final int len = chars.length;
        int idx = 0;
        // XOR with a five-character rolling key; the first character is always processed
        do {
            final int idxArray = idx % 5;
            chars[idx] = (char) (chars[idx] ^ ((0 == idxArray) ? 0x69 :
                                  1 == idxArray ? 0x74 :
                                  2 == idxArray ? 0x4c :
                                  3 == idxArray ? 0x68 :
                                  96));
            idx++;
        } while (idx < len);
        return new java.lang.String(chars);
    }
}
