/*
 * Runs the SSL/TLS handshake state machine that client and server subclasses share: subclasses
 * build outgoing messages in createMessage and handle incoming ones in processMessage, while this
 * class frames, sends and records them. The constructor creates one HandshakeHash and passes it to
 * the input channel, the output channel and the connection's application input buffer, so every
 * handshake byte feeds a single running hash. Once the pre-master secret is known, setMasterSecret
 * computes the 48-byte master secret with either the SSL 3.0 MD5/SHA construction or the TLS PRF.
 * deriveKeyBlock then cuts the key block into MAC keys, write keys and IVs, and the
 * createRead/createWrite methods each use one side's material once and clear it. Key derivation
 * can also be queued as a DeferredKeyTask in pendingTasks, and checkPendingTask and
 * nextPendingTask report on that queue.
 */
package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.AccessController;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLProtocolException;

//
// Abstract superclass for SSL/TLS handshake state machines, used in
// both client and server mode code.
//
abstract class HandshakeEngine implements CipherSuiteConstants {
        // Version of the protocol we are using.
        ProtocolVersion protocolVersion;

        // Supplies the record and wrapper protocol versions.
        ProtocolList securityParams;

        // True in client mode.
        final boolean client;

        // Connection this handshake runs on.
        ConnectionContext connection;

        /**
         * Running hash of the handshake messages; it is created before setSecurityParams builds
         * the channels that write into it.
         */
        HandshakeHash handshakeHash;

        // Holds handshake messages as they're read.
        HandshakeInput inputChannel;

        // Used for marshaling handshake output messages.
        HandshakeOutput outputChannel;

        // Tells what kind of handshake message we most recently sent.
        int handshakeState;

        /**
         * Second state that must also equal 20 before isHandshakeComplete reports true while
         * deferTasks is set; like handshakeState it starts at -1.
         */
        int pendingState = -1;

        /**
         * Message context given to the constructor; this class only stores it.
         */
        MessageContext context;

        // Client and server random nonces.
        HandshakeRandom clientRandom, serverRandom;

        // Session being established.
        SessionImpl session;

        // Whether the checks are handed out as deferred tasks (set by the engine).
        boolean deferTasks;

        // Deferred tasks, keyed by name.
        LinkedHashMap pendingTasks = new LinkedHashMap();

        // Digests used by the SSL 3.0 key derivation and the PRF.
        private MessageDigest md5, sha;

        // CipherSuites we can use for this handshake.
        CipherSuiteList suiteFilter;

        // Cipher suite in use.
        CipherSuite cipherSuite;

        // Key exchange of the cipher suite in use.
        CipherSuite.KeyExchange suiteAlgorithms;

        /**
         * Set to true by the constructor and changed only through setSessionCreationEnabled in the
         * code here.
         */
        boolean sessionCreationEnabled;

        boolean resumingSession;
        
        // Set when the input ends inside a handshake message.
        boolean partialRecord;

        // Keys and IVs we cache at various stages in the handshake.
        private byte[] clientWriteKey, serverWriteKey;
        /**
         * Stay null when the bulk cipher has no IV (ivLength 0); otherwise filled by
         * deriveKeyBlock and cleared by the cipher factory methods.
         */
        private byte[] clientIv, serverIv;
        /**
         * Each MAC key is handed to exactly one of createReadMac/createWriteMac, which sets the
         * field back to null after building the engine.
         */
        private byte[] clientMacKey, serverMacKey;

        // Debug logger; may be null.
        static final Debug debug = Debug.getLogger(decryptString(""));

        /**
         * Set once in the static initializer from the first configuration property; falls back to
         * PLATFORM_KIND_0 when the value matches none of the recognised strings.
         */
        static int platformKind;

        /**
         * Possible values of platformKind; 0 is also the value used for an unrecognised property.
         */
        static final int PLATFORM_KIND_0 = 0;
        static final int PLATFORM_KIND_1 = 1;
        static final int PLATFORM_KIND_2 = 2;
        static final int PLATFORM_KIND_3 = 3;
        
        /**
         * Set once in the static initializer from the second configuration property; an
         * unrecognised value gives IMPL_KIND_0.
         */
        static int implKind;
        
        static final int IMPL_KIND_0 = 0;
        static final int IMPL_KIND_1 = 1;
        static final int IMPL_KIND_2 = 2;
        static final int IMPL_KIND_3 = 3;
        
        /**
         * True only when the third configuration property equals the expected string, compared
         * without regard to case.
         */
        static boolean verboseOutput;
        
        static {
                // Read the three configuration properties.
                String[] properties = (String[]) AccessController
                                .doPrivileged(new PrivilegedAction() {
                                        // Runs inside doPrivileged so the property reads are
                                        // checked against this code's own permissions rather than
                                        // those of every caller on the stack.
                                        public Object run() {
                                                // Slot 0 feeds platformKind, slot 1 implKind and
                                                // slot 2 verboseOutput; each read supplies a
                                                // default, so all three slots are non-null.
                                                String[] props = new String[3];
                                                props[0] = System.getProperty(
                                                                decryptPropertyString(""), 
                                                                decryptPropertyString(""));
                                                props[1] = System.getProperty(
                                                                decryptPropertyString(""), 
                                                                decryptPropertyString(""));
                                                props[2] = System.getProperty(
                                                                decryptPropertyString(""), 
                                                                decryptPropertyString(""));
                                                // The anonymous action returns the array as a plain
                                                // Object, which the caller casts back to String[].
                                                return (props);
                                        }

                                        // XOR-decodes an obfuscated string literal.
                                        private static String decryptPropertyString(String encryptedStr) {
                                                // The do-while body runs before the length test, so
                                                // it processes the first character before checking
                                                // the array.
                                                char[] charArr = encryptedStr.toCharArray();
                                                int i = 0;
                                                do {
                                                        int modulo = i % 5;
                                                        // Each character is XORed with one of five fixed
                                                        // values picked by its index mod 5, so applying the
                                                        // function twice gives back the input.
                                                        charArr[i] = (char) (charArr[i] ^ (modulo == 0 ? 20 : modulo == 1 ? 4 : modulo == 2 ? 24 : modulo == 3 ? 83 : 23));
                                                        i++;
                                                } while (i < charArr.length);
                                                return new String(charArr);
                                        }
                                });
                // Matches are tried in order and the first that succeeds wins; each branch prints
                // a note only when a debug logger exists and the named debug option is on.
                if (properties[0].equalsIgnoreCase(decryptString(""))) {
                        platformKind = PLATFORM_KIND_1;
                        if ((debug != null)
                                        && (Debug.isEnabled(decryptString("")))) {
                                System.out.println(
                                                decryptString(""));
                        }
                } else if (properties[0].equalsIgnoreCase(decryptString(""))) {
                        platformKind = PLATFORM_KIND_2;
                        if ((debug != null)
                                        && (Debug.isEnabled(decryptString(""))))
                                System.out.println(
                                                decryptString(""));
                } else if (properties[0].equalsIgnoreCase(decryptString(""))) {
                        platformKind = PLATFORM_KIND_0;
                        if ((debug != null)
                                        && (Debug.isEnabled(decryptString(""))))
                                System.out.println(
                                                decryptString(""));
                } else if (properties[0].equalsIgnoreCase(decryptString(""))) {
                        platformKind = PLATFORM_KIND_3;
                        if ((debug != null)
                                        && (Debug.isEnabled(decryptString(""))))
                                System.out.println(
                                                decryptString(""));                     
                } else {
                        // Fallback for any other value; the debug note appends the unrecognised
                        // value itself so the setting can be checked.
                        platformKind = PLATFORM_KIND_0;
                        if ((debug != null)
                                        && (Debug.isEnabled(decryptString("")))) {
                                System.out
                                                .println(decryptString("")
                                                                + properties[0]);
                        }
                }
                
                // Same pattern as platformKind: case-insensitive matches in order, with
                // IMPL_KIND_0 both for its own match and as the fallback.
                if (properties[1].equalsIgnoreCase(decryptString(""))) {
                        implKind = IMPL_KIND_0;
                        if ((debug != null)
                                        && (Debug.isEnabled(decryptString(""))))
                                System.out.println(
                                                decryptString(""));
                } else if (properties[1].equalsIgnoreCase(decryptString(""))) {
                        implKind = IMPL_KIND_1;
                        if ((debug != null)
                                        && (Debug.isEnabled(decryptString("")))){
                                System.out.println(decryptString(""));
                        }
                } else if (properties[1].equalsIgnoreCase(decryptString(""))) {
                        implKind = IMPL_KIND_2;
                        if ((debug != null)
                                        && (Debug.isEnabled(decryptString(""))))
                                System.out.println(
                                                decryptString(""));
                } else if (properties[1].equalsIgnoreCase(decryptString(""))) {
                        implKind = IMPL_KIND_3;
                        if ((debug != null)
                                        && (Debug.isEnabled(decryptString("")))){
                                System.out.println(decryptString(""));
                        }
                } else {
                        // Unrecognised value; the debug note again appends the raw property text.
                        implKind = IMPL_KIND_0;
                        if ((debug != null)
                                        && (Debug.isEnabled(decryptString("")))) {
                                System.out
                                                .println(decryptString("")
                                                                + properties[1]);
                        }
                }
                
                // Anything but an exact case-insensitive match leaves verbose output off.
                if (properties[2].equalsIgnoreCase(decryptString(""))) {
                        verboseOutput = true;
                        if ((debug != null)
                                        && (Debug.isEnabled(decryptString(""))))
                                System.out.println(
                                                decryptString(""));
                } else {
                        verboseOutput = false;
                        if ((debug != null)
                                        && (Debug.isEnabled(decryptString("")))) {
                                System.out.println(decryptString(""));
                        }
                }
                
        }
                
        /**
         * The order of steps matters: the null suite is installed first so cipherSuite and
         * suiteAlgorithms are never null, and handshakeHash is created before setSecurityParams
         * because that method passes it to both channels.
         */
        HandshakeEngine(
                ConnectionContext connection,
                MessageContext context,
                ProtocolList secParams,
                boolean withCertificateVerify,
                boolean client)
        {
                this.context = context;
                this.connection = connection;
                this.client = client;
                sessionCreationEnabled = true;

                // Starts with no cipher, no MAC and no key exchange until a suite is negotiated.
                setCipherSuite(CipherSuite.NULL_WITH_NULL_NULL);

                // Two digest instances are kept for the life of the engine and reused by every SSL
                // 3.0 derivation and by the TLS PRF.
                md5 = CryptoProviderFactory.getMessageDigest();
                sha = CryptoProviderFactory.getDefaultMessageDigest();

                // withCertificateVerify is passed straight into the hash.
                handshakeHash = new HandshakeHash(withCertificateVerify);
                setSecurityParams(secParams);
                // Lets incoming handshake records reach the same hash that outgoing messages
                // update.
                connection.getAppInputStream().buffer.setHandshakeHash(handshakeHash);
                // -1 means nothing has been sent yet; isHandshakeSent and sendHandshake test for
                // values of 0 or more.
                handshakeState = -1;
        }

        // Establish protocol version
        void setProtocolVersion(ProtocolVersion version) {
                // Besides the field, the version goes to the connection and to the output record,
                // so all three stay in step.
                protocolVersion = version;
                connection.setProtocolVersion(version);
                // Requires outputChannel to exist, which setSecurityParams ensures when it runs in
                // the constructor.
                outputChannel.record.setVersion(version);
        }

        // Sets security parameters
        void setSecurityParams(ProtocolList securityParams) {
                // Calling this again replaces both channels with new objects built around the same
                // handshakeHash.
                this.securityParams = securityParams;

                // The highest allowed version is assumed until the peer's choice is known and
                // setProtocolVersion narrows it.
                this.protocolVersion = securityParams.maxVersion;
                // The default version is used as the outer record version, both for output and for
                // the application input buffer.
                ProtocolVersion wrapperVersion = securityParams.defaultVersion;
                outputChannel =
                        new HandshakeOutput(
                                protocolVersion,
                                wrapperVersion,
                                handshakeHash,
                                connection);
                // The input channel gets the shared hash too, so messages read through it are
                // added to the same digest.
                inputChannel = new HandshakeInput(handshakeHash);
                connection.getAppInputStream().buffer.setVersion(wrapperVersion);
        }

        /**
         * Keeps suiteAlgorithms in step with cipherSuite; assigning cipherSuite directly would
         * leave the key exchange out of date.
         */
        void setCipherSuite(CipherSuite suite) {
                cipherSuite = suite;
                suiteAlgorithms = suite.keyExchange;
        }

        /**
         * A suite must be in suiteFilter and usable; suiteFilter has to be set before the first
         * call.
         */
        boolean isSuiteAllowed(CipherSuite suite) {
                return suiteFilter.contains(suite) && suite.isUsable();
        }

        /**
         * Adds a check that the suite is supported at the given version, for example the version
         * being negotiated.
         */
        boolean isSuiteUsable(CipherSuite suite, ProtocolVersion version) {
                return (isSuiteAllowed(suite) && suite.isSupported(version));
        }

        void setSessionCreationEnabled(boolean status) {
                sessionCreationEnabled = status;
        }

        /**
         * Builds the cipher for incoming records from the peer's key material: a client decrypts
         * with the server's write key and IV, a server with the client's.
         */
        BulkCipher createReadCipher() throws NoSuchAlgorithmException {
                CipherSuite.BulkCipher bulkAlg = cipherSuite.bulkCipher;
                BulkCipher c;

                // The final argument false marks the decrypting direction; createWriteCipher
                // passes true.
                if (client) {
                        c =
                                bulkAlg.createCipher(
                                        protocolVersion,
                                        serverWriteKey,
                                        serverIv,
                                        false);
                        // The keys are cleared once used, so this must follow deriveKeyBlock and
                        // run once per derivation; a second call would pass null key material.
                        serverWriteKey = serverIv = null;
                } else {
                        c =
                                bulkAlg.createCipher(
                                        protocolVersion,
                                        clientWriteKey,
                                        clientIv,
                                        false);
                        clientWriteKey = clientIv = null;
                }
                return c;
        }

        /**
         * Mirror of createReadCipher: each side encrypts with its own write key and IV, so the
         * client uses the client values.
         */
        BulkCipher createWriteCipher() throws NoSuchAlgorithmException {
                CipherSuite.BulkCipher bulkAlg = cipherSuite.bulkCipher;
                BulkCipher c;

                if (client) {
                        c =
                                bulkAlg.createCipher(
                                        protocolVersion,
                                        clientWriteKey,
                                        clientIv,
                                        true);
                        // Clearing here matches the read side; a new deriveKeyBlock is needed
                        // before another write cipher can be built.
                        clientWriteKey = clientIv = null;
                } else {
                        c =
                                bulkAlg.createCipher(
                                        protocolVersion,
                                        serverWriteKey,
                                        serverIv,
                                        true);
                        serverWriteKey = serverIv = null;
                }
                return c;
        }

        /**
         * The read MAC checks the peer's records, so a client uses serverMacKey and a server uses
         * clientMacKey.
         */
        SslMac createReadMac() throws NoSuchAlgorithmException {
                CipherSuite.MacAlgorithm macAlg = cipherSuite.macAlgorithm;
                SslMac result;

                if (client) {
                        result =
                                macAlg.createEngine(protocolVersion, serverMacKey);
                        // Dropped after use, like the cipher keys.
                        serverMacKey = null;
                } else {
                        result =
                                macAlg.createEngine(protocolVersion, clientMacKey);
                        clientMacKey = null;
                }
                return result;
        }

        /**
         * The write MAC signs this side's own records with this side's MAC key.
         */
        SslMac createWriteMac() throws NoSuchAlgorithmException {
                CipherSuite.MacAlgorithm macAlg = cipherSuite.macAlgorithm;
                SslMac result;

                if (client) {
                        result =
                                macAlg.createEngine(protocolVersion, clientMacKey);
                        clientMacKey = null;
                } else {
                        result =
                                macAlg.createEngine(protocolVersion, serverMacKey);
                        serverMacKey = null;
                }

                return result;
        }

        /**
         * 20 is the Finished handshake type, which sendHandshake stores in handshakeState when it
         * writes that message.
         */
        boolean isHandshakeComplete() {
                // Without deferred tasks, reaching Finished alone is enough.
                if (!deferTasks) {
                        return handshakeState == 20;
                } else {
                        // With deferred tasks, pendingState must also have reached 20, so the
                        // handshake does not count as complete while deferred work is still
                        // outstanding.
                        return (    handshakeState == 20 
                                && pendingState == 20);
                }
        }

        /**
         * Returns null until a subclass sets session.
         */
        SessionImpl getSession() {
                return session;
        }

        // Splits the input into handshake messages and processes each
        // complete one.
        void processInput(InputRecord input) throws IOException {
                // Cleared on every call, so hasPartialRecord reports only on the most recent
                // input.
                partialRecord = false;
                // The channel takes in the new record; available() then counts the bytes that are
                // buffered but not yet read.
                inputChannel.incomingRecord(input);

                // One loop pass per handshake message; several messages can sit in one record.
                while (inputChannel.available() > 0) {

                        // Try to read the next Handshake message
                        inputChannel.mark(4); // Handshake header
                        // Each handshake header is 4 bytes: a 1-byte type and a 3-byte body
                        // length, which the mark covers.
                        byte msgType = (byte) inputChannel.readInt8();
                        int msgLen = inputChannel.readInt24();

                        // Example: 10 bytes buffered and a header declaring 20 leaves 6 after the
                        // header, so the position goes back to the header and the method returns
                        // to wait for more data.
                        if (inputChannel.available() < msgLen) {
                                inputChannel.reset();
                                partialRecord = true;
                                return;
                        }
                        // Type 0 is the hello request, which carries no body.
                        if (msgType == 0) {
                                // Type 0 is handed over with its header
                                // still unread.
                                inputChannel.reset();
                                // processMessage sees the header unread only for type 0; for every
                                // other type it starts at the body.
                                processMessage(msgType, msgLen);
                                // Skips the whole message, header included, whatever
                                // processMessage consumed; with msgLen 0 this skips 4 bytes.
                                inputChannel.skipMessage(4 + msgLen);
                                continue;
                        }

                        //
                        // Process the Handshake Message
                        //
                        inputChannel.mark(msgLen);
                        // The mark spans the body, so processMessage can read at most msgLen bytes
                        // before the channel is reset.
                        processMessage(msgType, msgLen);
                        // Moves the channel past the message just handled before the next pass
                        // reads another header.
                        inputChannel.resetInput();
                }
        }

        /**
         * True once sendHandshake has written a message, since message types are 0 or greater.
         */
        boolean isHandshakeSent() {
                return handshakeState >= 0;
        }

        // Sends the next handshake message unless one was already sent.
        void sendHandshake() throws IOException {
                // Only the first call sends; after that handshakeState holds a message type of 0
                // or more and later calls do nothing.
                if (handshakeState >= 0) {
                        return;
                }
                // The subclass decides which message to send; debug printing happens before the
                // write so the log shows the message even if writing fails.
                HandshakeMessage msg = createMessage();

                if ((debug!= null) && Debug.isEnabled(decryptString(""))) {
                        msg.print(System.out);
                }

                // Writing goes through outputChannel, which also feeds the message into
                // handshakeHash; the flush puts the bytes on the connection.
                msg.write(outputChannel);
                outputChannel.flush();
                // Recording the type both blocks repeat sends and lets isHandshakeComplete detect
                // a sent Finished (20).
                handshakeState = msg.messageType();
        }

        /**
         * Called once by sendHandshake to produce the message this side sends first.
         */
        abstract HandshakeMessage createMessage()
                throws SSLException;

        /**
         * Called by processInput once per complete message; the channel is at the header for type
         * 0 and at the body for every other type, with msgLen bytes available.
         */
        abstract void processMessage(byte msgType, int msgLen) throws IOException;

        /**
         * Subclasses decide how to react to a record-level failure given its reason code.
         */
        abstract void handleRecordError(byte reason)
                throws SSLProtocolException, IOException;

        /**
         * Sends ChangeCipherSpec and then Finished; outputChannel is flushed first so earlier
         * handshake messages leave before the ChangeCipherSpec record.
         */
        void sendFinished(HandshakeMessage.Finished msg)
                throws IOException {
                // Without this flush, buffered handshake bytes could follow the ChangeCipherSpec
                // and be sent under the new write state.
                outputChannel.flush();
                OutputRecord output;

                // Send a ChangeCipherSpec record, then the Finished message.
                synchronized (connection.getLock()) {
                        // Content type 20 is ChangeCipherSpec, whose body is the single byte 1
                        // written below.
                        output = new OutputRecord((byte) 20);
                        // The record carries the negotiated version rather than the default outer
                        // version.
                        output.setVersion(protocolVersion);
                        output.write(1);
                        // The lock keeps other writers from placing a record between
                        // ChangeCipherSpec and Finished.
                        connection.writeRecord(output);
                        // The write state is switched after ChangeCipherSpec and before Finished,
                        // matching the protocol rule that Finished is the first message sent under
                        // the new state.
                        connection.updateWriteState();

                        if ((debug != null) && Debug.isEnabled(decryptString(""))) {
                                msg.print(System.out);
                        }

                        // Finished goes through outputChannel like other handshake messages and is
                        // flushed while still holding the lock.
                        msg.write(outputChannel);
                        outputChannel.flush();
                }
        }

        /**
         * Needs clientRandom, serverRandom and session to be set; both sides run the same steps,
         * so both end up with the same master secret and key block.
         */
        void setMasterSecret(byte[] preMasterSecret) {
                //
                // Compute the master secret and key block, and set them
                // up ... this is the same process for client and server side.
                //
                byte[] secret = computeMasterSecret(preMasterSecret);

                // The session keeps the master secret, for example for later resumption.
                session.storeMasterSecret(secret);

                // Fills the cached MAC keys, write keys and IVs that the createRead/createWrite
                // methods then consume.
                deriveKeyBlock(secret);
        }

        /**
         * Returns a new 48-byte master secret; the debug branch prints the pre-master secret in
         * hex when that option is on.
         */
        private byte[] computeMasterSecret(byte[] preMasterSecret) {
                // Both constructions below fill exactly 48 bytes: three 16-byte MD5 outputs, or
                // one PRF run of that length.
                byte[] secret = new byte[48];

                // The hex dump is debug-only, and an IOException while dumping is swallowed so
                // logging cannot stop the handshake.
                if ((debug != null) && Debug.isEnabled(decryptString(""))) {

                        HexDumpEncoder dumper;

                        try {
                                dumper = new HexDumpEncoder();
                                System.out.println(decryptString(""));
                                System.out.println(decryptString(""));

                                ByteArrayOutputStream hexBlock =
                                        new ByteArrayOutputStream();

                                dumper.encodeBuffer(preMasterSecret, hexBlock);
                                System.out.println(hexBlock.toString(decryptString("")));
                        } catch (IOException e) {
                        }
                }

                // Compute the master secret.
                if (protocolVersion.code< ProtocolVersion.TLS1.code 
                        && !cipherSuite.toString().equals(
                                decryptString("")) 
                        && !cipherSuite.toString().equals(
                                decryptString(""))) {

                        // SSL v3.0 PRF:
                        // master_secret =
                        //   MD5 (enc_secret + SHA ('A' + enc_secret +
                        //                    CL_NONCE + SR_NONCE)) +
                        //   MD5 (enc_secret + SHA ('BB' + enc_secret +
                        //                    CL_NONCE + SR_NONCE)) +
                        //   MD5 (enc_secret + SHA ('CCC' + enc_secret +
                        //                    CL_NONCE + SR_NONCE));
                        for (int i = 0; i < 3; i++) {
                                // Block i uses the letter 65+i repeated i+1 times: 'A', then 'BB',
                                // then 'CCC'.
                                byte[] salt = new byte[] { (byte) (65 + i)};

                                // The inner loop runs i+1 times, giving 1, 2 and 3 salt bytes.
                                for (int j = 0; j <= i; j++) {
                                        sha.update(salt[0]);
                                }
                                // Client random comes before server random here, unlike the
                                // key-block step.
                                sha.update(preMasterSecret);
                                sha.update(clientRandom.randomBytes);
                                sha.update(serverRandom.randomBytes);

                                // digest() resets the SHA instance, so the next block starts
                                // fresh; the MD5 input is the secret followed by that 20-byte SHA
                                // result.
                                md5.update(preMasterSecret);
                                md5.update(sha.digest());

                                // Each MD5 result is 16 bytes, placed at offsets 0, 16 and 32 to
                                // fill the 48-byte secret.
                                System.arraycopy(md5.digest(), 0, secret, 16 * i, 16);
                        }

                } else {
                        // Chosen at TLS1 and above, and also below TLS1 for the two suites whose
                        // names the test above excludes.
                        runPrf(preMasterSecret, TlsPrf.MASTER_SECRET_LABEL, secret);
                }

                // The caller owns the returned array; setMasterSecret stores it in the session.
                return secret;
        }
        
        /**
         * Puts client random before server random, the seed order the master secret step uses.
         */
        private void runPrf(byte[] secret, byte[] label, byte[] output) {
                TlsPrf.compute(md5, sha, secret, label, clientRandom.randomBytes,
                        serverRandom.randomBytes, output);
        }

        /**
         * Puts server random before client random, the seed order key expansion uses.
         */
        private void runPrfSwapped(byte[] secret, byte[] label, byte[] output) {
                TlsPrf.compute(md5, sha, secret, label, serverRandom.randomBytes,
                        clientRandom.randomBytes, output);
        }

        // Given the master secret, derive the key block and set up the
        // MAC secrets, write keys and IVs needed by the current cipher suite.
        // For exportable suites the write keys and IVs are derived further.
        void deriveKeyBlock(byte[] master_secret) {

                //
                // Key block layout:
                // client MAC key, server MAC key, client write key,
                // server write key, client IV, server IV
                // (the IVs only for suites that are not exportable).
                //
                int clientMACsize = cipherSuite.macAlgorithm.macLength;
                // Both directions share one MAC algorithm, so the client and server MAC sizes are
                // always equal, and so are the key and IV sizes below.
                int serverMACsize = cipherSuite.macAlgorithm.macLength;

                // Exportable suites take no IVs from the key block and later run their write keys
                // through a second derivation.
                boolean isExportable = cipherSuite.exportable;

                // keySize is the number of bytes taken from the key block; for exportable suites
                // this is later replaced by keyMaterialLength bytes.
                int clientKeyLength = cipherSuite.bulkCipher.keySize;
                int serverKeyLength = cipherSuite.bulkCipher.keySize;

                int clientIvLength = cipherSuite.bulkCipher.ivLength;
                int serverIvLength = cipherSuite.bulkCipher.ivLength;

                // Example: MAC length 20, key size 16 and IV length 16 on a suite that is not
                // exportable give (20+20+16+16+16+16)*2 = 208 bytes.
                byte[] key_block =
                        new byte[(clientMACsize
                                + serverMACsize
                                + clientKeyLength
                                + serverKeyLength
                                + (isExportable ? 0 : clientIvLength)
                                + (isExportable ? 0 : serverIvLength))
                                * 2];

                // Compute the key block.
                if (protocolVersion.code < ProtocolVersion.TLS1.code
                        && !cipherSuite.toString().equals(
                                decryptString(""))
                        && !cipherSuite.toString().equals(
                                decryptString(""))) {

                        // SSL v3.0 PRF:  (where offset is 0)
                        //   key_block = MD5 (master_secret + SHA(`A' +
                        //                            master_secret +
                        //                            ServerHello.random +
                        //                            ClientHello.random)) +
                        //     MD5 (master_secret + SHA(`BB' + master_secret +
                        //                            ServerHello.random +
                        //                            ClientHello.random)) +
                        //     MD5 (master_secret + SHA(`CCC' + master_secret +
                        //                            ServerHello.random +
                        //                            ClientHello.random)) +
                        //     [... until enough output has been generated]
                        int remaining = key_block.length;
                        // counter numbers the 16-byte MD5 blocks from 1, and remaining tracks how
                        // many bytes are still unfilled.
                        int counter = 0; // for invocation counting
                        // Example: 208 bytes need 13 blocks, all full; 100 bytes would need 7,
                        // with only 4 bytes taken from the last.
                        while (remaining > 0) {

                                // Block n uses the letter 64+n repeated n times, so the salt grows
                                // 'A', 'BB', 'CCC' and so on.
                                byte[] salt = new byte[] {(byte) (65 + counter)};
                                counter++; // increment counter

                                for (int j = 0; j < counter; j++) {
                                        sha.update(salt[0]);
                                }
                                sha.update(master_secret);
                                // Server random comes before client random here, the reverse of
                                // the master secret step.
                                sha.update(serverRandom.randomBytes);
                                sha.update(clientRandom.randomBytes);

                                md5.update(master_secret);
                                md5.update(sha.digest());

                                // The final block copies only what is left, so the array is never
                                // overrun; remaining may then drop below zero, which ends the
                                // loop.
                                System.arraycopy(
                                        md5.digest(),
                                        0,
                                        key_block,
                                        (counter - 1) * 16, // offset
                                        Math.min(remaining, 16)); // length

                                // Decrement remaining byte count.
                                remaining -= 16;
                        }

                } else {
                        // The TLS PRF fills the whole key_block in one run.
                        runPrfSwapped(master_secret, TlsPrf.KEY_EXPANSION_LABEL, key_block);
                }

                // Bytes are taken in fixed order: client MAC, server MAC, client key, server key,
                // then the IVs if any, and each slice advances index by its length.
                int index = 0;

                clientMacKey = new byte[clientMACsize];
                System.arraycopy(key_block, index, clientMacKey, 0, clientMACsize);
                index += clientMACsize;

                serverMacKey = new byte[serverMACsize];
                System.arraycopy(key_block, index, serverMacKey, 0, serverMACsize);
                index += serverMACsize;

                clientWriteKey = new byte[clientKeyLength];
                System.arraycopy(
                        key_block,
                        index,
                        clientWriteKey,
                        0,
                        clientKeyLength);
                index += clientKeyLength;

                serverWriteKey = new byte[serverKeyLength];
                System.arraycopy(
                        key_block,
                        index,
                        serverWriteKey,
                        0,
                        serverKeyLength);
                index += serverKeyLength;

                // Get the IVs directly from the key_block as well.
                if (clientIvLength != 0) {

                        // The IV arrays are created even for exportable suites; for those they
                        // stay zero until the export step below fills them.
                        clientIv = new byte[clientIvLength];
                        serverIv = new byte[serverIvLength];

                        // IVs come straight from the key block only when the suite is not
                        // exportable, since only then does key_block leave room for them.
                        if (!isExportable) {
                                System.arraycopy(
                                        key_block,
                                        index,
                                        clientIv,
                                        0,
                                        clientIvLength);
                                index += clientIvLength;

                                System.arraycopy(
                                        key_block,
                                        index,
                                        serverIv,
                                        0,
                                        serverIvLength);
                        }
                } else {
                        // A cipher without an IV leaves both fields null, which the debug dump and
                        // the export step test.
                        clientIv = serverIv = null;
                }

                //
                // For exportable cipher suites, the write keys and IVs
                // are derived once more.
                //
                if (isExportable) {
                        // The final export key length; in the SSL 3.0 branch it comes from a
                        // 16-byte MD5 digest, so it cannot be more than 16 there.
                        int keysize = cipherSuite.bulkCipher.keyMaterialLength;

                        byte[] finalClientKey, finalServerKey;
                        // Uses the same SSL 3.0 versus TLS test as the master secret, so both
                        // steps always use the same construction.
                        if (protocolVersion.code< ProtocolVersion.TLS1.code 
                                && !cipherSuite.toString().equals(
                                        decryptString("")) 
                                && !cipherSuite.toString().equals(
                                        decryptString(""))) {
                                // SSL v3.0 PRF:
                                //   final_client_write_key =
                                //     MD5 (clientDataKey +
                                //          ClientHello.random +
                                //          ServerHello.random);
                                //   final_server_write_key =
                                //     MD5 (serverDataKey +
                                //          ServerHello.random +
                                //          ClientHello.random);

                                md5.update(clientWriteKey);
                                // The client key hashes client random then server random; the
                                // server key below uses the reverse order.
                                md5.update(clientRandom.randomBytes);
                                md5.update(serverRandom.randomBytes);
                                // Only the first keysize bytes of the 16-byte digest are kept.
                                finalClientKey = new byte[keysize];
                                System.arraycopy(md5.digest(), 0, finalClientKey, 0, keysize);

                                // digest() above reset md5, so this starts a fresh hash.
                                md5.update(serverWriteKey);
                                md5.update(serverRandom.randomBytes);
                                md5.update(clientRandom.randomBytes);
                                finalServerKey = new byte[keysize];
                                System.arraycopy(md5.digest(), 0, finalServerKey, 0, keysize);

                        } else {
                                // TLS PRF over each write key.
                                finalClientKey = new byte[keysize];
                                // The shorter raw write key is the PRF secret, and the output
                                // length sets the final key size.
                                runPrf(clientWriteKey, TlsPrf.CLIENT_WRITE_KEY_LABEL, finalClientKey);

                                finalServerKey = new byte[keysize];
                                runPrf(serverWriteKey, TlsPrf.SERVER_WRITE_KEY_LABEL, finalServerKey);
                        }

                        // Replaces the raw keys with keysize-byte copies, so createReadCipher and
                        // createWriteCipher later get the expanded keys.
                        clientWriteKey = new byte[keysize];
                        System.arraycopy(finalClientKey, 0, clientWriteKey, 0, keysize);
                        serverWriteKey = new byte[keysize];
                        System.arraycopy(finalServerKey,  0, serverWriteKey, 0, keysize);

                        // Export IVs depend only on the two randoms and never on key material.
                        if (clientIvLength != 0) {
                                // Compute the IVs ...
                                //
                                // final_client_write_iv =
                                //   MD5 (ClientHello.random +
                                //        ServerHello.random);
                                // final_server_write_iv =
                                //   MD5 (ServerHello.random +
                                //        ClientHello.random);
                                if (protocolVersion.code< ProtocolVersion.TLS1.code 
                                        && !cipherSuite.toString().equals(
                                                decryptString("")) 
                                        && !cipherSuite.toString().equals(
                                                decryptString(""))) {

                                        // Client IV is MD5 of client random then server random,
                                        // cut to the IV length.
                                        md5.update(clientRandom.randomBytes);
                                        md5.update(serverRandom.randomBytes);
                                        System.arraycopy(md5.digest(), 0, clientIv, 0, clientIvLength);

                                        // Server IV reverses the order; md5 was reset by the
                                        // previous digest call.
                                        md5.update(serverRandom.randomBytes);
                                        md5.update(clientRandom.randomBytes);
                                        System.arraycopy(md5.digest(), 0, serverIv, 0, serverIvLength);


                                } else {
                                        // TLS PRF with an empty secret gives one
                                        // block holding both IVs.
                                        byte[] iv = new byte[2*clientIvLength];

                                        // One PRF output twice the IV length holds both IVs: the
                                        // first half is the client IV and the second half the
                                        // server IV.
                                        runPrf(null, TlsPrf.IV_BLOCK_LABEL, iv);
                                        System.arraycopy(iv, 0,           // client_iv
                                        clientIv,  0, clientIvLength);

                                        // With an 8-byte IV, bytes 0..7 go to the client and bytes
                                        // 8..15 to the server.
                                        System.arraycopy(iv, clientIvLength,      // server_iv
                                        serverIv,  0, serverIvLength);
                                }
                        }
                }

                // Dumps the randoms, master secret and every derived key when the debug option is
                // on; a failure while encoding is ignored.
                if ((debug != null) && Debug.isEnabled(decryptString(""))) {

                        // Holding the System.out lock keeps the dump lines together when other
                        // threads also print.
                        synchronized (System.out) {

                                HexDumpEncoder dumper;

                                try {
                                        dumper = new HexDumpEncoder();

                                        ByteArrayOutputStream hexBlock =
                                                new ByteArrayOutputStream();

                                        System.out.println(decryptString(""));
                                        System.out.println(decryptString(""));
                                        dumper.encodeBuffer(
                                                clientRandom.randomBytes,
                                                hexBlock);
                                        System.out.println(hexBlock.toString(decryptString("")));
                                        hexBlock.reset();

                                        System.out.println(decryptString(""));
                                        dumper.encodeBuffer(
                                                serverRandom.randomBytes,
                                                hexBlock);
                                        System.out.println(hexBlock.toString(decryptString("")));
                                        hexBlock.reset();

                                        System.out.println(decryptString(""));
                                        dumper.encodeBuffer(
                                                master_secret,
                                                hexBlock);
                                        System.out.println(hexBlock.toString(decryptString("")));
                                        hexBlock.reset();

                                        System.out.println(decryptString(""));
                                        dumper.encodeBuffer(clientMacKey, hexBlock);
                                        System.out.println(hexBlock.toString(decryptString("")));
                                        hexBlock.reset();

                                        System.out.println(decryptString(""));
                                        dumper.encodeBuffer(serverMacKey, hexBlock);
                                        System.out.println(hexBlock.toString(decryptString("")));
                                        hexBlock.reset();

                                        System.out.println(decryptString(""));
                                        dumper.encodeBuffer(
                                                clientWriteKey,
                                                hexBlock);
                                        System.out.println(hexBlock.toString(decryptString("")));
                                        hexBlock.reset();

                                        System.out.println(decryptString(""));
                                        dumper.encodeBuffer(
                                                serverWriteKey,
                                                hexBlock);
                                        System.out.println(hexBlock.toString(decryptString("")));
                                        hexBlock.reset();

                                        if (clientIv != null) {
                                                System.out.println(decryptString(""));
                                                dumper.encodeBuffer(clientIv, hexBlock);
                                                System.out.println(hexBlock.toString(decryptString("")));
                                                hexBlock.reset();

                                                System.out.println(decryptString(""));
                                                dumper.encodeBuffer(serverIv, hexBlock);
                                                System.out.println(hexBlock.toString(decryptString("")));

                                                hexBlock.reset();
                                        } else {
                                                System.out.println(decryptString(""));
                                        }
                                } catch (IOException e) {
                                }
                        }
                }
        }

        /**
         * Deferred form of deriveKeyBlock, kept in pendingTasks and run when the engine asks for
         * its next task.
         */
        class DeferredKeyTask extends DeferredTask implements Runnable {
                private byte[] masterSecret;
                final static String label = "";
                /**
                 * Holds the master secret until run() uses it.
                 */
                DeferredKeyTask(byte[] masterSecret) {
                        this.masterSecret = masterSecret;
                }
                /**
                 * Runs the derivation only while the state is 0 (pending) and then moves it to 1
                 * (done), so a second run does nothing.
                 */
                public void run() {
                        if (state == 0) {
                                // Fills the same key fields as a direct deriveKeyBlock call, so
                                // the cipher and MAC factories must wait until this has run.
                                deriveKeyBlock(masterSecret);
                                // State 1 is the value checkPendingTask treats as finished and
                                // nextPendingTask skips.
                                state = 1;
                                if (Debug.isEnabled(decryptTaskString("")))
                                        Debug.printlnTagged(
                                                Debug.debugPropertyName,
                                                decryptTaskString(""));
                        }
                }

                // XOR-decodes an obfuscated string literal.
                private static String decryptTaskString(String encryptedStr) {
                        char[] charArr = encryptedStr.toCharArray();
                        int i = 0;
                        do {
                                int modulo = i % 5;
                                // Same scheme as the other decoders but with its own set of five
                                // values, so strings encoded for one decoder cannot be read by
                                // another.
                                charArr[i] = (char) (charArr[i] ^ (modulo == 0 ? 7 : modulo == 1 ? 85 : modulo == 2 ? 81 : modulo == 3 ? 2 : 3));
                                i++;
                        } while (i < charArr.length);
                        return new String(charArr);
                }
        }

        /**
         * Always throws; the given cause is attached so the original failure remains visible in
         * the stack trace.
         */
        static void throwSSLException(String prefix, Throwable cause)
                throws SSLException {
                // initCause is used because the message and the cause are set separately.
                SSLException e = new SSLException(prefix);
                e.initCause(cause);
                throw e;
        }

        //
        // More common support utilities 
        //
        Runnable nextPendingTask() {
                // Returns the first task still in state 0, in insertion order since pendingTasks
                // is a LinkedHashMap, or null when none is pending.
                if (!pendingTasks.isEmpty()) {
                        Collection entries = pendingTasks.values();
                        for (Iterator i = entries.iterator(); i.hasNext();) {
                                DeferredTask task = (DeferredTask) i.next();
                                // Tasks that are done (1) or failed (2) are passed over, so a
                                // failed task is never offered again.
                                if (task.getState() == 0) {
                                        return (Runnable) task;
                                }
                        }
                }
                return null;
        }
        
        /**
         * Subclasses report the status of the next wrap or unwrap from their own handshake state.
         */
        abstract ProtoSSLEngineResult.Status getWrapStatus() throws IOException;
        abstract ProtoSSLEngineResult.Status getUnwrapStatus() throws IOException;
        
        /**
         * True only if the most recent processInput stopped inside a handshake message and needs
         * more input.
         */
        boolean hasPartialRecord() {
                return this.partialRecord;
        }
        
        /**
         * Returns false while the named task is pending, true when it is done or not present at
         * all, and throws when it has failed.
         */
        boolean checkPendingTask(String task) throws IOException {             
                // An unknown name finds no task and so counts as done.
                DeferredTask t = (DeferredTask) pendingTasks.get(task);
                boolean result = true;
                if (t != null) {
                        switch (t.getState()) {
                                // State 0: the task has not run yet, so the caller must wait.
                                case 0:
                                        result = false;
                                        break;
                                case 1:
                                        break;
                                // State 2: the stored exception is rethrown; if none was stored, a
                                // new IOException naming the task is thrown instead.
                                case 2: {
                                        IOException e = t.getException();
                                        if (e == null)
                                                e = new IOException(
                                                        task + decryptString(""));
                                        throw e;
                                }
                        }
                }
                return result;
        }

        /**
         * Gives a printable name for a handshake message type, with -1 covering the state before
         * anything is sent.
         */
        String messageTypeName(int type) {
                String msg = "";
                switch (type) {
                        // -1 is the initial handshakeState; the other cases are the standard
                        // handshake message types.
                        case -1 :
                                msg = decryptString("");
                                break;
                        case 2 :
                                msg = decryptString("");
                                break;
                        case 3 :
                                msg = decryptString("");
                                break;
                        case 11 :
                                msg = decryptString("");
                                break;
                        case 12 :
                                msg = decryptString("");
                                break;
                        case 14 :
                                msg = decryptString("");
                                break;
                        case 15 :
                                msg = decryptString("");
                                break;
                        case 16 :
                                msg = decryptString("");
                                break;
                        case 18 :
                                msg = decryptString("");
                                break;
                        case 19 :
                                msg = decryptString("");
                                break;
                        case 20 :
                                msg = decryptString("");
                                break;
                }
                // Any type not listed gives an empty string.
                return msg;
        }

        /**
         * Checks the renegotiation info in a hello message against the verify data this connection
         * saved from the previous handshake; msg must be a ClientHello or a ServerHello, since any
         * other type fails the cast.
         */
        void verifyFinished(HandshakeMessage msg) throws IOException {
                RawEntry renegotiationEntry;
                // The entry is found the same way for both hello types; only the cast differs.
                if (msg instanceof HandshakeMessage.ClientHello) {
                        renegotiationEntry = (RawEntry) ((HandshakeMessage.ClientHello) msg)
                                        .extensions.findEntry(TypeCode.RENEGOTIATION_INFO);
                } else {
                        renegotiationEntry = (RawEntry) ((HandshakeMessage.ServerHello) msg)
                                        .extensions.findEntry(TypeCode.RENEGOTIATION_INFO);
                }
                
                // A missing entry leads to a fatal alert 40 (handshake_failure).
                if (renegotiationEntry == null) {
                        if ((debug != null) && Debug.isEnabled(decryptString("")))
                                        System.out.println(
                                                decryptString(""));
                        this.connection.sendFatalAlert((byte) 40, 
                                decryptString(""));
                }
                
                // The expected length depends on the sender and the version: SSL 3.0 verify data
                // is 36 bytes and TLS verify data 12.
                int length = renegotiationEntry.length;
                boolean lengthOk = true;
                // A ClientHello carries only the client's verify data: 36 bytes under SSL 3.0, 12
                // under TLS.
                if (msg instanceof HandshakeMessage.ClientHello) {
                        if (protocolVersion.code == ProtocolVersion.SSL3.code)
                                lengthOk = (length == 36);
                        else
                                lengthOk = (length == 12);
                } else {
                        // A ServerHello carries client then server verify data, so twice the
                        // length: 72 or 24.
                        if (protocolVersion.code == ProtocolVersion.SSL3.code)
                                lengthOk = (length == 72);
                        else
                                lengthOk = (length == 24);
                }
                
                // A wrong length is reported with the received length and the version name, also
                // as alert 40.
                if (!lengthOk) {
                        if ((debug != null) && Debug.isEnabled(decryptString("")))
                                        System.out.println(
                                                decryptString("")
                                                                + length + decryptString("")
                                                                + protocolVersion.name);
                        this.connection.sendFatalAlert((byte) 40, 
                                decryptString("")
                                                + length + decryptString("")
                                                + protocolVersion.name);
                }

                // For a ClientHello the entire entry must equal the saved client verify data.
                if (msg instanceof HandshakeMessage.ClientHello) {
                        byte[] verify_data = new byte[length];
                        System.arraycopy(renegotiationEntry.data, 0, verify_data, 0, length);
                        
                        // Arrays.equals compares length and content, so a saved value of a
                        // different length also fails.
                        if (!Arrays.equals(connection.getClientVerifyData(), verify_data)) {
                                if ((debug != null) && Debug.isEnabled(decryptString("")))
                                        System.out.println(
                                                decryptString(""));
                                this.connection.sendFatalAlert((byte) 40, 
                                        decryptString(""));
                        }
                } else {
                        // The ServerHello entry is split in half; with 24 bytes, bytes 0..11 are
                        // the client part and 12..23 the server part.
                        byte[] client_verify_data = new byte[length/2];
                        byte[] server_verify_data = new byte[length/2];
                        System.arraycopy(renegotiationEntry.data, 0, client_verify_data, 0, length/2);
                        System.arraycopy(renegotiationEntry.data, length/2, server_verify_data, 0, length/2);
                        
                        // Both halves are compared to the values the connection saved from the
                        // previous handshake.
                        byte[] saved_client_verify_data = this.connection.getClientVerifyData();
                        byte[] saved_server_verify_data = this.connection.getServerVerifyData();
                        // Each half is checked on its own and a mismatch in either sends alert 40.
                        if (!Arrays.equals(saved_client_verify_data, client_verify_data)) {
                                if ((debug != null) && Debug.isEnabled(decryptString("")))
                                        System.out.println(
                                                decryptString(""));
                                this.connection.sendFatalAlert((byte) 40, 
                                        decryptString(""));
                        }
                        // The server half is checked against the saved server verify data in the
                        // same way.
                        if (!Arrays.equals(saved_server_verify_data, server_verify_data)){
                                if ((debug != null) && Debug.isEnabled(decryptString("")))
                                        System.out.println(
                                                decryptString(""));
                                this.connection.sendFatalAlert((byte) 40, 
                                        decryptString(""));
                        }
                }
                // The success note prints only when debug output is enabled.
                if ((debug != null) && Debug.isEnabled(decryptString("")))
                                        System.out.println(
                        decryptString(""));
        }
        
        // XOR-decodes an obfuscated string literal.
        private static String decryptString(String encryptedStr) {
                // Same do-while shape as the other decoders: the first character is processed
                // before the length is checked.
                char[] charArr = encryptedStr.toCharArray();
                int i = 0;
                do {
                        int modulo = i % 5;
                        // Each character is XORed with one of five values chosen by index mod 5,
                        // so applying the function twice returns the input.
                        charArr[i] = (char) (charArr[i] ^ (modulo == 0 ? 91 : modulo == 1 ? 54 : modulo == 2 ? 92 : modulo == 3 ? 59 : 48));
                        i++;
                } while (i < charArr.length);
                return new String(charArr);
        }
}
