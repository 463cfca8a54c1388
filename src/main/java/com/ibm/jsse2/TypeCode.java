/*
 * Maps numeric type codes to labelled objects, keeping one shared instance for each known code.
 * The static block creates the registry list first and then registers seven codes, 0 through 5 and
 * 65281, each with a label. lookup scans that list and builds a fresh instance for any other code.
 */
package com.ibm.jsse2;

import java.util.ArrayList;
import java.util.List;

final class TypeCode
{
    final int code;
    final String label;
    /**
     * Must be assigned before any register call, which is why it is the first statement of the
     * static block; its initial capacity of 8 already fits the seven entries.
     */
    static List registry;
    static final TypeCode SERVER_NAME;
    static final TypeCode ONE;
    static final TypeCode TWO;
    static final TypeCode THREE;
    static final TypeCode FOUR;
    static final TypeCode FIVE;
    static final TypeCode RENEGOTIATION_INFO;
    
    private TypeCode(final int code, final String label) {
        this.code = code;
        this.label = label;
    }
    
    @Override
    public String toString() {
        return this.label;
    }
    
    /**
     * Searches linearly in registration order and returns the first match. An unknown code such as
     * 42 yields a new, unregistered object on every call, so two results for it are not the same
     * instance, and callers should compare the code field rather than identity.
     */
    static TypeCode lookup(final int n) {
        for (final TypeCode typeCode : (List<TypeCode>) TypeCode.registry) {
            if (typeCode.code == n) {
                return typeCode;
            }
        }
        return new TypeCode(n, decodeText("") + n);
    }
    
    private static TypeCode register(final int code, final String label) {
        final TypeCode typeCode = new TypeCode(code, label);
        TypeCode.registry.add(typeCode);
        return typeCode;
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
                    key = 18;
                    break;
                }
                case 1: {
                    key = 115;
                    break;
                }
                case 2: {
                    key = 93;
                    break;
                }
                case 3: {
                    key = 5;
                    break;
                }
                default: {
                    key = 52;
                    break;
                }
            }
            charArray[i] = (char)(charArray[i] ^ key);
            ++i;
        } while (i < length);
        return new String(charArray);
    }
    
    static {
        TypeCode.registry = new ArrayList(8);
        SERVER_NAME = register(0, decodeText(""));
        ONE = register(1, decodeText(""));
        TWO = register(2, decodeText(""));
        THREE = register(3, decodeText(""));
        FOUR = register(4, decodeText(""));
        FIVE = register(5, decodeText(""));
        RENEGOTIATION_INFO = register(65281, decodeText(""));
    }
}
