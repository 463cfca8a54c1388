package com.ibm.jsse2;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLSocketFactory;

/**
 * <p>Socket factory for client sockets.</p>
 *
 * @see SSLSocketFactory
 */
public final class SSLSocketFactoryImpl extends SSLSocketFactory {

    private static MessageContext defaultConfig;
    
    private MessageContext config;
    
    /**
     * Constructor for the default SSL socket factory
     */
    public SSLSocketFactoryImpl() {
        config = MessageContext.getDefaultContext(); 
    }

    SSLSocketFactoryImpl(MessageContext config) {
        this.config = config;
    }

    /**
     * <p>Returns an unconnected socket.</p>
     */
    public Socket createSocket() {
        return new SSLSocketImpl(config);
    }

    /**
     * <p>Returns a SSL socket connected to a SSL server on the given
     * host and port.</p>
     * 
     * @param host the host of the SSL server.
     * @param port the port of the SSL server.
     * @return an connected SSL socket
     * @throws IOException if an I/O error occurs on the socket established
     * @throws UnknownHostException if the host is not known
     */
    public Socket createSocket(String host, int port)
        throws IOException, UnknownHostException {
        return new SSLSocketImpl(config, host, port);
    }

    /**
     * <p>Creates a SSL socket layered on top of an existing TCP connection.</p>
     * 
     * @param s the base TCP socket
     * @param host the host of the SSL server.
     * @param port the port of the SSL server.
     * @param autoClose choose to close TCP socket when SSL socket is closed
     * @return an layered SSL socket
     * @throws IOException if an I/O error occurs on the socket established
     */
    public Socket createSocket(Socket s, String host, int port, boolean autoClose)
        throws IOException {
        return new SSLSocketImpl(config, s, host, port, autoClose);
    }

    /**
     * @param	address the address of the SSL server.
     * @param	port the port of the SSL server.
     * @return	an connected SSL socket
     * @throws	IOException
     */
    public Socket createSocket(InetAddress address, int port) throws IOException {
        return new SSLSocketImpl(config, address, port);
    }

    /**
     * <p>Returns an SSL socket connected to an SSL server on the given
     * host and port. The client network interface and client port arguments
     * specify where the client connection should originate from locally.</p>
     * 
     * @param host the host of the SSL server.
     * @param port the port of the SSL server.
     * @param localAddress the client network interface to bind to
     * @param localPort the client port to bind to
     * @return an connected SSL socket
     * @throws IOException if an I/O error occurs on the socket established
     * @throws UnknownHostException if the host is not known
     */
    public Socket createSocket(String host, int port, InetAddress localAddress,
        int localPort) throws IOException {
        return new SSLSocketImpl(config, host, port, localAddress, localPort);
    }

    @Override
	public Socket createSocket(InetAddress address, int port, InetAddress clientAddress, int clientPort)
   	throws IOException {
		return new SSLSocketImpl(config, address, port, clientAddress, clientPort);
	}

    /**
     * <p>Returns the default list of cipher suites that this factory would
     * create instances of when sockets are created without explicitly
     * specifying the cipher suites.</p>
     * 
     * @return the list of all the <code>CipherSuite</code>s 
     * names that are enabled by default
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
