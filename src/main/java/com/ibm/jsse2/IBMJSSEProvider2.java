/*
 * Builds a security Provider whose name, version 1.42 and info string come from decodeString, and
 * whose constructor makes eight put calls with decoded keys and values inside a privileged block.
 * install creates one and adds it to the installed providers, and a debug line is printed after
 * registration when the logger exists and its option is enabled. Static fields are set during
 * class initialization, before any constructor runs, so providerInfo is ready when the superclass
 * constructor receives it.
 */
package com.ibm.jsse2;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.Provider;
import java.security.Security;

/**
 * <p>JSSE security provider.</p>
 */
public final class IBMJSSEProvider2 extends Provider {
    
    static final Debug logger = Debug.getLogger(decodeString(""));
    
    /**
     * Security.addProvider appends to the end of the provider list and returns -1, adding nothing,
     * when a provider of the same name is already installed.
     */
    public static synchronized void install() {
        Security.addProvider(new IBMJSSEProvider2());
    }
    
    public IBMJSSEProvider2() {
        super(decodeString(""), 1.42, providerInfo);
        // doPrivileged runs the puts with this class's own permissions, which matters when a
        // security manager requires permission to change provider properties.
        AccessController.doPrivileged( new PrivilegedAction() {
            public Object run() {
                // Provider.put replaces any earlier value for an equal key, so a repeated decoded
                // key keeps only its last value.
                put(decodeEntryString(""), decodeEntryString(""));
                put(decodeEntryString(""), decodeEntryString(""));
                put(decodeEntryString(""), decodeEntryString(""));
                put(decodeEntryString(""), decodeEntryString(""));
                put(decodeEntryString(""), decodeEntryString(""));
                put(decodeEntryString(""), decodeEntryString(""));
                put(decodeEntryString(""), decodeEntryString(""));
                put(decodeEntryString(""), decodeEntryString(""));
                return null;
            }

            /**
             decode provider entry string
             */
            private String decodeEntryString(final String psw)
            {
                // Uses a different five-value key cycle from the class's decodeString, so entry
                // strings and the other literals are not interchangeable.
                final char[] chars = psw.toCharArray();
                final int pswLen = chars.length;
                int k = 0;
                // a single char is decoded before the first bounds check
                boolean nullChar = pswLen > 1;

                while (true) {
                    if (nullChar) {
                        if (k >= pswLen) return new String(chars);
                        nullChar = false;
                        continue;
                    }
                    int nullCharI;
                    switch (k % 5) {
                        case 0:
                            nullCharI = 80;
                            break;
                        case 1:
                            nullCharI = 95;
                            break;
                        case 2:
                            nullCharI = 70;
                            break;
                        case 3:
                            nullCharI = 111;
                            break;
                        default:
                            nullCharI = 44;
                            break;
                    }
                    chars[k] = (char)(chars[k] ^ nullCharI);
                    k++;
                    nullChar = true;
                }
            }
        });
        // The message goes to System.out rather than through logger; logger is only checked for
        // existence.
        if ((logger != null) && Debug.isEnabled(decodeString(""))) {
            System.out.println(decodeString(""));
        }
    }

    static final long serialVersionUID = -7704267969561265640L;
    
/**
 decode binary string
 */
private static String decodeString(final String psw)
{
	// Index k is XORed with the value for k % 5, so index 6, for example, uses the value for case
	// 1.
	final char[] chars = psw.toCharArray();
	final int pswLen = chars.length;
	int k = 0;
	// a single char is decoded before the first bounds check
	boolean nullChar = pswLen > 1;
	
	while (true) {
		if (nullChar) {
			if (k >= pswLen) return new String(chars);
			nullChar = false;
			continue;
		}
		int nullCharI;
		switch (k % 5) {
			case 0:
				nullCharI = 73;
				break;
			case 1:
				nullCharI = 118;
				break;
			case 2:
				nullCharI = 21;
				break;
			case 3:
				nullCharI = 36;
				break;
			default:
				nullCharI = 75;
				break;
		}
		chars[k] = (char)(chars[k] ^  nullCharI);
		k++;
		nullChar = true;
	}
} /* decodeString() */

private static String providerInfo = decodeString("");
}
