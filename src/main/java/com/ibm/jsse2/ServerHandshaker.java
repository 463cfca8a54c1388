/*
 * Runs the server side of an SSL/TLS handshake. processMessage dispatches each incoming client
 * message by its handshake type. processClientHello answers a ClientHello with a ServerHello, then
 * either the certificate, key exchange, optional certificate request and hello-done messages for a
 * new session, or a Finished message when a cached session is resumed. chooseCipherSuite and
 * trySuite pick the suite and load the matching certificate or ephemeral keys into fields that the
 * key-exchange steps read later. When deferTasks is set, slow steps are queued as DeferredTask
 * objects in pendingTasks and postponed verifications go into pendingChecks, while getWrapStatus
 * and getUnwrapStatus advance pendingState to tell the caller whether to run a task, wrap or
 * unwrap.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

import com.ibm.jsse2.HandshakeMessage.CertificateMessage;
import com.ibm.jsse2.HandshakeMessage.CertificateRequest;
import com.ibm.jsse2.HandshakeMessage.CertificateVerify;
import com.ibm.jsse2.HandshakeMessage.ClientHello;
import com.ibm.jsse2.HandshakeMessage.DhServerKeyExchange;
import com.ibm.jsse2.HandshakeMessage.HelloRequest;
import com.ibm.jsse2.HandshakeMessage.FinishedMessage;
import com.ibm.jsse2.HandshakeMessage.RsaServerKeyExchange;
import com.ibm.jsse2.HandshakeMessage.ServerHello;
import com.ibm.jsse2.HandshakeMessage.ServerHelloDone;
import com.ibm.jsse2.HandshakeMessage.ServerKeyExchange;

final class ServerHandshaker extends HandshakeEngine {
   /**
    * Certificate chain of the alias picked by chooseServerKey; it stays null until a suite needing
    * a server key is accepted, and it must be null for anonymous Diffie-Hellman suites.
    */
   private X509Certificate[] serverChain;
   /**
    * Private key for serverChain; after an RSA ServerKeyExchange is built it is replaced by the
    * ephemeral private key, so the later RsaClientKeyExchange decrypts with the key whose public
    * half was actually sent.
    */
   private PrivateKey serverPrivateKey;
   /**
    * Set only in trySuite's second pass, when an RSA suite is accepted by adding an ephemeral RSA
    * pair; it decides whether an RSA ServerKeyExchange is written.
    */
   private boolean ephemeralKeyUsed;
   /**
    * True between a client Certificate and its CertificateVerify; processFinished refuses the
    * handshake if it is still set.
    */
   private boolean awaitingCertVerify;
   private PrivateKey ephemeralPrivateKey;
   private PublicKey ephemeralPublicKey;
   /**
    * Diffie-Hellman state for DHE and anonymous suites: it supplies the server's public value for
    * DhServerKeyExchange and later combines it with the client's value into the pre-master secret.
    */
   private DhKeyAgreement ephemeralKeyGen;
   private byte clientAuthMode;
   /**
    * The version the client offered, kept apart from the negotiated version because
    * RsaClientKeyExchange is given both.
    */
   private ProtocolVersion clientHelloVersion;
   /**
    * Verifications postponed until the master secret exists, keyed by lookup strings; each entry
    * is removed once it has been checked.
    */
   private HashMap pendingChecks;
   final boolean supportsRsaExport;
   final boolean supportsDhExport;
   /**
    * True when this handshake follows an earlier one on the same connection; it switches
    * processClientHello to the renegotiation checks and makes processCertificate compare the
    * client certificate hash.
    */
   private boolean renegotiating;

   ServerHandshaker(ConnectionContext connectionContext, MessageContext messageContext, ProtocolList protocols, byte authMode, boolean renegotiating) {
      // The superclass learns only whether any client authentication is configured; the want/need
      // distinction stays in clientAuthMode.
      super(connectionContext, messageContext, protocols, authMode != SSLSocketImpl.CLIENT_AUTH_NONE, false);
      this.ephemeralKeyUsed = false;
      this.awaitingCertVerify = false;
      this.pendingChecks = new HashMap();
      this.supportsRsaExport = true;
      this.supportsDhExport = false;
      this.clientAuthMode = authMode;
      this.renegotiating = renegotiating;
   }

   /**
    * The mode is read when the ClientHello is answered and again when a client Certificate, a
    * Finished or a record error arrives, so a change affects only the steps that come after it.
    */
   void setClientAuthMode(byte authMode) {
      this.clientAuthMode = authMode;
   }

   /**
    * Takes a ready key pair from the context's cache instead of generating one; a null result
    * rejects the current suite in trySuite. The cast requires the cache to hold RSA keys.
    */
   private boolean generateEphemeralKey(boolean exportable) {
      KeyPair pair = this.context.getKeyPairCache().getKeyPair(exportable, this.context.getSecureRandom());
      if (pair == null) {
         return false;
      } else {
         this.ephemeralPublicKey = (RSAPublicKey)pair.getPublic();
         this.ephemeralPrivateKey = pair.getPrivate();
         return true;
      }
   }

   /**
    * Exportable suites get a 512-bit group and all others 768 bits. For example, an exportable
    * anonymous suite passes true, so strong is false and init receives 512.
    */
   private void initEphemeralKeyGen(boolean exportable) {
      boolean strong = !exportable;
      this.ephemeralKeyGen = new DhKeyAgreement(strong);
      this.ephemeralKeyGen.init(this.context.getSecureRandom(), strong ? 768 : 512);
   }

   void processMessage(byte type, int length) throws IOException {
      // Rejects a message type lower than the highest type processed so far. CertificateVerify
      // (15) is always accepted, and any type is accepted once ClientKeyExchange (16) has set the
      // state. For example, with the state at 20, a new ClientHello (1) is refused.
      if (this.handshakeState > type && this.handshakeState != 16 && type != 15) {
         throw new SSLProtocolException(decodeString("") + this.handshakeState + decodeString("") + type);
      } else {
         switch(type) {
         case 1:
            // Parsing is bracketed by mark and reset, and then exactly length bytes are skipped,
            // so the next message starts right after this one however many bytes the ClientHello
            // parser consumed.
            this.inputChannel.mark(length);
            ClientHello hello = new ClientHello(this.inputChannel, length);
            this.inputChannel.reset();
            this.inputChannel.skip(length);
            this.processClientHello(hello);
            break;
         case 11:
            // A Certificate (11) is unexpected when no client authentication was configured, so
            // alert 10 is sent before any parsing.
            if (this.clientAuthMode == SSLSocketImpl.CLIENT_AUTH_NONE) {
               this.connection.sendFatalAlert((byte)10, decodeString(""));
            }

            CertificateMessage certificate = new CertificateMessage(this.inputChannel);
            this.processCertificate(certificate);
            break;
         case 15:
            CertificateVerify verify = new CertificateVerify(this.inputChannel);
            this.processCertificateVerify(verify);
            break;
         case 16:
            byte[] preMaster;
            // Every suite other than the two RSA exchanges carries a Diffie-Hellman public value,
            // which is combined with ephemeralKeyGen set up for the server's key exchange.
            if (this.suiteAlgorithms != CipherSuiteConstants.RSA_KEY_EXCHANGE && this.suiteAlgorithms != CipherSuiteConstants.RSA_EXPORT_KEY_EXCHANGE) {
               DhClientKeyExchange dhExchange = new DhClientKeyExchange(this.inputChannel);
               preMaster = this.computeDhPreMaster(dhExchange);
            } else {
               // The pre-master secret is recovered with serverPrivateKey, which holds the
               // ephemeral private key if an RSA ServerKeyExchange was sent; both the negotiated
               // version and the ClientHello version are passed in.
               RsaClientKeyExchange rsaExchange = new RsaClientKeyExchange(this.protocolVersion, this.clientHelloVersion, this.context.getSecureRandom(), this.inputChannel, length, this.serverPrivateKey);
               preMaster = this.processClientKeyExchange(rsaExchange);
            }

            // In deferred mode, master-secret derivation becomes a DeferredKeyExchange task that
            // zeroes the pre-master itself; otherwise the secret is derived now and the pre-master
            // bytes are cleared at once.
            if (this.deferTasks) {
               DeferredKeyExchange keyExchangeTask = new DeferredKeyExchange(preMaster);
               this.pendingTasks.put(decodeString(""), keyExchangeTask);
               if (Debug.isEnabled(decodeString(""))) {
                  Debug.printlnTagged(Debug.debugPropertyName, decodeString(""));
               }
            } else {
               this.setMasterSecret(preMaster);
               Arrays.fill(preMaster, (byte)0);
            }
            break;
         case 20:
            FinishedMessage finished = new FinishedMessage(this.protocolVersion, this.inputChannel);
            this.processFinished(finished);
            break;
         default:
            throw new SSLProtocolException(decodeString("") + type);
         }

         // The state only moves forward, and CertificateVerify never advances it. After
         // ClientKeyExchange (16) and CertificateVerify (15) the state is still 16, and Finished
         // (20) then raises it to 20.
         if (this.handshakeState < type && type != 15) {
            this.handshakeState = type;
         }

      }
   }

   private void processClientHello(ClientHello hello) throws IOException {
      if (this.debug != null && Debug.isEnabled(decodeString(""))) {
         hello.print(System.out);
      }

      this.inputChannel.resetInput();
      ServerHello serverHello = new ServerHello();
      this.clientHelloVersion = hello.version;
      // A client version below the configured minimum is refused; otherwise the lower of the
      // client's version and the configured maximum is used. For example, a client above
      // maxVersion gets maxVersion, and one between min and max keeps its own version.
      if (this.clientHelloVersion.code < this.securityParams.minVersion.code) {
         throw new SSLHandshakeException(decodeString("") + this.clientHelloVersion + decodeString(""));
      } else {
         ProtocolVersion version;
         if (this.clientHelloVersion.code <= this.securityParams.maxVersion.code) {
            version = this.clientHelloVersion;
         } else {
            version = this.securityParams.maxVersion;
         }

         this.setProtocolVersion(version);
         serverHello.version = this.protocolVersion;
         this.clientRandom = hello.random;
         // A fresh server random is drawn for every hello, including resumed ones, so keys derived
         // from a cached master secret still differ per handshake.
         this.serverRandom = new HandshakeRandom(this.context.getSecureRandom());
         serverHello.random = this.serverRandom;
         boolean secureRenegotiation;
         // On an initial handshake the client's signalling decides whether the connection is
         // marked as supporting secure renegotiation, and if it does, an empty renegotiation_info
         // entry is echoed. A client without that support is refused unless implKind is 0 or 1, in
         // which case only a debug line is printed.
         if (!this.renegotiating) {
            secureRenegotiation = this.checkSecureRenegotiation(hello);
            this.connection.setSecureRenegotiation(secureRenegotiation);
            if (secureRenegotiation) {
               serverHello.extensions.add(RawEntry.EMPTY);
            } else if (this.implKind != 0 && this.implKind != 1) {
               if (this.debug != null && Debug.isEnabled(decodeString(""))) {
                  System.out.println(decodeString(""));
               }

               this.connection.sendFatalAlert((byte)40, decodeString(""));
            } else if (this.debug != null && Debug.isEnabled(decodeString(""))) {
               System.out.println(decodeString(""));
            }
         } else {
            // During renegotiation, platformKind 3 refuses outright; at TLS 1.0 or later, warning
            // 100 is sent before the fatal alert.
            if (this.platformKind == 3) {
               if (this.protocolVersion.code >= ProtocolVersion.TLS1.code) {
                  this.connection.sendWarning((byte)100);
                  this.connection.sendFatalAlert((byte)40, decodeString(""));
               } else {
                  this.connection.sendFatalAlert((byte)40, decodeString(""));
               }
            }

            // On a connection already marked secure, a renegotiating ClientHello must not list the
            // signalling cipher suite value. The reply's renegotiation_info carries the client and
            // server Finished verify data saved from the previous handshake.
            secureRenegotiation = this.connection.isSecureRenegotiation();
            if (secureRenegotiation) {
               if (hello.cipherSuites.contains(CipherSuite.RENEGOTIATION_SCSV)) {
                  if (this.debug != null && Debug.isEnabled(decodeString(""))) {
                     System.out.println(decodeString(""));
                  }

                  this.connection.sendFatalAlert((byte)40, decodeString(""));
               }

               this.verifyFinished(hello);
               RawEntry renegotiationInfo = new RawEntry(this.connection.getClientVerifyData(), this.connection.getServerVerifyData());
               serverHello.extensions.add(renegotiationInfo);
            } else if (this.platformKind != 0) {
               if (hello.cipherSuites.contains(CipherSuite.RENEGOTIATION_SCSV) || hello.extensions.findEntry(TypeCode.RENEGOTIATION_INFO) != null) {
                  this.connection.sendFatalAlert((byte)40, decodeString(""));
               }

               if (this.debug != null && Debug.isEnabled(decodeString(""))) {
                  System.out.println(decodeString(""));
               }
            } else {
               if (this.debug != null && Debug.isEnabled(decodeString(""))) {
                  System.out.println(decodeString(""));
               }

               if (this.protocolVersion.code >= ProtocolVersion.TLS1.code) {
                  this.connection.sendWarning((byte)100);
                  this.connection.sendFatalAlert((byte)40, decodeString(""));
               } else {
                  this.connection.sendFatalAlert((byte)40, decodeString(""));
               }
            }
         }

         // The session is chosen from scratch; the local variable below is a cached candidate that
         // becomes this.session only after every resumption check passes.
         this.session = null;
         if (hello.sessionId.length() != 0) {
            // The cache lookup uses a copy of the client's session ID.
            SessionImpl session = ((SessionCache)this.context.engineGetServerSessionContext()).findSession(hello.sessionId.copy());
            if (session == null) {
               this.resumingSession = false;
               if (this.renegotiating && !secureRenegotiation) {
                  if (this.debug != null && Debug.isEnabled(decodeString(""))) {
                     System.out.println(decodeString(""));
                  }

                  this.handleInsecureRenegotiation();
               }
            }

            SessionId currentSessionId = this.connection.getSessionId();
            // During insecure renegotiation, a ClientHello naming a session other than the
            // connection's current one cannot resume it and is handed to
            // handleInsecureRenegotiation.
            if (!hello.sessionId.equals(currentSessionId) && this.renegotiating && !secureRenegotiation) {
               session = null;
               this.resumingSession = false;
               if (this.debug != null && Debug.isEnabled(decodeString(""))) {
                  System.out.println(decodeString(""));
               }

               this.handleInsecureRenegotiation();
            }

            // Each check below can clear resumingSession: an invalid session, a different protocol
            // version, a required client certificate the session lacks, or a cached suite that is
            // no longer allowed or not offered by the client.
            if (session != null) {
               this.resumingSession = session.isValid();
               if (this.resumingSession && session.getProtocolVersion() != this.protocolVersion) {
                  if (this.renegotiating && !secureRenegotiation && this.debug != null && Debug.isEnabled(decodeString(""))) {
                     System.out.println(decodeString(""));
                  }

                  this.resumingSession = false;
               }

               // If getPeerCertificates throws SSLPeerUnverifiedException, the cached session
               // never authenticated the client, so it cannot meet client authentication now.
               if (this.resumingSession && this.clientAuthMode != SSLSocketImpl.CLIENT_AUTH_NONE) {
                  try {
                     session.getPeerCertificates();
                  } catch (SSLPeerUnverifiedException e) {
                     if (this.renegotiating && !secureRenegotiation && this.debug != null && Debug.isEnabled(decodeString(""))) {
                        System.out.println(decodeString(""));
                     }

                     this.resumingSession = false;
                  }
               }

               if (this.resumingSession) {
                  CipherSuite suite = session.getSuite();
                  if (this.isSuiteAllowed(suite) && hello.cipherSuites.contains(suite)) {
                     // Even a valid resumption goes through handleInsecureResumption when the
                     // renegotiation is insecure.
                     if (this.renegotiating && !secureRenegotiation) {
                        if (this.debug != null && Debug.isEnabled(decodeString(""))) {
                           System.out.println(decodeString(""));
                        }

                        this.handleInsecureResumption();
                     }

                     this.setCipherSuite(suite);
                  } else {
                     if (this.renegotiating && !secureRenegotiation && this.debug != null && Debug.isEnabled(decodeString(""))) {
                        System.out.println(decodeString(""));
                     }

                     this.resumingSession = false;
                  }
               }

               if (this.resumingSession) {
                  this.session = session;
                  if (this.debug != null && (Debug.isEnabled(decodeString("")) || Debug.isEnabled(decodeString("")))) {
                     System.out.println(decodeString("") + this.session);
                  }
               } else if (this.renegotiating && !secureRenegotiation) {
                  if (this.debug != null && Debug.isEnabled(decodeString(""))) {
                     System.out.println(decodeString(""));
                  }

                  this.handleInsecureRenegotiation();
               }
            }
         } else if (this.renegotiating && !secureRenegotiation) {
            if (this.debug != null && Debug.isEnabled(decodeString(""))) {
               System.out.println(decodeString(""));
            }

            this.handleInsecureRenegotiation();
         }

         // No resumable session was found, so a new one is needed, which sessionCreationEnabled
         // can forbid.
         if (this.session == null) {
            if (!this.sessionCreationEnabled) {
               throw new SSLException(decodeString(""));
            }

            // Deferred mode stops here. DeferredHello later picks the suite and creates the
            // session, and getWrapStatus state 2 completes and writes this same ServerHello
            // object.
            if (this.deferTasks) {
               DeferredHello helloTask = new DeferredHello(hello, serverHello, version);
               this.pendingTasks.put(decodeString(""), helloTask);
               this.pendingState = 2;
               if (Debug.isEnabled(decodeString(""))) {
                  Debug.printlnTagged(Debug.debugPropertyName, decodeString(""));
               }

               return;
            }

            this.chooseCipherSuite(hello, version);
            this.session = new SessionImpl(this.protocolVersion, this.cipherSuite, this.context.getSecureRandom(), this.connection.getHostName(), this.connection.getPort());
         }

         // The session's own ID is sent, so a resumed handshake echoes the client's ID and a new
         // one announces the fresh ID.
         serverHello.cipherSuite = this.cipherSuite;
         serverHello.sessionId = this.session.getSessionId();
         serverHello.compressionMethod = this.session.getCompressionMethod();
         if (this.debug != null && Debug.isEnabled(decodeString(""))) {
            serverHello.print(System.out);
            System.out.println(decodeString("") + this.session.getCipherSuite());
         }

         serverHello.write(this.outputChannel);
         // In the abbreviated handshake, keys come from the cached master secret and the server
         // sends its Finished straight after ServerHello. In deferred mode, key derivation becomes
         // a task and pendingState 3 takes over.
         if (this.resumingSession) {
            if (this.deferTasks) {
               DeferredKeyTask keyTask = new DeferredKeyTask(this.session.getMasterSecret());
               this.pendingTasks.put(decodeString(""), keyTask);
               this.pendingState = 3;
               if (Debug.isEnabled(decodeString(""))) {
                  Debug.printlnTagged(Debug.debugPropertyName, decodeString(""));
               }

               return;
            }

            this.deriveKeyBlock(this.session.getMasterSecret());
            this.sendFinished(true);
         } else {
            CertificateMessage certificate;
            // Non-anonymous suites send the chain chosen in trySuite. An anonymous suite with a
            // chain, or a non-anonymous one without, means suite and keys are out of step and
            // raises RuntimeException.
            if (this.suiteAlgorithms != CipherSuiteConstants.DH_ANON_KEY_EXCHANGE) {
               if (this.serverChain == null) {
                  throw new RuntimeException(decodeString(""));
               }

               certificate = new CertificateMessage(this.serverChain);
               this.session.setLocalCertificates(this.serverChain);
               if (this.debug != null && Debug.isEnabled(decodeString(""))) {
                  certificate.print(System.out);
               }

               certificate.write(this.outputChannel);
            } else if (this.serverChain != null) {
               throw new RuntimeException(decodeString(""));
            }

            ServerKeyExchange keyExchange;
            // Plain RSA sends a ServerKeyExchange only when trySuite had to add an ephemeral key
            // in its second pass.
            if (this.suiteAlgorithms == CipherSuiteConstants.RSA_KEY_EXCHANGE) {
               if (!this.ephemeralKeyUsed) {
                  keyExchange = null;
               } else {
                  try {
                     keyExchange = new RsaServerKeyExchange(this.ephemeralPublicKey, this.serverPrivateKey, this.clientRandom, this.serverRandom, this.context.getSecureRandom());
                     // The ephemeral private key is swapped in only after the message is built.
                     // The message is thus built with the certificate key, while the later
                     // ClientKeyExchange is decrypted with the ephemeral key.
                     this.serverPrivateKey = this.ephemeralPrivateKey;
                  } catch (GeneralSecurityException e) {
                     this.throwSSLException(decodeString(""), e);
                     keyExchange = null;
                  }
               }
            } else if (this.suiteAlgorithms == CipherSuiteConstants.RSA_EXPORT_KEY_EXCHANGE) {
               // RSA export skips ServerKeyExchange only when no ephemeral key was forced and the
               // certificate modulus is at most 512 bits. For example, a 1024-bit certificate
               // gives 1024 > 512, so the ephemeral key taken in trySuite's first pass is sent.
               PublicKey publicKey = this.serverChain[0].getPublicKey();
               if (!this.ephemeralKeyUsed && ((RSAPublicKey)publicKey).getModulus().bitLength() <= 512) {
                  keyExchange = null;
               } else {
                  try {
                     keyExchange = new RsaServerKeyExchange(this.ephemeralPublicKey, this.serverPrivateKey, this.clientRandom, this.serverRandom, this.context.getSecureRandom());
                     this.serverPrivateKey = this.ephemeralPrivateKey;
                  } catch (GeneralSecurityException e) {
                     this.throwSSLException(decodeString(""), e);
                     keyExchange = null;
                  }
               }
            } else if (this.suiteAlgorithms != CipherSuiteConstants.DHE_DSS_KEY_EXCHANGE && this.suiteAlgorithms != CipherSuiteConstants.DHE_RSA_KEY_EXCHANGE) {
               if (this.suiteAlgorithms != CipherSuiteConstants.DH_ANON_KEY_EXCHANGE) {
                  throw new RuntimeException(decodeString("") + this.suiteAlgorithms);
               }

               keyExchange = new DhServerKeyExchange(this.ephemeralKeyGen);
            } else {
               try {
                  keyExchange = new DhServerKeyExchange(this.ephemeralKeyGen, this.serverPrivateKey, this.clientRandom.randomBytes, this.serverRandom.randomBytes, this.context.getSecureRandom());
               } catch (GeneralSecurityException e) {
                  this.throwSSLException(decodeString(""), e);
                  keyExchange = null;
               }
            }

            if (keyExchange != null) {
               if (this.debug != null && Debug.isEnabled(decodeString(""))) {
                  keyExchange.print(System.out);
               }

               keyExchange.write(this.outputChannel);
            }

            // A CertificateRequest goes out when client authentication is wanted or needed, except
            // with anonymous suites; its issuer list is whatever the trust manager accepts.
            if (this.clientAuthMode != SSLSocketImpl.CLIENT_AUTH_NONE && this.suiteAlgorithms != CipherSuiteConstants.DH_ANON_KEY_EXCHANGE) {
               X509Certificate[] issuers = this.context.getTrustManager().getAcceptedIssuers();
               CertificateRequest request = new CertificateRequest(issuers, this.suiteAlgorithms);
               if (this.debug != null && Debug.isEnabled(decodeString(""))) {
                  request.print(System.out);
               }

               request.write(this.outputChannel);
            }

            // ServerHelloDone ends the server's flight, and the flush pushes every queued message
            // to the client together.
            ServerHelloDone done = new ServerHelloDone();
            if (this.debug != null && Debug.isEnabled(decodeString(""))) {
               done.print(System.out);
            }

            done.write(this.outputChannel);
            this.outputChannel.flush();
         }

      }
   }

   // The first pass requires a suite that can use the configured keys; the second pass
   // falls back to suites that work with ephemeral keys.
   private void chooseCipherSuite(ClientHello hello, ProtocolVersion version) throws IOException {
      boolean firstPass = true;

      // The client's list is walked in its own order on each pass, and the first suite that is
      // usable at this version and accepted by trySuite is kept; if neither pass succeeds, alert
      // 40 is sent.
      for(int pass = 0; pass <= 1; ++pass) {
         Iterator suites = hello.cipherSuites.iterator();

         while(suites.hasNext()) {
            CipherSuite suite = (CipherSuite)suites.next();
            // When a client certificate is required, anonymous Diffie-Hellman suites are skipped,
            // since no CertificateRequest is ever sent with them.
            if (this.isSuiteUsable(suite, version) && (this.clientAuthMode != SSLSocketImpl.CLIENT_AUTH_NEED || suite.keyExchange != CipherSuiteConstants.DH_ANON_KEY_EXCHANGE) && this.trySuite(suite, firstPass)) {
               return;
            }
         }

         firstPass = false;
      }

      this.connection.sendFatalAlert((byte)40, decodeString(""));
   }

   /**
    * Tries to equip one suite with keys; on success it records the suite with setCipherSuite and
    * returns true. A resumed session needs no new keys, so any suite passes.
    */
   boolean trySuite(CipherSuite suite, boolean firstPass) {
      if (this.resumingSession) {
         return true;
      } else {
         CipherSuite.KeyExchange keyExchange = suite.keyExchange;
         // The key fields are cleared first, so a suite rejected partway leaves nothing from an
         // earlier candidate behind.
         this.serverPrivateKey = null;
         this.serverChain = null;
         this.ephemeralKeyGen = null;
         this.ephemeralPrivateKey = null;
         this.ephemeralPublicKey = null;
         if (firstPass) {
            // First pass: RSA, RSA export and DHE_RSA need a key-manager alias of one type, and
            // DHE_DSS needs an alias of another. DHE suites also initialise ephemeralKeyGen,
            // anonymous DH needs only ephemeralKeyGen, and any other exchange kind raises
            // RuntimeException.
            if (keyExchange != CipherSuiteConstants.RSA_KEY_EXCHANGE && keyExchange != CipherSuiteConstants.RSA_EXPORT_KEY_EXCHANGE && keyExchange != CipherSuiteConstants.DHE_RSA_KEY_EXCHANGE) {
               if (keyExchange == CipherSuiteConstants.DHE_DSS_KEY_EXCHANGE) {
                  if (!this.chooseServerKey(decodeString(""))) {
                     return false;
                  }

                  this.initEphemeralKeyGen(suite.exportable);
               } else {
                  if (keyExchange != CipherSuiteConstants.DH_ANON_KEY_EXCHANGE) {
                     throw new RuntimeException(decodeString("") + suite);
                  }

                  this.initEphemeralKeyGen(suite.exportable);
               }
            } else {
               if (!this.chooseServerKey(decodeString(""))) {
                  return false;
               }

               // An export RSA suite needs an RSA certificate key. If its modulus exceeds 512
               // bits, an ephemeral pair is taken from the cache, and without one the suite is
               // rejected.
               if (keyExchange == CipherSuiteConstants.RSA_EXPORT_KEY_EXCHANGE) {
                  PublicKey publicKey = this.serverChain[0].getPublicKey();
                  if (!(publicKey instanceof RSAPublicKey)) {
                     return false;
                  }

                  RSAPublicKey rsaKey = (RSAPublicKey)publicKey;
                  if (rsaKey.getModulus().bitLength() > 512 && !this.generateEphemeralKey(suite.exportable)) {
                     return false;
                  }
               } else if (keyExchange == CipherSuiteConstants.DHE_RSA_KEY_EXCHANGE) {
                  this.initEphemeralKeyGen(suite.exportable);
               }
            }
         } else {
            // Second pass: only RSA, RSA export and anonymous DH are retried. RSA suites now
            // always take an ephemeral pair alongside the certificate key and set
            // ephemeralKeyUsed, so a ServerKeyExchange will be written.
            if (keyExchange != CipherSuiteConstants.RSA_KEY_EXCHANGE && keyExchange != CipherSuiteConstants.RSA_EXPORT_KEY_EXCHANGE && keyExchange != CipherSuiteConstants.DH_ANON_KEY_EXCHANGE) {
               return false;
            }

            if (keyExchange == CipherSuiteConstants.DH_ANON_KEY_EXCHANGE) {
               this.initEphemeralKeyGen(suite.exportable);
            } else {
               if (!this.chooseServerKey(decodeString(""))) {
                  return false;
               }

               if (!this.generateEphemeralKey(suite.exportable)) {
                  return false;
               }

               this.ephemeralKeyUsed = true;
            }
         }

         this.setCipherSuite(suite);
         return true;
      }
   }

   /**
    * Asks the key manager for a server alias of the given type, with no issuer or socket hints.
    * The alias is accepted only if its private key exists, its chain is non-empty, and both the
    * private key and the leaf public key report exactly that algorithm name. Fields are set only
    * on full success, so false leaves them as trySuite cleared them.
    */
   private boolean chooseServerKey(String keyType) {
      X509KeyManager keyManager = this.context.getKeyManager();
      String alias = keyManager.chooseServerAlias(keyType, null, null);
      if (alias == null) {
         return false;
      } else {
         PrivateKey privateKey = keyManager.getPrivateKey(alias);
         if (privateKey == null) {
            return false;
         } else {
            X509Certificate[] chain = keyManager.getCertificateChain(alias);
            if (chain != null && chain.length != 0) {
               PublicKey publicKey = chain[0].getPublicKey();
               if (privateKey.getAlgorithm().equals(keyType) && publicKey.getAlgorithm().equals(keyType)) {
                  this.serverPrivateKey = privateKey;
                  this.serverChain = chain;
                  return true;
               } else {
                  return false;
               }
            } else {
               return false;
            }
         }
      }
   }

   /**
    * Combines the client's public value with the server's ephemeral Diffie-Hellman state, which
    * trySuite must have initialised for the chosen DH suite.
    */
   private byte[] computeDhPreMaster(DhClientKeyExchange exchange) throws IOException {
      if (this.debug != null && Debug.isEnabled(decodeString(""))) {
         exchange.print(System.out);
      }

      return this.ephemeralKeyGen.computeSecret(exchange.getPublicValue());
   }

   private void processCertificateVerify(CertificateVerify verify) throws IOException {
      if (this.debug != null && Debug.isEnabled(decodeString(""))) {
         verify.print(System.out);
      }

      try {
         // The key is taken from the leaf of the chain that processCertificate stored in the
         // session.
         PublicKey publicKey = this.session.getPeerCertificates()[0].getPublicKey();
         if (!this.deferTasks) {
            if (!verify.verify(this.protocolVersion, this.handshakeHash, publicKey, this.session.getMasterSecret())) {
               this.connection.sendFatalAlert((byte)42, decodeString(""));
            }
         } else if (((DeferredKeyExchange)this.pendingTasks.get(decodeString(""))).getState() == 0) {
            PendingCertificateVerify pending = new PendingCertificateVerify(verify, this.handshakeHash, publicKey);
            this.pendingChecks.put(decodeString(""), pending);
            if (Debug.isEnabled(decodeString(""))) {
               Debug.printlnTagged(Debug.debugPropertyName, decodeString(""));
            }
         } else if (!verify.verify(this.protocolVersion, this.handshakeHash, publicKey, this.session.getMasterSecret())) {
            this.connection.sendFatalAlert((byte)42, decodeString(""));
         }
      } catch (GeneralSecurityException e) {
         // A signature error raised during verification becomes fatal error 42.
         this.connection.fatalError((byte)42, decodeString(""), e);
      }

      // Cleared even when verification is postponed, so processFinished sees that the message did
      // arrive.
      this.awaitingCertVerify = false;
   }

   private void processFinished(FinishedMessage finished) throws IOException {
      if (this.debug != null && Debug.isEnabled(decodeString(""))) {
         finished.print(System.out);
      }

      // For a required client certificate, getPeerCertificates is called only for its throwing
      // behaviour, the same one the resumption check catches; with no accepted certificate, the
      // Finished goes no further.
      if (this.clientAuthMode == SSLSocketImpl.CLIENT_AUTH_NEED) {
         this.session.getPeerCertificates();
      }

      // A client Certificate that was not followed by CertificateVerify is refused here.
      if (this.awaitingCertVerify) {
         this.connection.sendFatalAlert((byte)40, decodeString(""));
      }

      if (this.session.getMasterSecret() != null) {
         // Sender 1 marks the client's Finished, matching the 2 that sendFinished uses for the
         // server. The client verify data is saved for the renegotiation_info of a later
         // handshake.
         boolean verified = finished.verify(this.protocolVersion, this.handshakeHash, 1, this.session.getMasterSecret());
         this.connection.setClientVerifyData(finished.getVerifyData());
         if (!verified) {
            this.connection.sendFatalAlert((byte)40, decodeString(""));
         }

         // In deferred mode a resumed handshake ends here, since the server sent its Finished
         // first, so pendingState becomes 20. A full handshake goes to 19, where getWrapStatus
         // sends the server Finished and caches the session.
         if (this.deferTasks) {
            if (this.resumingSession) {
               this.pendingState = 20;
               this.session.setLastAccessed(System.currentTimeMillis());
            } else {
               this.pendingState = 19;
            }

            return;
         }
      } else {
         // No master secret yet means the key-exchange task has not run, so the Finished is kept
         // as a PendingFinished and checked in state 19.
         if (this.deferTasks) {
            PendingFinished pending = new PendingFinished(finished);
            this.pendingChecks.put(decodeString(""), pending);
            this.pendingState = 19;
            if (Debug.isEnabled(decodeString(""))) {
               Debug.printlnTagged(Debug.debugPropertyName, decodeString(""));
            }

            return;
         }

         this.connection.sendFatalAlert((byte)40, decodeString(""));
      }

      // In a full handshake the server now answers with its own Finished; in a resumed one it was
      // already sent.
      if (!this.resumingSession) {
         this.inputChannel.resetInput();
         this.sendFinished(false);
      }

      this.session.setLastAccessed(System.currentTimeMillis());
      // Only new valid sessions are added to the cache; a resumed session is already there and
      // only gets its access time updated.
      if (!this.resumingSession && this.session.isValid()) {
         ((SessionCache)this.context.engineGetServerSessionContext()).putSession(this.session);
         if (this.debug != null && Debug.isEnabled(decodeString(""))) {
            System.out.println(decodeString("") + this.session);
         }
      } else if (!this.resumingSession && this.debug != null && Debug.isEnabled(decodeString(""))) {
         System.out.println(decodeString("") + this.session);
      }

   }

   private void sendFinished(boolean resuming) throws IOException {
      // Outstanding handshake messages are flushed first so they precede Finished on the wire.
      this.outputChannel.flush();
      FinishedMessage finished = new FinishedMessage(this.protocolVersion, this.handshakeHash, 2, this.session.getMasterSecret());
      this.connection.setServerVerifyData(finished.getVerifyData());
      this.sendFinished(finished);
      // The state jumps to 20 except on the resumed path, where the server's Finished comes before
      // the client's.
      if (!resuming || !this.resumingSession) {
         this.handshakeState = 20;
      }

   }

   HandshakeMessage createMessage() {
      // The server opens a renegotiation by sending HelloRequest.
      return new HelloRequest();
   }

   void handleRecordError(byte description) throws SSLProtocolException, IOException {
      String name = AlertUtil.alertName(description);
      if (this.debug != null && Debug.isEnabled(decodeString(""))) {
         System.out.println(decodeString("") + name);
      }

      // 41 is the SSLv3 no_certificate alert
      if (description == 41) {
         // A client that may omit its certificate is allowed to send this alert, so the handshake
         // continues; a required certificate ends it with alert 40. Every other alert, and this
         // one when client authentication is off, becomes an SSLProtocolException.
         if (this.clientAuthMode == SSLSocketImpl.CLIENT_AUTH_WANT) {
            return;
         }

         if (this.clientAuthMode == SSLSocketImpl.CLIENT_AUTH_NEED) {
            this.connection.sendFatalAlert((byte)40, decodeString(""));
         }
      }

      throw new SSLProtocolException(decodeString("") + name);
   }

   private byte[] processClientKeyExchange(RsaClientKeyExchange exchange) throws IOException {
      if (this.debug != null && Debug.isEnabled(decodeString(""))) {
         exchange.print(System.out);
      }

      // Decryption already took place when processMessage built the RsaClientKeyExchange, so this
      // only prints the message and returns its secret.
      return exchange.preMasterSecret;
   }

   private void processCertificate(CertificateMessage message) throws IOException {
      if (this.debug != null && Debug.isEnabled(decodeString(""))) {
         message.print(System.out);
      }

      X509Certificate[] certificates = message.getCertificates();
      // An empty chain is acceptable only in WANT mode. With verboseOutput set, a renegotiation
      // may not drop a certificate sent in an earlier handshake, which a stored peer hash reveals,
      // and an initial handshake clears that hash.
      if (certificates.length == 0) {
         if (this.clientAuthMode == SSLSocketImpl.CLIENT_AUTH_WANT) {
            if (this.verboseOutput) {
               if (this.renegotiating) {
                  if (this.connection.getPeerCertificateHash() != null) {
                     this.connection.sendFatalAlert((byte)40, decodeString(""));
                  }
               } else {
                  this.connection.setPeerCertificateHash(null);
               }
            }

            return;
         }

         this.connection.sendFatalAlert((byte)40, decodeString(""));
      }

      // With verboseOutput set, the leaf certificate's digest pins the client identity: the first
      // handshake stores it, and a renegotiation must present a leaf with an equal digest or is
      // refused.
      if (this.verboseOutput) {
         MessageDigest digest = CryptoProviderFactory.getDefaultMessageDigest();
         byte[] certHash = null;

         try {
            certHash = digest.digest(certificates[0].getEncoded());
         } catch (CertificateEncodingException e) {
            this.connection.sendFatalAlert((byte)40, decodeString(""));
         }

         if (this.renegotiating) {
            if (this.connection.getPeerCertificateHash() == null || !MessageDigest.isEqual(this.connection.getPeerCertificateHash(), certHash)) {
               this.connection.sendFatalAlert((byte)40, decodeString(""));
            }
         } else {
            this.connection.setPeerCertificateHash(certHash);
         }
      }

      // In deferred mode the trust decision becomes a DeferredClientTrust task instead of running
      // here.
      if (this.deferTasks) {
         DeferredClientTrust trustTask = new DeferredClientTrust(certificates);
         this.pendingTasks.put(decodeString(""), trustTask);
         if (Debug.isEnabled(decodeString(""))) {
            Debug.printlnTagged(Debug.debugPropertyName, decodeString(""));
         }
      } else {
         X509TrustManager trustManager = this.context.getTrustManager();
         if (this.debug != null && Debug.isEnabled(decodeString(""))) {
            System.out.println(decodeString("") + trustManager.getClass().getName());
         }

         try {
            String authType;
            // The auth type passed to the trust manager is chosen from the leaf key's class: RSA,
            // DSA or any other.
            PublicKey publicKey = certificates[0].getPublicKey();
            if (publicKey instanceof RSAPublicKey) {
               authType = decodeString("");
            } else if (publicKey instanceof DSAPublicKey) {
               authType = decodeString("");
            } else {
               authType = decodeString("");
            }

            trustManager.checkClientTrusted(certificates, authType);
         } catch (CertificateException e) {
            // The failure message is searched for substrings to choose alert 45 or 44; alert 46
            // covers every other case.
            String errorMessage = e.getMessage();
            if (errorMessage != null) {
               if (errorMessage.indexOf(decodeString("")) != -1 || errorMessage.indexOf(decodeString("")) != -1) {
                  this.connection.sendFatalAlert((byte)45, e);
               }

               if (errorMessage.indexOf(decodeString("")) != -1) {
                  this.connection.sendFatalAlert((byte)44, e);
               }
            }

            this.connection.sendFatalAlert((byte)46, e);
         }
      }

      // The chain is stored in the session, and a CertificateVerify is now expected before
      // Finished.
      this.awaitingCertVerify = true;
      this.session.setPeerCertificates(certificates);
   }

   private void handleInsecureRenegotiation() throws IOException {
      // platformKind 1 lets insecure renegotiation continue with only a debug line. Any other
      // value ends the handshake, with warning 100 sent before the fatal alert at TLS 1.0 or
      // later.
      if (this.platformKind == 1) {
         if (this.debug != null && Debug.isEnabled(decodeString(""))) {
            System.out.println(decodeString(""));
         }
      } else {
         if (this.debug != null && Debug.isEnabled(decodeString(""))) {
            System.out.println(decodeString(""));
         }

         if (this.protocolVersion.code >= ProtocolVersion.TLS1.code) {
            this.connection.sendWarning((byte)100);
            this.connection.sendFatalAlert((byte)40, decodeString(""));
         } else {
            this.connection.sendFatalAlert((byte)40, decodeString(""));
         }
      }

   }

   private void handleInsecureResumption() throws IOException {
      // Resuming a session during insecure renegotiation is allowed for platformKind 1 and 2 and
      // refused otherwise, with the same warning-then-fatal pattern.
      if (this.platformKind != 1 && this.platformKind != 2) {
         if (this.debug != null && Debug.isEnabled(decodeString(""))) {
            System.out.println(decodeString(""));
         }

         if (this.protocolVersion.code >= ProtocolVersion.TLS1.code) {
            this.connection.sendWarning((byte)100);
            this.connection.sendFatalAlert((byte)40, decodeString(""));
         } else {
            this.connection.sendFatalAlert((byte)40, decodeString(""));
         }
      } else if (this.debug != null && Debug.isEnabled(decodeString(""))) {
         System.out.println(decodeString(""));
      }

   }

   private boolean checkSecureRenegotiation(ClientHello hello) throws IOException {
      // The client supports secure renegotiation if it lists the signalling cipher suite value or
      // sends an empty renegotiation_info extension; a non-empty one on an initial handshake
      // triggers alert 40. For example, the suite value alone gives true, an empty extension alone
      // gives true, and neither gives false.
      boolean flag = false;
      if (hello.cipherSuites.contains(CipherSuite.RENEGOTIATION_SCSV)) {
         flag = true;
      }

      RawEntry renegotiationInfo = (RawEntry)hello.extensions.findEntry(TypeCode.RENEGOTIATION_INFO);
      if (renegotiationInfo == null) {
         return flag;
      } else {
         if (renegotiationInfo.length == 0) {
            flag = true;
         } else {
            if (this.debug != null && Debug.isEnabled(decodeString(""))) {
               System.out.println(decodeString(""));
            }

            this.connection.sendFatalAlert((byte)40, decodeString(""));
         }

         return flag;
      }
   }

   ProtoSSLEngineResult.Status getWrapStatus() throws IOException {
      // Drives the deferred-mode server flight one step per call, with pendingState as the resume
      // point. Cases fall through so one call can write several messages. HS_NEED_TASK is returned
      // whenever a queued task must run first, leaving pendingState on the step to retry.
      ProtoSSLEngineResult.Status status = null;
      switch(this.pendingState) {
      // State 3 (resumption): ServerHello is already written; the state moves to 18, and the
      // caller learns whether the key-derivation task has finished.
      case 3:
         this.outputChannel.flush();
         this.pendingState = 18;
         if (this.checkPendingTask(decodeString(""))) {
            return ProtoSSLEngineResult.Status.HS_NEED_WRAP;
         }

         return ProtoSSLEngineResult.Status.HS_NEED_TASK;
      // State 2: until DeferredHello has chosen the suite and created the session, the caller must
      // run tasks; then the saved ServerHello is completed and written.
      case 2:
         if (!this.checkPendingTask(decodeString(""))) {
            return ProtoSSLEngineResult.Status.HS_NEED_TASK;
         }

         ServerHello serverHello = ((DeferredHello)this.pendingTasks.get(decodeString(""))).getServerHelloMessage();
         serverHello.cipherSuite = this.cipherSuite;
         serverHello.sessionId = this.session.getSessionId();
         serverHello.compressionMethod = this.session.getCompressionMethod();
         if (Debug.isEnabled(decodeString(""))) {
            Debug.printTagged(Debug.debugPropertyName, decodeString(""));
            serverHello.print(System.out);
         }

         serverHello.write(this.outputChannel);
         this.pendingState = 11;
         // fall through: continue with the certificate and key exchange
      case 11:
         // State 11: Certificate and ServerKeyExchange follow the same rules as in
         // processClientHello, including the swap to the ephemeral private key.
         CertificateMessage certificate;
         if (this.suiteAlgorithms != CipherSuiteConstants.DH_ANON_KEY_EXCHANGE) {
            if (this.serverChain == null) {
               throw new RuntimeException(decodeString(""));
            }

            certificate = new CertificateMessage(this.serverChain);
            this.session.setLocalCertificates(this.serverChain);
            if (Debug.isEnabled(decodeString(""))) {
               Debug.printTagged(Debug.debugPropertyName, decodeString(""));
               certificate.print(System.out);
            }

            certificate.write(this.outputChannel);
         } else if (this.serverChain != null) {
            throw new RuntimeException(decodeString(""));
         }

         ServerKeyExchange keyExchange;
         if (this.suiteAlgorithms == CipherSuiteConstants.RSA_KEY_EXCHANGE) {
            if (!this.ephemeralKeyUsed) {
               keyExchange = null;
            } else {
               try {
                  keyExchange = new RsaServerKeyExchange(this.ephemeralPublicKey, this.serverPrivateKey, this.clientRandom, this.serverRandom, this.context.getSecureRandom());
                  this.serverPrivateKey = this.ephemeralPrivateKey;
               } catch (GeneralSecurityException e) {
                  this.throwSSLException(decodeString(""), e);
                  keyExchange = null;
               }
            }
         } else if (this.suiteAlgorithms == CipherSuiteConstants.RSA_EXPORT_KEY_EXCHANGE) {
            PublicKey publicKey = this.serverChain[0].getPublicKey();
            if (!this.ephemeralKeyUsed && ((RSAPublicKey)publicKey).getModulus().bitLength() <= 512) {
               keyExchange = null;
            } else {
               try {
                  keyExchange = new RsaServerKeyExchange(this.ephemeralPublicKey, this.serverPrivateKey, this.clientRandom, this.serverRandom, this.context.getSecureRandom());
                  this.serverPrivateKey = this.ephemeralPrivateKey;
               } catch (GeneralSecurityException e) {
                  this.throwSSLException(decodeString(""), e);
                  keyExchange = null;
               }
            }
         } else if (this.suiteAlgorithms != CipherSuiteConstants.DHE_DSS_KEY_EXCHANGE && this.suiteAlgorithms != CipherSuiteConstants.DHE_RSA_KEY_EXCHANGE) {
            if (this.suiteAlgorithms != CipherSuiteConstants.DH_ANON_KEY_EXCHANGE) {
               throw new RuntimeException(decodeString("") + this.suiteAlgorithms);
            }

            keyExchange = new DhServerKeyExchange(this.ephemeralKeyGen);
         } else {
            try {
               keyExchange = new DhServerKeyExchange(this.ephemeralKeyGen, this.serverPrivateKey, this.clientRandom.randomBytes, this.serverRandom.randomBytes, this.context.getSecureRandom());
            } catch (GeneralSecurityException e) {
               this.throwSSLException(decodeString(""), e);
               keyExchange = null;
            }
         }

         if (keyExchange != null) {
            if (Debug.isEnabled(decodeString(""))) {
               Debug.printTagged(Debug.debugPropertyName, decodeString(""));
               keyExchange.print(System.out);
            }

            keyExchange.write(this.outputChannel);
         }

         this.pendingState = 12;
         // fall through: continue with the certificate request and hello done
      case 12:
         // State 12: the CertificateRequest needs the issuer list from DeferredIssuers. If that
         // task is not done, the state stays 12, so the next call resumes here without rewriting
         // earlier messages.
         if (this.clientAuthMode != SSLSocketImpl.CLIENT_AUTH_NONE && this.suiteAlgorithms != CipherSuiteConstants.DH_ANON_KEY_EXCHANGE) {
            DeferredTask issuersTask = (DeferredTask)this.pendingTasks.get(decodeString(""));
            if (issuersTask.getState() != 1) {
               return ProtoSSLEngineResult.Status.HS_NEED_TASK;
            }

            CertificateRequest request = new CertificateRequest(((DeferredIssuers)issuersTask).getIssuers(), this.suiteAlgorithms);
            if (Debug.isEnabled(decodeString(""))) {
               Debug.printTagged(Debug.debugPropertyName, decodeString(""));
               request.print(System.out);
            }

            request.write(this.outputChannel);
         }

         ServerHelloDone done = new ServerHelloDone();
         if (Debug.isEnabled(decodeString(""))) {
            Debug.printTagged(Debug.debugPropertyName, decodeString(""));
            done.print(System.out);
         }

         done.write(this.outputChannel);
         this.outputChannel.flush();
         // With ServerHelloDone flushed, the client's flight is awaited next.
         this.pendingState = 14;
         status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
         return status;
      case 14:
         // State 14: with no pending task the caller must read more input; otherwise control falls
         // into the state 18 check.
         if (this.nextPendingTask() == null) {
            return ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
         }
         // fall through: a pending task leads to the same check as state 18
      case 18:
         // Finished cannot be computed before the key-derivation task completes.
         // sendFinished(true) leaves handshakeState alone on a resumed handshake.
         if (((DeferredTask)this.pendingTasks.get(decodeString(""))).getState() == 0) {
            return ProtoSSLEngineResult.Status.HS_NEED_TASK;
         }

         this.sendFinished(true);
         status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
         this.pendingState = 19;
         return status;
      case 19:
         // State 19: a resumed handshake still waits for the client's Finished. A full handshake
         // runs any postponed CertificateVerify and Finished checks now that the master secret
         // exists, then sends the server Finished, caches a new valid session and reports
         // HS_FINISHED.
         if (this.resumingSession) {
            return ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
         }

         if (this.nextPendingTask() != null) {
            return ProtoSSLEngineResult.Status.HS_NEED_TASK;
         }

         Object verifyCheck = this.pendingChecks.get(decodeString(""));
         if (verifyCheck != null) {
            boolean verified = ((PendingCertificateVerify)verifyCheck).verify();
            this.pendingChecks.remove(decodeString(""));
            if (!verified) {
               this.connection.sendFatalAlert((byte)42, decodeString(""));
            }
         }

         Object finishedCheck = this.pendingChecks.get(decodeString(""));
         if (finishedCheck != null) {
            boolean verified = ((PendingFinished)finishedCheck).verify();
            this.pendingChecks.remove(decodeString(""));
            if (!verified) {
               this.connection.sendFatalAlert((byte)40, decodeString(""));
            }
         }

         this.inputChannel.resetInput();
         this.sendFinished(false);
         this.session.setLastAccessed(System.currentTimeMillis());
         if (!this.resumingSession && this.session.isValid()) {
            ((SessionCache)this.context.engineGetServerSessionContext()).putSession(this.session);
            if (Debug.isEnabled(decodeString(""))) {
               Debug.printlnTagged(Debug.debugPropertyName, decodeString("") + this.session);
            }
         } else if (!this.resumingSession && Debug.isEnabled(decodeString(""))) {
            Debug.printlnTagged(Debug.debugPropertyName, decodeString("") + this.session);
         }

         status = ProtoSSLEngineResult.Status.HS_FINISHED;
         this.pendingState = 20;
         return status;
      default:
         // Any other pendingState yields null.
         return status;
      }
   }

   ProtoSSLEngineResult.Status getUnwrapStatus() throws IOException {
      ProtoSSLEngineResult.Status status;
      // An incomplete record always means more input is needed, whatever the pending state.
      if (this.hasPartialRecord()) {
         status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
      } else {
         switch(this.pendingState) {
         case -1:
            status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
            break;
         // In states where the server still owes output, a pending task must run before wrapping.
         case 2:
         case 11:
         case 12:
            if (this.nextPendingTask() != null) {
               status = ProtoSSLEngineResult.Status.HS_NEED_TASK;
            } else {
               status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
            }
            break;
         case 3:
            status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
            break;
         case 14:
            // State 14: after ClientHello, Certificate or ClientKeyExchange, more input is
            // expected. After CertificateVerify, a postponed verification runs first, and input is
            // expected again. In any other state the caller is asked to wrap.
            if (this.nextPendingTask() != null) {
               status = ProtoSSLEngineResult.Status.HS_NEED_TASK;
            } else {
               switch(this.handshakeState) {
               case 1:
               case 11:
               case 16:
                  status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
                  break;
               case 15:
                  Object verifyCheck = this.pendingChecks.get(decodeString(""));
                  if (verifyCheck != null) {
                     boolean verified = ((PendingCertificateVerify)verifyCheck).verify();
                     this.pendingChecks.remove(decodeString(""));
                     if (!verified) {
                        this.connection.sendFatalAlert((byte)42, decodeString(""));
                     }
                  }

                  status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
                  break;
               default:
                  status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
               }
            }
            break;
         case 18:
            if (this.nextPendingTask() != null) {
               status = ProtoSSLEngineResult.Status.HS_NEED_TASK;
            } else {
               status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
            }
            break;
         case 19:
            if (this.nextPendingTask() != null) {
               status = ProtoSSLEngineResult.Status.HS_NEED_TASK;
            } else {
               // State 19: a resumed handshake waits for the client's Finished. A full one checks
               // a postponed Finished and then asks for a wrap, so getWrapStatus sends the server
               // Finished.
               if (this.resumingSession) {
                  status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
                  break;
               }

               Object finishedCheck = this.pendingChecks.get(decodeString(""));
               if (finishedCheck != null) {
                  boolean verified = ((PendingFinished)finishedCheck).verify();
                  this.pendingChecks.remove(decodeString(""));
                  if (!verified) {
                     this.connection.sendFatalAlert((byte)40, decodeString(""));
                  }
               }

               status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
            }
            break;
         case 20:
            status = ProtoSSLEngineResult.Status.HS_FINISHED;
            break;
         default:
            // Unlisted states default to reading more input.
            status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
         }
      }

      if (Debug.isEnabled(decodeString(""))) {
         Debug.printlnTagged(Debug.debugPropertyName, decodeString("") + status + decodeString("") + messageTypeName(this.pendingState));
      }

      return status;
   }

   /**
    * Static bridges that DeferredHello's run method uses to reach the outer handshaker.
    */
   static void chooseCipherSuite(ServerHandshaker handshaker, ClientHello hello, ProtocolVersion version) throws IOException {
      handshaker.chooseCipherSuite(hello, version);
   }

   static byte getClientAuthMode(ServerHandshaker handshaker) {
      return handshaker.clientAuthMode;
   }

   // Strings are stored XOR-masked with a five-value repeating key.
   private static String decodeString(String encoded) {
      char[] chars = encoded.toCharArray();
      int length = chars.length;
      int index = 0;

      // Applying the routine twice returns the original characters, since XOR with the same key
      // cancels out; each nested task class carries its own copy with different keys.
      do {
         int key;
         switch(index % 5) {
         case 0:
            key = 9;
            break;
         case 1:
            key = 63;
            break;
         case 2:
            key = 63;
            break;
         case 3:
            key = 46;
            break;
         default:
            key = 77;
         }

         chars[index] = (char)(chars[index] ^ key);
         ++index;
      } while(index < length);

      return new String(chars);
   }

   /**
    * Holds a client Finished that arrived before the master secret existed. verify checks it as
    * sender 1 against the handshake hash and master secret current at call time.
    */
   class PendingFinished {
      private FinishedMessage finished;
      static final String lookupKey = "";

      PendingFinished(FinishedMessage finished) {
         this.finished = finished;
      }

      boolean verify() {
         return this.finished.verify(ServerHandshaker.this.protocolVersion, ServerHandshaker.this.handshakeHash, 1, ServerHandshaker.this.session.getMasterSecret());
      }
   }

   /**
    * Holds a CertificateVerify postponed until the master secret exists, together with the public
    * key of the client's leaf certificate.
    */
   class PendingCertificateVerify {
      private CertificateVerify certVerify;
      private MessageDigest md5Digest;
      private MessageDigest shaDigest;
      private PublicKey publicKey;
      static final String lookupKey = "";

      PendingCertificateVerify(CertificateVerify certVerify, HandshakeHash hash, PublicKey publicKey) {
         this.certVerify = certVerify;
         this.publicKey = publicKey;
         // The two running digests are copied now, so messages later added to the shared hash do
         // not change what the signature is checked against.
         this.md5Digest = hash.copyFirst();
         this.shaDigest = hash.copySecond();
      }

      boolean verify() {
         try {
            // A signature error counts as a failed verification instead of propagating.
            return this.certVerify.verify(ServerHandshaker.this.protocolVersion, this.md5Digest, this.shaDigest, this.publicKey, ServerHandshaker.this.session.getMasterSecret());
         } catch (GeneralSecurityException e) {
            return false;
         }
      }
   }

   /**
    * Task that turns a ClientKeyExchange pre-master secret into the master secret; while its state
    * is 0, processCertificateVerify and getWrapStatus treat the secret as not ready.
    */
   class DeferredKeyExchange extends DeferredTask implements Runnable {
      byte[] preMasterSecret;
      static final String lookupKey = "";

      public DeferredKeyExchange(byte[] preMasterSecret) {
         this.preMasterSecret = preMasterSecret;
      }

      /**
       * Synchronized and guarded by state 0, so derivation and zeroing of the pre-master happen
       * once even if run is called again; afterwards state is 1.
       */
      public synchronized void run() {
         if (this.state == 0) {
            ServerHandshaker.this.setMasterSecret(this.preMasterSecret);
            Arrays.fill(this.preMasterSecret, (byte)0);
            this.state = 1;
            if (Debug.isEnabled(decodeString(""))) {
               Debug.printlnTagged(Debug.debugPropertyName, decodeString(""));
            }
         }

      }

      private static String decodeString(String encoded) {
         char[] chars = encoded.toCharArray();
         int length = chars.length;
         int index = 0;

         do {
            int key;
            switch(index % 5) {
            case 0:
               key = 60;
               break;
            case 1:
               key = 116;
               break;
            case 2:
               key = 92;
               break;
            case 3:
               key = 51;
               break;
            default:
               key = 44;
            }

            chars[index] = (char)(chars[index] ^ key);
            ++index;
         } while(index < length);

         return new String(chars);
      }
   }

   /**
    * Task running the client trust check; state 1 means the chain was trusted, and state 2 means
    * it was rejected with exception set.
    */
   class DeferredClientTrust extends DeferredTask implements Runnable {
      private X509Certificate[] certChain;
      static final String lookupKey = "";

      public DeferredClientTrust(X509Certificate[] certChain) {
         this.certChain = certChain;
      }

      public synchronized void run() {
         if (this.state == 0) {
            X509TrustManager trustManager = ServerHandshaker.this.context.getTrustManager();

            try {
               String authType;
               PublicKey publicKey = this.certChain[0].getPublicKey();
               if (publicKey instanceof RSAPublicKey) {
                  authType = decodeString("");
               } else if (publicKey instanceof DSAPublicKey) {
                  authType = decodeString("");
               } else {
                  authType = decodeString("");
               }

               trustManager.checkClientTrusted(this.certChain, authType);
               this.state = 1;
               if (Debug.isEnabled(decodeString(""))) {
                  Debug.printlnTagged(Debug.debugPropertyName, decodeString(""));
               }
            } catch (CertificateException e) {
               if (Debug.isEnabled(decodeString(""))) {
                  Debug.printlnTagged(Debug.debugPropertyName, decodeString(""));
                  Debug.printlnTagged(Debug.debugPropertyName, e.toString());
               }

               // Alert selection mirrors processCertificate. An IOException from sending the alert
               // is swallowed, so the task still records its failure in state and exception.
               try {
                  String errorMessage = e.getMessage();
                  if (errorMessage != null) {
                     if (errorMessage.indexOf(decodeString("")) != -1 || errorMessage.indexOf(decodeString("")) != -1) {
                        ServerHandshaker.this.connection.sendFatalAlert((byte)45, e);
                     }

                     if (errorMessage.indexOf(decodeString("")) != -1) {
                        ServerHandshaker.this.connection.sendFatalAlert((byte)44, e);
                     }
                  }

                  ServerHandshaker.this.connection.sendFatalAlert((byte)46, e);
               } catch (IOException alertFailure) {
               }

               this.state = 2;
               // The CertificateException is wrapped in an IOException that keeps the same message
               // and has the original as its cause.
               this.exception = (IOException)(new IOException(e.getMessage())).initCause(e);
            }
         }

      }

      private static String decodeString(String encoded) {
         char[] chars = encoded.toCharArray();
         int length = chars.length;
         int index = 0;

         do {
            int key;
            switch(index % 5) {
            case 0:
               key = 106;
               break;
            case 1:
               key = 37;
               break;
            case 2:
               key = 90;
               break;
            case 3:
               key = 23;
               break;
            default:
               key = 83;
            }

            chars[index] = (char)(chars[index] ^ key);
            ++index;
         } while(index < length);

         return new String(chars);
      }
   }

   /**
    * Task that fetches the trust manager's accepted issuers; getWrapStatus state 12 waits for its
    * state 1 before building the CertificateRequest from getIssuers.
    */
   class DeferredIssuers extends DeferredTask implements Runnable {
      private X509Certificate[] issuers;
      static final String lookupKey = "";

      public synchronized void run() {
         if (this.state == 0) {
            X509TrustManager trustManager = ServerHandshaker.this.context.getTrustManager();
            this.issuers = trustManager.getAcceptedIssuers();
            this.state = 1;
            if (Debug.isEnabled(decodeString(""))) {
               Debug.printlnTagged(Debug.debugPropertyName, decodeString(""));
               // Debug output lists each issuer's issuer name, serial number and subject name.
               if (this.issuers != null) {
                  for(int index = 0; index < this.issuers.length; ++index) {
                     Debug.printlnTagged(Debug.debugPropertyName, decodeString("") + this.issuers[index].getIssuerDN().toString() + decodeString("") + this.issuers[index].getSerialNumber() + decodeString("") + this.issuers[index].getSubjectDN().toString());
                  }
               }
            }
         }

      }

      public X509Certificate[] getIssuers() {
         return this.issuers;
      }

      private static String decodeString(String encoded) {
         char[] chars = encoded.toCharArray();
         int length = chars.length;
         int index = 0;

         do {
            int key;
            switch(index % 5) {
            case 0:
               key = 92;
               break;
            case 1:
               key = 10;
               break;
            case 2:
               key = 89;
               break;
            case 3:
               key = 99;
               break;
            default:
               key = 100;
            }

            chars[index] = (char)(chars[index] ^ key);
            ++index;
         } while(index < length);

         return new String(chars);
      }
   }

   /**
    * Task that does the costly part of answering a new ClientHello, picking a suite with its keys
    * and creating the session. The ServerHello object waits here until getWrapStatus state 2 fills
    * and sends it.
    */
   class DeferredHello extends DeferredTask implements Runnable {
      private ClientHello clientHello;
      private ServerHello serverHello;
      private ProtocolVersion version;
      static final String lookupKey = "";

      DeferredHello(ClientHello clientHello, ServerHello serverHello, ProtocolVersion version) {
         this.clientHello = clientHello;
         this.serverHello = serverHello;
         this.version = version;
      }

      public synchronized void run() {
         if (this.state == 0) {
            try {
               ServerHandshaker.chooseCipherSuite(ServerHandshaker.this, this.clientHello, this.version);
               ServerHandshaker.this.session = new SessionImpl(ServerHandshaker.this.protocolVersion, ServerHandshaker.this.cipherSuite, ServerHandshaker.this.context.getSecureRandom(), ServerHandshaker.this.connection.getHostName(), ServerHandshaker.this.connection.getPort());
               this.state = 1;
               // When a CertificateRequest will be needed, fetching the issuer list is queued as a
               // further task that getWrapStatus state 12 waits for.
               if (ServerHandshaker.getClientAuthMode(ServerHandshaker.this) != SSLSocketImpl.CLIENT_AUTH_NONE && ServerHandshaker.this.suiteAlgorithms != CipherSuiteConstants.DH_ANON_KEY_EXCHANGE) {
                  ServerHandshaker.DeferredIssuers issuersTask = ServerHandshaker.this.new DeferredIssuers();
                  ServerHandshaker.this.pendingTasks.put(decodeString(""), issuersTask);
                  if (Debug.isEnabled(decodeString(""))) {
                     Debug.printlnTagged(Debug.debugPropertyName, decodeString(""));
                  }
               }

               if (Debug.isEnabled(decodeString(""))) {
                  Debug.printlnTagged(Debug.debugPropertyName, decodeString("") + ServerHandshaker.this.cipherSuite.toString());
               }
            } catch (IOException e) {
               this.exception = e;
               this.state = 2;
               if (Debug.isEnabled(decodeString(""))) {
                  Debug.printTagged(Debug.debugPropertyName, decodeString(""));
                  e.printStackTrace();
               }
            }
         }

      }

      public ServerHello getServerHelloMessage() {
         return this.serverHello;
      }

      private static String decodeString(String encoded) {
         char[] chars = encoded.toCharArray();
         int length = chars.length;
         int index = 0;

         do {
            int key;
            switch(index % 5) {
            case 0:
               key = 63;
               break;
            case 1:
               key = 123;
               break;
            case 2:
               key = 94;
               break;
            case 3:
               key = 126;
               break;
            default:
               key = 85;
            }

            chars[index] = (char)(chars[index] ^ key);
            ++index;
         } while(index < length);

         return new String(chars);
      }
   }
}
