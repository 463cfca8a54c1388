/*
 * Holds the state that every socket factory, server socket factory and engine made from one
 * SSLContext shares. Each of them is given this object and reads the managers, the random source,
 * the key pair cache and the session caches through it. Until engineInit runs, the managers and
 * the random source are null. getDefaultContext builds one instance lazily with defaults and keeps
 * it.
 */
package com.ibm.jsse2;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

/**
 * <p>The SSLContext spi: the key and trust managers, the random number
 * generator and the session caches that the sockets and engines of one
 * context share.</p>
 */
public class MessageContext extends SSLContextSpi {

    private static MessageContext defaultContext;

    // enabled protocol names of the sockets and engines made here
    String[] protocols = ProtocolList.getDefault().getNames();

    private X509KeyManager keyManager;
    private X509TrustManager trustManager;
    private SecureRandom secureRandom;
    private final KeyPairCache keyPairCache = new KeyPairCache();
    /**
     * Client and server sessions are cached apart, and the two session-context getters return
     * them.
     */
    private final SessionCache clientCache = new SessionCache();
    private final SessionCache serverCache = new SessionCache();

    public MessageContext() {
    }

    /**
     * Returns the context of the default socket factories, made with the
     * default key and trust managers.
     */
    static synchronized MessageContext getDefaultContext() {
        // The method lock keeps two concurrent first calls from building two contexts.
        if (defaultContext == null) {
            MessageContext context = new MessageContext();
            try {
                context.engineInit(null, null, null);
            } catch (KeyManagementException e) {
                // engineInit throws KeyManagementException only when building the default managers
                // fails, and here that becomes an unchecked error.
                throw new IllegalStateException(e);
            }
            // Set only after init succeeds, so a failure leaves the field null and the next call
            // tries again.
            defaultContext = context;
        }
        return defaultContext;
    }

    protected void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom sr)
            throws KeyManagementException {
        try {
            // A null array asks for defaults, from a key store key manager factory given no store
            // and no password.
            if (km == null) {
                KeyStoreKeyManagerFactory factory = new KeyStoreKeyManagerFactory();
                factory.engineInit(null, null);
                km = factory.engineGetKeyManagers();
            }
            if (tm == null) {
                // A null KeyStore makes TrustManagerFactory use the platform default trust store.
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                factory.init((KeyStore) null);
                tm = factory.getTrustManagers();
            }
        } catch (Exception e) {
            throw new KeyManagementException(e);
        }
        // Given or default, both arrays are wrapped. A later engineInit replaces the managers and
        // the random source but keeps the caches.
        keyManager = new KeyManagerDelegate(km);
        trustManager = new TrustManagerWrapper(tm);
        secureRandom = (sr != null) ? sr : new SecureRandom();
    }

    X509KeyManager getKeyManager() {
        return keyManager;
    }

    X509TrustManager getTrustManager() {
        return trustManager;
    }

    SecureRandom getSecureRandom() {
        return secureRandom;
    }

    KeyPairCache getKeyPairCache() {
        return keyPairCache;
    }

    protected SSLSocketFactory engineGetSocketFactory() {
        return new SSLSocketFactoryImpl(this);
    }

    protected SSLServerSocketFactory engineGetServerSocketFactory() {
        return new SSLServerSocketFactoryImpl(this);
    }

    protected SSLEngine engineCreateSSLEngine() {
        return new JsseSslEngine(this);
    }

    protected SSLEngine engineCreateSSLEngine(String host, int port) {
        return new JsseSslEngine(this, host, port);
    }

    protected SSLSessionContext engineGetClientSessionContext() {
        return clientCache;
    }

    protected SSLSessionContext engineGetServerSessionContext() {
        return serverCache;
    }
}
