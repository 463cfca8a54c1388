/*
 * A server socket that hands out SSL sockets acting as the server side of a connection. The
 * setters only record cipher suites, protocols, client-authentication mode, client/server mode and
 * session creation. accept() passes those current values into each new SSLSocketImpl before
 * binding it to the incoming connection. The setters replace whole objects rather than changing
 * them, so a socket already accepted keeps the lists it was given. The MessageContext passed to
 * the constructors is shared with every accepted socket.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLServerSocket;

/**
 * <p>Server socket whose accepted sockets act as the server of an SSL
 * connection.</p>
 */
final class SSLServerSocketImpl extends SSLServerSocket {
    private final MessageContext context;
    /**
     * Starts from the export default list, not from the full default list that
     * getSupportedCipherSuites reports.
     */
    private CipherSuiteList cipherSuites = CipherSuiteList.getExportDefault();
    private ProtocolList protocols;
    /**
     * One field holds both need and want, so they can never both be true; the last setter called
     * wins.
     */
    private byte clientAuthMode = SSLSocketImpl.CLIENT_AUTH_NONE;
    private boolean serverMode = true;
    private boolean sessionCreationEnabled = true;

    /**
     * Creates an unbound socket, as the no-argument SSLServerSocket constructor does.
     */
    SSLServerSocketImpl(MessageContext context) throws IOException {
        this.context = context;
        // Each server socket builds its own ProtocolList from the context's protocols, and
        // setEnabledProtocols replaces it without touching the context.
        protocols = new ProtocolList(context.protocols);
    }

    SSLServerSocketImpl(int port, int backlog, MessageContext context) throws IOException {
        super(port, backlog);
        this.context = context;
        protocols = new ProtocolList(context.protocols);
    }

    SSLServerSocketImpl(int port, int backlog, InetAddress bindAddress, MessageContext context)
            throws IOException {
        super(port, backlog, bindAddress);
        this.context = context;
        protocols = new ProtocolList(context.protocols);
    }

    public Socket accept() throws IOException {
        // The settings are read when the socket is created, so a setter called later affects only
        // sockets accepted after it.
        SSLSocketImpl s = new SSLSocketImpl(context, serverMode, cipherSuites, clientAuthMode,
                sessionCreationEnabled, protocols);
        // Blocks until a client connects, then binds that connection to s.
        implAccept(s);
        // The streams are set up only after implAccept has connected s.
        s.initStreams();
        return s;
    }

    public String[] getSupportedCipherSuites() {
        // The cipher suite tables are initialized before the default list is read.
        CipherSuiteList.initialize();
        return CipherSuiteList.getDefault().getNames();
    }

    public synchronized String[] getEnabledCipherSuites() {
        return cipherSuites.getNames();
    }

    public synchronized void setEnabledCipherSuites(String[] suites) {
        cipherSuites = new CipherSuiteList(suites);
    }

    public String[] getSupportedProtocols() {
        return ProtocolList.getSupported().getNames();
    }

    public synchronized String[] getEnabledProtocols() {
        return protocols.getNames();
    }

    public synchronized void setEnabledProtocols(String[] names) {
        protocols = new ProtocolList(names);
    }

    public synchronized void setNeedClientAuth(boolean flag) {
        // Passing false sets the mode to none even when want was on, so setWantClientAuth(true)
        // followed by setNeedClientAuth(false) leaves getWantClientAuth() false.
        clientAuthMode = flag ? SSLSocketImpl.CLIENT_AUTH_NEED : SSLSocketImpl.CLIENT_AUTH_NONE;
    }

    public synchronized boolean getNeedClientAuth() {
        return clientAuthMode == SSLSocketImpl.CLIENT_AUTH_NEED;
    }

    public synchronized void setWantClientAuth(boolean flag) {
        // Passing true replaces a need setting with want; passing false clears either one.
        clientAuthMode = flag ? SSLSocketImpl.CLIENT_AUTH_WANT : SSLSocketImpl.CLIENT_AUTH_NONE;
    }

    public synchronized boolean getWantClientAuth() {
        return clientAuthMode == SSLSocketImpl.CLIENT_AUTH_WANT;
    }

    public synchronized void setUseClientMode(boolean flag) {
        // Stored inverted, so the default of true means accepted sockets act as servers.
        serverMode = !flag;
    }

    public synchronized boolean getUseClientMode() {
        return !serverMode;
    }

    public synchronized void setEnableSessionCreation(boolean flag) {
        sessionCreationEnabled = flag;
    }

    public synchronized boolean getEnableSessionCreation() {
        return sessionCreationEnabled;
    }
}
