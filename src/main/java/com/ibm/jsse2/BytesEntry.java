/*
 * Holds one extension whose value is kept as uninterpreted bytes: the constructor reads exactly
 * valueLength bytes from the handshake input, encodedSize counts a four-byte header plus those
 * bytes, and write emits the type code followed by the bytes with a 16-bit length prefix.
 */
package com.ibm.jsse2;

import java.io.IOException;

/**
 * Extension entry holding bytes which are not interpreted.
 */
final class BytesEntry extends Entry {
    private final byte[] data;

    /**
     * Called after the caller has already read the type and length header. When valueLength is
     * zero no read is made and data stays an empty array.
     */
    BytesEntry(HandshakeInput in, int valueLength, TypeCode type) throws IOException {
        super(type);
        data = new byte[valueLength];
        if (data.length != 0) {
            in.read(data);
        }
    }

    int encodedSize() {
        // Two bytes of type code plus two bytes of length precede the data, so 10 data bytes give
        // 14.
        return 4 + data.length;
    }

    void write(HandshakeOutput out) throws IOException {
        out.putInt16(type.code);
        out.putBytes16(data);
    }

    public String toString() {
        StringBuffer result = new StringBuffer();
        result.append(decrypt("")).append(type).
               append(decrypt("")).append(Debug.toHex(data));
        return result.toString();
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
                    key = 45;
                    break;
                case 1:
                    key = 89;
                    break;
                case 2:
                    key = 7;
                    break;
                case 3:
                    key = 2;
                    break;
                default:
                    key = 120;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while (index < length);
        return new String(chars);
    }
}
