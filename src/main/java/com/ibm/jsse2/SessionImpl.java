/*
 * Holds what a handshake negotiated and what the socket layer needs in order to resume a session:
 * id, protocol version, cipher suite, master secret and certificates. The two public-facing
 * constructors differ only in where the id comes from: the client copies the server's id, and the
 * server draws a new one from a SecureRandom. A session is linked to at most one SessionCache
 * through setSessionCache, and invalidate() breaks that link and removes the session from the
 * cache. Application values are kept in a Hashtable, and objects that implement
 * SSLSessionBindingListener are told when they are bound and unbound.
 */
package com.ibm.jsse2;

import java.security.Principal;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Hashtable;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionBindingEvent;
import javax.net.ssl.SSLSessionBindingListener;
import javax.net.ssl.SSLSessionContext;

/**
 * A negotiated session: its id, protocol version, cipher suite, master
 * secret and certificates, which later connections to the same peer may
 * resume.
 */
final class SessionImpl implements SSLSession {

    /*
     * The session of a connection before its first handshake.
     */
    static final SessionImpl NULL_SESSION = new SessionImpl();

    private final ProtocolVersion protocolVersion;
    private final CipherSuite cipherSuite;
    private final SessionId sessionId;
    private final String host;
    private final int port;
    /**
     * Both times start at construction, so a session that has never been touched reports equal
     * creation and last-access times.
     */
    private final long creationTime = System.currentTimeMillis();
    private long lastAccessedTime = creationTime;
    private byte[] masterSecret;
    private X509Certificate[] peerCerts;
    private X509Certificate[] localCerts;
    private boolean authenticated;
    private boolean invalidated;
    private SessionCache cache;
    /**
     * Hashtable rejects null keys and values, so putValue with a null name or value throws
     * NullPointerException.
     */
    private final Hashtable values = new Hashtable();

    /**
     * NULL_SESSION has an unknown protocol, the null cipher suite, an empty id and port -1, and
     * starts invalidated so isValid() is false.
     */
    private SessionImpl() {
        this(ProtocolVersion.UNKNOWN, CipherSuite.NULL_WITH_NULL_NULL, new SessionId(new byte[0]), null, -1);
        invalidated = true;
    }

    /**
     * A client session, with the id the server gave.
     */
    SessionImpl(ProtocolVersion protocolVersion, CipherSuite cipherSuite, SessionId sessionId,
            String host, int port) {
        this.protocolVersion = protocolVersion;
        this.cipherSuite = cipherSuite;
        this.sessionId = sessionId;
        this.host = host;
        this.port = port;
    }

    /**
     * A server session, with a new id.
     */
    SessionImpl(ProtocolVersion protocolVersion, CipherSuite cipherSuite, SecureRandom rng,
            String host, int port) {
        // The server side always generates a new id here; the boolean passed to SessionId selects
        // that path.
        this(protocolVersion, cipherSuite, new SessionId(true, rng), host, port);
    }

    SessionId getSessionId() {
        return sessionId;
    }

    CipherSuite getSuite() {
        return cipherSuite;
    }

    ProtocolVersion getProtocolVersion() {
        return protocolVersion;
    }

    /**
     * Returns the stored array itself, as set by storeMasterSecret; the value is null until
     * storeMasterSecret is called.
     */
    byte[] getMasterSecret() {
        return masterSecret;
    }

    void storeMasterSecret(byte[] secret) {
        masterSecret = secret;
    }

    byte getCompressionMethod() {
        // Always 0, so every session reports the same compression method.
        return 0;
    }

    void setPeerCertificates(X509Certificate[] certs) {
        peerCerts = certs;
    }

    void setLocalCertificates(X509Certificate[] certs) {
        localCerts = certs;
    }

    /**
     * Records whether the client sent its certificate.
     */
    void setAuthenticated(boolean authenticated) {
        this.authenticated = authenticated;
    }

    void setLastAccessed(long time) {
        lastAccessedTime = time;
    }

    void setSessionCache(SessionCache cache) {
        this.cache = cache;
    }

    public byte[] getId() {
        // Callers get a copy from SessionId, so changing the returned bytes cannot change the id
        // the cache looks up.
        return sessionId.copy();
    }

    public SSLSessionContext getSessionContext() {
        // Null before a cache is set and again after invalidate().
        return cache;
    }

    public long getCreationTime() {
        return creationTime;
    }

    public long getLastAccessedTime() {
        return lastAccessedTime;
    }

    /**
     * Synchronized so that two threads that invalidate at once remove the session from the cache
     * only once; clearing cache makes any later call skip the removal.
     */
    public synchronized void invalidate() {
        invalidated = true;
        if (cache != null) {
            cache.removeSession(sessionId);
            cache = null;
        }
    }

    public boolean isValid() {
        return !invalidated;
    }

    public void putValue(String name, Object value) {
        // The old value is told it is unbound before the new value is told it is bound; putting
        // the same listener twice under one name produces an unbound event followed by a bound
        // event on that object.
        Object old = values.put(name, value);
        if (old instanceof SSLSessionBindingListener) {
            ((SSLSessionBindingListener) old).valueUnbound(new SSLSessionBindingEvent(this, name));
        }
        if (value instanceof SSLSessionBindingListener) {
            ((SSLSessionBindingListener) value).valueBound(new SSLSessionBindingEvent(this, name));
        }
    }

    public Object getValue(String name) {
        return values.get(name);
    }

    public void removeValue(String name) {
        Object old = values.remove(name);
        if (old instanceof SSLSessionBindingListener) {
            ((SSLSessionBindingListener) old).valueUnbound(new SSLSessionBindingEvent(this, name));
        }
    }

    public String[] getValueNames() {
        // A snapshot of the names; values added later do not show up in the returned array.
        return (String[]) values.keySet().toArray(new String[0]);
    }

    public X509Certificate[] getPeerCertificates() throws SSLPeerUnverifiedException {
        // A null chain means the peer sent no certificates, for example with an anonymous suite,
        // and that is reported as an unverified peer.
        if (peerCerts == null) {
            throw new SSLPeerUnverifiedException("peer not authenticated");
        }
        // The array is cloned but the certificates are not; callers can reorder the result without
        // affecting the session.
        return peerCerts.clone();
    }

    public Certificate[] getLocalCertificates() {
        return (localCerts == null) ? null : localCerts.clone();
    }

    public Principal getPeerPrincipal() throws SSLPeerUnverifiedException {
        // The peer's own certificate comes first in the chain, so its subject is the principal;
        // getPeerCertificates throws before the index is reached if there is no chain.
        return getPeerCertificates()[0].getSubjectX500Principal();
    }

    public Principal getLocalPrincipal() {
        // Returns null, instead of throwing, when this side sent no certificate.
        return (localCerts == null) ? null : localCerts[0].getSubjectX500Principal();
    }

    public String getCipherSuite() {
        return cipherSuite.name;
    }

    public String getProtocol() {
        return protocolVersion.name;
    }

    public String getPeerHost() {
        return host;
    }

    public int getPeerPort() {
        return port;
    }

    public int getPacketBufferSize() {
        // The largest application fragment plus 2048 bytes, that is 18432.
        return 16384 + 2048;
    }

    public int getApplicationBufferSize() {
        // 16384 bytes, which is 2^14, the largest plaintext fragment a TLS record carries.
        return 16384;
    }
}
