package com.ibm.jsse2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

/** A class for holding a list of ProtocolVersion's.
  */
final class ProtocolList {

    // The protocol versions
    private final Collection protocols;

    // The lowest version in the list
    final ProtocolVersion minVersion;

    // The highest version in the list
    final ProtocolVersion maxVersion;

    // default version
    final ProtocolVersion defaultVersion;


    // Create a new list from an array of protocol names
    ProtocolList(String names[]) {
        if (names == null) {
            throw new IllegalArgumentException(decode(""));
        }
        protocols = new ArrayList(3);
        for (int i = 0; i < names.length; i++) {
            ProtocolVersion protocol;

            if (names[i] == null) {
                throw new IllegalArgumentException(decode(""));
            }
            if (names[i].equals(decode(""))
                || names[i].equals(decode(""))) {

                if (JsseSettings.isFipsEnabled()) {
                    throw new IllegalArgumentException(decode(""));
                } else {
                    protocol = ProtocolVersion.forName(decode(""));
                    if (!protocols.contains(protocol)) {
                        protocols.add(protocol);
                    }
                    if (names[i].equals(decode(""))) {
                        protocol = ProtocolVersion.forName(decode(""));
                        if (!protocols.contains(protocol)) {
                            protocols.add(protocol);
                        }
                    }
                }
            } else {
                protocol = ProtocolVersion.forName(names[i]);
                if (JsseSettings.isFipsEnabled() && names[i].equals(decode(""))) {
                    throw new IllegalArgumentException(decode(""));
                }
                if (!protocols.contains(protocol)) {
                    protocols.add(protocol);
                }
            }
        }
        if (protocols.contains(ProtocolVersion.SSL2)) {
            throw new IllegalArgumentException(decode(""));
        }

        if (supports(ProtocolVersion.SSL3)) {
            minVersion = ProtocolVersion.SSL3;
        } else {
            minVersion = ProtocolVersion.TLS1;
        }

        if (supports(ProtocolVersion.TLS1)) {
            maxVersion = ProtocolVersion.TLS1;
        } else {
            maxVersion= ProtocolVersion.SSL3;
        }

        defaultVersion = minVersion;
    }

    // Check if this list includes the specified protocol version.
    boolean supports(ProtocolVersion v) {
        if (v == ProtocolVersion.SSL2) {
            // This implementation doesn't support SSL 2. Ever.
            return false;
        }
        return protocols.contains(v);
    }

    // Get a string array containing the protocol names in this list.
    synchronized String[] getNames() {
        Vector s = new Vector();
        for (Iterator t = protocols.iterator(); t.hasNext(); ) {
            ProtocolVersion version = (ProtocolVersion) t.next();
            if (version == ProtocolVersion.SSL3) {
                s.add(decode(""));
            } else if (version == ProtocolVersion.TLS1) {
                s.add(decode(""));
                s.add(decode(""));
            }
        }

        if (s.contains(decode(""))) {
            s.add(decode(""));
        }
        if (s.contains(decode("")) && s.contains(decode(""))) {
            s.add(decode(""));
        }

        return (String[]) s.toArray(new String[0]);
    }

    public String toString() {
        return protocols.toString();
    }


    // static instance containing the default protocols
    private static ProtocolList defaults;

    // initialize the default protocol list
    static {
        if (JsseSettings.isFipsEnabled()) {
            defaults = new ProtocolList(new String[] {ProtocolVersion.TLS1.name });
        } else {
            defaults = new ProtocolList(
                new String[] { ProtocolVersion.SSL3.name, ProtocolVersion.TLS1.name });
        }
    }

    // Returns the default protocol list.
    static ProtocolList getDefault() {
        return defaults;
    }

    // Returns the shared default protocol list.
    static ProtocolList getSupported() {
        return defaults;
    }

    private static java.lang.String decode(java.lang.String str) {
        char[] chars = str.toCharArray();
        final int len = chars.length;
        int idx = 0;
        // XOR with a five-character rolling key; the first character is always processed
        do {
            final int idxArray = idx % 5;
            chars[idx] = (char) (chars[idx] ^ ((0 == idxArray) ? 0x4f :
                                  1 == idxArray ? 0x59 :
                                  2 == idxArray ? 0x0b :
                                  3 == idxArray ? 0x01 :
                                  99));
            idx++;
        } while (idx < len);
        return new java.lang.String(chars);
    }
}
