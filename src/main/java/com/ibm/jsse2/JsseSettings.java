/*
 * Decides once, at class load, whether FIPS mode is on and which provider name this package's
 * crypto lookups use. The static block reads a system property inside a privileged action and sets
 * fipsEnabled when the value matches a fixed string, ignoring case. It then picks one of two
 * provider names by that flag and, when debug tracing is on, prints the installed providers. The
 * two getters return these values unchanged to callers such as the key agreement and handshake
 * hash code.
 */
package com.ibm.jsse2;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.Provider;
import java.security.Security;

public class JsseSettings
{
    static final Debug debugTrace;
    /**
     * Left at the Java default of false when the property is absent, so an absent value and a
     * non-matching value both mean FIPS is off.
     */
    static boolean fipsEnabled;
    /**
     * Set on both branches of the static block, so every path through class initialization assigns
     * it.
     */
    static String providerName;
    
    public static boolean isFipsEnabled() {
        return JsseSettings.fipsEnabled;
    }
    
    public static String getProviderName() {
        return JsseSettings.providerName;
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
                    key = 69;
                    break;
                }
                case 1: {
                    key = 77;
                    break;
                }
                case 2: {
                    key = 32;
                    break;
                }
                case 3: {
                    key = 58;
                    break;
                }
                default: {
                    key = 72;
                    break;
                }
            }
            charArray[i] = (char)(charArray[i] ^ key);
            ++i;
        } while (i < length);
        return new String(charArray);
    }
    
    static {
        debugTrace = Debug.getLogger(decodeText(""));
        // The property read runs under doPrivileged so it can succeed under a security manager
        // even when the calling code lacks permission to read system properties.
        final String s = AccessController.doPrivileged((PrivilegedAction<String>)new PrivilegedAction() {
            @Override
            public Object run() {
                return System.getProperty(decodeText(""));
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
                            key = 31;
                            break;
                        }
                        case 1: {
                            key = 8;
                            break;
                        }
                        case 2: {
                            key = 88;
                            break;
                        }
                        case 3: {
                            key = 29;
                            break;
                        }
                        default: {
                            key = 84;
                            break;
                        }
                    }
                    charArray[i] = (char)(charArray[i] ^ key);
                    ++i;
                } while (i < length);
                return new String(charArray);
            }
        });
        // A null result skips the comparison instead of calling equalsIgnoreCase on null, which
        // leaves fipsEnabled at its default.
        if (s != null) {
            JsseSettings.fipsEnabled = s.equalsIgnoreCase(decodeText(""));
        }
        if (JsseSettings.fipsEnabled) {
            // Both debug checks need a non-null logger and an enabled named category, so output
            // appears only when tracing was configured.
            if (JsseSettings.debugTrace != null && Debug.isEnabled(decodeText(""))) {
                System.out.println(decodeText(""));
            }
            JsseSettings.providerName = decodeText("");
        }
        else {
            JsseSettings.providerName = decodeText("");
        }
        if (JsseSettings.debugTrace != null && Debug.isEnabled(decodeText(""))) {
            System.out.println(decodeText(""));
            // Prints providers in the order Security.getProviders returns them, one name per line.
            final Provider[] providers = Security.getProviders();
            for (int i = 0; i < providers.length; ++i) {
                System.out.println("" + providers[i].getName());
            }
        }
    }
}
