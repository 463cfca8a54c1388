/*
 * Builds the 32-byte handshake random value, either freshly or by reading 32 bytes from handshake
 * input. A fresh value holds a big-endian 4-byte timestamp in seconds followed by 28 random bytes.
 * The write method sends the bytes back out, and dump prints the timestamp and then the remaining
 * bytes as unsigned numbers.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;
import java.security.SecureRandom;

/** Handshake/ServerHello/ClientHello random bytes ... structure is part
  * of the protocol.
  */
final class HandshakeRandom {

    /**
     * Package-visible and read directly by other classes; for example, a server SessionId takes
     * this whole 32-byte array as its value.
     */
    byte []randomBytes;


    HandshakeRandom(SecureRandom rng) {
        long currentTime = System.currentTimeMillis() / 1000;
        int gmt_unix_time;

        // Seconds since the epoch are capped at Integer.MAX_VALUE so the int cast can never wrap
        // to a negative value.
        if (currentTime < Integer.MAX_VALUE) {
            gmt_unix_time = (int) currentTime;
        } else {
            // Bound to 0x7FFFFFFF.
            gmt_unix_time = Integer.MAX_VALUE;
        }
        randomBytes = new byte[32];

        // The whole array is filled with random bytes first, then bytes 0-3 are overwritten with
        // the timestamp, most significant first; for example, 0x12345678 becomes 0x12, 0x34, 0x56,
        // 0x78.
        rng.nextBytes(randomBytes);
        randomBytes[0] = (byte) (gmt_unix_time >> 24);
        randomBytes[1] = (byte) (gmt_unix_time >> 16);
        randomBytes[2] = (byte) (gmt_unix_time >> 8);
        randomBytes[3] = (byte) gmt_unix_time;
    }


    HandshakeRandom(HandshakeInput input) throws IOException {
        randomBytes = new byte[32];
        input.read(randomBytes, 0, 32);
    }


    void write(HandshakeOutput out) throws IOException {
        out.write(randomBytes, 0, 32);
    }


    void dump(PrintStream o) {
        int gmt_unix_time;

        // Masking each byte with 0xff stops sign extension, so for example a first byte of 0x80
        // adds 0x80000000 and not -128.
        gmt_unix_time = ((randomBytes[0] & 0x0ff) << 24) + ((randomBytes[1] & 0x0ff) << 16) +
            ((randomBytes[2] & 0x0ff) << 8) + (randomBytes[3] & 0x0ff);
        o.print(decode(""));
        o.print(gmt_unix_time + " ");
        o.print(decode(""));

        for (int i = 4; i < 32; i++) {
            if (i != 4)
                o.print(decode(""));
            o.print(randomBytes[i] & 0x0ff);
        }
        o.println(decode(""));
    }

    private static java.lang.String decode(java.lang.String str) {
        char[] chars = str.toCharArray();
        final int len = chars.length;
        int idx = 0;
        // XOR with a five-character rolling key; the first character is always processed
        do {
            final int idxArray = idx % 5;
            chars[idx] = (char) (chars[idx] ^ ((0 == idxArray) ? 0x36 :
                                  1 == idxArray ? 0x50 :
                                  2 == idxArray ? 0x69 :
                                  3 == idxArray ? 0x06 :
                                  42));
            idx++;
        } while (idx < len);
        return new java.lang.String(chars);
    }
}
