/*
 * Models a renegotiation-info extension whose value is one length byte followed by that many data
 * bytes. An entry can be built empty, from one array, from two concatenated arrays, or by reading
 * from the input. Each entry records the value length written in the extension header alongside
 * the data length.
 */
package com.ibm.jsse2;

import java.io.IOException;

/**
 * Extension entry whose value is a single byte string with a one-byte length prefix.
 */
final class RawEntry extends Entry {
    /**
     * Length of the whole extension value as written in the header. For built entries this is the
     * data length plus one for the length byte.
     */
    final int encodedLength;
    final int length;
    final byte[] data;

    /**
     * Shared entry with no data: length 0, data null, encodedLength 1.
     */
    static final RawEntry EMPTY = new RawEntry((byte) 0);

    private RawEntry(byte length) {
        super(TypeCode.RENEGOTIATION_INFO);
        this.length = length;
        data = null;
        encodedLength = this.length + 1;
    }

    RawEntry(byte[] data) {
        super(TypeCode.RENEGOTIATION_INFO);
        this.length = data.length;
        // The caller's array is copied, so later changes to it do not affect this entry.
        this.data = new byte[this.length];
        System.arraycopy(data, 0, this.data, 0, data.length);
        encodedLength = this.length + 1;
    }

    RawEntry(byte[] first, byte[] second) {
        super(TypeCode.RENEGOTIATION_INFO);
        // The two arrays are stored back to back, first then second; 12 and 12 bytes give length
        // 24 and encodedLength 25.
        this.length = first.length + second.length;
        data = new byte[this.length];
        System.arraycopy(first, 0, data, 0, first.length);
        System.arraycopy(second, 0, data, first.length, second.length);
        encodedLength = this.length + 1;
    }

    RawEntry(HandshakeInput in, int valueLength) throws IOException {
        super(TypeCode.RENEGOTIATION_INFO);
        // Keeps the header's value length as given, rather than recomputing it from the length
        // byte read next.
        encodedLength = valueLength;
        this.length = in.readInt8();
        if (this.length != 0) {
            data = new byte[this.length];
            in.read(data);
        } else {
            data = null;
        }
    }

    @Override
    int encodedSize() {
        // Two bytes of type, two of value length, one length byte and the data, so 24 data bytes
        // give 29.
        return 5 + length;
    }

    @Override
    void write(HandshakeOutput out) throws IOException {
        out.putInt16(type.code);
        out.putInt16(encodedLength);
        out.putInt8(length);
        if (length != 0) {
            out.write(data);
        }
    }

    @Override
    public String toString() {
        StringBuffer result = new StringBuffer();
        result
            .append(decrypt("")).append(type)
            .append(decrypt("")).append(length)
            .append(decrypt(""));
        if (data == null) {
            result.append(decrypt(""));
        } else {
            for (int i = 0; i < data.length; i++) {
                if (i != 0) {
                    result.append(decrypt(""));
                }
                // Bytes are printed as unsigned values from 0 to 255.
                result.append(data[i] & 0xff);
            }
        }
        result.append(decrypt(""));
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
                    key = 58;
                    break;
                case 1:
                    key = 3;
                    break;
                case 2:
                    key = 15;
                    break;
                case 3:
                    key = 102;
                    break;
                default:
                    key = 91;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while (index < length);
        return new String(chars);
    }
}
