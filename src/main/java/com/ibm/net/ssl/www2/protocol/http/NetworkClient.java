/*
 * Holds the socket and the buffered output for one server connection. openConnection gets the
 * socket from openSocket, then wraps its output in a PrintStream that uses the encoding.
 */
package com.ibm.net.ssl.www2.protocol.http;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.Socket;

/**
 * A client of a server over one TCP connection: the socket and the
 * streams to and from it.
 */
public class NetworkClient
{
    /** charset of the header text sent through {@link #printStream} */
    protected static String encoding = "ISO-8859-1";

    protected Socket socket;

    /** buffered output to the server */
    protected PrintStream printStream;

    /** input from the server */
    protected InputStream inputStream;

    /**
     * Open a TCP connection to the host and port.
     */
    protected Socket openSocket(String host, int port) throws IOException
    {
        // Protected, so a subclass can return a different kind of socket to the same host and
        // port.
        return new Socket(host, port);
    }

    /**
     * Connect to the host and port and set up the output to it.
     */
    public void openConnection(String host, int port) throws IOException
    {
        socket = openSocket(host, port);
        // Auto-flush is off, so buffered header text reaches the server only when printStream is
        // flushed; an unsupported encoding name makes this constructor throw.
        printStream = new PrintStream(new BufferedOutputStream(socket.getOutputStream()), false, encoding);
    }
}
