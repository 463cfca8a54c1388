/*
 * Computes a TLS 1.0-style pseudorandom function. The secret is split into two halves, one HMAC
 * expansion runs with the MD5 digest on the first half and another with SHA on the second, and
 * their outputs are XORed into the caller's result array. pHash builds HMAC by hand from SslMac's
 * 64-byte pads, feeding each block's chain value into the next. The caller supplies both
 * MessageDigest instances, and each call updates and resets them.
 */
package com.ibm.jsse2;

import java.security.DigestException;
import java.security.MessageDigest;

class TlsPrf {
    static final byte[] MASTER_SECRET_LABEL = {};
    static final byte[] KEY_EXPANSION_LABEL = {};
    static final byte[] CLIENT_WRITE_KEY_LABEL = {};
    static final byte[] SERVER_WRITE_KEY_LABEL = {};
    static final byte[] IV_BLOCK_LABEL = {};
    static final byte[] CLIENT_FINISHED_LABEL = {};
    static final byte[] SERVER_FINISHED_LABEL = {};

    /**
     * The seed is firstSeed followed by secondSeed, so callers can pass two values without joining
     * them. The length of result decides how many bytes are produced.
     */
    static final void compute(MessageDigest md5, MessageDigest sha,
                              byte[] secret, byte[] label, byte[] firstSeed,
                              byte[] secondSeed, byte[] result) {
        int firstOffset = 0;
        int secondOffset = 0;
        int halfLength;
        if (secret != null) {
            // An odd-length secret gives halves that share its middle byte: length 5 uses bytes 0
            // to 2 for MD5 and 2 to 4 for SHA, while length 48 splits into bytes 0 to 23 and 24 to
            // 47.
            halfLength = secondOffset = secret.length / 2;
            if (secret.length % 2 != 0) {
                ++halfLength;
            }
        } else {
            // With no secret the pads are used without any key bytes.
            halfLength = 0;
        }

        // The sizes 16 and 20 are the output lengths of MD5 and SHA-1 and must match the digests
        // passed in.
        byte[] md5Output = pHash(md5, 16, result.length, secret, firstOffset, halfLength, label, firstSeed, secondSeed);
        byte[] shaOutput = pHash(sha, 20, result.length, secret, secondOffset, halfLength, label, firstSeed, secondSeed);

        // Both outputs are at least result.length long because pHash rounds up to whole blocks.
        for (int i = 0; i < result.length; ++i) {
            md5Output[i] = (byte) (md5Output[i] ^ shaOutput[i]);
        }

        System.arraycopy(md5Output, 0, result, 0, result.length);
    }

    private static final byte[] pHash(MessageDigest digest, int hashSize, int outputLength,
                                      byte[] key, int keyOffset, int keyLen,
                                      byte[] label, byte[] firstSeed, byte[] secondSeed) {
        byte[] innerPad = SslMac.HMAC_IPAD.clone();
        byte[] outerPad = SslMac.HMAC_OPAD.clone();

        int numLoops;
        for (numLoops = 0; numLoops < keyLen; ++numLoops) {
            innerPad[numLoops] = (byte) (innerPad[numLoops] ^ key[numLoops + keyOffset]);
            outerPad[numLoops] = (byte) (outerPad[numLoops] ^ key[numLoops + keyOffset]);
        }

        // Rounds up to whole hash blocks: 104 output bytes need 7 MD5 blocks (112 bytes) or 6 SHA
        // blocks (120 bytes), and the surplus is never copied out.
        numLoops = outputLength / hashSize;
        if (outputLength % hashSize != 0) {
            ++numLoops;
        }

        byte[] myRes = new byte[numLoops * hashSize];
        byte[] chain = null;
        int outOffset = 0;

        for (int loop = 0; loop < numLoops; ++loop) {
            digest.update(innerPad);
            byte[] res;
            // The first pass hashes label and seed, and later passes hash the previous chain
            // value; the outer hash then turns this into the next chain value.
            if (chain == null) {
                digest.update(label);
                digest.update(firstSeed);
                res = digest.digest(secondSeed);
            } else {
                res = digest.digest(chain);
            }

            digest.update(outerPad);
            chain = digest.digest(res);
            // Each output block is the HMAC of the chain value followed by label and seed.
            digest.update(innerPad);
            digest.update(chain);
            digest.update(label);
            digest.update(firstSeed);

            res = digest.digest(secondSeed);
            digest.update(outerPad);
            digest.update(res);

            try {
                // Writes the finished outer digest straight into myRes at the next block offset,
                // which also resets the digest for the next pass.
                digest.digest(myRes, outOffset, myRes.length - outOffset);
                outOffset += hashSize;
            } catch (DigestException e) {
                throw new IllegalArgumentException(decrypt(""));
            }
        }

        return myRes;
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
                    key = 71;
                    break;
                case 1:
                    key = 13;
                    break;
                case 2:
                    key = 98;
                    break;
                case 3:
                    key = 13;
                    break;
                default:
                    key = 42;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while (index < length);
        return new String(chars);
    }
}
