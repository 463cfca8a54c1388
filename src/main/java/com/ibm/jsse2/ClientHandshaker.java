/*
 * Drives the client half of an SSL/TLS handshake. processMessage parses each incoming server
 * handshake message by type, checks that it arrives in order and hands it to a handler, while
 * createMessage builds the ClientHello that starts a handshake or a renegotiation. The handlers
 * share fields such as the server key, the Diffie-Hellman values, the certificate request and the
 * session, and each later step reads what an earlier step stored. When deferTasks is set, slow
 * work such as trust checks, key generation, client key choice and master secret calculation is
 * queued in pendingTasks as inner task objects, and getWrapStatus and getUnwrapStatus use
 * pendingState to report whether a task, a wrap or an unwrap comes next. When deferTasks is clear,
 * the same work runs inside the handlers, and resuming a cached session skips key exchange and
 * goes straight to the Finished messages.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

import com.ibm.jsse2.HandshakeMessage.CertificateMessage;
import com.ibm.jsse2.HandshakeMessage.CertificateRequest;
import com.ibm.jsse2.HandshakeMessage.CertificateVerify;
import com.ibm.jsse2.HandshakeMessage.ClientHello;
import com.ibm.jsse2.HandshakeMessage.ReceivedRsaServerKeyExchange;
import com.ibm.jsse2.HandshakeMessage.HelloRequest;
import com.ibm.jsse2.HandshakeMessage.FinishedMessage;
import com.ibm.jsse2.HandshakeMessage.ServerHello;
import com.ibm.jsse2.HandshakeMessage.ServerHelloDone;
import com.ibm.jsse2.HandshakeMessage.ServerKeyExchange;

/**
 * Client side of the SSL/TLS handshake.
 */
final class ClientHandshaker extends HandshakeEngine {

	/**
	 * The server's public key.
	 */
	private PublicKey serverPublicKey;

	/**
	 * The server's Diffie-Hellman public key. 
	 */
	private BigInteger serverDhPublic;

	/** 
	 * The client's part of the Diffie-Hellman key pair. 
	 */
	private DhKeyAgreement dhKeyPair;

	/**
	 * Server's certificate request info. 
	 */
	private CertificateRequest certRequest;

	/**
	 * Indicate whether the server key exchange is seen.
	 */
	private boolean serverKeyExchangeSeen;
	
	/**
	 * True when this handshake follows an earlier one on the same connection; it selects the
	 * peer-certificate-digest comparison, the renegotiation_info rules in processServerHello and
	 * the verify-data extension in createMessage.
	 */
	private boolean renegotiating;

	/**
	 * Construct a ClientHandshaker. 
	 */
	ClientHandshaker(ConnectionContext ctx, MessageContext msg,
            ProtocolList suites, boolean renegotiating) {
		super(ctx, msg, suites, true, true);
		this.renegotiating = renegotiating;
	}

	/**
	 * Process a handshake message. 
	 */
	void processMessage(byte type, int length) throws IOException {
        // Messages must arrive in ascending type order: a type below the highest one seen is
        // rejected, except a hello request (type 0) or while the state is 1. For example, after
        // ServerHelloDone the state is 14, so a late Certificate (11) fails here; after a resumed
        // ServerHello the state is 19, so only Finished (20) or a hello request can follow.
        if (handshakeState > type && type != 0
                && handshakeState != 1) {
            throw new SSLProtocolException(decode("") + type);
        }

        switch (type) {
		case 0:
			HelloRequest helloRequest = new HelloRequest(this.inputChannel);
			processHelloRequest(helloRequest);
			break;

		case 2:
			ServerHello serverHello = new ServerHello(this.inputChannel, length);
			processServerHello(serverHello);
			break;

        case 11:
            // An anonymous Diffie-Hellman suite has no server certificate, so receiving a
            // Certificate message under one is answered with fatal alert 10.
            if (suiteAlgorithms == CipherSuiteConstants.DH_ANON_KEY_EXCHANGE) {
                connection.sendFatalAlert((byte) 10, decode(""));
            }
            // Deferred path: the chain is parsed now, but the trust check is left to a
            // CertVerifyTask that the caller runs later, so the chain and the server key are
            // recorded below before that check has run.
            if (deferTasks) {
                CertificateMessage certMsg = new CertificateMessage(
                        inputChannel);
                X509Certificate[] certChain = certMsg.getCertificates();
                if (debug != null && Debug.isEnabled(decode(""))) {
                    certMsg.print(System.out);
                }
                if (certChain.length == 0) {
                    // server must send the cert message
                    connection.sendFatalAlert((byte) 42, decode(""));
                }
                CertVerifyTask futureVerify = new CertVerifyTask(certChain);
                pendingTasks.put(decode(""), futureVerify);
                
                // With verboseOutput set, a digest of the leaf certificate is kept on the
                // connection. A renegotiation must present a leaf with the same digest as the
                // earlier handshake, otherwise fatal alert 40 is sent; a first handshake only
                // records the digest.
                if (verboseOutput) {
                    MessageDigest messageDigest = CryptoProviderFactory
                            .getDefaultMessageDigest();
                    byte[] digest = null;
                    try {
                        digest = messageDigest
                                .digest(certChain[0].getEncoded());
                    } catch (CertificateEncodingException e) {
                        connection.sendFatalAlert((byte) 40, decode(""));
                    }
                    if (renegotiating) {
                        if (connection.getPeerCertificateHash() == null
                                || !MessageDigest.isEqual(connection
                                        .getPeerCertificateHash(), digest)) {
                            connection.sendFatalAlert((byte) 40, decode(""));
                        }
                    } else {
                        connection.setPeerCertificateHash(digest);
                    }
                }
                
                session.setPeerCertificates(certChain);
                // The leaf key checks a later ServerKeyExchange and, for RSA suites, is the key
                // the pre-master secret is sent under unless processRsaKeyExchange replaces it.
                serverPublicKey = certChain[0].getPublicKey();
                if (Debug.isEnabled(decode(""))) {
                    Debug.printlnTagged(Debug.debugPropertyName, decode(""));
                }
            } else {
    			// Inline path: processCertificate runs the trust check at once and stores the
    			// chain in the session, and the leaf key is then read back from there.
    			CertificateMessage certMsg = new CertificateMessage(this.inputChannel);
    			processCertificate(certMsg);
    			serverPublicKey = (session.getPeerCertificates()[0]).getPublicKey();
            }
			break;

		case 12:
            // Recorded so that the trust check for an RSA export suite can tell whether the server
            // sent its own key exchange; processServerHello resets it for each handshake.
            this.serverKeyExchangeSeen = true;
			// RSA suites parse the message with the certificate key, and processRsaKeyExchange
			// then checks it; DHE suites give the parser the certificate key and both hello
			// randoms; anonymous DH parameters are parsed with neither. Any other key exchange
			// gets a protocol exception.
			if ((suiteAlgorithms == CipherSuiteConstants.RSA_KEY_EXCHANGE)
					|| (suiteAlgorithms == CipherSuiteConstants.RSA_EXPORT_KEY_EXCHANGE)) {
				try {
					HandshakeMessage.ReceivedRsaServerKeyExchange kex = new HandshakeMessage.ReceivedRsaServerKeyExchange(
							this.inputChannel, this.serverPublicKey, length);
					this.processRsaKeyExchange(kex);
				} catch (GeneralSecurityException e) {
					this.throwSSLException(decode(""), e);
				}
			} else if (suiteAlgorithms == CipherSuiteConstants.DH_ANON_KEY_EXCHANGE) {
				HandshakeMessage.ServerKeyExchange ske = new HandshakeMessage.ServerKeyExchange(this.inputChannel, cipherSuite.exportable);
				this.processDhParams(ske);
			} else if ((suiteAlgorithms == CipherSuiteConstants.DHE_DSS_KEY_EXCHANGE) || (suiteAlgorithms == CipherSuiteConstants.DHE_RSA_KEY_EXCHANGE)) {
				try {
					HandshakeMessage.ServerKeyExchange ske = new HandshakeMessage.ServerKeyExchange(this.inputChannel, this.serverPublicKey, this.clientRandom.randomBytes,
							this.serverRandom.randomBytes, length, cipherSuite.exportable);
					this.processDhParams(ske);
				} catch (GeneralSecurityException e) {
					this.throwSSLException(decode(""), e);
				}
			} else {
				throw new SSLProtocolException(decode("") + this.suiteAlgorithms);
			}
			break;

		case 13:
			// A certificate request under an anonymous DH suite is treated as a handshake failure.
			if (suiteAlgorithms == CipherSuiteConstants.DH_ANON_KEY_EXCHANGE) {
				throw new SSLHandshakeException(decode(""));
			}
			// Only stored here; processServerHelloDone answers it once the server's flight is
			// complete.
			certRequest = new CertificateRequest(this.inputChannel);
			if (debug != null && Debug.isEnabled(decode(""))) {
				certRequest.print(System.out);
			}
			break;

		case 14:
			HandshakeMessage.ServerHelloDone serverHelloDone = new HandshakeMessage.ServerHelloDone(this.inputChannel);
			// ServerHelloDone ends the server's flight, and its handler produces the client's
			// whole reply.
			this.processServerHelloDone(serverHelloDone);
			break;

		case 20:
			FinishedMessage finished = new FinishedMessage(protocolVersion, this.inputChannel);
			this.processFinished(finished);
			break;

		default:
			throw new SSLProtocolException(decode("") + type);
		}

		// The state only moves forward, so neither a hello request nor the resumption jump to 19
		// is lowered by a smaller type.
		if (handshakeState < type) {
			this.handshakeState = type;
		}
	}

	/**
	 * Process the Hello Request message. 
	 */
	private void processHelloRequest(HelloRequest helloRequest) throws IOException {
		if (debug != null && Debug.isEnabled(decode(""))) {
			helloRequest.print(System.out);
		}
		// A new handshake is started only when the state is below 1; a hello request that arrives
		// while a handshake is in progress is only printed.
		if (this.handshakeState < 1) {
			// Do a re-handshake
			sendHandshake();
		}

	}

	/**
	 * Process the Server Hello message. 
	 */
	private void processServerHello(ServerHello hello) throws IOException {
		// Cleared for every ServerHello so that a value left by an earlier handshake cannot affect
		// the RSA export auth type.
		this.serverKeyExchangeSeen = false;
        if (debug != null && Debug.isEnabled(decode(""))) {
            hello.print(System.out);
        }

        // Anonymous suites are refused outright when the trust manager, taken as a
        // TrustManagerWrapper, delegates to a TrustAllManager.
        if (hello.cipherSuite.keyExchange == CipherSuiteConstants.DH_ANON_KEY_EXCHANGE) {
            X509TrustManager wrapper = context.getTrustManager();
            X509TrustManager tm = ((TrustManagerWrapper) wrapper).delegate;
			if (tm instanceof TrustAllManager) {
				throw new SSLHandshakeException(decode("")+hello.cipherSuite);
			}

            String keyExchangeString = hello.cipherSuite.keyExchange.name;
            
            // The trust manager is still asked about the anonymous suite, with a null chain and
            // the key exchange name as the auth type: either later, through a CertVerifyTask with
            // that auth type preset, or right away.
            if (deferTasks) {
                CertVerifyTask futureVerify = new CertVerifyTask(null);
                futureVerify.setAuthType(keyExchangeString);
                pendingTasks.put(decode(""), futureVerify);
                
                if (Debug.isEnabled(decode(""))) {
                    Debug.printlnTagged(Debug.debugPropertyName, decode(""));
                }
            } else {
    			try {
    			    // an anonymous suite has no certificate chain to pass
    				wrapper.checkServerTrusted(null, 
                            keyExchangeString);
    			} catch (IllegalArgumentException iae) {
    				// Both an IllegalArgumentException, which X509TrustManager permits for a null
    				// chain, and a CertificateException become a handshake failure naming the
    				// delegate class and the suite.
    				throw new SSLHandshakeException(decode("")+tm.getClass().getName()+decode("")+hello.cipherSuite);
    			} catch (java.security.cert.CertificateException ce) {
    				throw new SSLHandshakeException(decode("")+tm.getClass().getName()+decode("")+hello.cipherSuite);
    			} 
            }
            // An anonymous suite has no peer certificate, so a first handshake clears the stored
            // digest, and a renegotiation after one that had a digest gets fatal alert 40.
            if (verboseOutput) {
                if (renegotiating) {
                    if (connection.getPeerCertificateHash() != null) {
                        connection.sendFatalAlert((byte) 40, decode(""));
                    }
                } else {
                    connection.setPeerCertificateHash(null);
                }
            }
        }
        ProtocolVersion protocolVersion = hello.version;
        // The server's version must be allowed by the local security parameters; it then becomes
        // the version for every later message.
        if (!securityParams.supports(protocolVersion)) {
        	throw new SSLHandshakeException(decode("")+protocolVersion);
        }
        setProtocolVersion(protocolVersion);

        // The server random is needed later by the DHE parser, the RSA key exchange check and key
        // derivation.
        this.serverRandom = hello.random;

		// Verifies that the server selected cipher suite matches those it
		// offered on its client hello.
		if (!this.isSuiteAllowed(hello.cipherSuite)) {
			this.connection.sendFatalAlert((byte) 47, decode("") + this.cipherSuite);
		}
		this.setCipherSuite(hello.cipherSuite);

		// Only the null compression method is accepted.
		if (hello.compressionMethod != 0) {
			this.connection.sendFatalAlert((byte) 47, decode("") + hello.compressionMethod);
		}

		// On a first handshake the result of checkSecureRenegotiation is stored on the connection.
		// When the server sent no valid extension, implKind 1 or 3 makes that fatal and other
		// kinds only log it. A renegotiation over a secure connection hands the ServerHello to
		// verifyFinished.
		if (!this.renegotiating) {
			boolean serverRenegotiationInfoParsed = this.checkSecureRenegotiation(hello);
			this.connection.setSecureRenegotiation(serverRenegotiationInfoParsed);
			if (!serverRenegotiationInfoParsed) {
				if (implKind == 1 || implKind == 3) {
					this.connection.sendFatalAlert((byte) 40, decode(""));
				} else {
					if (debug != null && Debug.isEnabled(decode(""))) {
						System.out.println(decode(""));
					}
				}
			}
		} else if (this.connection.isSecureRenegotiation()) {
			this.verifyFinished(hello);
		} else if (this.platformKind == 1) {
			if (hello.extensions.findEntry(TypeCode.RENEGOTIATION_INFO) != null) {
				this.connection.sendFatalAlert((byte) 40, decode(""));
			}
			if (debug != null && Debug.isEnabled(decode(""))) {
				System.out.println(decode(""));
			}
		} else {
			if (debug != null && Debug.isEnabled(decode(""))) {
				System.out.println(decode(""));
			}
            if (this.protocolVersion.code >= ProtocolVersion.TLS1.code) {
                this.connection.sendWarning((byte) 100);
                this.connection.sendFatalAlert((byte) 40, decode(""));
            } else {
                this.connection.sendFatalAlert((byte) 40, decode(""));
            }
		}
		// If a cached session was offered, check whether the server resumes it.
		if (this.session != null) {
			// A matching session ID means the server is resuming. The cached suite and version
			// must equal the ones just negotiated; they are compared with !=, so they must be the
			// same instances.
			if (this.session.getSessionId().equals(hello.sessionId)) {
                CipherSuite cachedSuite = this.session.getSuite();
				if (this.cipherSuite != cachedSuite) {
                    throw new SSLProtocolException(decode(""));
				}
				ProtocolVersion cachedVersion = this.session.getProtocolVersion();
				if (this.protocolVersion != cachedVersion) {
					throw new SSLProtocolException(decode(""));
				}
				// Setting the state to 19 skips certificate and key exchange: processMessage now
				// accepts only the server's Finished (20) or a hello request.
				this.resumingSession = true;
				this.handshakeState = 19;

				// Keys come from the cached master secret, either now or through a
				// DeferredKeyTask; pendingState 19 makes getWrapStatus wait for that task before
				// asking for an unwrap.
				if (this.deferTasks) {
	                DeferredKeyTask futureKeyTask = new DeferredKeyTask(this.session.getMasterSecret());
	                pendingTasks.put(decode(""), futureKeyTask);
	                pendingState = 19; 
	                if (Debug.isEnabled(decode(""))) {
	                	Debug.printlnTagged(Debug.debugPropertyName, decode(""));
	                }
                } else {
                	this.deriveKeyBlock(this.session.getMasterSecret());
                }
                
                if (debug != null && Debug.isEnabled(decode(""))) {
                	System.out.println(decode("")+this.session);
                }
                
                // Resumption returns before the extension check and before any new session is
                // created.
                return;
            } else {
                // The server declined the offered session, so a full handshake follows, and that
                // is allowed only if session creation is enabled.
                this.session = null;

                if (!this.sessionCreationEnabled) {
                	throw new SSLException(decode(""));
                }
            }
		}

		// Only the renegotiation_info extension is accepted.
		for (Entry e : (List<Entry>) hello.extensions.getEntries()) {
			TypeCode code = e.type;
			if (code != TypeCode.RENEGOTIATION_INFO) {
				this.connection.sendFatalAlert((byte) 110, decode("")+code);
			}
		}
        // The new session takes the server's session ID and the connection's host and port, which
        // createMessage later uses to find it in the cache.
        this.session = new SessionImpl(this.protocolVersion, this.cipherSuite, hello.sessionId, this.connection.getHostName(), this.connection.getPort());
        if (debug != null && Debug.isEnabled(decode(""))) {
        	System.out.println(decode("")+this.cipherSuite);
        }

    }

	/**
	 * Process the RSA key exchange message of the server.
	 */
	private void processRsaKeyExchange(ReceivedRsaServerKeyExchange kex) throws IOException, GeneralSecurityException {
		if (debug != null && Debug.isEnabled(decode(""))) {
			kex.print(System.out);
		}
		// kex.verify checks the message against the certificate key and both randoms. After that,
		// the key carried in the message replaces serverPublicKey, so the RSA ClientKeyExchange
		// uses it instead of the certificate key.
		if (!kex.verify(this.serverPublicKey, this.clientRandom, this.serverRandom)) {
            this.connection.sendFatalAlert((byte) 40, decode(""));
		}
		this.serverPublicKey = kex.getPublicKey();
	}

	/**
	 * Builds the client's DH key pair for the server's prime and generator, and the small-key flag
	 * lowers the size given to init from 1024 to 512. DhKeyGenTask repeats this logic for the
	 * deferred path, so the two must be kept in step.
	 */
	private void initDhKeyPair(BigInteger p, BigInteger g, boolean smallKey) {
		this.dhKeyPair = new DhKeyAgreement(p, g);

 		int keySize = 1024; // default key size
		if (smallKey) {
			keySize = 512;
		}
		this.dhKeyPair.init(this.context.getSecureRandom(), keySize);
	}
	
	/**
	 * Process Dh params 
	 */
	private void processDhParams(ServerKeyExchange ske) throws IOException {
		if (debug != null && Debug.isEnabled(decode(""))) {
			ske.print(System.out);
		}
        // Key-pair generation may be deferred, but the server's public value is stored at once on
        // both paths; the pre-master secret is computed only after ServerHelloDone.
        if (deferTasks) {
            DhKeyGenTask futureDh = new DhKeyGenTask(ske.getDhP(), ske.getDhG(), ske.isSmallKey());
            pendingTasks.put(decode(""), futureDh);
            if (Debug.isEnabled(decode(""))) {
            	Debug.printlnTagged(Debug.debugPropertyName, decode(""));
            }
           
        } else {
            this.initDhKeyPair(ske.getDhP(), ske.getDhG(), ske.isSmallKey());
        }
		this.serverDhPublic = ske.getDhPublic();
	}

	/**
	 * Process the Server Hello Done message (prepare CertVerify and Finished messages).
	 */
	private void processServerHelloDone(ServerHelloDone helloDone) throws IOException {
		if (debug != null && Debug.isEnabled(decode(""))) {
			helloDone.print(System.out);
		}

		// Input is reset before the client starts writing its own flight.
		inputChannel.resetInput();

		// Stays null unless a client certificate is chosen; only a non-null key leads to a
		// CertificateVerify.
		PrivateKey clientPrivateKey = null;

		if (certRequest != null) {
			CertificateMessage cert = null;
			X509KeyManager km = context.getKeyManager();
			if (debug != null && Debug.isEnabled(decode(""))) {
				System.out.println(decode("") + km.getClass().getName());
			}
            String alias = null;
            X509Certificate[] chain = null;
            // Each certificate type code in the request is mapped to a key type name. Codes other
            // than 1 to 4 are dropped and duplicates are kept once, so the types {1, 1, 2} give
            // two names in request order.
            ArrayList<String> keyTypeList = new ArrayList<String>(4);
 
            for (int i = 0; i < certRequest.certificateTypes.length; i++) {
    			String keyType;
                switch (certRequest.certificateTypes[i]) {
                case 1:
                    keyType = decode("");
                    break;
                case 2:
                    keyType = decode("");
                    break;
                case 3:
                    keyType = decode("");
                    break;
                case 4:
                    keyType = decode("");
                    break;
                default:
                	keyType = null;
                }
                if (keyType != null && !keyTypeList.contains(keyType)) {
                	keyTypeList.add(keyType);
                }
            }
            int size = keyTypeList.size();
            // With no usable key type, no alias is sought at all, which leads to the
            // no-certificate answer below.
            if (size != 0) {
                String[] keyTypes = new String[size];
                keyTypeList.toArray(keyTypes);
    			// A ClientCertTask picks the alias later; an IOException while creating it is only
    			// logged and leaves no task queued.
    			if (this.deferTasks) { // defer the work to a task
    				ClientCertTask futureCert = null;
					try {
						futureCert = new ClientCertTask(keyTypes, certRequest.getIssuers());
					} catch (IOException ioe) {
						if (Debug.isEnabled(decode(""))) {
							Debug.printTagged(Debug.debugPropertyName, ioe.toString());
							ioe.printStackTrace();
						}
					}
    				if (futureCert != null) {
                        pendingTasks.put(decode(""), futureCert);
                        if (Debug.isEnabled(decode(""))) {
                        	Debug.printlnTagged(Debug.debugPropertyName, decode(""));
                        }
                        
    				}
    			} else {
    				// Inline path: the key manager picks an alias among the key types and the
    				// issuers the server named.
    				alias = km.chooseClientAlias(keyTypes, certRequest.getIssuers(), null);
    			}
            }
            // On the deferred path nothing is written here; getWrapStatus writes the Certificate
            // message once ClientCertTask is done.
            if (!this.deferTasks) {
				// A chosen alias supplies the chain to send and the private key for
				// CertificateVerify, and it marks the session as client-authenticated.
				if (alias != null) {
					chain = km.getCertificateChain(alias);
					cert = new CertificateMessage(chain);
					clientPrivateKey = km.getPrivateKey(alias);
					session.setAuthenticated(true);
				} else {
     				if (this.protocolVersion.code >= ProtocolVersion.TLS1.code) { // respond with empty cert chain
                        cert = new CertificateMessage(new X509Certificate[0]);
                    } else { // SSLv3 bans empty response to client auth request
                        connection.sendWarning((byte) 41);
                    }
				}
				// Only a message that was actually built is written, so the SSLv3 warning case
				// sends no Certificate message. When an empty chain is sent, the local
				// certificates are set to null.
				if (cert != null) {
                    session.setLocalCertificates(chain);
					if (debug != null && Debug.isEnabled(decode(""))) {
						cert.print(System.out);
					}
					cert.write(outputChannel);
				}
            }
		}

		// The deferred path stops here. A KeyCalcTask and pendingState 14 hand the key exchange,
		// CertificateVerify and Finished over to getWrapStatus.
		if (this.deferTasks) { // defer the work to a task
            KeyCalcTask futureKeyCalc = new KeyCalcTask();
            pendingTasks.put(decode(""), futureKeyCalc);
            pendingState = 14; // key exchange
            if (Debug.isEnabled(decode(""))) {
            	Debug.printlnTagged(Debug.debugPropertyName, decode(""));
            }
            return;
		}

        HandshakeMessage msg;
		// The RSA message is built from the negotiated and maximum versions, a secure random and
		// serverPublicKey; ephemeral DH sends the client's public value; static DH sends a message
		// with no arguments.
		if (suiteAlgorithms == CipherSuiteConstants.RSA_KEY_EXCHANGE || suiteAlgorithms == CipherSuiteConstants.RSA_EXPORT_KEY_EXCHANGE)
		{
			// Create the ClientKeyExchange for RSA and ERSA
			msg = new RsaClientKeyExchange(this.protocolVersion,
                    this.securityParams.maxVersion, this.context
                            .getSecureRandom(), this.serverPublicKey);
		}
		else if (suiteAlgorithms == CipherSuiteConstants.DH_RSA_KEY_EXCHANGE || suiteAlgorithms == CipherSuiteConstants.DH_DSS_KEY_EXCHANGE) 
		{
			// Create the ClientKeyExchange for static Deffie-Hellman
			msg = new ClientDhKeyExchange();
		}
		else if (suiteAlgorithms == CipherSuiteConstants.DHE_RSA_KEY_EXCHANGE || suiteAlgorithms == CipherSuiteConstants.DHE_DSS_KEY_EXCHANGE || suiteAlgorithms == CipherSuiteConstants.DH_ANON_KEY_EXCHANGE)
		{
			// Create the ClientKeyExchange for ephemeral Deffie-Hellman
			msg = new ClientDhKeyExchange(this.dhKeyPair.getPublicValue());
		} 
		else
		{          
			throw new RuntimeException(decode("")+this.suiteAlgorithms);
		}
		
	    if (debug != null && Debug.isEnabled(decode(""))) {
	    	msg.print(System.out);
	    }
		// The key exchange is written and flushed before the pre-master secret is turned into the
		// master secret.
		msg.write(this.outputChannel);
		
		outputChannel.flushRecord();
		outputChannel.flush();

		// RSA takes the secret held by the key exchange message, while every DH variant computes
		// it from the client key pair and the server's public value.
		byte[] preMasterSecret;
		if (suiteAlgorithms == CipherSuiteConstants.RSA_KEY_EXCHANGE || suiteAlgorithms == CipherSuiteConstants.RSA_EXPORT_KEY_EXCHANGE) {
            preMasterSecret = ((RsaClientKeyExchange) msg).preMasterSecret;
        } else {
        	preMasterSecret = this.dhKeyPair.computeSecret(this.serverDhPublic);
        }
        // setMasterSecret must run before CertificateVerify and Finished, because both read the
        // session's master secret; only then is the local pre-master copy zeroed.
        setMasterSecret(preMasterSecret);
        Arrays.fill(preMasterSecret, (byte) 0); // erase temporary variable

		// send CertificateVerify
        if (clientPrivateKey != null) {
            CertificateVerify certVerify = null;
            try {
                certVerify = new CertificateVerify(this.protocolVersion, 
                        this.handshakeHash, clientPrivateKey, this.session.getMasterSecret(),
                        this.context.getSecureRandom());
            } catch (GeneralSecurityException e) {
                connection.fatalError((byte) 40, decode(""), e);
            }

            if (debug != null && Debug.isEnabled(decode(""))) {
                certVerify.print(System.out);
            }
            certVerify.write(this.outputChannel);
            outputChannel.flushRecord();
        }

        // The client Finished closes the client's flight of a full handshake.
        this.sendClientFinished();
	}

	/**
	 * Process the Finished message (prepare client Finished message and check the cache).
	 */
	private void processFinished(FinishedMessage finished) throws IOException {
		if (debug != null && Debug.isEnabled(decode(""))) {
			finished.print(System.out);
		}
        // The server Finished is checked with sender code 2 over the handshake hash and the master
        // secret, while sendClientFinished uses code 1. The server verify data is stored on the
        // connection before the result is acted on.
        boolean verified = finished.verify(this.protocolVersion, this.handshakeHash, 2,
                this.session.getMasterSecret());
        connection.setServerVerifyData(finished.getVerifyData());
		if (!verified) {
			this.connection.sendFatalAlert((byte) 47, decode(""));
		}
		// On resumption the server sends Finished first, so the client's Finished is sent only
		// after the server's has been checked, and pendingState 20 then reports the handshake as
		// done.
		if (this.resumingSession) {
            this.inputChannel.resetInput();
            this.sendClientFinished();
            this.pendingState = 20;
        }
        this.session.setLastAccessed(System.currentTimeMillis());
        // Only a newly negotiated, valid session is added to the client cache. A resumed one came
        // from that cache in createMessage, and an invalid new one is only logged.
        if (!this.resumingSession && this.session.isValid()) {
            if (debug != null && Debug.isEnabled(decode(""))) {
				System.out.println(decode(""));
			}
            SessionCache sessionCache = (SessionCache) context.engineGetClientSessionContext();
            sessionCache.putSession(this.session);
        } else if (!this.resumingSession) {
            if (debug != null && Debug.isEnabled(decode(""))) {
                System.out.println(decode("") + this.session);
            }
        }
	}
	
	/**
	 * Builds the client Finished with sender code 1 and keeps its verify data on the connection,
	 * where createMessage reads it for a later renegotiation. It then sends the message and sets
	 * the state to 19, so only the server Finished or a hello request is accepted next.
	 */
	private void sendClientFinished() throws IOException {	
        FinishedMessage finished = new FinishedMessage(this.protocolVersion, this.handshakeHash, 1, this.session.getMasterSecret());
		connection.setClientVerifyData(finished.getVerifyData());
        this.sendFinished(finished);
		this.handshakeState = 19;
	}
	
	/**
	 * Create client hello message. 
	 */
	HandshakeMessage createMessage() throws SSLException {
		// The fresh client random is kept for the key exchange checks and key derivation.
		ClientHello clientHello = new ClientHello(this.context.getSecureRandom(), this.protocolVersion);
		this.clientRandom = clientHello.random;
        SessionCache sessionCache = (SessionCache)context.engineGetClientSessionContext();
		// A cached session for the same host and port is offered only if its suite is still
		// allowed and the current version is supported. The version checked and put into the hello
		// is the handshaker's current protocolVersion.
		this.session = sessionCache.findSessionByHost(this.connection.getHostName(), this.connection.getPort());
		
		if (debug != null && Debug.isEnabled(decode(""))) {
			if (this.session != null) {
			    System.out.println(decode("") + this.session + (this.session.isValid() ? "" : decode("")));
			} else {
			    System.out.println(decode(""));
			}
		}

		// if you have a matching cached session...
		if (this.session != null) {
			CipherSuite cipherSuite = this.session.getSuite();
            ProtocolVersion protocolVersion = this.protocolVersion;

            if (!this.isSuiteAllowed(cipherSuite)) {
                if (debug != null && Debug.isEnabled(decode(""))) {
                    System.out.println(decode(""));
                }
                this.session = null;
            }
			
			if (this.session != null && !this.securityParams.supports(protocolVersion))
			{
                if (debug != null && Debug.isEnabled(decode(""))) {
                    System.out.println(decode(""));
    				}
    			this.session = null;
			}
			
			if (this.session != null) {
				if (debug != null && (Debug.isEnabled(decode("")) || Debug.isEnabled(decode("")))) {
					System.out.println(decode("") + this.session);
				}
				clientHello.sessionId = this.session.getSessionId();
				clientHello.version = protocolVersion;
                setProtocolVersion(protocolVersion);
			}
			
            // Without session creation, the hello offers only the cached session's suite and
            // returns early; with no usable cached session it fails instead.
            if (!sessionCreationEnabled) {
            	if (this.session == null) {
                    throw new SSLException(decode(""));
                }
            	clientHello.cipherSuites = new CipherSuiteList(cipherSuite);
                // A renegotiation carries the previous client verify data in the extension,
                // whatever suites are offered.
                if (this.renegotiating) {
                    clientHello.extensions.add(new RawEntry(this.connection.getClientVerifyData()));
                } else {
	    			// signal secure renegotiation support unless the SCSV is offered
	    			if (!clientHello.cipherSuites.contains(CipherSuite.RENEGOTIATION_SCSV)) {
	    				clientHello.extensions.add(RawEntry.EMPTY);
	    			}
                }
                return clientHello;
            }
		}

		// no resumable session in the cache
		if (this.session == null) {
            if (sessionCreationEnabled) {
                // A new handshake offers the session ID of NULL_SESSION, and processServerHello
                // then creates the session from the server's reply.
                clientHello.sessionId = SessionImpl.NULL_SESSION.getSessionId();
            } else {
                throw new SSLException(decode(""));
            }
        }

		// A full handshake offers the whole suite filter rather than one cached suite.
		clientHello.cipherSuites = this.suiteFilter;

        if (this.renegotiating) {
            clientHello.extensions.add(new RawEntry(this.connection.getClientVerifyData()));
        } else {
			// signal secure renegotiation support unless the SCSV is offered
			if (!clientHello.cipherSuites.contains(CipherSuite.RENEGOTIATION_SCSV)) {
				clientHello.extensions.add(RawEntry.EMPTY);
			}
        }
		
		return clientHello;
	}

	/**
	 * Always throws: the alert type is turned into its name for both the debug line and the
	 * exception message.
	 */
	void handleRecordError(byte type) throws SSLProtocolException {
		String error = SSLSocketImpl.alertName(type);
        if (debug != null && Debug.isEnabled(decode(""))) {
            System.out.println(decode("") + error);
        }
		throw new SSLProtocolException(decode("") + error);
	}

	/**
	 * The server sent its certificate chain; check that it is trusted and
	 * record it in the session.
	 */
	private void processCertificate(CertificateMessage certMsg) throws IOException {
		X509Certificate[] certChain;

		if (debug != null && Debug.isEnabled(decode(""))) {
			certMsg.print(System.out);
		}

		certChain = certMsg.getCertificates();
		if (certChain.length == 0) {
			// server must send the cert message
			connection.sendFatalAlert((byte) 42, decode(""));
		}

		// On this inline path the trust manager is consulted before the chain is stored in the
		// session.
		X509TrustManager tm = context.getTrustManager();
        
		try {
            String keyExchangeString;
            // An RSA export suite with no ServerKeyExchange seen so far is checked as plain RSA;
            // every other suite uses its own key exchange name as the auth type.
            if (suiteAlgorithms == CipherSuiteConstants.RSA_EXPORT_KEY_EXCHANGE 
                    && !this.serverKeyExchangeSeen) {
                keyExchangeString = CipherSuiteConstants.RSA_KEY_EXCHANGE.name;
            } else {
                keyExchangeString = suiteAlgorithms.name;
            }
            tm.checkServerTrusted(certChain, keyExchangeString);
		} catch (java.security.cert.CertificateException ce) {
            // The exception message is searched for substrings to choose alert 45 or 44; a null
            // message or any other failure reaches alert 46.
            String errorMesg = ce.getMessage();
            if (errorMesg != null) {
                if ((errorMesg.indexOf(decode("")) != -1)
                        || (errorMesg.indexOf(decode("")) != -1))
                    connection.sendFatalAlert((byte) 45, ce);
                if (errorMesg.indexOf(decode("")) != -1)
                    connection.sendFatalAlert((byte) 44, ce);
            }
			connection.sendFatalAlert((byte) 46, ce);
		}
        // The same leaf-certificate digest rule as on the deferred path in processMessage: a
        // renegotiation must match the stored digest, and a first handshake records it.
        if (verboseOutput) {
            MessageDigest messageDigest = CryptoProviderFactory
                    .getDefaultMessageDigest();
            byte[] digest = null;
            try {
                digest = messageDigest.digest(certChain[0].getEncoded());
            } catch (CertificateEncodingException e) {
                connection.sendFatalAlert((byte) 40, decode(""));
            }
            if (renegotiating) {
                if (connection.getPeerCertificateHash() == null
                        || !MessageDigest.isEqual(connection.getPeerCertificateHash(),
                                digest)) {
                    connection.sendFatalAlert((byte) 40, decode(""));
                }
            } else {
                connection.setPeerCertificateHash(digest);
            }
        }
		
		// The chain is stored after the trust check and the digest comparison.
		session.setPeerCertificates(certChain);
	}

    /**
     * Gives true only for a renegotiation_info extension with empty data. Non-empty data is
     * answered with fatal alert 40, and an absent extension gives false.
     */
    private boolean checkSecureRenegotiation(ServerHello hello) throws IOException {
        boolean result = false;
        RawEntry existingExtension = (RawEntry) hello.extensions.findEntry(TypeCode.RENEGOTIATION_INFO);
        if (existingExtension != null) {
            if (existingExtension.length == 0) { // The extension data is empty.
                result = true;
            } else {
                if (debug != null && Debug.isEnabled(decode(""))) {
                    System.out.println(decode(""));
                }
                connection.sendFatalAlert((byte) 40, decode(""));
            }
        }
        return result;
    }
    
    /**
     * Moves the deferred handshake one step per call, based on pendingState. Each step either
     * reports HS_NEED_TASK while a needed task is unfinished, or writes the next client messages,
     * advances pendingState and reports HS_NEED_WRAP. The order is 14 (Certificate and
     * ClientKeyExchange), 16 (CertificateVerify), 15 (Finished), then 20 (done); a resumption
     * waits at 19.
     */
    ProtoSSLEngineResult.Status getWrapStatus() throws IOException {
    	ProtoSSLEngineResult.Status status;
    	switch (pendingState) {
    	case 14: // client certificate, and client key exchange
            // All four pending-task checks must pass. The && chain stops at the first one that
            // fails, and the caller is told to run tasks.
            if (checkPendingTask(decode(""))
                && checkPendingTask(decode(""))
                && checkPendingTask(decode(""))
                && checkPendingTask(decode("")))
            {
                CertificateMessage cert = null;
                // A null chain from ClientCertTask means no alias was chosen; then an empty chain
                // is sent on TLS 1.0 and later, or only warning 41 on SSLv3.
                if (this.certRequest != null) {
                    X509Certificate[] chain = ((ClientCertTask) pendingTasks.get(decode(""))).getClientChain();
                    if (chain != null) {
                        cert = new CertificateMessage(chain);
                        session.setLocalCertificates(chain);
                    } else {
                         if (this.protocolVersion.code >= ProtocolVersion.TLS1.code) { // respond with empty cert chain
                            cert = new CertificateMessage(new X509Certificate[0]);
                        } else { // SSLv3 bans empty response to client auth request
                            connection.sendWarning((byte) 41);
                        }
                    }
                }
                
                HandshakeMessage msg;
                // For RSA the message was built when KeyCalcTask was created, so it carries the
                // same pre-master secret that the task's run turned into the master secret.
                if (suiteAlgorithms == CipherSuiteConstants.RSA_KEY_EXCHANGE || suiteAlgorithms == CipherSuiteConstants.RSA_EXPORT_KEY_EXCHANGE) {
                	KeyCalcTask futureKeyCalc = (KeyCalcTask) pendingTasks.get(decode(""));
                    msg = futureKeyCalc.getKeyExchange();
                }
				else if (suiteAlgorithms == CipherSuiteConstants.DH_RSA_KEY_EXCHANGE || suiteAlgorithms == CipherSuiteConstants.DH_DSS_KEY_EXCHANGE) {
					// Create the ClientKeyExchange for static Deffie-Hellman
					msg = new ClientDhKeyExchange();
				}
				else if (suiteAlgorithms == CipherSuiteConstants.DHE_RSA_KEY_EXCHANGE || suiteAlgorithms == CipherSuiteConstants.DHE_DSS_KEY_EXCHANGE || suiteAlgorithms == CipherSuiteConstants.DH_ANON_KEY_EXCHANGE) {
					// Create the ClientKeyExchange for ephemeral Deffie-Hellman
					DhKeyGenTask futureDh = (DhKeyGenTask) pendingTasks.get(decode(""));
					// The ephemeral DH message reads the key pair that DhKeyGenTask stored in
					// dhKeyPair.
					msg = new ClientDhKeyExchange(this.dhKeyPair.getPublicValue());
				} else {
					throw new RuntimeException(decode("") + this.suiteAlgorithms);
				}
                
                // Certificate goes out before ClientKeyExchange, as on the inline path.
                if (cert != null) {
                    if (Debug.isEnabled(decode(""))) {
						Debug.printTagged(Debug.debugPropertyName, decode(""));
						cert.print(System.out);
					}
                    cert.write(this.outputChannel);
                }
                
                if (Debug.isEnabled(decode(""))) {
					Debug.printTagged(Debug.debugPropertyName, decode(""));
					msg.print(System.out);
				}
                msg.write(this.outputChannel);
                
                this.outputChannel.flushRecord();
                this.outputChannel.flush();
                
                pendingState = 16;
                status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
            } else {
                status = ProtoSSLEngineResult.Status.HS_NEED_TASK;
            }
    		break;
    	// CertificateVerify is sent only when a ClientCertTask exists and found a private key.
    	// Otherwise the state becomes 15 and control falls through into the Finished step in the
    	// same call.
    	case 16: // certificate verify
            ClientCertTask futureCert = (ClientCertTask) pendingTasks.get(decode(""));
            if (futureCert != null) {
                PrivateKey clientPrivateKey = futureCert.getClientKey();
                if (clientPrivateKey != null) {
                    CertificateVerify certVerify = null;
                    try {
                        certVerify = new CertificateVerify(
                                this.protocolVersion, this.handshakeHash,
                                clientPrivateKey, this.session.getMasterSecret(),
                                this.context.getSecureRandom());
                    } catch (GeneralSecurityException e) {
                        if (Debug.isEnabled(decode(""))) {
							Debug.printTagged(Debug.debugPropertyName, e.toString());
							e.printStackTrace();
						}
                        connection.fatalError((byte) 40, decode(""), e);
                    }
                    if (Debug.isEnabled(decode(""))) {
						Debug.printTagged(Debug.debugPropertyName, decode(""));
						certVerify.print(System.out);
					}
                    certVerify.write(this.outputChannel);
                    this.outputChannel.flushRecord();
                    this.outputChannel.flush();
                    pendingState = 15;
                    status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                    break;
                }
            }
            pendingState = 15;
		// The client Finished waits on KeyCalcTask. State 0 still needs the task; 1 means the
		// master secret is ready, so Finished is sent and pendingState becomes 20; 2 raises an
		// SSLException; any other state waits on a pending DeferredKeyTask or asks for an unwrap.
		case 15: // client finished
            KeyCalcTask futureKeyCalc = (KeyCalcTask) pendingTasks.get(decode(""));
            switch (futureKeyCalc.getState()) {
            case 0:
                status = ProtoSSLEngineResult.Status.HS_NEED_TASK;
                break;
            case 1: // client finished;
            	this.sendClientFinished();
	            pendingState = 20;
                status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
	            break;
            case 2:
                throw new SSLException(decode(""));
            default:
                DeferredTask pendingKeyTask = (DeferredTask) pendingTasks.get(decode(""));
                if (pendingKeyTask != null && pendingKeyTask.getState() == 0) {
                    status = ProtoSSLEngineResult.Status.HS_NEED_TASK;
                } else {
                    status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
                }
                break;
            }
    		break;
    	// Resumption: the DeferredKeyTask for the cached master secret must finish before the
    	// server's Finished is read.
    	case 19:
            DeferredTask dt = (DeferredTask) pendingTasks.get(decode(""));
            if (dt != null && dt.getState() == 0) {
                status = ProtoSSLEngineResult.Status.HS_NEED_TASK;
            } else {
                status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
            }
    		break;
    	case 20:
    		status = ProtoSSLEngineResult.Status.OK;
    		break;
		default:
			status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
    	}
    	return status;
    }

    /**
     * Decides what follows an unwrap. A partial record is completed first, then any pending task
     * is run, and only then does pendingState decide: states 14, 15, 16 and -1 have client
     * messages to write, 20 means finished, and the rest read more input.
     */
    ProtoSSLEngineResult.Status getUnwrapStatus() {
        ProtoSSLEngineResult.Status status;
        if (hasPartialRecord()) {
            status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
        } else if (nextPendingTask() != null) {
            status = ProtoSSLEngineResult.Status.HS_NEED_TASK;
        } else {
            switch (pendingState) {
            case 14: // client certificate, and client key
            case 15: // client finished
            case 16: // certificate verify
                status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                break;
            case -1:
                status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                break;
            case 19: // key
                status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
                break;
            case 20: // server finshed
                status = ProtoSSLEngineResult.Status.HS_FINISHED;
                break;
            default:
                status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
                break;
            }
        }
        if (Debug.isEnabled(decode(""))) {
			Debug.printlnTagged(Debug.debugPropertyName, decode("") + status + decode("") + messageTypeName(pendingState));
		}
        return status;
    }

    /**
     * Decodes an obfuscated string by XOR with a repeating five-value mask.
     */
    private static String decode(String text) {
        char[] chars = text.toCharArray();
        int index = 0;
        do {
            int mask;
            // The mask depends on the index mod 5; for example, index 7 leaves remainder 2 and
            // uses the third mask, and every fifth character reuses the same mask.
            switch (index % 5) {
            case 0:
                mask = 64;
                break;
            case 1:
                mask = 76;
                break;
            case 2:
                mask = 85;
                break;
            case 3:
                mask = 35;
                break;
            default:
                mask = 80;
                break;
            }
            chars[index] = (char) (chars[index] ^ mask);
            index++;
        } while (index < chars.length);
        return new String(chars);
    }

    /**
     * Computes the master secret from the pre-master secret.
     */
    class KeyCalcTask extends DeferredTask implements Runnable {
    	static final String TAG_KEYCALC = "";
    	HandshakeMessage keyExchange;
    	
    	/**
    	 * Created in processServerHelloDone on the calling thread. For RSA suites it builds the
    	 * key exchange message at once from serverPublicKey; for other suites keyExchange stays
    	 * null.
    	 */
    	KeyCalcTask() throws IOException {
    		if (suiteAlgorithms == CipherSuiteConstants.RSA_KEY_EXCHANGE || suiteAlgorithms == CipherSuiteConstants.RSA_EXPORT_KEY_EXCHANGE) {
                     keyExchange = new RsaClientKeyExchange(protocolVersion, 
                             securityParams.maxVersion, 
                             context.getSecureRandom(), serverPublicKey);
    		}
    	}
    	
    	HandshakeMessage getKeyExchange() {
    		return this.keyExchange;
    	}

    	/**
    	 * The synchronized state check makes a second run do nothing. A null keyExchange selects
    	 * the DH path, which needs dhKeyPair from DhKeyGenTask and serverDhPublic from
    	 * processDhParams to be set first.
    	 */
    	public synchronized void run() {
    		if (this.state == 0) {
    			byte[] preMasterSecret;
    			if (keyExchange != null) {
    				preMasterSecret = ((RsaClientKeyExchange) this.keyExchange).preMasterSecret;
    			} else {
    				preMasterSecret = dhKeyPair.computeSecret(serverDhPublic);
    			}
    			setMasterSecret(preMasterSecret);
    			Arrays.fill(preMasterSecret, (byte) 0); // erase temporary variable
        		
    			// State 1 is what getWrapStatus waits for before it sends the client Finished.
    			this.state = 1;
    			if (Debug.isEnabled(decodeKeyCalc(""))) {
    				Debug.printlnTagged(Debug.debugPropertyName, decodeKeyCalc(""));
    			}
    		}
    	}

    	/**
    	 * Same scheme as decode, with its own five masks.
    	 */
    	private static String decodeKeyCalc(String text) {
    		char[] chars = text.toCharArray();
    		int index = 0;
    		do {
    			int mask;
    			switch (index % 5) {
    			case 0:
    				mask = 24;
    				break;
    			case 1:
    				mask = 96;
    				break;
    			case 2:
    				mask = 106;
    				break;
    			case 3:
    				mask = 102;
    				break;
    			default:
    				mask = 118;
    				break;
    			}
    			chars[index] = (char) (chars[index] ^ mask);
    			index++;
    		} while (index < chars.length);
    		return new String(chars);
    	}
	}

	/**
	 * Deferred form of initDhKeyPair. It generates the client key pair from the server's prime and
	 * generator, at 512 or 1024 like the inline path, and stores it in the outer dhKeyPair field
	 * that ClientKeyExchange and KeyCalcTask read.
	 */
	class DhKeyGenTask extends DeferredTask implements Runnable {
		static final String TAG_DH = "";
    	BigInteger dhP, dhG;
    	boolean useSmallKey;
    	
    	DhKeyGenTask(BigInteger dhP, BigInteger dhG, boolean useSmallKey) {
    		this.dhP = dhP;
    		this.dhG = dhG;
    		this.useSmallKey = useSmallKey;
    	}
    	
    	/**
    	 * Works at most once; a later call sees state 1 and returns.
    	 */
    	public synchronized void run() {
    		if (this.state == 0) {
    			dhKeyPair = new DhKeyAgreement(dhP, dhG);

    			int keySize = 1024; // default key size
    			if (useSmallKey) {
    				keySize = 512;
    			}
    			dhKeyPair.init(context.getSecureRandom(), keySize);    		
    			
	    		this.state = 1;
	    		if (Debug.isEnabled(decodeDh(""))) {
	    			Debug.printlnTagged(Debug.debugPropertyName, decodeDh(""));
	    		}
    		}
    	}

    	private static String decodeDh(String text) {
    		char[] chars = text.toCharArray();
    		int index = 0;
    		do {
    			int mask;
    			switch (index % 5) {
    			case 0:
    				mask = 35;
    				break;
    			case 1:
    				mask = 115;
    				break;
    			case 2:
    				mask = 98;
    				break;
    			case 3:
    				mask = 103;
    				break;
    			default:
    				mask = 33;
    				break;
    			}
    			chars[index] = (char) (chars[index] ^ mask);
    			index++;
    		} while (index < chars.length);
    		return new String(chars);
    	}
	}
    
	/**
	 * Deferred client-certificate choice. It asks the key manager for an alias among the requested
	 * key types and issuers, and keeps the chain and private key for getWrapStatus.
	 */
	class ClientCertTask extends DeferredTask implements Runnable {
		private X509Certificate[] clientChain;
		private PrivateKey clientKey;
        private String[] keyTypes;
        private X500Principal[] issuers;
		static final String TAG_CERT = "";
		
        ClientCertTask(String[] keyTypes, X500Principal[] issuers) {
            this.keyTypes = keyTypes;
            this.issuers = issuers;
        }
        
        public synchronized void run() {
            if (this.state == 0) {
    			X509KeyManager km = context.getKeyManager();
    			String alias = km.chooseClientAlias(keyTypes, issuers, null);
                // With no alias, the chain and key stay null. The task still ends in state 1, and
                // getWrapStatus reads the null chain as the signal to send no certificate.
                if (alias != null) {
        			clientChain = km.getCertificateChain(alias);
    				clientKey = km.getPrivateKey(alias);
        			// As on the inline path, the session is marked authenticated before the chain
        			// has been sent.
        			session.setAuthenticated(true);
        			if (Debug.isEnabled(decodeCert(""))) {
                        Debug.printlnTagged(Debug.debugPropertyName, decodeCert("") + alias);
						for (int i=0; i<clientChain.length; i++) {
							Debug.printlnTagged(Debug.debugPropertyName, clientChain[i].toString());
						}
        			}
                }
	    		this.state = 1;
            }//if state
        }// run

		public PrivateKey getClientKey() {
			return this.clientKey;
		}

		public X509Certificate[] getClientChain() {
			return this.clientChain;
		}

		private static String decodeCert(String text) {
			char[] chars = text.toCharArray();
			int index = 0;
			do {
				int mask;
				switch (index % 5) {
				case 0:
					mask = 78;
					break;
				case 1:
					mask = 38;
					break;
				case 2:
					mask = 34;
					break;
				case 3:
					mask = 36;
					break;
				default:
					mask = 104;
					break;
				}
				chars[index] = (char) (chars[index] ^ mask);
				index++;
			} while (index < chars.length);
			return new String(chars);
		}
	}
	
	/**
	 * Deferred server trust check over the chain from a Certificate message, or over a null chain
	 * with a preset auth type for anonymous suites.
	 */
	class CertVerifyTask extends DeferredTask implements Runnable {
		private X509Certificate[] serverCertChain;
        private String authType;
        static final String TAG_VERIFY = "";
        static final String TAG_VERIFY_ALT = "";

        CertVerifyTask(X509Certificate[] certChain) {
            this.serverCertChain = certChain;
        }

        /**
         * Set the authentication type, used if the cert chain is null.
         * 
         * @param authType
         */
        void setAuthType(String authType) {
            this.authType = authType;
        }
        
        public synchronized void run() {
            if (this.state == 0) {
    			X509TrustManager tm = context.getTrustManager();
                
                // The auth type is worked out when the task runs, so serverKeyExchangeSeen is read
                // at that moment rather than when the Certificate arrived.
                if (this.authType == null) {
                    // Compute authType.
                    String keyExchangeString;
					if (suiteAlgorithms == CipherSuiteConstants.RSA_EXPORT_KEY_EXCHANGE && !serverKeyExchangeSeen) {
                        keyExchangeString = CipherSuiteConstants.RSA_KEY_EXCHANGE.name;
                    } else {
                        keyExchangeString = suiteAlgorithms.name;
                    }
                    this.authType = keyExchangeString;
                }

				try {
					tm.checkServerTrusted(serverCertChain, authType);
				} catch (CertificateException ce) {
					if (Debug.isEnabled(decodeVerify(""))) {
						Debug.printTagged(Debug.debugPropertyName, decodeVerify("") + ce.toString());
						ce.printStackTrace();
					}
					// run cannot throw checked exceptions, so a failure while sending the alert is
					// only logged. The trust failure itself is kept as an IOException with the
					// CertificateException as its cause, and state 2 marks the task as failed.
					try {
                        String errorMesg = ce.getMessage();
                        if (errorMesg != null) {
                            if ((errorMesg.indexOf(decodeVerify("")) != -1)
                                    || (errorMesg.indexOf(decodeVerify("")) != -1)) {
                                connection.sendFatalAlert((byte) 45, ce);
                            }
                            if (errorMesg.indexOf(decodeVerify("")) != -1) {
                                connection.sendFatalAlert((byte) 44, ce);
                            }
                        }
           
						connection.sendFatalAlert((byte) 46, ce);
					} catch (IOException ioe) {
						if (Debug.isEnabled(decodeVerify(""))) {
							Debug.printTagged(Debug.debugPropertyName, decodeVerify("") + ioe.toString());
							ioe.printStackTrace();
						}
					}
					this.exception = (IOException) new IOException(ce.getMessage()).initCause(ce);
					this.state = 2;
					return;
				}
				// State 1 marks a passed check, and the synchronized state test keeps a second run
				// from repeating it.
				this.state = 1;
				if (Debug.isEnabled(decodeVerify(""))) {
					Debug.printlnTagged(Debug.debugPropertyName, decodeVerify(""));
				}
            }//if state
        }// run

        private static String decodeVerify(String text) {
            char[] chars = text.toCharArray();
            int index = 0;
            do {
                int mask;
                switch (index % 5) {
                case 0:
                    mask = 3;
                    break;
                case 1:
                    mask = 24;
                    break;
                case 2:
                    mask = 65;
                    break;
                case 3:
                    mask = 57;
                    break;
                default:
                    mask = 78;
                    break;
                }
                chars[index] = (char) (chars[index] ^ mask);
                index++;
            } while (index < chars.length);
            return new String(chars);
        }
	}

	
}// ClientHandshaker
