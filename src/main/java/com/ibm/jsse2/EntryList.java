/*
 * Parses, holds and re-encodes an ordered list of extension entries. The reading constructor takes
 * a 16-bit total length and then walks the type and length headers, handing each value to
 * ListEntry, RawEntry or BytesEntry by type code. The encoded size includes the two-byte total
 * length. It is cached and recomputed only after add invalidates it, and write relies on it, so an
 * empty list writes nothing at all.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.SSLProtocolException;

/**
 * An ordered list of extension entries together with its encoded size.
 */
final class EntryList {
    /**
     * Starts as the shared immutable empty list and is replaced by an ArrayList on the first add.
     */
    private List entries;
    /**
     * Encoded size including the two-byte list length. A value of -1 means it must be recomputed,
     * and zero means the list is empty.
     */
    private int cachedSize;

    EntryList() {
        entries = Collections.EMPTY_LIST;
    }

    EntryList(HandshakeInput in) throws IOException {
        int length = in.readInt16();
        entries = new ArrayList();
        // The two-byte length just read is counted in the size, so a list body of 9 bytes gives
        // 11.
        cachedSize = length + 2;
        while (length > 0) {
            int typeCode = in.readInt16();
            int valueLength = in.readInt16();
            TypeCode type = TypeCode.lookup(typeCode);
            final Entry entry;
            if (type == TypeCode.SERVER_NAME) {
                entry = new ListEntry(in, valueLength);
            } else if (type == TypeCode.RENEGOTIATION_INFO) {
                entry = new RawEntry(in, valueLength);
            } else {
                entry = new BytesEntry(in, valueLength, type);
            }
            entries.add(entry);
            // Each entry consumes its four header bytes plus its value. For a body of 9 bytes
            // holding one entry with valueLength 5, the count falls to exactly zero.
            length -= 4 + valueLength;
        }
        // A negative remainder means the last entry's declared length ran past the list length,
        // and it is rejected with SSLProtocolException.
        if (length != 0) {
            throw new SSLProtocolException(decrypt(""));
        }
    }

    List getEntries() {
        return entries;
    }

    void add(Entry entry) {
        // The list is replaced when it is empty because the initial Collections.EMPTY_LIST does
        // not support add.
        if (entries.isEmpty()) {
            entries = new ArrayList();
        }
        entries.add(entry);
        cachedSize = -1;
    }

    /**
     * Returns the first entry whose type is the same TypeCode instance, or null when none matches.
     */
    Entry findEntry(TypeCode type) {
        Iterator i = entries.iterator();
        while (i.hasNext()) {
            Entry entry = (Entry) i.next();
            if (entry.type == type) {
                return entry;
            }
        }
        return null;
    }

    int getEncodedSize() {
        if (cachedSize >= 0) {
            return cachedSize;
        }
        if (entries.isEmpty()) {
            cachedSize = 0;
        } else {
            cachedSize = 2;
            Iterator iterator = entries.iterator();
            while (iterator.hasNext()) {
                Entry entry = (Entry) iterator.next();
                cachedSize += entry.encodedSize();
            }
        }
        return cachedSize;
    }

    void write(HandshakeOutput out) throws IOException {
        int length = this.getEncodedSize();
        if (length == 0) { // cachedSize is zero if entries is empty
            return;
        }
        // The written length excludes its own two bytes.
        out.putInt16(length - 2);
        Iterator iterator = entries.iterator();
        while (iterator.hasNext()) {
            Entry entry = (Entry) iterator.next();
            entry.write(out);
        }
    }

    void print(PrintStream p) throws IOException {
        Iterator iterator = entries.iterator();
        while (iterator.hasNext()) {
            Entry entry = (Entry) iterator.next();
            p.println(entry.toString());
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
                    key = 16;
                    break;
                case 1:
                    key = 76;
                    break;
                case 2:
                    key = 26;
                    break;
                case 3:
                    key = 89;
                    break;
                default:
                    key = 63;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while (index < length);
        return new String(chars);
    }
}
