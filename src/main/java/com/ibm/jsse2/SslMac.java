/*
 * Computes record MACs, choosing between the SSL 3.0 keyed-hash construction and TLS HMAC by
 * protocol version. The constructor selects a digest and pads from the MAC algorithm. For TLS it
 * folds the key into cloned 64-byte HMAC pads once, and compute then dispatches per record. Each
 * compute call on a MAC of non-zero size feeds in and then increments a 64-bit sequence number, so
 * calls must follow record order. Because the MessageDigest holds state between updates, one
 * instance must not be used concurrently.
 */
package com.ibm.jsse2;

import java.security.MessageDigest;

final class SslMac {
    /**
     * Instance for the null MAC algorithm, with no digest, no key and no protocol version.
     */
    static final SslMac NULL = new SslMac(CipherSuiteConstants.NULL_MAC, null, null);

    // The algorithm for MAC operation
    private CipherSuite.MacAlgorithm algorithm;

    // flags indicating TLS 1.0 padding style instead of SSL 3.0
    private boolean useNewPad;

    // MAC size in bytes, taken from the algorithm
    private int macSize;

    // Protocol version the MAC is computed for
    private ProtocolVersion protocolVersion;

    // MessageDigest instance for MAC calculation
    private MessageDigest digest;

    // MAC secret
    private byte[] secret;

    // Sequence number -- 64 bits
    private long sequence;

    // Inner and outer pads
    private byte[] innerPad;
    private byte[] outerPad;

    private final static byte IPAD_BYTE = 0x36;
    private final static byte OPAD_BYTE = 0x5c;

    // Padding constants are dependent on use of MD5 algorithm
    static final byte[] MD5_IPAD = filledArray(IPAD_BYTE, 48);

    static final byte[] MD5_OPAD = filledArray(OPAD_BYTE, 48);

    // Padding constants are dependent on use of SHA algorithm
    static final byte[] SHA_IPAD = filledArray(IPAD_BYTE, 40);

    static final byte[] SHA_OPAD = filledArray(OPAD_BYTE, 40);

    // HMAC pads
    static final byte[] HMAC_IPAD = filledArray(IPAD_BYTE, 64);

    static final byte[] HMAC_OPAD = filledArray(OPAD_BYTE, 64);

    /**
     * Shared zero-length array returned when the MAC size is zero.
     */
    private static final byte[] EMPTY = {};

    SslMac(CipherSuite.MacAlgorithm algorithm, ProtocolVersion protocolVersion, byte[] key) {
        this.algorithm = algorithm;
        this.protocolVersion = protocolVersion;

        macSize = algorithm.macLength;

        if (algorithm == CipherSuiteConstants.NULL_MAC) {
            digest = null;
        } else if (algorithm == CipherSuiteConstants.MD5_MAC) {
            digest = CryptoProviderFactory.getMessageDigest();
            // TLS 1.0 and later use HMAC. Older versions use the SSL 3.0 pads, 48 bytes for MD5 or
            // 40 for SHA.
            if (protocolVersion.code >= ProtocolVersion.TLS1.code) {
                useNewPad = true;
                // Cloned because the key is XORed into these arrays below; the SSL 3.0 pads are
                // shared static arrays and are left unmodified.
                innerPad = HMAC_IPAD.clone();
                outerPad = HMAC_OPAD.clone();
            } else {
                useNewPad = false;
                innerPad = MD5_IPAD;
                outerPad = MD5_OPAD;
            }
        } else if (algorithm == CipherSuiteConstants.SHA_MAC) {
            digest = CryptoProviderFactory.getDefaultMessageDigest();
            if (protocolVersion.code >= ProtocolVersion.TLS1.code) {
                useNewPad = true;
                innerPad = HMAC_IPAD.clone();
                outerPad = HMAC_OPAD.clone();
            } else {
                useNewPad = false;
                innerPad = SHA_IPAD;
                outerPad = SHA_OPAD;
            }
        } else {
            throw new RuntimeException(decrypt("") + algorithm);
        }

        //fixup the key padding
        if (useNewPad) {
            // Precomputes the HMAC inner and outer keys: pad byte i becomes 0x36 or 0x5c XOR key
            // byte i. Bytes past the key keep the plain pad value, which matches padding the key
            // with zeros to 64 bytes.
            for (int i = 0; i < key.length; i++) {
                innerPad[i] ^= key[i];
                outerPad[i] ^= key[i];
            }
        }

        // The raw key is kept because the SSL 3.0 construction hashes it directly before each pad.
        secret = key;
        sequence = 0;
    }

    int getMacSize() {
        return macSize;
    }

    /**
     * Compute the MAC and return it.
     */
    final byte[] compute(byte type, byte[] fragment, int offset, int len) {
        // A zero MAC size means no digest is used and the sequence number is not advanced.
        if (macSize == 0) {
            return EMPTY;
        } else if (useNewPad) {
            return computeTls(type, fragment, offset, len);
        } else {
            return computeSsl3(type, fragment, offset, len);
        }
    }

    private final byte[] computeSsl3(byte type, byte[] fragment, int offset, int len) {
        digest.update(secret);
        digest.update(innerPad);
        // The sequence number goes in as eight big-endian bytes, most significant first.
        digest.update((byte) (sequence >> 56));
        digest.update((byte) (sequence >> 48));
        digest.update((byte) (sequence >> 40));
        digest.update((byte) (sequence >> 32));
        digest.update((byte) (sequence >> 24));
        digest.update((byte) (sequence >> 16));
        digest.update((byte) (sequence >> 8));
        digest.update((byte) (sequence >> 0));
        // Incremented after being hashed, so the first record uses sequence 0.
        sequence += 1;

        digest.update(type);
        // The fragment length goes in as two big-endian bytes; a length of 300 is written as 0x01
        // 0x2C.
        digest.update((byte) (len >> 8));
        digest.update((byte) (len >> 0));
        digest.update(fragment, offset, len);

        // digest() resets the MessageDigest, so the outer hash starts fresh over secret, outer pad
        // and the inner result.
        byte[] data = digest.digest();
        digest.update(secret);
        digest.update(outerPad);
        digest.update(data);

        return digest.digest();
    }

    private final byte[] computeTls(byte type, byte[] fragment, int offset, int len) {
        digest.update(innerPad);
        digest.update((byte) (sequence >> 56));
        digest.update((byte) (sequence >> 48));
        digest.update((byte) (sequence >> 40));
        digest.update((byte) (sequence >> 32));
        digest.update((byte) (sequence >> 24));
        digest.update((byte) (sequence >> 16));
        digest.update((byte) (sequence >> 8));
        digest.update((byte) (sequence >> 0));
        sequence += 1;

        digest.update(type);
        // Unlike SSL 3.0, the TLS MAC input also includes the two protocol version bytes after the
        // record type.
        digest.update(protocolVersion.majorVersion);
        digest.update(protocolVersion.minorVersion);
        digest.update((byte) (len >> 8));
        digest.update((byte) (len >> 0));
        digest.update(fragment, offset, len);

        byte[] data = digest.digest();
        // The pad already carries the key, so the outer hash is just the outer pad followed by the
        // inner digest.
        digest.update(outerPad);
        digest.update(data);

        return digest.digest();
    }

    // Returns an array of the given size filled with the given byte
    private static byte[] filledArray(byte b, int size) {
        byte[] array = new byte[size];
        // Counts down from size minus one to zero.
        for (int i = size; i-- > 0;) {
            array[i] = b;
        }
        return array;
    }

    // Decodes an obfuscated string by XOR with a repeating five-value key
    private static String decrypt(String encoded) {
        char[] chars = encoded.toCharArray();
        int length = chars.length;
        int index = 0;
        do {
            int key;
            switch (index % 5) {
                case 0:
                    key = 63;
                    break;
                case 1:
                    key = 51;
                    break;
                case 2:
                    key = 126;
                    break;
                case 3:
                    key = 61;
                    break;
                default:
                    key = 90;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while (index < length);
        return new String(chars);
    }
}
