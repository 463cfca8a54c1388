/*
 * Builds the RSA key exchange in one of two ways. The client constructor makes and encrypts a new
 * secret, and the server constructor reads the ciphertext and recovers the secret. Either way
 * preMasterSecret ends up holding 48 bytes. messageLength and writeBody apply the same version
 * test as the reading constructor, so the encoding written matches the encoding read.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.net.ssl.SSLException;

/**
 * The RSA ClientKeyExchange: the 48-byte pre-master secret encrypted with
 * RSA PKCS#1 under the server's key. TLS sends it in a vector with a 16-bit
 * length, SSLv3 bare.
 */
final class RsaClientKeyExchange extends HandshakeMessage {
    private static final String RSA_PKCS1 = "RSA/ECB/PKCS1Padding";

    // the pre-master secret: the client hello version and 46 random bytes
    byte[] preMasterSecret;

    private final ProtocolVersion protocolVersion;

    private byte[] encrypted;

    /**
     * Makes a pre-master secret and encrypts it.
     */
    RsaClientKeyExchange(ProtocolVersion protocolVersion, ProtocolVersion helloVersion,
            SecureRandom rng, PublicKey serverKey) throws IOException {
        this.protocolVersion = protocolVersion;
        preMasterSecret = new byte[48];
        rng.nextBytes(preMasterSecret);
        // The first two random bytes are overwritten with the hello version, which the server
        // compares after decrypting.
        preMasterSecret[0] = helloVersion.majorVersion;
        preMasterSecret[1] = helloVersion.minorVersion;
        try {
            Cipher cipher = CryptoProviderFactory.lookupCipher(RSA_PKCS1);
            // The same generator also supplies the random padding.
            cipher.init(Cipher.ENCRYPT_MODE, serverKey, rng);
            encrypted = cipher.doFinal(preMasterSecret);
        } catch (GeneralSecurityException e) {
            throw new SSLException(e);
        }
    }

    /**
     * Reads and decrypts the pre-master secret. When it does not decrypt,
     * or has the wrong length or version, a random one takes its place
     * (RFC 2246 7.4.7.1): the handshake then fails at Finished, and nothing
     * tells an attacker which check failed.
     */
    RsaClientKeyExchange(ProtocolVersion protocolVersion, ProtocolVersion helloVersion,
            SecureRandom rng, HandshakeInput in, int length, PrivateKey key) throws IOException {
        this.protocolVersion = protocolVersion;
        // For TLS 1.0 and later the ciphertext is preceded by a 16-bit length. For SSLv3 the whole
        // body, length bytes long, is the ciphertext.
        if (protocolVersion.code >= ProtocolVersion.TLS1.code) {
            encrypted = in.readBytes16();
        } else {
            encrypted = new byte[length];
            in.read(encrypted);
        }
        try {
            Cipher cipher = CryptoProviderFactory.getCipher(RSA_PKCS1, key);
            cipher.init(Cipher.DECRYPT_MODE, key);
            preMasterSecret = cipher.doFinal(encrypted);
        } catch (GeneralSecurityException e) {
            // A decryption failure is not thrown. It falls through to the replacement below, the
            // same as any other bad secret.
            preMasterSecret = null;
        }
        // Checked against the hello version, not against the negotiated protocolVersion.
        if (preMasterSecret == null || preMasterSecret.length != 48
                || preMasterSecret[0] != helloVersion.majorVersion
                || preMasterSecret[1] != helloVersion.minorVersion) {
            preMasterSecret = new byte[48];
            rng.nextBytes(preMasterSecret);
        }
    }

    int messageType() {
        return 16;
    }

    int messageLength() {
        // For TLS, a 128-byte ciphertext gives 130 bytes. For SSLv3 it gives 128.
        return encrypted.length + ((protocolVersion.code >= ProtocolVersion.TLS1.code) ? 2 : 0);
    }

    void writeBody(HandshakeOutput out) throws IOException {
        if (protocolVersion.code >= ProtocolVersion.TLS1.code) {
            out.putBytes16(encrypted);
        } else {
            out.write(encrypted);
        }
    }

    void print(PrintStream o) {
        o.println("ClientKeyExchange, RSA, " + protocolVersion);
    }
}
