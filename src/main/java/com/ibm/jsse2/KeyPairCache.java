/*
 * Hands out reusable key pairs from two cached slots, one for 512-bit requests and one for
 * 1024-bit requests. A slot's pair is regenerated once it is used up or too old. getKeyPair locks
 * the slot's entry and asks it for a pair through takeFrom; only when that yields null does it
 * build a generator, create a new entry and store it back in the slot. Each entry counts its uses
 * and records an expiry time when it is created, so one key pair serves many callers until either
 * limit is reached.
 */
package com.ibm.jsse2;

import com.ibm.crypto.pkcs11impl.provider.PKCS11RSAKeyPairParameterSpec;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;

final class KeyPairCache
{
    private static final int SLOT_512 = 0;
    private static final int SLOT_1024 = 1;
    private final KeyPairEntry[] cache;
    
    KeyPairCache() {
        // Both slots start with empty entries, so the first request for each size always generates
        // a pair.
        this.cache = new KeyPairEntry[] { new KeyPairEntry(null), new KeyPairEntry(null) };
    }
    
    KeyPair getKeyPair(final boolean exportable, final SecureRandom secureRandom) {
        final int keySize = exportable ? 512 : 1024;
        final int slot = exportable ? SLOT_512 : SLOT_1024;
        final KeyPairEntry keyPairEntry = this.cache[slot];
        // Locking the entry rather than the cache lets 512-bit and 1024-bit requests proceed
        // independently.
        synchronized (keyPairEntry) {
            KeyPair keyPair = KeyPairEntry.takeFrom(keyPairEntry);
            if (keyPair == null) {
                try {
                    final KeyPairGenerator generator = CryptoProviderFactory.lookupKeyPairGenerator(decodeText(""));
                    KeyPairEntry newEntry = keyPairEntry;
                    // For the provider named here, a provider-specific parameter spec is tried
                    // first. If that throws, a second spec with three string settings and one
                    // changed flag is tried; a failure in that second attempt reaches the outer
                    // catch and becomes a RuntimeException.
                    if (generator.getProvider().getName().equals(decodeText(""))) {
                        final PKCS11RSAKeyPairParameterSpec parameterSpec = new PKCS11RSAKeyPairParameterSpec(keySize, null, null, null, Boolean.FALSE, Boolean.FALSE, Boolean.TRUE, Boolean.TRUE, Boolean.TRUE, null);
                        try {
                            generator.initialize(parameterSpec, secureRandom);
                            newEntry = new KeyPairEntry(generator.genKeyPair());
                        }
                        catch (Exception ex) {
                            final PKCS11RSAKeyPairParameterSpec parameterSpec2 = new PKCS11RSAKeyPairParameterSpec(keySize, decodeText(""), decodeText(""), decodeText(""), Boolean.FALSE, Boolean.TRUE, Boolean.TRUE, Boolean.TRUE, Boolean.TRUE, null);
                            generator.initialize(parameterSpec2, secureRandom);
                            newEntry = new KeyPairEntry(generator.genKeyPair());
                        }
                    }
                    else {
                        try {
                            generator.initialize(keySize, secureRandom);
                            newEntry = new KeyPairEntry(generator.genKeyPair());
                        }
                        catch (Exception ex3) {
                            // the exhausted entry stays in place and yields no key pair
                        }
                    }
                    // The new entry's first take counts as its first use, and the entry replaces
                    // the slot before the lock is released.
                    keyPair = KeyPairEntry.takeFrom(newEntry);
                    this.cache[slot] = newEntry;
                }
                catch (Exception ex2) {
                    throw new RuntimeException(decodeText("") + ex2);
                }
            }
            return keyPair;
        }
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
                    key = 82;
                    break;
                }
                case 1: {
                    key = 99;
                    break;
                }
                case 2: {
                    key = 20;
                    break;
                }
                case 3: {
                    key = 6;
                    break;
                }
                default: {
                    key = 102;
                    break;
                }
            }
            charArray[i] = (char)(charArray[i] ^ key);
            ++i;
        } while (i < length);
        return new String(charArray);
    }
    
    private static class KeyPairEntry
    {
        /**
         * An entry serves takes only within one hour of its construction, not of its first use,
         * and only up to MAX_USES of them.
         */
        private static final long TTL_MILLIS = 3600000L;
        private static final int MAX_USES = 200;
        private KeyPair keyPair;
        private int uses;
        private long expiresAt;
        
        private KeyPairEntry(final KeyPair keyPair) {
            this.keyPair = keyPair;
            this.expiresAt = System.currentTimeMillis() + TTL_MILLIS;
        }
        
        private boolean isUsable() {
            return this.keyPair != null && this.uses < MAX_USES && System.currentTimeMillis() < this.expiresAt;
        }
        
        /**
         * Each successful take increments uses. With a limit of 200, the 200th call (uses 199 to
         * 200) still returns the pair; the 201st finds the entry unusable, clears the pair and
         * returns null, which makes getKeyPair regenerate. A cleared entry never becomes usable
         * again.
         */
        private KeyPair take() {
            if (!this.isUsable()) {
                this.keyPair = null;
                return null;
            }
            ++this.uses;
            return this.keyPair;
        }
        
        static KeyPair takeFrom(final KeyPairEntry keyPairEntry) {
            return keyPairEntry.take();
        }
    }
}
