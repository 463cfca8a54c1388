/*
 * Models each TLS 1.0 / SSLv3 handshake message as a subclass with two kinds of constructor: one
 * parses the body from a HandshakeInput, the other builds it from local values to send. Sending
 * goes through write, which emits the type and a 24-bit length from messageType and messageLength,
 * then the body from writeBody. Each subclass must therefore keep those methods in agreement byte
 * for byte. Shared helpers strip sign bytes from numbers, choose a signer from the key type, and
 * key SSLv3 digests with the master secret. The key exchange, CertificateVerify and Finished
 * classes build on these helpers to sign and verify.
 */
package com.ibm.jsse2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;

import javax.net.ssl.SSLException;
import javax.security.auth.x500.X500Principal;

/**
 * A handshake message of TLS 1.0 / SSLv3: read from the received handshake
 * bytes, or built to be sent.
 */
abstract class HandshakeMessage {

    /**
     * The handshake type of the message.
     */
    abstract int messageType();

    /**
     * The length of the message body.
     */
    abstract int messageLength();

    /**
     * Writes the message body.
     */
    abstract void writeBody(HandshakeOutput out) throws IOException;

    /**
     * Prints the message for the debug output.
     */
    abstract void print(PrintStream o) throws IOException;

    /**
     * Writes the whole message: its type, the length of its body, the body.
     */
    void write(HandshakeOutput out) throws IOException {
        // The 24-bit length counts only the body, so messageLength must equal the number of bytes
        // writeBody emits. A mismatch shifts every later message the peer parses.
        out.putInt8(messageType());
        out.putInt24(messageLength());
        writeBody(out);
    }

    /**
     * The unsigned big-endian bytes of a number, without a leading zero.
     */
    static byte[] toUnsigned(BigInteger n) {
        // BigInteger.toByteArray is two's complement and adds a zero byte when a positive value's
        // top bit is set: 255 gives {0x00, 0xFF}, trimmed here to {0xFF}. The length check keeps
        // zero as the single byte {0x00} rather than an empty array.
        byte[] b = n.toByteArray();
        if (b.length > 1 && b[0] == 0) {
            byte[] t = new byte[b.length - 1];
            System.arraycopy(b, 1, t, 0, t.length);
            b = t;
        }
        return b;
    }

    /**
     * A signer ready to sign with a private key or to verify with a public
     * one. RSA signs the MD5 and SHA-1 digests together (the signer's dual
     * digest mode); DSA signs the SHA-1 digest of the data or, when digested,
     * the SHA-1 digest handed to it.
     */
    static HandshakeSigner getSigner(Key key, boolean digested, SecureRandom rng)
            throws GeneralSecurityException {
        // Any key that is not an RSAKey takes the DSA names. RSA gets raw NONEwithRSA because its
        // digests reach the signer separately. DSA uses NONEwithDSA only when the caller feeds an
        // already computed SHA-1 digest, and SHA1withDSA otherwise.
        String algorithm = (key instanceof RSAKey) ? "NONEwithRSA"
                : digested ? "NONEwithDSA" : "SHA1withDSA";
        HandshakeSigner signer;
        // A public key yields a verifier; anything else is cast to PrivateKey for signing, so a
        // key of neither kind ends in a ClassCastException. rng is used only on the signing side
        // and can be null when verifying.
        if (key instanceof PublicKey) {
            signer = new HandshakeSigner(algorithm);
            signer.initVerify((PublicKey) key);
        } else {
            signer = new HandshakeSigner((PrivateKey) key, algorithm);
            signer.initSign((PrivateKey) key, rng);
        }
        return signer;
    }

    /**
     * Turns a handshake digest into the SSLv3 keyed form
     * hash(ms + pad2 + hash(handshake + ms + pad1)), left for the caller to
     * finish.
     */
    static void sslv3Hash(MessageDigest md, byte[] masterSecret, byte[] pad1, byte[] pad2) {
        // The running handshake digest first absorbs the master secret and pad1. digest() then
        // yields the inner hash and resets md, which starts over with master secret, pad2 and that
        // inner hash. The caller's later digest() returns the outer hash. Anything meant to be
        // inside the inner hash, such as the SSLv3 sender, must be fed before this call.
        md.update(masterSecret);
        md.update(pad1);
        byte[] inner = md.digest();
        md.update(masterSecret);
        md.update(pad2);
        md.update(inner);
    }

    /**
     * HelloRequest: an empty body. The received one is left unread (and
     * unhashed) for the engine to skip.
     */
    static final class HelloRequest extends HandshakeMessage {

        HelloRequest() {
        }

        HelloRequest(HandshakeInput in) {
        }

        int messageType() {
            return 0;
        }

        int messageLength() {
            return 0;
        }

        void writeBody(HandshakeOutput out) {
        }

        void print(PrintStream o) {
            o.println("HelloRequest");
        }
    }

    /**
     * The ClientHello.
     */
    static final class ClientHello extends HandshakeMessage {
        ProtocolVersion version;
        HandshakeRandom random;
        SessionId sessionId;
        CipherSuiteList cipherSuites;
        EntryList extensions;
        private byte[] compressionMethods;

        ClientHello(SecureRandom rng, ProtocolVersion version) {
            this.version = version;
            random = new HandshakeRandom(rng);
            compressionMethods = new byte[1]; // the null method only
            extensions = new EntryList();
        }

        /**
         * Reads a hello of the given length; extensions follow when the
         * fixed part leaves bytes over.
         */
        ClientHello(HandshakeInput in, int length) throws IOException {
            // end is the number of bytes that will remain once this message is consumed, so the
            // input must already hold the whole message. Example: 300 available and length 100
            // give end 200. If the fixed fields use 80 bytes, 220 remain, which is above 200, so
            // the last 20 bytes are read as extensions.
            int end = in.available() - length;
            // The version is read major byte first, then minor, and writeBody writes it back in
            // the same order.
            version = ProtocolVersion.forVersion(in.readInt8(), in.readInt8());
            random = new HandshakeRandom(in);
            sessionId = new SessionId(in.readBytes8());
            cipherSuites = new CipherSuiteList(in);
            compressionMethods = in.readBytes8();
            extensions = (in.available() > end) ? new EntryList(in) : new EntryList();
        }

        int messageType() {
            return 1;
        }

        int messageLength() {
            // 38 counts the fixed bytes: 2 of version, 32 of random, 1 of session id length, 2 of
            // cipher suite list length and 1 of compression list length. Each suite adds 2.
            // Example: an empty session id, 10 suites, one compression method and extensions
            // reporting 0 give 38 + 20 + 1 = 59.
            return 38 + sessionId.length() + 2 * cipherSuites.size()
                    + compressionMethods.length + extensions.getEncodedSize();
        }

        void writeBody(HandshakeOutput out) throws IOException {
            out.putInt8(version.majorVersion);
            out.putInt8(version.minorVersion);
            random.write(out);
            // Fields go out in the order the reading constructor consumes them, so a hello written
            // here parses back with the same values.
            out.putBytes8(sessionId.copy());
            cipherSuites.write(out);
            out.putBytes8(compressionMethods);
            extensions.write(out);
        }

        void print(PrintStream o) throws IOException {
            o.println("ClientHello, " + version);
            random.dump(o);
            o.println("session id: " + sessionId);
            o.println("cipher suites: " + cipherSuites);
            extensions.print(o);
        }
    }

    /**
     * The ServerHello.
     */
    static final class ServerHello extends HandshakeMessage {
        ProtocolVersion version;
        HandshakeRandom random;
        SessionId sessionId;
        CipherSuite cipherSuite;
        byte compressionMethod;
        EntryList extensions;

        ServerHello() {
            extensions = new EntryList();
        }

        /**
         * Reads a hello of the given length; extensions follow when the
         * fixed part leaves bytes over.
         */
        ServerHello(HandshakeInput in, int length) throws IOException {
            // Same end-of-message arithmetic as in ClientHello: extensions are read only when
            // bytes remain before end.
            int end = in.available() - length;
            version = ProtocolVersion.forVersion(in.readInt8(), in.readInt8());
            random = new HandshakeRandom(in);
            sessionId = new SessionId(in.readBytes8());
            // The suite is a two-byte code read high byte first; writeBody writes it back as one
            // 16-bit value.
            cipherSuite = CipherSuite.forCode(in.readInt8(), in.readInt8());
            compressionMethod = (byte) in.readInt8();
            extensions = (in.available() > end) ? new EntryList(in) : new EntryList();
        }

        int messageType() {
            return 2;
        }

        int messageLength() {
            // Here 38 is 2 of version, 32 of random, 1 of session id length, 2 of the chosen suite
            // and 1 of the compression method.
            return 38 + sessionId.length() + extensions.getEncodedSize();
        }

        void writeBody(HandshakeOutput out) throws IOException {
            out.putInt8(version.majorVersion);
            out.putInt8(version.minorVersion);
            random.write(out);
            out.putBytes8(sessionId.copy());
            out.putInt16(cipherSuite.value);
            out.putInt8(compressionMethod);
            extensions.write(out);
        }

        void print(PrintStream o) throws IOException {
            o.println("ServerHello, " + version);
            random.dump(o);
            o.println("session id: " + sessionId);
            o.println("cipher suite: " + cipherSuite);
            o.println("compression method: " + compressionMethod);
            extensions.print(o);
        }
    }

    /**
     * Certificate: a chain of DER certificates, each with a 24-bit length,
     * in a vector with a 24-bit length.
     */
    static final class CertificateMessage extends HandshakeMessage {
        private X509Certificate[] chain;
        private byte[][] encoded;

        CertificateMessage(HandshakeInput in) throws IOException {
            ArrayList list = new ArrayList();
            // The outer 24-bit length covers every entry, and each entry costs its 3-byte length
            // plus its DER bytes, so the loop stops once the outer length is used up. Example: an
            // outer length of 1000 holding two 497-byte certificates drops to 500, then to 0.
            for (int length = in.readInt24(); length > 0; ) {
                byte[] cert = in.readBytes24();
                list.add(cert);
                length -= 3 + cert.length;
            }
            encoded = (byte[][]) list.toArray(new byte[list.size()][]);
            chain = new X509Certificate[encoded.length];
            try {
                // Each entry is parsed as an X.509 certificate. A parse failure surfaces as an
                // SSLException with the CertificateException as its cause, so callers see one
                // exception type.
                CertificateFactory factory = CertificateFactory.getInstance("X.509");
                for (int i = 0; i < chain.length; i++) {
                    chain[i] = (X509Certificate) factory.generateCertificate(
                            new ByteArrayInputStream(encoded[i]));
                }
            } catch (CertificateException e) {
                throw new SSLException(e);
            }
        }

        CertificateMessage(X509Certificate[] chain) throws IOException {
            this.chain = chain;
            // Encoding each certificate once here lets messageLength and writeBody work on the
            // same bytes without encoding them again.
            encoded = new byte[chain.length][];
            try {
                for (int i = 0; i < chain.length; i++) {
                    encoded[i] = chain[i].getEncoded();
                }
            } catch (CertificateException e) {
                throw new SSLException(e);
            }
        }

        X509Certificate[] getCertificates() {
            return chain;
        }

        int messageType() {
            return 11;
        }

        int messageLength() {
            // The 3 is the outer list length; each certificate then adds its own 3-byte length.
            int length = 3;
            for (int i = 0; i < encoded.length; i++) {
                length += 3 + encoded[i].length;
            }
            return length;
        }

        void writeBody(HandshakeOutput out) throws IOException {
            // The outer length excludes its own 3 bytes, hence the subtraction.
            out.putInt24(messageLength() - 3);
            for (int i = 0; i < encoded.length; i++) {
                out.putBytes24(encoded[i]);
            }
        }

        void print(PrintStream o) {
            o.println("Certificate chain, " + chain.length + " certificates");
            for (int i = 0; i < chain.length; i++) {
                o.println(chain[i]);
            }
        }
    }

    /**
     * CertificateRequest: the certificate types, then the distinguished
     * names of the accepted issuers.
     */
    static final class CertificateRequest extends HandshakeMessage {
        byte[] certificateTypes;
        private byte[][] authorities;

        CertificateRequest(HandshakeInput in) throws IOException {
            certificateTypes = in.readBytes8();
            ArrayList list = new ArrayList();
            // Same consumption pattern as the certificate list, but with 16-bit lengths: each name
            // costs 2 bytes of length plus its DER bytes.
            for (int length = in.readInt16(); length > 0; ) {
                byte[] name = in.readBytes16();
                list.add(name);
                length -= 2 + name.length;
            }
            authorities = (byte[][]) list.toArray(new byte[list.size()][]);
        }

        /**
         * Asks for a fixed DH certificate (rsa_fixed_dh, dss_fixed_dh) with
         * the static DH key exchanges, else for a signing one (rsa_sign,
         * dss_sign).
         */
        CertificateRequest(X509Certificate[] acceptedIssuers, CipherSuite.KeyExchange keyExchange) {
            if (keyExchange == CipherSuiteConstants.DH_RSA_KEY_EXCHANGE
                    || keyExchange == CipherSuiteConstants.DH_DSS_KEY_EXCHANGE) {
                // Only the two static DH exchanges get these types; every other key exchange falls
                // to the signing types.
                certificateTypes = new byte[] {3, 4};
            } else {
                certificateTypes = new byte[] {1, 2};
            }
            authorities = new byte[acceptedIssuers.length][];
            for (int i = 0; i < authorities.length; i++) {
                // Each accepted issuer contributes the DER encoding of its subject name, in the
                // order of the given array.
                authorities[i] = acceptedIssuers[i].getSubjectX500Principal().getEncoded();
            }
        }

        /**
         * Names are kept as DER bytes and decoded only here. A malformed name makes X500Principal
         * throw IllegalArgumentException, which is rethrown as SSLException.
         */
        X500Principal[] getIssuers() throws IOException {
            X500Principal[] issuers = new X500Principal[authorities.length];
            try {
                for (int i = 0; i < issuers.length; i++) {
                    issuers[i] = new X500Principal(authorities[i]);
                }
            } catch (IllegalArgumentException e) {
                throw new SSLException(e);
            }
            return issuers;
        }

        int messageType() {
            return 13;
        }

        int messageLength() {
            // The 3 covers the 1-byte length of the type list and the 2-byte length of the name
            // list. Each name adds its own 2-byte length and its bytes.
            int length = 3 + certificateTypes.length;
            for (int i = 0; i < authorities.length; i++) {
                length += 2 + authorities[i].length;
            }
            return length;
        }

        void writeBody(HandshakeOutput out) throws IOException {
            out.putBytes8(certificateTypes);
            // The name list length is the total minus those 3 bytes and the types. Example: types
            // {1, 2} and one 50-byte name give a total of 3 + 2 + 52 = 57, and a list length of 57
            // - 3 - 2 = 52.
            out.putInt16(messageLength() - 3 - certificateTypes.length);
            for (int i = 0; i < authorities.length; i++) {
                out.putBytes16(authorities[i]);
            }
        }

        void print(PrintStream o) throws IOException {
            o.print("CertificateRequest, types");
            for (int i = 0; i < certificateTypes.length; i++) {
                o.print(" " + certificateTypes[i]);
            }
            o.println();
            // Printing decodes the issuers, so a malformed name makes debug printing throw
            // SSLException too.
            X500Principal[] issuers = getIssuers();
            for (int i = 0; i < issuers.length; i++) {
                o.println(issuers[i]);
            }
        }
    }

    /**
     * ServerHelloDone: an empty body.
     */
    static final class ServerHelloDone extends HandshakeMessage {

        ServerHelloDone() {
        }

        ServerHelloDone(HandshakeInput in) {
        }

        int messageType() {
            return 14;
        }

        int messageLength() {
            return 0;
        }

        void writeBody(HandshakeOutput out) {
        }

        void print(PrintStream o) {
            o.println("ServerHelloDone");
        }
    }

    /**
     * ServerKeyExchange: the key parameters, each a number in a vector with
     * a 16-bit length (DH: p, g, Ys; RSA: modulus, exponent), then the
     * signature over client random + server random + parameters, if signed.
     * As read here it holds the DH parameters.
     */
    static class ServerKeyExchange extends HandshakeMessage {
        /**
         * The numbers are kept in wire order: p, g, Ys for DH, and modulus then exponent for RSA.
         * The getDh accessors assume the DH order.
         */
        private BigInteger[] params;
        private byte[] signature;
        /**
         * Only stored here and returned by isSmallKey; nothing in this class acts on it.
         */
        private boolean smallKey;

        private ServerKeyExchange(BigInteger[] params) {
            this.params = params;
        }

        ServerKeyExchange(HandshakeInput in, boolean smallKey) throws IOException {
            // Reads exactly three numbers, so this constructor fits only the DH layout.
            this(readParams(in, 3));
            this.smallKey = smallKey;
        }

        /**
         * Reads signed DH parameters and verifies the signature.
         */
        ServerKeyExchange(HandshakeInput in, PublicKey serverKey, byte[] clientRandom,
                byte[] serverRandom, int length, boolean smallKey)
                throws IOException, GeneralSecurityException {
            this(in, smallKey);
            // The signature vector follows the parameters. Verification runs over the parameters
            // as re-encoded by encodedParams.
            signature = in.readBytes16();
            // A failed check throws SignatureException, so an instance built this way always holds
            // parameters whose signature verified.
            if (!getParamsSigner(serverKey, null, clientRandom, serverRandom).verify(signature)) {
                throw new SignatureException("server key exchange signature does not verify");
            }
        }

        static BigInteger[] readParams(HandshakeInput in, int count) throws IOException {
            BigInteger[] params = new BigInteger[count];
            for (int i = 0; i < count; i++) {
                // Signum 1 makes each number positive whatever its top bit.
                params[i] = new BigInteger(1, in.readBytes16());
            }
            return params;
        }

        /**
         * A signer fed with the randoms and the parameters.
         */
        HandshakeSigner getParamsSigner(Key key, SecureRandom rng, byte[] clientRandom,
                byte[] serverRandom) throws GeneralSecurityException {
            // With digested false, a DSA key signs the data through SHA1withDSA, while an RSA key
            // gets NONEwithRSA as getSigner chooses.
            HandshakeSigner signer = getSigner(key, false, rng);
            // The peer hashes client random, server random and parameters in this order too. Any
            // other order makes every signature fail to verify.
            signer.update(clientRandom);
            signer.update(serverRandom);
            signer.update(encodedParams());
            return signer;
        }

        void sign(PrivateKey key, SecureRandom rng, byte[] clientRandom, byte[] serverRandom)
                throws GeneralSecurityException {
            // Storing the signature makes messageLength and writeBody include it from then on.
            signature = getParamsSigner(key, rng, clientRandom, serverRandom).sign();
        }

        private byte[] encodedParams() {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int i = 0; i < params.length; i++) {
                byte[] b = toUnsigned(params[i]);
                // Each number gets a 16-bit big-endian length. ByteArrayOutputStream.write keeps
                // only the low 8 bits of its int, so a 128-byte prime yields 0x00 0x80 before its
                // bytes.
                out.write(b.length >> 8);
                out.write(b.length);
                out.write(b, 0, b.length);
            }
            return out.toByteArray();
        }

        BigInteger getDhP() {
            return params[0];
        }

        BigInteger getDhG() {
            return params[1];
        }

        BigInteger getDhPublic() {
            return params[2];
        }

        boolean isSmallKey() {
            return smallKey;
        }

        int messageType() {
            return 12;
        }

        int messageLength() {
            // Without a signature the body is just the parameters. With one, 2 bytes of length and
            // the signature follow.
            return encodedParams().length + ((signature == null) ? 0 : 2 + signature.length);
        }

        void writeBody(HandshakeOutput out) throws IOException {
            out.write(encodedParams());
            if (signature != null) {
                out.putBytes16(signature);
            }
        }

        void print(PrintStream o) {
            o.println("ServerKeyExchange" + ((signature == null) ? "" : ", signed"));
            for (int i = 0; i < params.length; i++) {
                o.println(params[i].toString(16));
            }
        }
    }

    /**
     * The ServerKeyExchange with a temporary RSA key, signed with the
     * server's RSA key.
     */
    static final class RsaServerKeyExchange extends ServerKeyExchange {

        RsaServerKeyExchange(PublicKey ephemeralKey, PrivateKey signingKey,
                HandshakeRandom clientRandom, HandshakeRandom serverRandom, SecureRandom rng)
                throws GeneralSecurityException {
            // Modulus first, then exponent, the order ReceivedRsaServerKeyExchange reads back.
            super(new BigInteger[] {((RSAPublicKey) ephemeralKey).getModulus(),
                    ((RSAPublicKey) ephemeralKey).getPublicExponent()});
            // Signing at construction means the message is complete and ready to write when the
            // constructor returns.
            sign(signingKey, rng, clientRandom.randomBytes, serverRandom.randomBytes);
        }
    }

    /**
     * The ServerKeyExchange with DH parameters, anonymous or signed with the
     * server's key.
     */
    static final class DhServerKeyExchange extends ServerKeyExchange {

        DhServerKeyExchange(DhKeyAgreement dh) {
            // The order p, g, Ys matches getDhP, getDhG and getDhPublic.
            super(new BigInteger[] {dh.getPrime(), dh.getGenerator(), dh.getPublicValue()});
        }

        DhServerKeyExchange(DhKeyAgreement dh, PrivateKey signingKey, byte[] clientRandom,
                byte[] serverRandom, SecureRandom rng) throws GeneralSecurityException {
            this(dh);
            sign(signingKey, rng, clientRandom, serverRandom);
        }
    }

    /**
     * The ServerKeyExchange with a temporary RSA key, as the client reads it.
     */
    static final class ReceivedRsaServerKeyExchange extends ServerKeyExchange {

        ReceivedRsaServerKeyExchange(HandshakeInput in, PublicKey serverKey, int length) throws IOException {
            // Reads modulus and exponent, then the signature vector. Checking the signature is a
            // separate call to verify.
            super(readParams(in, 2));
            super.signature = in.readBytes16();
        }

        boolean verify(PublicKey serverKey, HandshakeRandom clientRandom,
                HandshakeRandom serverRandom) throws GeneralSecurityException {
            // The randoms come from the HandshakeRandom objects in client-then-server order, as in
            // signing.
            return getParamsSigner(serverKey, null, clientRandom.randomBytes,
                    serverRandom.randomBytes).verify(super.signature);
        }

        PublicKey getPublicKey() throws GeneralSecurityException {
            // Builds the temporary RSA key from params[0] as modulus and params[1] as public
            // exponent, using the default RSA KeyFactory.
            return KeyFactory.getInstance("RSA").generatePublic(
                    new RSAPublicKeySpec(super.params[0], super.params[1]));
        }
    }

    /**
     * CertificateVerify: the signature over the handshake digests, in a
     * vector with a 16-bit length.
     */
    static final class CertificateVerify extends HandshakeMessage {
        private byte[] signature;

        CertificateVerify(ProtocolVersion version, HandshakeHash hash, PrivateKey key,
                byte[] masterSecret, SecureRandom rng) throws GeneralSecurityException {
            // The signer works on the digests that copyFirst and copySecond return, taken by
            // getHashSigner as MD5 and SHA-1. rng is needed only here on the signing side.
            signature = getHashSigner(version, hash.copyFirst(), hash.copySecond(), key,
                    masterSecret, rng).sign();
        }

        CertificateVerify(HandshakeInput in) throws IOException {
            signature = in.readBytes16();
        }

        boolean verify(ProtocolVersion version, HandshakeHash hash, PublicKey key,
                byte[] masterSecret) throws GeneralSecurityException {
            // Delegates with digests taken from the running hash. The second overload lets a
            // caller pass digests it captured at an earlier point.
            return verify(version, hash.copyFirst(), hash.copySecond(), key, masterSecret);
        }

        boolean verify(ProtocolVersion version, MessageDigest md5, MessageDigest sha,
                PublicKey key, byte[] masterSecret) throws GeneralSecurityException {
            return getHashSigner(version, md5, sha, key, masterSecret, null).verify(signature);
        }

        /**
         * A signer over the handshake digests (MD5 and SHA-1 for RSA, SHA-1
         * for DSA); SSLv3 keys them with the master secret.
         */
        private static HandshakeSigner getHashSigner(ProtocolVersion version, MessageDigest md5,
                MessageDigest sha, Key key, byte[] masterSecret, SecureRandom rng)
                throws GeneralSecurityException {
            // Any version code below TLS1 is treated as SSLv3: both digests are keyed with the
            // master secret, using SslMac's MD5 and SHA pads, before signing. TLS signs the plain
            // digests.
            if (version.code < ProtocolVersion.TLS1.code) {
                sslv3Hash(md5, masterSecret, SslMac.MD5_IPAD, SslMac.MD5_OPAD);
                sslv3Hash(sha, masterSecret, SslMac.SHA_IPAD, SslMac.SHA_OPAD);
            }
            HandshakeSigner signer = getSigner(key, true, rng);
            // RSA receives both digest objects through setDigests, the dual digest mode. DSA, set
            // up as NONEwithDSA because digested is true, gets only the finished SHA-1 value.
            if (key instanceof RSAKey) {
                signer.setDigests(md5, sha);
            } else {
                // digest() completes the SHA-1 here; under SSLv3 it yields the outer keyed hash
                // that sslv3Hash prepared.
                signer.update(sha.digest());
            }
            return signer;
        }

        int messageType() {
            return 15;
        }

        int messageLength() {
            // 2 bytes of vector length plus the signature.
            return 2 + signature.length;
        }

        void writeBody(HandshakeOutput out) throws IOException {
            out.putBytes16(signature);
        }

        void print(PrintStream o) {
            o.println("CertificateVerify, " + signature.length + " bytes of signature");
        }
    }

    /**
     * Finished: the verify data, 12 bytes for TLS, 36 for SSLv3.
     */
    abstract static class Finished extends HandshakeMessage {
        // SSLv3 Sender of the client and of the server
        private static final byte[] SSL3_CLIENT = {0x43, 0x4C, 0x4E, 0x54};
        private static final byte[] SSL3_SERVER = {0x53, 0x52, 0x56, 0x52};

        byte[] verifyData;

        /**
         * The verify data of the client (sender 1) or the server (sender 2).
         * TLS: PRF(master secret, finished label, MD5(handshake) +
         * SHA1(handshake)), 12 bytes. SSLv3: the keyed MD5 and SHA-1 digests
         * of handshake + Sender.
         */
        static byte[] computeVerifyData(ProtocolVersion version, HandshakeHash hash, int sender,
                byte[] masterSecret) {
            // Works on the digests from copyFirst and copySecond, MD5 first and SHA-1 second, as
            // both branches use them.
            MessageDigest md5 = hash.copyFirst();
            MessageDigest sha = hash.copySecond();
            // Version codes from TLS1 up take the PRF branch; everything below takes the SSLv3
            // branch.
            if (version.code >= ProtocolVersion.TLS1.code) {
                byte[] md5Hash = md5.digest();
                byte[] shaHash = sha.digest();
                byte[] data = new byte[12];
                // Sender 1 picks the client label and any other value the server label. The PRF
                // output fills exactly the 12-byte data array.
                TlsPrf.compute(md5, sha, masterSecret, (sender == 1)
                        ? TlsPrf.CLIENT_FINISHED_LABEL : TlsPrf.SERVER_FINISHED_LABEL,
                        md5Hash, shaHash, data);
                return data;
            }
            byte[] senderBytes = (sender == 1) ? SSL3_CLIENT : SSL3_SERVER;
            // The sender bytes join the handshake data before keying, so they end up inside the
            // inner hash that sslv3Hash computes.
            md5.update(senderBytes);
            sslv3Hash(md5, masterSecret, SslMac.MD5_IPAD, SslMac.MD5_OPAD);
            sha.update(senderBytes);
            sslv3Hash(sha, masterSecret, SslMac.SHA_IPAD, SslMac.SHA_OPAD);
            byte[] data = new byte[36];
            // 16 bytes of MD5 followed by 20 of SHA-1 fill the 36 bytes.
            System.arraycopy(md5.digest(), 0, data, 0, 16);
            System.arraycopy(sha.digest(), 0, data, 16, 20);
            return data;
        }

        boolean verify(ProtocolVersion version, HandshakeHash hash, int sender, byte[] masterSecret) {
            // Recomputes the expected data for the given sender and compares whole arrays. A
            // length mismatch, such as 12 received bytes against a 36-byte SSLv3 value, gives
            // false.
            return MessageDigest.isEqual(verifyData,
                    computeVerifyData(version, hash, sender, masterSecret));
        }

        byte[] getVerifyData() {
            return verifyData;
        }

        int messageType() {
            return 20;
        }

        int messageLength() {
            // The body has no length prefix; it is only the verify data.
            return verifyData.length;
        }

        void writeBody(HandshakeOutput out) throws IOException {
            out.write(verifyData);
        }

        void print(PrintStream o) {
            o.println("Finished, " + verifyData.length + " bytes of verify data");
        }
    }

    /**
     * The Finished message, read or computed.
     */
    static final class FinishedMessage extends Finished {

        FinishedMessage(ProtocolVersion version, HandshakeInput in) throws IOException {
            // The body carries no length, so its size comes from the version: 12 bytes from TLS1
            // up, 36 below. HandshakeInput.read throws when fewer bytes are left.
            verifyData = new byte[(version.code >= ProtocolVersion.TLS1.code) ? 12 : 36];
            in.read(verifyData);
        }

        FinishedMessage(ProtocolVersion version, HandshakeHash hash, int sender, byte[] masterSecret) {
            verifyData = computeVerifyData(version, hash, sender, masterSecret);
        }
    }
}
