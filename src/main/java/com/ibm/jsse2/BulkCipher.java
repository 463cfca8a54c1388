package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class represents a bulk encryption/decryption algorithm and key.
 * 
 */
abstract class BulkCipher implements CipherSuiteConstants {

    static final BulkCipher NULL = NullCipher
                    .getInstance();

    static final Debug DEBUG = Debug.getLogger(decodeString(""));

    final ProtocolVersion protocolVersion;

    /**
     * Constructor for subclasses
     * 
     * @param version the protocol version used by this cipher
     */
    BulkCipher(ProtocolVersion version) {
        protocolVersion = version;
    }

    /**
     * Returns the length the given plaintext length takes once padded for this cipher.
     */
    abstract int paddedLength(int rawLength);

    /**
     * Encrypt the data in place, returning length after encryption. On entry
     * <code>[ofs, ofs+len]</code> is the clear text that needs to be encrypted. There must be room
     * in the buffer for any padding to be applied.
     */
    abstract int encrypt(byte[] data, int ofs, int len);

    /**
     * Decrypt the data in place, returning length after decryption and removal of any padding.
     */
    abstract int decrypt(byte[] data, int ofs, int len) throws BadPaddingException;

    /**
     * Creates the cipher for the given bulk cipher algorithm, initialized with the given key and
     * IV for encryption or decryption.
     */
    static BulkCipher create(ProtocolVersion protocolVersion, CipherSuite.BulkCipher cipher, byte[] encKey, byte[] iv,
                    boolean encrypt) throws NoSuchAlgorithmException {

        if (!cipher.supported) {
            throw new NoSuchAlgorithmException(decodeString("") + cipher);
        }

        if (cipher == NULL_CIPHER) {
            return NullCipher.getInstance();
        }

        if (cipher == RC4_40) {
            return JceBulkCipher.create(protocolVersion, cipher.name, decodeString(""), encKey, iv, encrypt);
        } else if (cipher == RC2_40) {
            return JceBulkCipher.create(protocolVersion, cipher.name, decodeString(""), encKey, iv, encrypt);
        } else if (cipher == DES40) {
            return JceBulkCipher.create(protocolVersion, cipher.name, decodeString(""), encKey, iv, encrypt);
        } else if (cipher == DES_CBC) {
            return JceBulkCipher.create(protocolVersion, cipher.name, decodeString(""), encKey, iv, encrypt);
        } else if (cipher == TRIPLE_DES_CBC) {
            return JceBulkCipher.create(protocolVersion, cipher.name, decodeString(""), encKey, iv, encrypt);
        } else if (cipher == RC4_128) {
            return JceBulkCipher.create(protocolVersion, cipher.name, decodeString(""), encKey, iv, encrypt);
        } else if ((cipher == AES_128_CBC) || (cipher == AES_256_CBC)) {
            return JceBulkCipher.create(protocolVersion, cipher.name, decodeString(""), encKey, iv, encrypt);
        } else {
            throw new NoSuchAlgorithmException(decodeString("") + cipher);
        }

    }

    abstract boolean usesPadding();

    // XOR-decodes an obfuscated string with a five-value key
    private static String decodeString(String s) {
        char[] chars = s.toCharArray();
        int len = chars.length;
        int pos = 0;
        int check = len <= 1 ? 0 : 1;
        while (true) {
            if (check != 0) {
                if (pos >= len) {
                    return new String(chars);
                }
                check = 0;
                continue;
            }
            char[] buf = chars;
            int index = pos;
            while (true) {
                char c = buf[index];
                int key;
                switch (pos % 5) {
                case 0:
                    key = 0x02;
                    break;
                case 1:
                    key = 0x12;
                    break;
                case 2:
                    key = 0x39;
                    break;
                case 3:
                    key = 0x40;
                    break;
                default:
                    key = 0x4C;
                    break;
                }
                buf[index] = (char) (c ^ key);
                pos++;
                if (len != 0) {
                    check = 1;
                    break;
                }
                buf = chars;
                index = len;
            }
        }
    }

    /**
     * Null encryption algorithm.
     */
    static final class NullCipher extends BulkCipher {

        private static NullCipher INSTANCE = new NullCipher();

        private NullCipher() {
            super(ProtocolVersion.current);
        }

        public String toString() {
            return decodeString2("");
        }

        // return the input.
        int encrypt(byte[] data, int ofs, int len) {
            return len;
        }

        // return the input.
        int decrypt(byte[] data, int ofs, int len) {
            return len;
        }

        // no padding, return the input
        int paddedLength(int rawLength) {
            return rawLength;
        }

        static BulkCipher getInstance() {
            return INSTANCE;
        }

        boolean usesPadding() {
            return false;
        }

        // XOR-decodes an obfuscated string with a five-value key
        private static String decodeString2(String s) {
            char[] chars = s.toCharArray();
            int len = chars.length;
            int pos = 0;
            int check = len <= 1 ? 0 : 1;
            while (true) {
                if (check != 0) {
                    if (pos >= len) {
                        return new String(chars);
                    }
                    check = 0;
                    continue;
                }
                char[] buf = chars;
                int index = pos;
                while (true) {
                    char c = buf[index];
                    int key;
                    switch (pos % 5) {
                    case 0:
                        key = 0x30;
                        break;
                    case 1:
                        key = 0x74;
                        break;
                    case 2:
                        key = 0x54;
                        break;
                    case 3:
                        key = 0x74;
                        break;
                    default:
                        key = 0x0D;
                        break;
                    }
                    buf[index] = (char) (c ^ key);
                    pos++;
                    if (len != 0) {
                        check = 1;
                        break;
                    }
                    buf = chars;
                    index = len;
                }
            }
        }
    }

    // Cipher from the JCE.
    static class JceBulkCipher extends BulkCipher {
        private Cipher cipher;

        private String transformation;

        private int blockSize;

        private boolean paddingFlag;

        private String algorithmName;

        JceBulkCipher(ProtocolVersion protocolVersion, String algorithmName, String transformation)
                        throws NoSuchAlgorithmException {
            super(protocolVersion);
            cipher = CryptoProviderFactory.lookupCipher(transformation);
            blockSize = cipher.getBlockSize();

            // Set the block size to 0 for stream ciphers
            if (blockSize == 1) {
                blockSize = 0;
            }
            this.transformation = transformation;
            String[] x = transformation.split("");
            paddingFlag = (x.length > 1) ? decodeString3("").equalsIgnoreCase(x[1]) : false;
            this.algorithmName = algorithmName;
        }

        /**
         * Returns an initialized instance of JceBulkCipher.
         * 
         * @param protocolVersion the ProtocolVersion to be used
         * @param algorithmName the name of the bulk cipher algorithm
         * @param transformation the JCE transformation of the cipher
         * @param encKey an array containing the encryption key to be used
         * @param iv the initialization vector, or null if none is used
         * @param encrypt Specifies whether the Cipher should be initialized in encrypt or decrypt
         *        mode.
         * 
         * @returns the JceBulkCipher.
         * @throws NoSuchAlgorithmException If there is any error in the creation or initialization
         *         of the cipher
         */
        static BulkCipher create(ProtocolVersion protocolVersion, String algorithmName, String transformation,
                        byte[] encKey, byte[] iv, boolean encrypt) throws NoSuchAlgorithmException {
            try {
                JceBulkCipher cipher = new JceBulkCipher(protocolVersion, algorithmName, transformation);
                cipher.init(encKey, iv, encrypt);
                return cipher;
            } catch (Exception e) {
                throw (NoSuchAlgorithmException) new NoSuchAlgorithmException(decodeString3("") + algorithmName)
                                .initCause(e);
            } catch (ExceptionInInitializerError e) {
                throw (NoSuchAlgorithmException) new NoSuchAlgorithmException(decodeString3("") + algorithmName)
                                .initCause(e);
            }
        }

        public String toString() {
            return decodeString3("") + algorithmName;
        }

        void init(byte[] encKey, byte[] nonce, boolean encrypt) throws InvalidKeyException,
                        InvalidAlgorithmParameterException {

            SecureRandom random = null;
            try {
                random = CryptoProviderFactory.getSecureRandom(decodeString3(""));
            } catch (Exception e) {
                throw new RuntimeException(decodeString3("") + e);
            }

            // The key algorithm is the part of the transformation before the first '/'
            int i = transformation.indexOf('/');
            if (i == -1) {
                i = transformation.length();
            }
            // Let's get the appropriate algorithm.
            String algorithm = transformation.substring(0, i);
            SecretKeySpec keySpec = new SecretKeySpec(encKey, algorithm);

            AlgorithmParameterSpec paramSpec = null;

            if (nonce != null) {
                if (algorithm.equalsIgnoreCase(decodeString3(""))) {
                    paramSpec = new RC2ParameterSpec(encKey.length * 8, nonce);
                } else {
                    paramSpec = new IvParameterSpec(nonce);
                }
            }

            // In some situation we need to encrypt other we need to decrypt
            int mode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
            cipher.init(mode, keySpec, paramSpec, random);

        }

        int encrypt(byte[] data, int ofs, int len) {
            try {
                if (blockSize != 0) {
                    len = addPadding(data, ofs, len, blockSize);
                }

                if (DEBUG != null && Debug.isEnabled(decodeString3(""))) {
                    try {
                        HexDumpEncoder hd = new HexDumpEncoder();
                        System.out.println(decodeString3("") + len);
                        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                        hd.encodeBuffer(new ByteArrayInputStream(data, ofs, len), outStream);
                        System.out.println(outStream.toString(decodeString3("")));
                    } catch (IOException ex) {
                    }
                }
                int n = cipher.update(data, ofs, len, data, ofs);
                if (n != len) {
                    throw new RuntimeException(decodeString3("") + cipher.getProvider().getName());
                }
                return n;
            } catch (ShortBufferException e) {
                throw new ArrayIndexOutOfBoundsException(e.toString());
            }
        }

        int decrypt(byte[] data, int ofs, int len) throws BadPaddingException {
            try {
                int n = cipher.update(data, ofs, len, data, ofs);
                if (n != len) {
                    // "can't happen"
                    throw new RuntimeException(decodeString3("") + cipher.getProvider().getName());
                }

                if (DEBUG != null && Debug.isEnabled(decodeString3(""))) {
                    try {
                        HexDumpEncoder hd = new HexDumpEncoder();
                        System.out.println(decodeString3("") + n);

                        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                        hd.encodeBuffer(new ByteArrayInputStream(data, ofs, n), outStream);
                        System.out.println(outStream.toString(decodeString3("")));
                    } catch (IOException ex) {
                    }
                }

                if (blockSize != 0) {
                    n = removePadding(data, ofs, n, blockSize, protocolVersion);
                }

                return n;
            } catch (ShortBufferException e) {
                throw new ArrayIndexOutOfBoundsException(e.toString());
            }
        }

        boolean usesPadding() {
            return paddingFlag;
        }

        /**
         * Adds padding to a plaintext prior to the encryption. Each padding byte holds the padding
         * length minus one, so at least one padding byte is always added.
         * 
         * @param data Array with the content to be padded. The padding bytes will be added into
         *        this buffer at the end of the plaintext.
         * @param ofs Index of the first byte into data to be used.
         * @param len Length of the plaintext to be Padded.
         * @param bs Length of the block.
         * 
         * @return the length of the padded plaintext.
         */
        static int addPadding(byte[] data, int ofs, int len, int bs) {

            // The padding will be one up to the first multiple of blocksize bs
            int newlen = len + (1); // plus the padding length filed
            if (newlen % bs != 0) {
                // need *some* padding
                newlen += (bs - 1);
                newlen -= (newlen % bs);
            }

            // The actual length byte value
            byte pad = (byte) (newlen - len);

            if (data.length < (ofs + newlen)) {
                throw new IllegalArgumentException(decodeString3(""));
            }

            // add as many padding as necessary
            for (int i = ofs + len, n = 0; n < pad; n++) {
                data[i++] = (byte) (pad - 1);

            }
            return newlen;
        }

        /**
         * Gets the padded length of a plaintext after add pad to it.
         * 
         * @param rawLength Length of the plaintext to be padded.
         * 
         * @return A Int with the value equivalent to the length of the padded plaintext.
         */
        int paddedLength(int rawLength) {
            int newlen = 0;

            if (blockSize != 0) {
                newlen = rawLength + 1;// plus the padding length field
                if (newlen % blockSize != 0) {
                    // need *some* padding
                    newlen += (blockSize - 1);
                    newlen -= (newlen % blockSize);
                }
            } else {
                newlen = rawLength;
            }
            return newlen;
        }

        /**
         * Checks the padding of a decrypted block and returns the length without it.
         */
        static int removePadding(byte[] input, int ofs, int inputLen, int blockSize,
                        ProtocolVersion protocolVersion) throws BadPaddingException {
            int paddingOfs = ofs + inputLen - 1;
            int padding = (input[paddingOfs]) & 0x0FF;
            int newLen = inputLen - (padding + 1);
            if (newLen < 0) {
                throw new BadPaddingException(decodeString3("") + padding);
            }

            // From TLS 1.0 on every padding byte is checked, before only the padding length
            if (protocolVersion.code >= ProtocolVersion.TLS1.code) {
                for (int i = 1; i <= padding; i++) {
                    int val = (input[paddingOfs - i]) & 0x0FF;
                    if (val != padding) {
                        throw new BadPaddingException(decodeString3("") + val);
                    }
                }
            } else {
                if (padding > blockSize) {
                    throw new BadPaddingException(decodeString3("") + padding);
                }
            }

            return newLen;
        }

        // XOR-decodes an obfuscated string with a five-value key
        private static String decodeString3(String s) {
            char[] chars = s.toCharArray();
            int len = chars.length;
            int pos = 0;
            int check = len <= 1 ? 0 : 1;
            while (true) {
                if (check != 0) {
                    if (pos >= len) {
                        return new String(chars);
                    }
                    check = 0;
                    continue;
                }
                char[] buf = chars;
                int index = pos;
                while (true) {
                    char c = buf[index];
                    int key;
                    switch (pos % 5) {
                    case 0:
                        key = 0x60;
                        break;
                    case 1:
                        key = 0x34;
                        break;
                    case 2:
                        key = 0x4B;
                        break;
                    case 3:
                        key = 0x6E;
                        break;
                    default:
                        key = 0x2A;
                        break;
                    }
                    buf[index] = (char) (c ^ key);
                    pos++;
                    if (len != 0) {
                        check = 1;
                        break;
                    }
                    buf = chars;
                    index = len;
                }
            }
        }
    }

}
