/*
 * Keeps a static registry of cipher suites, built once in the static initializer and indexed two
 * ways: byId by two-byte code, byName by name. Full entries combine a key exchange, a bulk cipher
 * and a MAC picked from the name's suffix, and carry a priority used for sorting. Placeholder
 * entries hold only a name and a code, so those codes are recognised without being offered. Name
 * lookups return only enabled suites, while code lookups fall back to a fresh disabled placeholder
 * for unknown codes. The nested BulkCipher probes once whether AES_256_CBC can actually be created
 * and caches the answer.
 */
package com.ibm.jsse2;

import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

final class CipherSuite implements Comparable, CipherSuiteConstants
{
    /**
     * Read once at class initialisation, before any register call, because the main constructor
     * reads it; when true, suites not marked FIPS-approved are registered disabled.
     */
    private static final boolean fipsRestricted;
    static final int VALUE_ONE = 1;
    
    static final int LEGACY_LIMIT = 300;
    
    static final boolean ENABLED_BY_DEFAULT = false;
    
    /**
     * Holds every registered entry, full or placeholder; a duplicate code throws and aborts class
     * initialisation.
     */
    private static final Map byId;
    /**
     * Holds only enabled full suites, so values() and forName never see disabled or placeholder
     * entries.
     */
    private static final Map byName;
    
    final String name;
    
    final int value;
    
    /**
     * Higher means preferred; compareTo sorts in descending order of priority.
     */
    final int priority;
    
    final KeyExchange keyExchange;
    
    final BulkCipher bulkCipher;
    
    final MacAlgorithm macAlgorithm;
    
    final boolean exportable;
    
    final boolean enabled;
    
    static final CipherSuite NULL_WITH_NULL_NULL;
    
    static final CipherSuite RENEGOTIATION_SCSV;
    
    static {
        fipsRestricted = JsseSettings.isFipsEnabled();
        byId = new HashMap();
        byName = new HashMap();
        // NULL_KEY_EXCHANGE is unauthenticated, so both of these entries are disabled and reach
        // only byId; that is why the two constants at the end fetch them with forCode rather than
        // forName.
        register(decode(""), 0, 1, NULL_KEY_EXCHANGE, NULL_CIPHER,
                false, false);
        register(decode(""), 0xFF,  2, NULL_KEY_EXCHANGE, NULL_CIPHER,
                false, false);
        
        register(decode(""), 4,  950, RSA_KEY_EXCHANGE,     RC4_128,     true, false);
        register(decode(""), 5,  940, RSA_KEY_EXCHANGE,     RC4_128,     true, false);
        
        // The last argument marks FIPS approval; only the AES and triple-DES entries pass true, so
        // with fipsRestricted set they are the only ones that can stay enabled.
        register(decode(""), 47, 930, RSA_KEY_EXCHANGE,    AES_128_CBC, true, true);
        
        register(decode(""), 53, 920, RSA_KEY_EXCHANGE,    AES_256_CBC, true, true);
        
        register(decode(""), 9,   850, RSA_KEY_EXCHANGE, DES_CBC,     true, false);
        
        register(decode(""), 0xFEFE,  840, RSA_KEY_EXCHANGE, DES_CBC,     true, false);
        
        register(decode(""), 10,  830, RSA_KEY_EXCHANGE, TRIPLE_DES_CBC, true, true);
        
        register(decode(""), 0xFEFF,  820, RSA_KEY_EXCHANGE, TRIPLE_DES_CBC, true, true);
        
        register(decode(""), 51,  790, DHE_RSA_KEY_EXCHANGE, AES_128_CBC, true, true);
        
        register(decode(""), 57,  780, DHE_RSA_KEY_EXCHANGE, AES_256_CBC, true, true);
        
        register(decode(""), 0x15,  760, DHE_RSA_KEY_EXCHANGE, DES_CBC,     true, false);
        
        register(decode(""), 0x16,  750, DHE_RSA_KEY_EXCHANGE, TRIPLE_DES_CBC, true, true);
        
        register(decode(""), 50,  740, DHE_DSS_KEY_EXCHANGE, AES_128_CBC, true, true);
        
        register(decode(""), 56,  730, DHE_DSS_KEY_EXCHANGE, AES_256_CBC, true, true);
        
        register(decode(""), 0x66,  720, DHE_DSS_KEY_EXCHANGE, RC4_128,     true, false);
        
        register(decode(""), 0x12,  710, DHE_DSS_KEY_EXCHANGE, DES_CBC,     true, false);
        
        register(decode(""), 0x13,  700, DHE_DSS_KEY_EXCHANGE, TRIPLE_DES_CBC, true, true);
        
        // An entry's exportable flag comes from its bulk cipher; RC4_40, DES40 and RC2_40 use the
        // five-argument BulkCipher constructor, which sets it true.
        register(decode(""), 3,  690, RSA_EXPORT_KEY_EXCHANGE, RC4_40,   true, false);
        
        register(decode(""), 8,  680, RSA_EXPORT_KEY_EXCHANGE, DES40,    true, false);
        
        register(decode(""), 6,  670, RSA_EXPORT_KEY_EXCHANGE, RC2_40,   true, false);
        register(decode(""), 0x14,  660, DHE_RSA_KEY_EXCHANGE,    DES40,    true, false);
        register(decode(""), 0x11,  650, DHE_DSS_KEY_EXCHANGE,    DES40,    true, false);
        register(decode(""), 1,  640, RSA_KEY_EXCHANGE,        NULL_CIPHER, true, false);
        register(decode(""), 2,  630, RSA_KEY_EXCHANGE,        NULL_CIPHER, true, false);
        register(decode(""), 0x34, 620, DH_ANON_KEY_EXCHANGE,  AES_128_CBC, true, true);
        register(decode(""), 0x3A, 610, DH_ANON_KEY_EXCHANGE,  AES_256_CBC, true, true);
        register(decode(""), 0x18, 600, DH_ANON_KEY_EXCHANGE,  RC4_128,     true, false);
        register(decode(""), 0x1B, 590, DH_ANON_KEY_EXCHANGE,  TRIPLE_DES_CBC, true, true);
        
        register(decode(""), 0x1A, 580, DH_ANON_KEY_EXCHANGE,  DES_CBC,     true, false);
        
        register(decode(""), 0x17, 570, DH_ANON_KEY_EXCHANGE,  RC4_40,   true, false);
        
        register(decode(""), 0x19, 560, DH_ANON_KEY_EXCHANGE,  DES40,    true, false);
        // Placeholders give forCode a name for these codes, but they stay disabled, have no cipher
        // components and never enter byName.
        registerPlaceholder(decode(""), 7);
        registerPlaceholder(decode(""), 11);
        registerPlaceholder(decode(""), 12);
        registerPlaceholder(decode(""), 13);
        registerPlaceholder(decode(""), 14);
        registerPlaceholder(decode(""), 15);
        registerPlaceholder(decode(""), 16);
        registerPlaceholder(decode(""), 28);
        registerPlaceholder(decode(""), 29);
        registerPlaceholder(decode(""), 0x62);
        registerPlaceholder(decode(""), 0x63);
        registerPlaceholder(decode(""), 0x64);
        registerPlaceholder(decode(""), 0x65);
        registerPlaceholder(decode(""), 30);
        registerPlaceholder(decode(""), 31);
        registerPlaceholder(decode(""), 32);
        registerPlaceholder(decode(""), 33);
        registerPlaceholder(decode(""), 34);
        registerPlaceholder(decode(""), 35);
        registerPlaceholder(decode(""), 36);
        registerPlaceholder(decode(""), 37);
        registerPlaceholder(decode(""), 38);
        registerPlaceholder(decode(""), 39);
        registerPlaceholder(decode(""), 40);
        registerPlaceholder(decode(""), 41);
        registerPlaceholder(decode(""), 42);
        registerPlaceholder(decode(""), 43);
        registerPlaceholder(decode(""), 0xFFE0);
        registerPlaceholder(decode(""), 0xFFE1);
        // These must follow the register calls, or forCode would build fresh unregistered objects
        // for codes 0 and 0xFF.
        NULL_WITH_NULL_NULL = forCode(0, 0);
        RENEGOTIATION_SCSV =  forCode(0, 0xFF);
    }
    
    private CipherSuite(final String name, final int value, final int priority, final KeyExchange keyExchange, final BulkCipher bulkCipher, final boolean allowed, final boolean fipsApproved) {
        this.name = name;
        this.value = value;
        this.priority = priority;
        this.keyExchange = keyExchange;
        this.bulkCipher = bulkCipher;
        this.exportable = bulkCipher.exportable;
        // Suffixes are tested in order; a name matching none of the four throws
        // IllegalArgumentException, which aborts class initialisation when reached from register.
        if (name.endsWith(decode(""))) {
            this.macAlgorithm = CipherSuiteConstants.MD5_MAC;
        }
        else if (name.endsWith(decode(""))) {
            this.macAlgorithm = CipherSuiteConstants.SHA_MAC;
        }
        else if (name.endsWith(decode(""))) {
            this.macAlgorithm = CipherSuiteConstants.NULL_MAC;
        }
        else {
            if (!name.endsWith(decode(""))) {
                throw new IllegalArgumentException(new StringBuffer().append(decode("")).append(name).toString());
            }
            this.macAlgorithm = CipherSuiteConstants.NULL_MAC;
        }
        // Enabled needs all three: the caller allows it, the key exchange is authenticated and the
        // cipher is supported. For example, allowed true with NULL_KEY_EXCHANGE gives false.
        boolean enabled = allowed & keyExchange.authenticated & bulkCipher.supported;
        if (CipherSuite.fipsRestricted) {
            enabled &= fipsApproved;
        }
        this.enabled = enabled;
    }
    
    /**
     * Builds a placeholder with null components; isUsable still returns false for it, because the
     * enabled check short-circuits before bulkCipher is touched.
     */
    private CipherSuite(final String name, final int value) {
        this.name = name;
        this.value = value;
        this.enabled = false;
        this.priority = 0;
        this.keyExchange = null;
        this.bulkCipher = null;
        this.macAlgorithm = null;
        this.exportable = false;
    }
    
    /**
     * Needs both the registration-time enabled flag and a runtime check by the cipher, which for
     * AES_256_CBC tries to create an engine.
     */
    boolean isUsable() {
        return this.enabled && this.bulkCipher.isUsable();
    }
    
    boolean isSupported(final ProtocolVersion protocolVersion) {
        // Rejects only the two AES ciphers, and only for protocol versions whose code is below
        // TLS1's; every other cipher passes, including the null one of a placeholder.
        return protocolVersion.code >= ProtocolVersion.TLS1.code || (this.bulkCipher != CipherSuiteConstants.AES_128_CBC && this.bulkCipher != CipherSuiteConstants.AES_256_CBC);
    }
    
    public int compareTo(final Object o) {
        // Subtracts this suite's priority from the other's, so higher priority sorts first; with
        // this suite at 950 and the other at 930 the result is -20. Priorities stay small, so the
        // subtraction cannot overflow.
        return ((CipherSuite)o).priority - this.priority;
    }
    
    public String toString() {
        return this.name;
    }
    
    static CipherSuite forName(String name) {
        if (name == null) {
            throw new IllegalArgumentException(decode(""));
        }
        // A name with the given leading text has its first three characters replaced before
        // lookup, so both spellings resolve to the same entry.
        if (name.startsWith(decode(""))) {
            name = new StringBuffer().append(decode("")).append(name.substring(3)).toString();
        }
        final CipherSuite cipherSuite;
        if ((cipherSuite = (CipherSuite) CipherSuite.byName.get(name)) == null || !cipherSuite.enabled) {
            final StringBuffer sb = new StringBuffer();
            sb.append(decode("")).append(name);
            // Checks the FIPS setting at call time rather than using fipsRestricted, and only to
            // add text to the message.
            if (JsseSettings.isFipsEnabled()) {
                sb.append(decode(""));
            }
            throw new IllegalArgumentException(sb.toString());
        }
        return cipherSuite;
    }
    
    static CipherSuite forCode(final int highByte, final int lowByte) {
        CipherSuite cipherSuite = null;
        // Masking takes only the low byte of each argument, so signed bytes work: forCode(-2, -1)
        // gives 0xFE00 | 0xFF = 0xFEFF, the entry registered at priority 820.
        final int high = (highByte & 0xFF) << 8;
        final int low = lowByte & 0xFF;
        if ((cipherSuite = (CipherSuite) CipherSuite.byId.get(new Integer(high | low))) == null) {
            // Shifting back by 8 undoes the earlier shift, so the name shows the plain high byte.
            final String hexString = Integer.toHexString(high >> 8);
            final String hexString2 = Integer.toHexString(low);
            final StringBuffer sb = new StringBuffer();
            sb.append(decode("")).append(hexString).append(decode("")).append(hexString2);
            // The placeholder for an unknown code is not stored, so repeated calls with the same
            // code return distinct objects.
            cipherSuite = new CipherSuite(sb.toString(), high | low);
        }
        return cipherSuite;
    }
    
    static Collection values() {
        // A live view of byName, holding enabled full suites only and in HashMap order; callers
        // must sort by priority themselves.
        return CipherSuite.byName.values();
    }
    
    /**
     * Every full suite enters byId, but only enabled ones enter byName; a repeated code, or a
     * repeated name among enabled suites, throws RuntimeException.
     */
    private static void register(final String name, final int value, final int priority, final KeyExchange keyExchange, final BulkCipher bulkCipher, final boolean allowed, final boolean fipsApproved) {
        final CipherSuite cipherSuite = new CipherSuite(name, value, priority, keyExchange, bulkCipher, allowed, fipsApproved);
        CipherSuite previous;
        if ((previous = (CipherSuite) CipherSuite.byId.put(new Integer(value), cipherSuite)) != null) {
            final StringBuffer sb = new StringBuffer();
            sb.append(decode("")).append(value).append(decode("")).append(name);
            throw new RuntimeException(sb.toString());
        }
        if (cipherSuite.enabled && (previous = (CipherSuite) CipherSuite.byName.put(name, cipherSuite)) != null) {
            final StringBuffer sb2 = new StringBuffer();
            sb2.append(decode("")).append(value).append(decode("")).append(name);
            throw new RuntimeException(sb2.toString());
        }
    }
    
    private static void registerPlaceholder(final String name, final int value) {
        CipherSuite previous = null;
        // Placeholders share byId's code space with full suites, so a placeholder code that
        // matches a registered one throws just as a duplicate register call does.
        if ((previous = (CipherSuite) CipherSuite.byId.put(new Integer(value), new CipherSuite(name, value))) != null) {
            final StringBuffer sb = new StringBuffer();
            sb.append(decode("")).append(value).append(decode("")).append(name);
            throw new RuntimeException(sb.toString());
        }
    }
    
    // Each character is XORed with a five-character repeating key.
    private static String decode(final String s) {
        final char[] charArray = s.toCharArray();
        int n = 0;
        do {
            char key;
            switch (n % 5) {
                case 0: {
                    key = 'Z';
                    break;
                }
                case 1: {
                    key = 'i';
                    break;
                }
                case 2: {
                    key = ':';
                    break;
                }
                case 3: {
                    key = '3';
                    break;
                }
                default: {
                    key = '^';
                    break;
                }
            }
            charArray[n] = (char)(charArray[n] ^ key);
            ++n;
        } while (n < charArray.length);
        return new String(charArray);
    }
    
    static final class MacAlgorithm
    {
        final String name;
        final int macLength;
        
        MacAlgorithm(final String name, final int macLength) {
            this.name = name;
            this.macLength = macLength;
        }
        
        SslMac createEngine(final ProtocolVersion protocolVersion, final byte[] macKey) throws NoSuchAlgorithmException {
            return new SslMac(this, protocolVersion, macKey);
        }
        
        public String toString() {
            return this.name;
        }
    }
    
    /**
     * Instances are shared constants that CipherSuite and the top-level cipher engine compare by
     * reference; the class defines no equals, so usabilityCache keys them by identity.
     */
    static final class BulkCipher
    {
        private static final Map usabilityCache;
        final String name;
        final boolean supported;
        final int keySize;
        final int keyMaterialLength;
        final int ivLength;
        final boolean exportable;
        
        static {
            usabilityCache = new HashMap(8);
        }
        
        /**
         * The export form keeps keySize and keyMaterialLength apart and fixes exportable true; the
         * four-argument form sets key material equal to keySize and exportable false.
         */
        BulkCipher(final String name, final int keySize, final int keyMaterialLength, final int ivLength, final boolean supported) {
            this.name = name;
            this.keySize = keySize;
            this.ivLength = ivLength;
            this.supported = supported;
            this.keyMaterialLength = keyMaterialLength;
            this.exportable = true;
        }
        
        BulkCipher(final String name, final int keySize, final int ivLength, final boolean supported) {
            this.name = name;
            this.keySize = keySize;
            this.ivLength = ivLength;
            this.supported = supported;
            this.keyMaterialLength = keySize;
            this.exportable = false;
        }
        
        com.ibm.jsse2.BulkCipher createCipher(final ProtocolVersion protocolVersion, final byte[] encKey, final byte[] iv, final boolean encrypt) throws NoSuchAlgorithmException {
            return com.ibm.jsse2.BulkCipher.create(protocolVersion, this, encKey, iv, encrypt);
        }
        
        boolean isUsable() {
            // Only AES_256_CBC is probed; other supported ciphers count as usable without creating
            // an engine.
            return this.supported && (this != CipherSuiteConstants.AES_256_CBC || probeAvailability(this));
        }
        
        public String toString() {
            return this.name;
        }
        
        static synchronized void clearCache() {
        }
        
        /**
         * Synchronized, so first probes running at the same time do not race on the cache. It
         * tries to build an encrypting engine with zero-filled key and IV arrays sized from
         * keyMaterialLength and ivLength. Only NoSuchAlgorithmException counts as unavailable; any
         * other exception propagates and nothing is cached.
         */
        private static synchronized boolean probeAvailability(final BulkCipher bulkCipher) {
            Boolean value = (Boolean) CipherSuite.BulkCipher.usabilityCache.get(bulkCipher);
            if (value == null) {
                try {
                    bulkCipher.createCipher(ProtocolVersion.current, new byte[bulkCipher.keyMaterialLength], new byte[bulkCipher.ivLength], true);
                    value = Boolean.TRUE;
                }
                catch (NoSuchAlgorithmException ex) {
                    value = Boolean.FALSE;
                }
                CipherSuite.BulkCipher.usabilityCache.put(bulkCipher, value);
            }
            return value;
        }
    }
    
    /**
     * A false authenticated value disables, through CipherSuite's constructor, every suite built
     * with that key exchange.
     */
    static final class KeyExchange
    {
        final String name;
        final boolean authenticated;
        
        KeyExchange(final String name, final boolean authenticated) {
            this.name = name;
            this.authenticated = authenticated;
        }
        
        public String toString() {
            return this.name;
        }
    }
}
