/*
 * Runs one side of a Diffie-Hellman exchange over a prime and generator fixed at construction. A
 * caller first calls init, which builds the parameter spec and generates this side's key pair. The
 * caller then sends getPublicValue to the peer and passes the peer's value to computeSecret. The
 * private key, parameter spec and random source that init stores are shared state that
 * computeSecret reads, so computeSecret cannot succeed before init has run. Provider failures in
 * either step surface as an unchecked RuntimeException with the cause text appended.
 */
package com.ibm.jsse2;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.KeyAgreement;
import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;

final class DhKeyAgreement
{
    private BigInteger prime;
    private BigInteger generator;
    private PrivateKey privateKey;
    private BigInteger publicValue;
    private DHParameterSpec paramSpec;
    private SecureRandom random;
    static final BigInteger DEFAULT_PRIME;
    static final BigInteger DEFAULT_GENERATOR;
    static final BigInteger PRIME_ALT_1;
    static final BigInteger GENERATOR_ALT_1;
    static final BigInteger PRIME_ALT_2;
    static final BigInteger GENERATOR_ALT_2;
    static final BigInteger SMALL_PRIME;
    static final BigInteger SMALL_GENERATOR;
    static final BigInteger PRIME_EXTRA;
    
    /**
     * Selects one of two built-in groups; the prime and generator always come from the same pair,
     * so they stay matched.
     */
    DhKeyAgreement(final boolean strong) {
        if (strong) {
            this.prime = DhKeyAgreement.SMALL_PRIME;
            this.generator = DhKeyAgreement.SMALL_GENERATOR;
        }
        else {
            this.prime = DhKeyAgreement.DEFAULT_PRIME;
            this.generator = DhKeyAgreement.DEFAULT_GENERATOR;
        }
    }
    
    /**
     * Stores the caller's group values unchanged; init and computeSecret use them exactly as
     * given.
     */
    DhKeyAgreement(final BigInteger prime, final BigInteger generator) {
        this.prime = prime;
        this.generator = generator;
    }
    
    BigInteger getPrime() {
        return this.prime;
    }
    
    BigInteger getGenerator() {
        return this.generator;
    }
    
    /**
     * The third DHParameterSpec argument is the private value length in bits. Only a keySize of
     * exactly 512 is used directly; every other value falls back to the prime's own length, so
     * keySize 1024 with a 2048-bit prime gives 2048.
     */
    void init(final SecureRandom random, final int keySize) {
        this.random = random;
        int bitLength;
        if (keySize != 512) {
            bitLength = this.prime.bitLength();
        }
        else {
            bitLength = keySize;
        }
        this.paramSpec = new DHParameterSpec(this.prime, this.generator, bitLength);
        KeyPairGenerator keyPairGenerator;
        // Only the lookup and initialize calls are wrapped; a failure in generateKeyPair below
        // propagates unchanged.
        try {
            keyPairGenerator = CryptoProviderFactory.lookupKeyPairGenerator(decodeText(""));
            keyPairGenerator.initialize(this.paramSpec, random);
        }
        catch (Exception obj) {
            throw new RuntimeException(decodeText("") + obj);
        }
        final KeyPair keyPair = keyPairGenerator.generateKeyPair();
        // Only the public Y is kept for sending to the peer, while the whole private key object is
        // kept because computeSecret passes it back into KeyAgreement.init.
        this.publicValue = ((DHPublicKey)keyPair.getPublic()).getY();
        this.privateKey = (DHPrivateKey)keyPair.getPrivate();
    }
    
    BigInteger getPublicValue() {
        return this.publicValue;
    }
    
    /**
     * The peer value is wrapped with this side's own prime and generator, so both sides must share
     * the group set up here. Passing true to the single doPhase marks it as the last phase, and
     * generateSecret returns the shared value as a byte array.
     */
    byte[] computeSecret(final BigInteger peerPublicValue) {
        DHPublicKey peerKey = null;
        KeyAgreement agreement = null;
        final DHPublicKeySpec spec = new DHPublicKeySpec(peerPublicValue, this.prime, this.generator);
        try {
            peerKey = (DHPublicKey)KeyFactory.getInstance(decodeText(""), JsseSettings.getProviderName()).generatePublic(spec);
            agreement = KeyAgreement.getInstance(decodeText(""), JsseSettings.getProviderName());
            // Reuses the spec and random source stored by init; all three values are null until
            // init has run.
            agreement.init(this.privateKey, this.paramSpec, this.random);
            agreement.doPhase(peerKey, true);
            return agreement.generateSecret();
        }
        catch (NoSuchAlgorithmException obj) {
            // Each checked failure is rewrapped with its own message text; the provider and
            // parameter cases also append the provider name or the spec.
            throw new RuntimeException(decodeText("") + obj);
        }
        catch (NoSuchProviderException ex) {
            throw new RuntimeException(decodeText("") + JsseSettings.getProviderName() + " " + ex);
        }
        catch (InvalidKeyException obj2) {
            throw new RuntimeException(decodeText("") + obj2);
        }
        catch (InvalidAlgorithmParameterException ex2) {
            throw new RuntimeException(decodeText("") + this.paramSpec + " " + ex2);
        }
        catch (InvalidKeySpecException obj3) {
            throw new RuntimeException(decodeText("") + obj3);
        }
        catch (IllegalStateException obj4) {
            throw new RuntimeException(decodeText("") + obj4);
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
                    key = 43;
                    break;
                }
                case 1: {
                    key = 93;
                    break;
                }
                case 2: {
                    key = 51;
                    break;
                }
                case 3: {
                    key = 86;
                    break;
                }
                default: {
                    key = 73;
                    break;
                }
            }
            charArray[i] = (char)(charArray[i] ^ key);
            ++i;
        } while (i < length);
        return new String(charArray);
    }
    
    static {
        // Each group constant is parsed once, at class load, as a hexadecimal BigInteger; a
        // malformed string would throw NumberFormatException and make the class fail to
        // initialize.
        DEFAULT_PRIME = new BigInteger(decodeText(""), 16);
        DEFAULT_GENERATOR = new BigInteger(decodeText(""), 16);
        PRIME_ALT_1 = new BigInteger(decodeText(""), 16);
        GENERATOR_ALT_1 = new BigInteger(decodeText(""), 16);
        PRIME_ALT_2 = new BigInteger(decodeText(""), 16);
        GENERATOR_ALT_2 = new BigInteger(decodeText(""), 16);
        SMALL_PRIME = new BigInteger(decodeText(""), 16);
        SMALL_GENERATOR = new BigInteger(decodeText(""), 16);
        PRIME_EXTRA = new BigInteger(decodeText(""), 16);
    }
}
