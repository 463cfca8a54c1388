/*
 * Chooses the security provider for ciphers, signatures, message digests, key pair generators and
 * secure random sources. It prefers a provider named by a decoded string when that provider is
 * installed, FIPS mode is off and the provider works. Otherwise it falls back to the provider
 * named by JsseSettings.getProviderName(). Cipher and key pair generator lookups record, per
 * algorithm name, the provider that worked, so later calls go straight to it. A single
 * SecureRandom is created once and then shared. Key-based lookups pick the provider from the key's
 * algorithm and class, and reject PKCS11 key classes when FIPS is enabled.
 */
package com.ibm.jsse2;

import com.ibm.crypto.pkcs11impl.provider.PKCS11DSAPrivateKey;
import com.ibm.crypto.pkcs11impl.provider.PKCS11RSAPrivateKey;

import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.RSAPrivateKey;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Holds only static state and static methods. All lookups go through the shared maps and the
 * shared SecureRandom declared below.
 */
final class CryptoProviderFactory {
    /**
     * Each debug print first checks that this logger is non-null and that Debug.isEnabled accepts
     * a decoded option name. Output then goes to System.out, not through the logger itself.
     */
    private static final Debug debug = Debug.getLogger(decode(""));

    /**
     * Written by both SecureRandom creators. Once it is non-null, getSecureRandom returns it for
     * any requested name, so the first successful call decides the algorithm and provider for
     * every later caller.
     */
    private static SecureRandom secureRandom = null;

    /**
     * Maps a cipher transformation name to a provider name String rather than a Cipher. Each hit
     * builds a fresh Cipher, so callers never share cipher state. Entries are added only after
     * getInstance succeeds, and for two names only after the trial encryption also succeeds.
     */
    private static Map cipherProviders = Collections.synchronizedMap(new HashMap());

    /**
     * Maps an algorithm name to a KeyPairGenerator that was created successfully. Only that
     * generator's Provider is read back, so each lookup still returns a new generator.
     */
    private static Map keyPairGenerators = Collections.synchronizedMap(new HashMap());

    /**
     * Read once when the class initializes. Together with the next property it fixes
     * isSpecialPlatform for the life of the JVM.
     */
    final static String platformProperty = System
            .getProperty(decode(""));

    final static String vendorProperty = System
            .getProperty(decode(""));

    /**
     * True only when the vendor property equals one of three decoded values and the platform
     * property equals one of two. It picks which branch the lookups take, and whether RSA keys of
     * one named class get a separate provider.
     */
    final static boolean isSpecialPlatform = (vendorProperty
            .equals(decode("")) || vendorProperty.equals(decode("")) || vendorProperty
            .equals(decode(""))) && (platformProperty.equals(decode("")) || platformProperty
            .equals(decode("")));

    final static String constantH = "";

    final static String constantI = "";

    final static String constantJ = "";

    final static String constantK = "";

    final static String constantL = "";

    final static String constantM = "";

    final static String constantN = "";

    final static String constantO = "";

    final static String constantP = "";

    final static String constantQ = "";

    final static String constantR = "";

    final static String constantS = "";

    /**
     * The private constructor prevents instances; every member is static.
     */
    private CryptoProviderFactory() {
    }

    /***************************************************************************************************************************
     * lookupCipher
     * 
     * This method returns a cipher for the indicated algorithm ,based on the
     * following criteria - if the cipher has already been processed, create a
     * cipher from the provider used last time we created this cipher
     **************************************************************************************************************************/

    static Cipher lookupCipher(String cipherName)
            throws NoSuchAlgorithmException {
        Cipher cipher = null;
        // Cache hit: use the provider that worked before. On this path a failure is not retried
        // with the default provider. The message is printed whether or not debugging is on, and is
        // then thrown as NoSuchAlgorithmException.
        if (cipherProviders.containsKey(cipherName)) {
            try {
                cipher = Cipher.getInstance(cipherName,
                        (String) cipherProviders.get(cipherName));
                if (debug != null && Debug.isEnabled(decode(""))) {
                    System.out
                            .println(decode("")
                                    + cipherName
                                    + decode("")
                                    + cipher.getProvider().getName());
                }
                return cipher;
            }
            catch (Exception e) {
                String errMsg = decode("")
                        + cipherName + decode("");
                System.out.println(errMsg);
                throw new NoSuchAlgorithmException(errMsg);
            }
        }
        else {
            // FIPS mode skips the preferred provider entirely, so only the default provider is
            // ever tried and cached.
            if (JsseSettings.isFipsEnabled()) {
                return createCipherFromDefaultProvider(cipherName);
            }
            else if (isSpecialPlatform) {
                // Security.getProvider returns null when no provider of that name is installed. In
                // that case the default provider is used without any attempt at the preferred one.
                if (Security
                        .getProvider(decode("")) == null) {
                    return createCipherFromDefaultProvider(cipherName);
                }
                else {
                    // createCipher falls back to the default provider on any failure, so this call
                    // throws only if the default provider also lacks the cipher.
                    return createCipher(cipherName,
                            decode(""));
                }
            }
            else {
                if (Security.getProvider(decode("")) == null) {
                    return createCipherFromDefaultProvider(cipherName);
                }
                else {
                    return createCipher(cipherName,
                            decode(""));
                }
            }
        }
    }

    /**
     * Wraps every failure, including an unknown provider or padding, as NoSuchAlgorithmException
     * and drops the original cause. On success the default provider name is cached, so later
     * lookups for this name skip probing.
     */
    private static Cipher createCipherFromDefaultProvider(String cipherName)
            throws NoSuchAlgorithmException {
        Cipher cipher = null;
        try {
            cipher = Cipher.getInstance(cipherName,
                    JsseSettings.getProviderName());
            if (debug != null && Debug.isEnabled(decode(""))) {
                System.out.println(decode("")
                        + cipherName
                        + decode("")
                        + JsseSettings.getProviderName());
            }
            cipherProviders.put(cipherName, JsseSettings.getProviderName());
            return cipher;
        }
        catch (Exception e) {
            String errMsg = decode("")
                    + cipherName + decode("");
            throw new NoSuchAlgorithmException(errMsg);
        }
    }

    /**
     * Tries the given provider and caches it only if it works. For two specific cipher names,
     * working means a trial encryption must also succeed. Any failure hands the request to
     * createCipherFromDefaultProvider, which caches the default provider instead. The next
     * lookupCipher call for that name therefore goes straight to the default.
     */
    private static Cipher createCipher(String cipherName, String provider)
            throws NoSuchAlgorithmException {
        Cipher cipher = null;
        try {
            cipher = Cipher.getInstance(cipherName, provider);
            if (debug != null && Debug.isEnabled(decode(""))) {
                System.out.println(decode("")
                        + cipherName
                        + decode("") + provider);
            }
            // The trial encryption leaves the returned Cipher initialized with the fixed test key,
            // because doFinal resets a cipher to its last init state. Callers must call init with
            // their own key before use.
            if (cipherName.equals(decode("")) || cipherName.equals(decode(""))) {
                // Test the cipher with a simple encryption.
                try {
                    // Fixed 8-byte IV used only for the trial encryption.
                    byte[] ivbytes = { 0, 1, 2, 3, 4, 5, 6, 7 };
                    IvParameterSpec spec = null;
                    // Calling getSecureRandom here can create the shared SecureRandom as a side
                    // effect. If none existed yet, the name passed here becomes the algorithm
                    // every later getSecureRandom caller receives.
                    SecureRandom rand = getSecureRandom(decode(""));
                    SecretKeySpec key = null;
                    if (cipherName.equals(decode(""))) {
                        // An 8-byte key is used for one of the two names. The other name gets a
                        // 24-byte key made of the same 8 bytes repeated three times.
                        byte[] keyBytes = { 0, 1, 2, 3, 4, 5, 6, 7 };
                        key = new SecretKeySpec(keyBytes, decode(""));
                    }
                    else {
                        byte[] keyBytes = { 0, 1, 2, 3, 4, 5, 6, 7, 0, 1, 2, 3,
                                4, 5, 6, 7, 0, 1, 2, 3, 4, 5, 6, 7 };
                        key = new SecretKeySpec(keyBytes, decode(""));
                    }
                    spec = new IvParameterSpec(ivbytes);
                    cipher.init(Cipher.ENCRYPT_MODE, key, spec, rand);
                    // Encrypts zero bytes of input. Any exception from init or doFinal counts as
                    // the provider being unable to run this cipher.
                    cipher.doFinal();
                }
                catch (Exception ce) {
                    if (debug != null && Debug.isEnabled(decode(""))) {
                        System.out
                                .println(decode("")
                                        + cipherName
                                        + decode("") + provider);
                    }
                    // The preferred provider is not cached. The default provider is created and
                    // cached in its place.
                    return createCipherFromDefaultProvider(cipherName);
                }
            }
            cipherProviders.put(cipherName, provider);
            return cipher;
        }
        catch (Exception e) {
            // Reached when getInstance itself fails, for example when the provider lacks this
            // transformation. The request takes the same fallback as a failed trial.
            return createCipherFromDefaultProvider(cipherName);
        }
    }

    /***************************************************************************************************************************
     * getCipher
     * 
     * This method returns a cipher for the indicated privatekey, choosing the
     * provider from the key's algorithm and type. An unsupported key type
     * causes an Exception to be thrown.
     **************************************************************************************************************************/
    static Cipher getCipher(String mode, PrivateKey privateKey)
            throws NoSuchAlgorithmException {
        // The key's algorithm string decides the branch. One decoded name, compared ignoring case,
        // selects the first branch; every other algorithm goes to the second branch, which accepts
        // DSA key classes and one exactly named class.
        String keyType = privateKey.getAlgorithm();
        Cipher cipher = null;
        try {
            // Determine the cipher provider based on the private key type
            String cipherProvider = "";
            if (keyType.equalsIgnoreCase(decode(""))) {
                // The PKCS11 class is tested before the generic RSAPrivateKey interface, so it
                // wins whenever a key matches both.
                if (privateKey instanceof PKCS11RSAPrivateKey) {
                    // Found PKCS#11 RSA key
                    cipherProvider = decode("");
                    if (JsseSettings.isFipsEnabled()) {
                        String errorMsg = decode("");
                        // Thrown inside the try, so the catch below replaces it with a generic
                        // message. The specific text appears only in debug output.
                        throw new NoSuchAlgorithmException(errorMsg);
                    }
                }
                else if (privateKey instanceof RSAPrivateKey) {
                    // Found RSA Private key
                    if (isSpecialPlatform) {
                        // Compares the exact runtime class name, so a subclass of that class does
                        // not match and falls to the default provider.
                        if (privateKey.getClass().getName().equals(
                                decode(""))) {
                            cipherProvider = decode("");
                            if (JsseSettings.isFipsEnabled()) {
                                String errorMsg = decode("");
                                throw new NoSuchAlgorithmException(errorMsg);
                            }
                        }
                        else {
                            cipherProvider = JsseSettings.getProviderName();
                        }
                    }
                    else {
                        cipherProvider = JsseSettings.getProviderName();
                    }
                }
                else {
                    String errMsg = decode("")
                            + privateKey;
                    throw new NoSuchAlgorithmException(errMsg);
                }
                // The provider chosen here is not cached. Every getCipher call repeats the key
                // inspection.
                cipher = Cipher.getInstance(mode, cipherProvider);
            }
            else {
                if (privateKey instanceof PKCS11DSAPrivateKey) {
                    // Found PKCS#11 DSA key
                    cipherProvider = decode("");
                    if (JsseSettings.isFipsEnabled()) {
                        String errorMsg = decode("");
                        throw new NoSuchAlgorithmException(errorMsg);
                    }
                }
                else if (privateKey instanceof DSAPrivateKey) {
                    // Found DSA Private key
                    cipherProvider = JsseSettings.getProviderName();
                }
                else if (privateKey.getClass().getName().equals(
                        decode(""))) {
                    cipherProvider = decode("");
                    if (JsseSettings.isFipsEnabled()) {
                        String errorMsg = decode("");
                        throw new NoSuchAlgorithmException(errorMsg);
                    }
                }
                else {
                    String errMsg = decode("")
                            + privateKey;
                    throw new NoSuchAlgorithmException(errMsg);
                }
                // This is the same lookup as in the first branch, using the provider chosen from
                // the key's class.
                cipher = Cipher.getInstance(mode, cipherProvider);
            }

            if (debug != null && Debug.isEnabled(decode(""))) {
                System.out.println(decode("")
                        + keyType + decode("")
                        + cipherProvider);
            }
            return cipher;
        }
        catch (Exception e) {
            // Every failure, whether from a rejected key type or from getInstance, leaves as
            // NoSuchAlgorithmException naming only the mode. The original message is printed only
            // when debugging is enabled.
            String errMsg = decode("") + mode
                    + decode("");
            if (debug != null && Debug.isEnabled(decode(""))) {
                if (e.getMessage() != null) {
                    System.out.println(e.getMessage());
                }
                System.out.println(errMsg);
            }
            throw new NoSuchAlgorithmException(errMsg);
        }
    }

    /***************************************************************************************************************************
     * lookupSignature
     * 
     * This method returns a signature for the indicated algorithm from the
     * default provider.
     **************************************************************************************************************************/
    static Signature lookupSignature(String sigName)
            throws NoSuchAlgorithmException {
        // Always uses the default provider, with no cache and no preferred-provider probe. Any
        // failure becomes NoSuchAlgorithmException naming the algorithm and the default provider.
        Signature sig = null;
        try {
            sig = Signature.getInstance(sigName, JsseSettings.getProviderName());
            if (debug != null && Debug.isEnabled(decode(""))) {
                System.out.println(decode("")
                        + sigName
                        + decode("")
                        + JsseSettings.getProviderName());
            }
            return sig;
        }
        catch (Exception e) {
            String errMsg = decode("")
                    + sigName + decode("")
                    + JsseSettings.getProviderName();
            throw new NoSuchAlgorithmException(errMsg);
        }
    }

    /***************************************************************************************************************************
     * getSignature
     * 
     * This method returns a signature for the indicated privatekey, choosing
     * the provider from the key's algorithm and type. An unsupported key type
     * causes an Exception to be thrown.
     **************************************************************************************************************************/
    static Signature getSignature(PrivateKey privateKey, String sigName)
            throws NoSuchAlgorithmException {
        // The provider is chosen from the key exactly as in getCipher. sigName is passed through
        // unchanged and is not checked against the key's algorithm, so the caller must supply a
        // name that fits the key.
        String keyType = privateKey.getAlgorithm();
        Signature sigInst = null;
        try {
            // Determine the signature provider based on the private key type
            String sigProvider = "";
            if (keyType.equalsIgnoreCase(decode(""))) {
                // The PKCS11 class is tested before RSAPrivateKey so that it takes precedence when
                // both match.
                if (privateKey instanceof PKCS11RSAPrivateKey) {
                    // Found PKCS#11 RSA key
                    sigProvider = decode("");
                    if (JsseSettings.isFipsEnabled()) {
                        String errorMsg = decode("");
                        throw new NoSuchAlgorithmException(errorMsg);
                    }
                }
                else if (privateKey instanceof RSAPrivateKey) {
                    // Found RSA Private key
                    if (isSpecialPlatform) {
                        // Exact class-name match again. Other RSA key classes on this platform use
                        // the default provider.
                        if (privateKey.getClass().getName().equals(
                                decode(""))) {
                            sigProvider = decode("");
                            if (JsseSettings.isFipsEnabled()) {
                                String errorMsg = decode("");
                                throw new NoSuchAlgorithmException(errorMsg);
                            }
                        }
                        else {
                            sigProvider = JsseSettings.getProviderName();
                        }
                    }
                    else {
                        sigProvider = JsseSettings.getProviderName();
                    }
                }
                else {
                    String errMsg = decode("")
                            + privateKey;
                    throw new NoSuchAlgorithmException(errMsg);
                }
            }
            else {
                if (privateKey instanceof PKCS11DSAPrivateKey) {
                    // Found PKCS#11 DSA key
                    sigProvider = decode("");
                    if (JsseSettings.isFipsEnabled()) {
                        String errorMsg = decode("");
                        throw new NoSuchAlgorithmException(errorMsg);
                    }
                }
                else if (privateKey instanceof DSAPrivateKey) {
                    // Found DSA Private key
                    sigProvider = JsseSettings.getProviderName();
                }
                else if (privateKey.getClass().getName().equals(
                        decode(""))) {
                    sigProvider = decode("");
                    if (JsseSettings.isFipsEnabled()) {
                        String errorMsg = decode("");
                        throw new NoSuchAlgorithmException(errorMsg);
                    }
                }
                else {
                    String errMsg = decode("")
                            + privateKey;
                    throw new NoSuchAlgorithmException(errMsg);
                }
            }
            // Now get the signature appropriate signature
            sigInst = Signature.getInstance(sigName, sigProvider);
            // Reached only after the provider has been chosen and getInstance has succeeded. Both
            // key branches share this single lookup.
            if (debug != null && Debug.isEnabled(decode(""))) {
                System.out.println(decode("")
                        + sigName
                        + decode("") + sigProvider);
            }
            return sigInst;
        }
        catch (Exception e) {
            // Rejections thrown inside the try end up here as well, so callers see one exception
            // type whatever the cause.
            String errMsg = decode("")
                    + sigName + decode("")
                    + JsseSettings.getProviderName();
            if (debug != null && Debug.isEnabled(decode(""))) {
                if (e.getMessage() != null) {
                    System.out.println(e.getMessage());
                }
                System.out.println(errMsg);
            }
            throw new NoSuchAlgorithmException(errMsg);
        }
    }

    /***************************************************************************************************************************
     * getMessageDigest
     * 
     * This method returns a message digest from the default provider.
     **************************************************************************************************************************/
    static MessageDigest getMessageDigest() {
        // Fixed digest algorithm from the default provider. A missing algorithm or provider
        // surfaces as an unchecked RuntimeException, not a checked exception.
        return createMessageDigest(decode(""),
                JsseSettings.getProviderName());
    }

    /***************************************************************************************************************************
     * getDefaultMessageDigest
     * 
     * This method returns a message digest, choosing the provider by platform.
     **************************************************************************************************************************/
    static MessageDigest getDefaultMessageDigest() {
        // Off the special platform the default provider is always used. On it, an installed named
        // provider is preferred when FIPS is off.
        if (isSpecialPlatform) {
            if (Security.getProvider(decode("")) == null) {
                return createMessageDigest(decode(""), JsseSettings
                        .getProviderName());
            }
            else {
                // Under FIPS, with that named provider installed on this platform, the method
                // throws instead of falling back to the default provider.
                if (JsseSettings.isFipsEnabled()) {
                    throw new RuntimeException(
                            decode(""));
                }
                else {
                    return createMessageDigest(decode(""), decode(""));
                }
            }
        }
        else {
            return createMessageDigest(decode(""), JsseSettings.getProviderName());
        }
    }

    /**
     * Turns both checked lookup failures into RuntimeException and keeps the original as the
     * cause. Callers therefore need no throws clause. The debug message is printed before
     * throwing.
     */
    private static MessageDigest createMessageDigest(String algorithm,
            String provider) {
        MessageDigest _messageDigest = null;
        try {
            _messageDigest = MessageDigest.getInstance(algorithm, provider);
            if (debug != null && Debug.isEnabled(decode(""))) {
                System.out.println(decode("")
                        + algorithm
                        + decode("") + provider);
            }
            return _messageDigest;
        }
        catch (NoSuchAlgorithmException e) {
            String errorMsg = decode("")
                    + algorithm + decode("") + provider;
            if (debug != null && Debug.isEnabled(decode(""))) {
                System.out.println(errorMsg);
            }
            throw new RuntimeException(
                    decode("") + algorithm
                            + decode(""),
                    e);
        }
        catch (NoSuchProviderException e) {
            String errorMsg = decode("")
                    + provider;
            if (debug != null && Debug.isEnabled(decode(""))) {
                System.out.println(errorMsg);
            }
            throw new RuntimeException(
                    decode("") + provider,
                    e);
        }
    }

    /***************************************************************************************************************************
     * lookupKeyPairGenerator
     * 
     * This method returns a Keypair for the indicated algorithm based on
     * previous usage.
     **************************************************************************************************************************/

    static KeyPairGenerator lookupKeyPairGenerator(String keyPairGenName)
            throws NoSuchAlgorithmException {
        // Unlike lookupCipher, the cached path passes a Provider object rather than a name. Any
        // failure here propagates directly from getInstance without falling back or printing.
        KeyPairGenerator keyPairGenerator = null;
        if (keyPairGenerators.containsKey(keyPairGenName)) {
            keyPairGenerator = KeyPairGenerator.getInstance(keyPairGenName,
                    ((KeyPairGenerator) keyPairGenerators.get(keyPairGenName)).getProvider());
            if (debug != null && Debug.isEnabled(decode(""))) {
                System.out.println(decode("")
                        + keyPairGenName
                        + decode("")
                        + keyPairGenerator.getProvider().getName());
            }
        }
        else {
            // The miss path mirrors lookupCipher: FIPS forces the default provider. Otherwise the
            // named provider is used if installed, and the default provider if not.
            if (JsseSettings.isFipsEnabled()) {
                return createKeyPairGeneratorFromDefaultProvider(keyPairGenName);
            }
            else if (isSpecialPlatform) {
                if (Security
                        .getProvider(decode("")) == null) {
                    return createKeyPairGeneratorFromDefaultProvider(keyPairGenName);
                }
                else {
                    return createKeyPairGenerator(keyPairGenName,
                            decode(""));
                }
            }
            else {
                if (Security.getProvider(decode("")) == null) {
                    return createKeyPairGeneratorFromDefaultProvider(keyPairGenName);
                }
                else {
                    return createKeyPairGenerator(keyPairGenName,
                            decode(""));
                }
            }
        }
        // Returns the newly built generator, never the cached instance itself.
        return keyPairGenerator;
    }

    private static KeyPairGenerator createKeyPairGeneratorFromDefaultProvider(
            String keyPairGenName) throws NoSuchAlgorithmException {
        KeyPairGenerator keyPairGenerator = null;
        try {
            keyPairGenerator = KeyPairGenerator.getInstance(keyPairGenName,
                    JsseSettings.getProviderName());
            if (debug != null && Debug.isEnabled(decode(""))) {
                System.out.println(decode("")
                        + keyPairGenName
                        + decode("")
                        + JsseSettings.getProviderName());
            }
            // The whole generator is stored, although only its provider is read back on later
            // hits.
            keyPairGenerators.put(keyPairGenName, keyPairGenerator);
            return keyPairGenerator;
        }
        catch (Exception e) {
            String errMsg = decode("")
                    + keyPairGenName
                    + decode("")
                    + JsseSettings.getProviderName();
            throw new NoSuchAlgorithmException(errMsg);
        }
    }

    private static KeyPairGenerator createKeyPairGenerator(
            String keyPairGenName, String provider)
            throws NoSuchAlgorithmException {
        KeyPairGenerator keyPairGenerator = null;
        try {
            keyPairGenerator = KeyPairGenerator.getInstance(keyPairGenName,
                    provider);
            if (debug != null && Debug.isEnabled(decode(""))) {
                System.out.println(decode("")
                        + keyPairGenName
                        + decode("") + provider);
            }
            // This is cached only after getInstance succeeds with the requested provider.
            keyPairGenerators.put(keyPairGenName, keyPairGenerator);
            return keyPairGenerator;
        }
        catch (Exception e) {
            // Any failure with the requested provider moves to the default provider. That result
            // is cached, so later hits go straight to it.
            return createKeyPairGeneratorFromDefaultProvider(keyPairGenName);
        }
    }

    /***************************************************************************************************************************
     * getSecureRandom
     * 
     * This method returns a secure random for the indicated algorithm, reusing
     * the one created before if there is one.
     **************************************************************************************************************************/

    static SecureRandom getSecureRandom(String sName)
            throws NoSuchAlgorithmException {
        // When an instance already exists, sName is used only in the debug message. For example, a
        // first call with name A fixes the instance, and a later call with name B still returns
        // the A instance.
        if (secureRandom != null) {
            if (debug != null && Debug.isEnabled(decode(""))) {
                System.out.println(decode("")
                        + sName
                        + decode("")
                        + secureRandom.getProvider().getName());
            }
        }
        else {
            // Reached only while no SecureRandom exists yet. The provider is chosen the same way
            // as for ciphers and key pair generators.
            if (JsseSettings.isFipsEnabled()) {
                return createSecureRandomFromDefaultProvider(sName);
            }
            else if (isSpecialPlatform) {
                if (Security
                        .getProvider(decode("")) == null) {
                    return createSecureRandomFromDefaultProvider(sName);
                }
                else {
                    return createSecureRandom(sName,
                            decode(""));
                }
            }
            else {
                if (Security.getProvider(decode("")) == null) {
                    return createSecureRandomFromDefaultProvider(sName);
                }
                else {
                    return createSecureRandom(sName,
                            decode(""));
                }
            }
        }
        return secureRandom;
    }

    private static SecureRandom createSecureRandom(String sName,
            String provider) throws NoSuchAlgorithmException {

        try {
            // Assigns the shared field only if getInstance succeeds. On an exception the field
            // keeps its earlier value and the default provider is tried.
            secureRandom = SecureRandom.getInstance(sName, provider);
            if (debug != null && Debug.isEnabled(decode(""))) {
                System.out.println(decode("")
                        + sName + decode("")
                        + provider);
            }
            return secureRandom;
        }
        catch (Exception e) {
            return createSecureRandomFromDefaultProvider(sName);
        }
    }

    private static SecureRandom createSecureRandomFromDefaultProvider(
            String sName) throws NoSuchAlgorithmException {
        try {
            // Also assigns the shared field, so either creation path fixes the instance returned
            // by getSecureRandom.
            secureRandom = SecureRandom.getInstance(sName, JsseSettings
                    .getProviderName());
            if (debug != null && Debug.isEnabled(decode(""))) {
                System.out.println(decode("")
                        + sName
                        + decode("")
                        + JsseSettings.getProviderName());
            }
            return secureRandom;
        }
        catch (Exception e) {
            String errMsg = decode("")
                    + sName + decode("")
                    + JsseSettings.getProviderName();
            if (debug != null && Debug.isEnabled(decode(""))) {
                System.out.println(errMsg);
            }
            // The original exception is dropped. Only the composed message, with the name and
            // default provider, reaches the caller.
            throw new NoSuchAlgorithmException(errMsg);
        }
    }

    // XORs each character with a repeating five-value key.
    private static String decode(String s) {
        // Works on a copy of the characters and XORs each one in place. Applying decode twice to a
        // string returns the input unchanged.
        char[] chars = s.toCharArray();
        int length = chars.length;
        int index = 0;
        int check;
        // A string of two or more characters starts in the end-check state. A single character
        // goes straight to the XOR step.
        if (length <= 1) {
            check = 0;
        }
        else {
            check = 1;
        }
        while (true) {
            // The flag alternates. A set flag tests index against length and returns once every
            // character is done; a clear flag XORs chars[index] and advances.
            if (check != 0) {
                if (index >= length) {
                    return new String(chars);
                }
                check = 0;
                continue;
            }
            char[] target = chars;
            int pos = index;
            while (true) {
                char ch = target[pos];
                int key;
                // The key value depends only on the position modulo 5. For example, index 7 takes
                // case 2 and index 9 takes the default case.
                switch (index % 5) {
                    case 0:
                        key = 35;
                        break;
                    case 1:
                        key = 87;
                        break;
                    case 2:
                        key = 123;
                        break;
                    case 3:
                        key = 34;
                        break;
                    default:
                        key = 119;
                        break;
                }
                target[pos] = (char) (ch ^ key);
                index++;
                // After each XORed character this sets the end-check flag and leaves the inner
                // loop, so exactly one character is processed per pass.
                if (length != 0) {
                    check = 1;
                    break;
                }
                target = chars;
                pos = length;
            }
        }
    }
}
