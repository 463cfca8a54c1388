/*
 * Shared singleton key exchanges, bulk ciphers and MAC algorithms that CipherSuite's registrations
 * combine; CipherSuite implements this interface to use them unqualified and compares against them
 * by reference.
 */
package com.ibm.jsse2;

interface CipherSuiteConstants
{
    public static final CipherSuite.KeyExchange NULL_KEY_EXCHANGE = new CipherSuite.KeyExchange("NULL", false);
    public static final CipherSuite.KeyExchange RSA_KEY_EXCHANGE = new CipherSuite.KeyExchange("RSA", true);
    public static final CipherSuite.KeyExchange RSA_EXPORT_KEY_EXCHANGE = new CipherSuite.KeyExchange("RSA_EXPORT", true);
    /**
     * DH_RSA and DH_DSS are unauthenticated, so any suite built with them would be registered
     * disabled; no registration uses them.
     */
    public static final CipherSuite.KeyExchange DH_RSA_KEY_EXCHANGE = new CipherSuite.KeyExchange("DH_RSA", false);
    public static final CipherSuite.KeyExchange DH_DSS_KEY_EXCHANGE = new CipherSuite.KeyExchange("", false);
    public static final CipherSuite.KeyExchange DHE_DSS_KEY_EXCHANGE = new CipherSuite.KeyExchange("", true);
    public static final CipherSuite.KeyExchange DHE_RSA_KEY_EXCHANGE = new CipherSuite.KeyExchange("", true);
    public static final CipherSuite.KeyExchange DH_ANON_KEY_EXCHANGE = new CipherSuite.KeyExchange("DH_anon", true);
    /**
     * The five-argument constructor takes name, key size, key material length, IV length and
     * support, and marks the cipher exportable; NULL_CIPHER uses it too.
     */
    public static final CipherSuite.BulkCipher NULL_CIPHER = new CipherSuite.BulkCipher("NULL", 0, 0, 0, true);
    public static final CipherSuite.BulkCipher RC4_40 = new CipherSuite.BulkCipher("", 5, 16, 0, true);
    public static final CipherSuite.BulkCipher RC2_40 = new CipherSuite.BulkCipher("", 5, 16, 8, true);
    public static final CipherSuite.BulkCipher DES40 = new CipherSuite.BulkCipher("DES/40", 5, 8, 8, true);
    /**
     * The four-argument form takes name, key size, IV length and support; a zero IV length gives
     * zero-length IV arrays when probing.
     */
    public static final CipherSuite.BulkCipher RC4_128 = new CipherSuite.BulkCipher("", 16, 0, true);
    public static final CipherSuite.BulkCipher DES_CBC = new CipherSuite.BulkCipher("DES", 8, 8, true);
    public static final CipherSuite.BulkCipher TRIPLE_DES_CBC = new CipherSuite.BulkCipher("", 24, 8, true);
    /**
     * Marked unsupported, so any suite using it would be disabled; no registration uses it.
     */
    public static final CipherSuite.BulkCipher IDEA_CBC = new CipherSuite.BulkCipher("IDEA", 16, 8, false);
    public static final CipherSuite.BulkCipher AES_128_CBC = new CipherSuite.BulkCipher("AES/128", 16, 16, true);
    public static final CipherSuite.BulkCipher AES_256_CBC = new CipherSuite.BulkCipher("AES/256", 32, 16, true);
    /**
     * macLength is in bytes: 16 for the MD5 entry, 20 for SHA and 0 for NULL.
     */
    public static final CipherSuite.MacAlgorithm NULL_MAC = new CipherSuite.MacAlgorithm("NULL", 0);
    public static final CipherSuite.MacAlgorithm MD5_MAC = new CipherSuite.MacAlgorithm("", 16);
    public static final CipherSuite.MacAlgorithm SHA_MAC = new CipherSuite.MacAlgorithm("SHA", 20);
}
