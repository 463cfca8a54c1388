package com.ibm.jsse2;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import javax.net.ssl.SSLServerSocketFactory;

/**
 * <p>Server socket factory for server sockets.</p>
 *
 * @see SSLServerSocketFactory
 */
public final class SSLServerSocketFactoryImpl extends SSLServerSocketFactory {

    private static final int DEFAULT_BACKLOG = 50;
    
    private MessageContext config;

    /**
     * <p>Creates a new SSL server socket factory.</p>
     */
    public SSLServerSocketFactoryImpl() {
        this.config = MessageContext.getDefaultContext(); 
    }

    SSLServerSocketFactoryImpl(MessageContext config) {
        this.config = config;
    }

    public ServerSocket createServerSocket()
    throws IOException {
        return new SSLServerSocketImpl(config);
    }

    /**
     * <p>Creates a new server socket bound to the given port parameter.</p>
     * 
     * @param port the port to which the created server socket will be bound
     * @return the new created server socket
     * @throws IOException if an I/O error occurs while creating the socket
     */
    public ServerSocket createServerSocket(int port) throws IOException {
        return new SSLServerSocketImpl(port, DEFAULT_BACKLOG, config);
    }

    /**
     * <p>Creates a new server socket bound to the given port parameter. The
     * backlog parameter specifies the number of backlogged sockets a listening
     * server can queue up before connections are rejected.</p>
     * 
     * @param port the port to which the created server socket will be bound
     * @return the new created server socket
     * @throws IOException if an I/O error occurs while creating the socket
     */
    public ServerSocket createServerSocket(int port, int backlog) throws
        IOException {
        return new SSLServerSocketImpl(port, backlog, config);
    }

    /**
     * <p>Creates a new server socket bound to the given port parameter. The
     * backlog parameter specifies the maximum number of pending connections of
     * the <code>ServerSocket</code>. The bindAddress parameter identifies the
     * network interface that connection requests will be listened for (useful
     * for multi-homed hosts - running on a machine with more than one IP).</p>
     * 
     * @param port the port to which the created server socket will be bound
     * @param bindAddress the local address to listen for connection requests
     * on. Passing <code>null</code> will cause the server socket to
     * accept connections on any or all local addresses
     */
    public ServerSocket createServerSocket(int port, int backlog,
        InetAddress bindAddress) throws IOException {
        return new SSLServerSocketImpl(port, backlog, bindAddress, config);
    }

    /**
     * <p>Returns the default set of cipher suite names that this factory would
     * create instances of when creating sockets if no list of cipher suites
     * is specified.</p>
     * 
     * @return the list of all the <code>CipherSuite</code> names that are
     * enabled by default
     */
    public String[] getDefaultCipherSuites() {
        CipherSuiteList.initialize();
        return CipherSuiteList.getExportDefault().getNames();
    }

    /**
     * <p>Returns the list of cipher suites, as
     * <code>CipherSuite</code> names that this factory is capable of
     * creating SSL sockets with.</p>
     * 
     * @return the list of the supported cipher suites
     */
    public String[] getSupportedCipherSuites() {
        CipherSuiteList.initialize();
        return CipherSuiteList.getDefault().getNames();
    }

}
