/*
 * Holds an ordered collection of cipher suites and converts it between three forms:
 * caller-supplied suite names, the handshake encoding of two bytes per suite, and a cached array
 * of names. Lists built from names are checked for usability as they are built. Lists from the
 * handshake are taken as decoded. The two shared defaults are built lazily from every known suite
 * under the class lock and handed to all callers. The SCSV variants copy the suites into a new
 * list and leave the receiver unchanged.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import javax.net.ssl.SSLException;

final class CipherSuiteList {
    /**
     * The backing collection. Name, handshake and single-suite lists use an ArrayList that keeps
     * input order and duplicates. Lists from collectSuites use a TreeSet ordered by CipherSuite's
     * natural ordering.
     */
    private final Collection suites;
    /**
     * Built on the first getDefault call and then returned to every caller, so it must not be
     * modified.
     */
    private static CipherSuiteList defaultSuites;
    private static CipherSuiteList defaultExportSuites;
    /**
     * Filled by the first getNames call and guarded by the instance lock.
     */
    private String[] names;

    /**
     * Wraps the given collection directly without copying it, so callers pass a collection they no
     * longer touch.
     */
    private CipherSuiteList(final Collection suites) {
        this.suites = suites;
    }

    CipherSuiteList(final CipherSuite cipherSuite) {
        (this.suites = new ArrayList(1)).add(cipherSuite);
    }

    /**
     * Keeps the array's order and any duplicates, and an empty array yields an empty list. A null
     * array, or a suite that is still unusable after one call to initialize, throws
     * IllegalArgumentException. That message names the suite and adds extra text when FIPS mode is
     * enabled.
     */
    CipherSuiteList(final String[] suiteNames) {
        if (suiteNames == null) {
            throw new IllegalArgumentException(decodeString(""));
        }
        this.suites = new ArrayList(suiteNames.length);
        boolean initialized = false;
        for (int i = 0; i < suiteNames.length; ++i) {
            final String s = suiteNames[i];
            final CipherSuite cipherSuite = CipherSuite.forName(s);
            if (!cipherSuite.isUsable()) {
                // Calls initialize at most once per constructor call, however many suites in the
                // array are unusable.
                if (!initialized) {
                    initialize();
                    initialized = true;
                }
                if (!cipherSuite.isUsable()) {
                    String str = "";
                    if (JsseSettings.isFipsEnabled()) {
                        str = decodeString("");
                    }
                    throw new IllegalArgumentException(decodeString("")+s+decodeString("")+str);
                }
            }
            this.suites.add(cipherSuite);
        }
    }

    int size() {
        return this.suites.size();
    }

    boolean contains(final CipherSuite cipherSuite) {
        return this.suites.contains(cipherSuite);
    }

    Iterator iterator() {
        return this.suites.iterator();
    }

    /**
     * Builds the cache once in iteration order and returns a clone, so callers cannot change the
     * shared array. For example, a three-suite list yields a fresh length-3 array each time.
     */
    synchronized String[] getNames() {
        if (this.names == null) {
            this.names = new String[this.suites.size()];
            final Iterator<CipherSuite> iterator = this.suites.iterator();
            for (int i = 0; i < this.names.length; ++i) {
                this.names[i] = iterator.next().name;
            }
        }
        return this.names.clone();
    }

    public String toString() {
        return this.suites.toString();
    }

    /**
     * Rejects an odd byte count with SSLException before decoding. For example, the bytes
     * {0x12,0x34,0x56,0x78} become forCode(0x12,0x34) followed by forCode(0x56,0x78).
     */
    CipherSuiteList(final HandshakeInput handshakeInput) throws IOException {
        final byte[] encoded = handshakeInput.readBytes16();
        // every suite is encoded as two bytes
        if ((encoded.length & 0x1) != 0x0) {
            throw new SSLException(decodeString(""));
        }
        this.suites = new ArrayList(encoded.length >> 1);
        for (int i = 0; i < encoded.length; i += 2) {
            this.suites.add(CipherSuite.forCode(encoded[i], encoded[i + 1]));
        }
    }

    /**
     * Does the reverse of the handshake constructor, writing each value high byte first. A value
     * of 0x1234 becomes 0x12, 0x34, so the array holds 2 × size bytes.
     */
    void write(final HandshakeOutput handshakeOutput) throws IOException {
        final byte[] array = new byte[2 * this.suites.size()];
        int n = 0;
        for (final CipherSuite cipherSuite : (Collection<CipherSuite>) this.suites) {
            array[n++] = (byte)(cipherSuite.value >> 8);
            array[n++] = (byte)cipherSuite.value;
        }
        handshakeOutput.putBytes16(array);
    }

    static synchronized void initialize() {
    }

    /**
     * Keeps only suites that are enabled, usable and have at least minPriority. The TreeSet also
     * drops duplicates and sorts the result.
     */
    private static CipherSuiteList collectSuites(final int minPriority) {
        final Set<CipherSuite> set = new TreeSet<CipherSuite>();
        for (final CipherSuite cipherSuite : (Collection<CipherSuite>) CipherSuite.values()) {
            if (cipherSuite.enabled && cipherSuite.priority >= minPriority && cipherSuite.isUsable()) {
                set.add(cipherSuite);
            }
        }
        return new CipherSuiteList(set);
    }

    /**
     * Uses the class lock so concurrent first callers build just one shared instance.
     */
    static synchronized CipherSuiteList getDefault() {
        if (CipherSuiteList.defaultSuites == null) {
            CipherSuiteList.defaultSuites = collectSuites(1);
        }
        return CipherSuiteList.defaultSuites;
    }

    /**
     * Lazily caches a separate instance, built with a minimum priority of 1.
     */
    static synchronized CipherSuiteList getExportDefault() {
        if (CipherSuiteList.defaultExportSuites == null) {
            CipherSuiteList.defaultExportSuites = collectSuites(1);
        }
        return CipherSuiteList.defaultExportSuites;
    }

    /**
     * Appends the renegotiation SCSV at the end only when it is absent, so the marker is never
     * doubled.
     */
    CipherSuiteList withScsv() {
        final Collection suites = new ArrayList(this.suites);
        if (!suites.contains(CipherSuite.RENEGOTIATION_SCSV)) {
            suites.add(CipherSuite.RENEGOTIATION_SCSV);
        }
        return new CipherSuiteList(suites);
    }

    /**
     * Collection.remove drops only the first SCSV occurrence found in the copy.
     */
    CipherSuiteList withoutScsv() {
        final Collection suites = new ArrayList(this.suites);
        suites.remove(CipherSuite.RENEGOTIATION_SCSV);
        return new CipherSuiteList(suites);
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
                    key = 32;
                    break;
                }
                case 1: {
                    key = 103;
                    break;
                }
                case 2: {
                    key = 16;
                    break;
                }
                case 3: {
                    key = 14;
                    break;
                }
                default: {
                    key = 40;
                    break;
                }
            }
            charArray[n] = (char)(charArray[n] ^ key);
            ++n;
        } while (n < length);
        return new String(charArray);
    }
}
