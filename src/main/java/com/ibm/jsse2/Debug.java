/*
 * Turns diagnostic output on or off by option, using a system property that the static initializer
 * reads once and lower-cases. isEnabled tests option names against that string by substring.
 * getLogger returns a prefixed Debug only when its option is enabled and null otherwise, so
 * callers check for null before printing. The static helpers print bytes as unsigned decimals,
 * format bytes as colon-separated hex, and read a strict boolean property. When the property
 * equals one particular value, class initialization prints usage text and ends the JVM.
 */
package com.ibm.jsse2;

import java.io.PrintStream;
import java.security.AccessController;
import java.security.PrivilegedAction;

public class Debug
{
    /**
     * Stays null when the property is unset. Later changes to the property have no effect because
     * it is read only in the static initializer.
     */
    private static String debugProperty;
    /**
     * Written as text through String.valueOf, so a null prefix prints as "null".
     */
    private String prefix;
    static String debugPropertyName;
    /**
     * toHex indexes it with 4-bit values from 0 to 15, so it needs at least 16 entries.
     */
    private static final char[] hexDigits;
    
    /**
     * System.exit ends the whole JVM, and the static initializer calls this method during class
     * loading.
     */
    public static void printUsageAndExit() {
        System.out.println();
        System.out.println(decodeString(""));
        System.out.println(decodeString(""));
        System.out.println(decodeString(""));
        System.out.println();
        System.out.println(decodeString(""));
        System.out.println(decodeString(""));
        System.out.println(decodeString(""));
        System.out.println(decodeString(""));
        System.out.println(decodeString(""));
        System.out.println(decodeString(""));
        System.out.println(decodeString(""));
        System.out.println(decodeString(""));
        System.out.println(decodeString(""));
        System.out.println(decodeString(""));
        System.out.println(decodeString(""));
        System.out.println();
        System.out.println(decodeString(""));
        System.out.println(decodeString(""));
        System.out.println(decodeString(""));
        System.out.println();
        System.out.println(decodeString(""));
        System.out.println(decodeString(""));
        System.out.println();
        System.exit(0);
    }
    
    /**
     * Uses the option name itself as the output prefix.
     */
    public static Debug getLogger(final String s) {
        return getLoggerWithPrefix(s, s);
    }
    
    public static Debug getLoggerWithPrefix(final String s, final String prefix) {
        if (isEnabled(s)) {
            final Debug debug = new Debug();
            debug.prefix = prefix;
            return debug;
        }
        return null;
    }
    
    /**
     * Returns false when the property is unset and true when either of two markers appears
     * anywhere in it. Otherwise the outcome depends on a third marker, as the next branch shows.
     */
    public static boolean isEnabled(final String str) {
        if (Debug.debugProperty == null) {
            return false;
        }
        if (Debug.debugProperty.indexOf(decodeString("")) != -1 || Debug.debugProperty.indexOf(decodeString("")) != -1) {
            return true;
        }
        final int index;
        // Falls back to a per-option substring test in four cases: the third marker is absent, a
        // fourth marker follows it, or the option is one of two named options. Otherwise the third
        // marker enables every option.
        if ((index = Debug.debugProperty.indexOf(decodeString(""))) == -1 || Debug.debugProperty.indexOf(decodeString(""), index) != -1 || str.equals(decodeString("")) || str.equals(decodeString(""))) {
            // The property is already lower-case, so only the argument is lowered. For example,
            // property "foo,bar" with argument "BAR" finds "bar" and returns true. Being a
            // substring test, it also matches any longer word that contains the option.
            return Debug.debugProperty.indexOf(str.toLowerCase()) != -1;
        }
        return true;
    }
    
    /**
     * Writes the instance prefix, a separator and the message to standard output.
     */
    public void println(final String s) {
        System.out.println(String.valueOf(this.prefix) + decodeString("") + s);
    }
    
    public void print(final String s) {
        System.out.print(String.valueOf(this.prefix) + decodeString("") + s);
    }
    
    public void printlnPrefix() {
        System.out.println(String.valueOf(this.prefix) + "");
    }
    
    public void printPrefix() {
        System.out.print(String.valueOf(this.prefix) + "");
    }
    
    /**
     * Takes the tag from the caller, so no Debug instance is needed.
     */
    public static void printlnTagged(final String s, final String s2) {
        System.out.println(String.valueOf(s) + decodeString("") + s2);
    }
    
    public static void printTagged(final String s, final String s2) {
        System.out.print(String.valueOf(s) + decodeString("") + s2);
    }
    
    /**
     * Masks each byte to 0–255, so -1 prints as 255. A null array prints a placeholder instead of
     * throwing.
     */
    static void printBytes(final PrintStream printStream, final String s, final byte[] array) {
        printStream.print(String.valueOf(s) + decodeString(""));
        if (array == null) {
            printStream.print(decodeString(""));
        }
        else {
            for (int i = 0; i < array.length; ++i) {
                if (i != 0) {
                    printStream.print(decodeString(""));
                }
                printStream.print(array[i] & 0xFF);
            }
        }
        printStream.println(decodeString(""));
    }
    
    /**
     * Reads the property inside doPrivileged, so only this class's permissions are checked.
     * Returns the default when the property is unset and matches two values ignoring case. Any
     * other value throws a RuntimeException naming the property rather than quietly using the
     * default.
     */
    static boolean getBooleanProperty(final String s, final boolean b) {
        final String s2 = AccessController.doPrivileged((PrivilegedAction<String>)new PrivilegedAction() {
            private final String name;
            
            {
                // Copies the parameter into a field of the anonymous action.
                this.name = s;
            }
            
            public Object run() {
                return System.getProperty(this.name);
            }
        });
        if (s2 == null) {
            return b;
        }
        if (s2.equalsIgnoreCase(decodeString(""))) {
            return false;
        }
        if (s2.equalsIgnoreCase(decodeString(""))) {
            return true;
        }
        throw new RuntimeException(String.valueOf(decodeString("")) + s + decodeString(""));
    }
    
    /**
     * Reserves three characters per byte, for two hex digits and a separator. Returns a fixed
     * placeholder for null.
     */
    static String toHex(final byte[] array) {
        if (array == null) {
            return decodeString("");
        }
        final StringBuffer sb = new StringBuffer(array.length * 3);
        for (int i = 0; i < array.length; ++i) {
            // The mask stops sign extension. Byte 0xFF becomes 255, so the indexes are 15 and 15,
            // and byte 0x0A gives indexes 0 and 10.
            final int n = array[i] & 0xFF;
            if (i != 0) {
                sb.append(':');
            }
            sb.append(Debug.hexDigits[n >>> 4]);
            sb.append(Debug.hexDigits[n & 0xF]);
        }
        return sb.toString();
    }
    
    // Reverses the XOR obfuscation of string literals with a five-value repeating key.
    private static String decodeString(final String s) {
        final char[] charArray = s.toCharArray();
        final int length = charArray.length;
        int n = 0;
        do {
            final int key;
            switch (n % 5) {
                case 0: {
                    key = 50;
                    break;
                }
                case 1: {
                    key = 31;
                    break;
                }
                case 2: {
                    key = 75;
                    break;
                }
                case 3: {
                    key = 16;
                    break;
                }
                default: {
                    key = 2;
                    break;
                }
            }
            charArray[n] = (char)(charArray[n] ^ key);
            ++n;
        } while (n < length);
        return new String(charArray);
    }
    
    static {
        // Sets the property name first. The nested decoder then reads the property, and its result
        // is lower-cased before any caller can use isEnabled.
        Debug.debugPropertyName = decodeString("");
        Debug.debugProperty = AccessController.doPrivileged((PrivilegedAction<String>)new PrivilegedAction() {
            public Object run() {
                return System.getProperty(decodeString(""));
            }
            
            // Same decoding as the outer class, with its own key.
            private String decodeString(final String s) {
                final char[] charArray = s.toCharArray();
                final int length = charArray.length;
                int n = 0;
                do {
                    final int key;
                    switch (n % 5) {
                        case 0: {
                            key = 36;
                            break;
                        }
                        case 1: {
                            key = 112;
                            break;
                        }
                        case 2: {
                            key = 117;
                            break;
                        }
                        case 3: {
                            key = 7;
                            break;
                        }
                        default: {
                            key = 64;
                            break;
                        }
                    }
                    charArray[n] = (char)(charArray[n] ^ key);
                    ++n;
                } while (n < length);
                return new String(charArray);
            }
        });
        if (Debug.debugProperty != null) {
            // Lower-casing once here makes matching case-insensitive on the property side.
            Debug.debugProperty = Debug.debugProperty.toLowerCase();
            // Only an exact match after lower-casing triggers the usage text and exit.
            if (Debug.debugProperty.equals(decodeString(""))) {
                printUsageAndExit();
            }
        }
        hexDigits = decodeString("").toCharArray();
    }
}
