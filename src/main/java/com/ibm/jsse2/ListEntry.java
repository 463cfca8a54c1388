/*
 * Reads a server-name extension value as a sequence of items and keeps them in order for printing.
 * Each item has its own 16-bit length, a one-byte type and a value with a 16-bit prefix. The
 * constructor loops until the declared list length is consumed. Items of type 0 also carry their
 * value as text, and toString renders the list through each item's own toString.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLProtocolException;

/*
 * Extension entry made of a list of typed items. It can be read and
 * printed, but not written.
 */
final class ListEntry extends Entry {
    private List entries = new ArrayList();

    static final int NONE = 0;

    /**
     * itemListLength is the extension's value length from the EntryList header, which is read
     * before this constructor is called.
     */
    ListEntry(HandshakeInput in, int itemListLength) throws IOException {
        super(TypeCode.SERVER_NAME);
        while (itemListLength > 0) {
            Item i = new Item(in);
            entries.add(i);
            // The item's own length field counts the bytes after it, so two is added for that
            // field; a list holding one item with length 7 consumes 9 bytes.
            itemListLength -= 2 + i.length;
        }
        // A negative remainder means an item overran the declared list length, and this raises
        // SSLProtocolException.
        if (itemListLength != 0) {
            throw new SSLProtocolException(decrypt(""));
        }
    }

    int encodedSize() {
        throw new RuntimeException(decrypt(""));
    }

    void write(HandshakeOutput out) throws IOException {
        throw new RuntimeException(decrypt(""));
    }

    public String toString() {
        StringBuffer result = new StringBuffer();
        result.append(decrypt("")).append(type).append(decrypt("")).append(entries.toString());
        return result.toString();
    }

    /**
     * One list element as read from the input; all its fields are set once in the constructor.
     */
    static class Item {
        final int length;
        final int type;
        final byte[] value;
        final String text;

        Item(HandshakeInput in) throws IOException {
            // The enclosing constructor uses this length only to track how much of the list
            // remains; the type and value are read independently of it.
            length = in.readInt16();
            type = in.readInt8();
            value = in.readBytes16();
            // Only type 0 gets a text form. For any other type, text is null and toString falls
            // back to the type number and hex value.
            if (type == 0) {
                text = new String(value, decrypt(""));
            } else {
                text = null;
            }
        }

        public String toString() {
            if (type == 0) {
                StringBuffer result = new StringBuffer();
                result.append(decrypt("")).append(text);
                return result.toString();
            } else {
                StringBuffer result = new StringBuffer();
                result.append(decrypt("")).append(type).append(decrypt("")).append(Debug.toHex(value));
                return result.toString();
            }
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
                        key = 115;
                        break;
                    case 1:
                        key = 9;
                        break;
                    case 2:
                        key = 21;
                        break;
                    case 3:
                        key = 38;
                        break;
                    default:
                        key = 34;
                        break;
                }
                chars[index] = (char) (chars[index] ^ key);
                index++;
            } while (index < length);
            return new String(chars);
        }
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
                    key = 92;
                    break;
                case 1:
                    key = 41;
                    break;
                case 2:
                    key = 44;
                    break;
                case 3:
                    key = 2;
                    break;
                default:
                    key = 59;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while (index < length);
        return new String(chars);
    }
}
