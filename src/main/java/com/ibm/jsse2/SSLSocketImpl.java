package com.ibm.jsse2;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSession;

final class SSLSocketImpl extends AlertUtil implements SocketConnectionContext
{

    /*
     * System level logger.
     */
    private static final Debug     logger              = Debug
            .getLogger(decode(""));

    /*
     * Cryptographic primitive state.
     */
    private SslMac                 inboundMac;
    private SslMac                 outboundMac;
    private BulkCipher             inboundCipher;
    private BulkCipher             outboundCipher;

    /*
     * Negotiated security attributes ... this state is updated as handshaking
     * proceeds.
     */
    private MessageContext         messageContext;
    private ProtocolList           protocolList;
    private ProtocolVersion        protocolVersion     = ProtocolVersion.current;

    /*
     * socket state machine
     */
    private static final int       STATE_NEW           = 0;
    private static final int       STATE_PENDING       = 1;
    private static final int       STATE_ESTABLISHED   = 2;
    private static final int       STATE_HANDSHAKING   = 3;
    private static final int       STATE_FATAL         = 4;
    private static final int       STATE_CLOSING_OUT   = 5;
    private static final int       STATE_CLOSED        = 6;
    private static final int       STATE_CLOSED_FINAL  = 7;

    // the current state of the socket
    private int                    state;

    // has a fatal exception been thrown
    private SSLException           savedException;

    // Values of clientAuthMode determine whether we need client auth;
    static final byte              CLIENT_AUTH_NONE    = 0;
    static final byte              CLIENT_AUTH_WANT    = 1;
    static final byte              CLIENT_AUTH_NEED    = 2;

    private byte                   clientAuthMode;
    private boolean                serverMode;
    private boolean                sessionCreationEnabled = true;

    /*
     * This hostname for use with this session or null if not known
     */
    private String                 hostName;

    private boolean                closeDelegate       = true;

    /*
     * Whether an EOF after the handshake just closes the connection
     */
    private boolean                eofTolerant         = true;

    // Synchronization support for async operation waiting.
    private Object                 startLock;
    Object                         writeLock;

    /*
     * Currently active session took care by handshake.
     */
    private SessionImpl            session;
    private HandshakeEngine        handshaker;

    private SessionId              sessionId;

    private boolean                secureRenegotiation;

    /*
     * Secure renegotiation state: the client's and the server's verify_data
     * and the peer certificate hash of the last handshake
     */
    private byte[]                 clientVerifyData;
    private byte[]                 serverVerifyData;
    private byte[]                 peerCertificateHash;

    /*
     * Enabled cipher suites
     */
    private CipherSuiteList        cipherSuites;

    private HashMap                handshakeListeners;

    private InputStream            inputStream;
    private OutputStream           outputStream;

    private RecordInputStream      appInput;
    private RecordOutput           appOutput;

    /**
     * Creates an SSL socket, as a client, connected to the specified address.
     * This may only be used in clients.
     * 
     * @param context This is implementation-specific
     * @param host the host running the server or its symbolic name
     * @param port the port number of the SSL server
     * @exception IOException if a networking/IO error occurred
     */
    SSLSocketImpl(MessageContext context, String host, int port)
            throws IOException, UnknownHostException
    {
        hostName = host;
        init(context, false);
        connect(new InetSocketAddress(host, port), 0);
    }

    /**
     * Creates an SSL socket, as a client, connected to the specified address.
     * This may only be used in clients.
     * 
     * @param context This is implementation-specific
     * @param host the host running the server
     * @param port the port number of the SSL server
     * @exception IOException if a networking/IO error occurred
     */
    SSLSocketImpl(MessageContext context, InetAddress host, int port)
            throws IOException, UnknownHostException
    {
        init(context, false);
        connect(new InetSocketAddress(host, port), 0);
    }

    /**
     * Creates an SSL socket, as a client, connected to the specified address
     * and port. This may only be used in clients.
     * 
     * @param context This is implementation-specific
     * @param host the host running the server or symbolic name
     * @param port the port number of the SSL server
     * @param clientHost the address on the client used for connecting
     * @param clientPort the port number on the client used for connecting
     * @exception IOException if a networking/IO error occurred
     */
    SSLSocketImpl(MessageContext context, String host, int port,
            InetAddress clientHost, int clientPort) throws IOException,
            UnknownHostException
    {
        hostName = host;
        init(context, false);
        bind(new InetSocketAddress(clientHost, clientPort));
        connect(new InetSocketAddress(host, port), 0);
    }

    /**
     * Creates an SSL socket, as a client, connected to the specified address
     * and port. This may only be used in clients.
     * 
     * @param context This is implementation-specific
     * @param host the host running the server
     * @param port the port number of the SSL server
     * @param clientHost the address on the client used for connecting
     * @param clientPort the port number on the client used for connecting
     * @exception IOException if a networking/IO error occurred
     */
    SSLSocketImpl(MessageContext context, InetAddress host, int port,
            InetAddress clientHost, int clientPort) throws IOException,
            UnknownHostException
    {
        init(context, false);
        bind(new InetSocketAddress(clientHost, clientPort));
        connect(new InetSocketAddress(host, port), 0);
    }

    /**
     * Creates an unconnected SSL socket with the given mode, cipher suites,
     * client authentication mode and enabled protocols.
     * 
     * @param context This is implementation-specific
     * @param serverMode whether the socket acts as the server
     * @param cipherSuites the enabled cipher suites
     * @param clientAuthMode the client authentication mode
     * @param sessionCreationEnabled whether new sessions may be created
     * @param defaultProtocolList the enabled protocols
     */
    SSLSocketImpl(MessageContext context, boolean serverMode,
            CipherSuiteList cipherSuites, byte clientAuthMode,
            boolean sessionCreationEnabled, ProtocolList defaultProtocolList)
            throws IOException
    {

        this.clientAuthMode = clientAuthMode;
        this.sessionCreationEnabled = sessionCreationEnabled;

        init(context, serverMode);

        // the supported cipher suites for the socket
        this.cipherSuites = cipherSuites;

        this.protocolList = defaultProtocolList;
    }

    /**
     * Creates an unconnected SSL socket in client mode.
     */
    SSLSocketImpl(MessageContext context)
    {
        init(context, false);
    }

    /**
     * Layers an SSL connection over an already connected socket, acting as
     * the client.
     *
     * @param socket the previously connected socket.
     * @param context setting for authentication contexts
     * @param host the name of the host
     * @param port the port where the server listening
     * @param autoClose close socket when this socket is closed
     * @exception IOException if connection to the server fails
     */
    SSLSocketImpl(MessageContext context, Socket socket, String host,
            int port, boolean autoClose) throws IOException
    {
        super(socket);
        if (!socket.isConnected())
        {
            throw new SocketException(decode(""));
        }
        hostName = host;
        init(context, false);
        closeDelegate = autoClose;
        initStreams();
    }

    private void init(MessageContext ctx, boolean serverMode)
    {
        messageContext = ctx;
        session = SessionImpl.NULL_SESSION;
        this.serverMode = serverMode;
        state = STATE_NEW;
        inboundCipher = BulkCipher.NULL;
        inboundMac = SslMac.NULL;
        outboundCipher = BulkCipher.NULL;
        outboundMac = SslMac.NULL;

        cipherSuites = CipherSuiteList.getExportDefault();
        protocolList = new ProtocolList(ctx.protocols);

        startLock = new Object();
        writeLock = new Object();
        inputLock = new Object();

        appInput = new RecordInputStream(this);
        appOutput = new RecordOutput(this);
    }

    /*
     * ------------------------------------------------------------------- SETUP
     * METHODS
     * -------------------------------------------------------------------
     */

    public void connect(SocketAddress endpoint, int timeout)
            throws IOException
    {
        if (delegate != this)
        {
            throw new SocketException(decode(""));
        }

        if (endpoint instanceof InetSocketAddress == false)
        {
            throw new SocketException(decode(""));
        }

        super.connect(endpoint, timeout);
        initStreams();
    }

    void initStreams() throws IOException
    {

        if (delegate == this)
        {
            inputStream = super.getInputStream();
            outputStream = super.getOutputStream();
        }
        else
        {
            inputStream = delegate.getInputStream();
            outputStream = delegate.getOutputStream();
        }

        createHandshaker();
    }

    /*
     * ------------------------------------------------------------------- READ
     * AND WRITE HANDLING
     * -------------------------------------------------------------------
     */

    private synchronized int getState()
    {
        return state;
    }

    private synchronized void setState(int state)
    {
        this.state = state;
    }

    /**
     * Writes a record to the peer. For application data a pending handshake
     * is started first.
     */
    public void writeRecord(OutputRecord r) throws IOException
    {

        // 23: application data
        while (r.getContentType() == 23)
        {

            switch (getState())
            {
                default:
                    throw new SSLProtocolException(decode(""));

                case STATE_PENDING:
                    startPendingHandshake();
                    continue;

                case STATE_ESTABLISHED:
                case STATE_HANDSHAKING:
                    break;
                case STATE_FATAL:
                    sendFatalAlert((byte) 0, decode(""));
                    continue;
                case STATE_CLOSING_OUT:
                case STATE_CLOSED:
                case STATE_CLOSED_FINAL:
                    if (savedException != null)
                    {
                        throw savedException;
                    }

                    throw new SocketException(decode(""));
            }
            break;
        }

        synchronized (writeLock)
        {
            if (r.isEmpty())
                return;
            r.flushEncrypted(outboundMac);
            r.encrypt(outboundCipher);
            r.writeRecord(outputStream);
            if (awaitingAppData && r.getContentType() == 23)
            {
                awaitingAppData = false;
            }
        }
    }

    private boolean awaitingAppData = true;
    public boolean shouldSplitAppData()
    {
        synchronized (writeLock)
        {
            return (protocolVersion.code <= ProtocolVersion.TLS1.code)
                    && outboundCipher.usesPadding()
                    && (!awaitingAppData)
                    && DebugConfig.splitAppData;
        }
    }

    /**
     * Reads and decrypts records into the given input record, starting a
     * pending handshake first.
     */
    public void readRecord(InputRecord r) throws IOException
    {
        if (getState() == STATE_PENDING)
        {
            startPendingHandshake();
        }
        processInput(r, true);
    }

    private Object inputLock;

    private void processInput(InputRecord r, boolean expectingAppData) throws IOException
    {
        synchronized (inputLock)
        {
            for (int state; (state = getState()) != STATE_CLOSED
                    && state != STATE_FATAL
                    && state != STATE_CLOSED_FINAL;)
            {
                try
                {
                    r.setEnabled(false);
                    r.receive(inputStream, outputStream);
                }
                catch (SSLProtocolException e)
                {
                    try
                    {
                        sendFatalAlert((byte) 10, e);
                    }
                    catch (IOException x)
                    {
                        // ignore ...
                    }
                    throw e;

                }
                catch (EOFException e)
                {
                    // An EOF during a handshake, or on an EOF-intolerant
                    // socket, is an error; otherwise the connection is closed.
                    boolean handshaking = getState() <= STATE_PENDING;
                    boolean fatal = !eofTolerant || handshaking;
                    if (logger != null && Debug.isEnabled(decode("")))
                    {
                        System.out
                                .println(getThreadName()
                                        + decode("")
                                        + (fatal ? decode("") : decode("")));
                    }
                    if (fatal)
                    {
                        SSLException ex;
                        if (handshaking)
                        {
                            ex = new SSLHandshakeException(
                                    decode(""));
                        }
                        else
                        {
                            ex = new SSLProtocolException(
                                    decode(""));
                        }
                        ex.initCause(e);
                        throw ex;
                    }
                    else
                    {
                        closeInternal(false); // pretend TCP EOF immediately
                        continue;
                    }
                }

                try
                {
                    r.decrypt(inboundCipher);
                }
                catch (BadPaddingException e)
                {
                    // consume the MAC, then fail with handshake_failure (40)
                    // for handshake records, bad_record_mac (20) otherwise
                    r.consumeMac(inboundMac);
                    fatalError(
                            (r.getContentType() == 22) ? (byte) 40
                                    : (byte) 20,
                            decode(""), e);
                }

                if (!r.consumeMac(inboundMac))
                {
                    if (r.getContentType() == 22)
                    {
                        sendFatalAlert((byte) 40,
                                decode(""));
                    }
                    else
                    {
                        sendFatalAlert((byte) 20,
                                decode(""));
                    }
                }
                synchronized (this)
                {
                    switch (r.getContentType())
                    {
                    case 20: // change cipher spec
                        if (((this.state != STATE_PENDING) && (this.state != STATE_HANDSHAKING))
                                || r.available() != 1 || r.read() != 1)
                        {
                            sendFatalAlert(
                                    (byte) 10,
                                    decode("")
                                            + this.state);
                        }
                        updateReadState();
                        changeCipherSeen = true;
                        break;

                    case 21: // alert
                        readAlert(r);
                        break;

                    case 22: // handshake
                        createHandshaker();
                        changeCipherSeen = false;

                        handshaker.processInput(r);

                        if (handshaker.isHandshakeComplete())
                        {
                            session = handshaker.getSession();
                            sessionId = session.getSessionId();
                            handshaker = null;
                            this.state = STATE_ESTABLISHED;

                            // Deliver the newly created session
                            // to possible listeners.
                            if (handshakeListeners != null)
                            {
                                HandshakeCompletedEvent event = new HandshakeCompletedEvent(
                                        this, session);
                                new HandshakeNotifier(new HashMap(handshakeListeners)
                                        .entrySet(), event).start();

                            }
                        }
                        if (expectingAppData || (this.state != STATE_ESTABLISHED))
                            break;
                        else
                            return;

                    case 23: // application data
                        if ((this.state != STATE_ESTABLISHED)
                                && (this.state != STATE_HANDSHAKING)
                                && (this.state != STATE_CLOSING_OUT))
                        {
                            throw new SSLProtocolException(
                                    decode("")
                                            + this.state);
                        }
                        if (changeCipherSeen)
                        {
                            throw new SSLProtocolException(decode(""));
                        }
                        if (!expectingAppData)
                        {
                            throw new SSLException(
                                    decode(""));
                        }
                        r.setEnabled(true);
                        return;

                    default:
                        if (logger != null && Debug.isEnabled(decode("")))
                        {
                            System.out.println(getThreadName()
                                    + decode("")
                                    + r.getContentType());
                        }
                        break;
                    }
                }
            }
            r.close();
            return;
        }
    }

    /**
     * Returns the stream from which application data of this socket is read.
     * 
     * @returns an input stream for reading application data over this SSL
     *          session.
     */
    public RecordInputStream getAppInputStream()
    {
        return appInput;
    }

    /**
     * Creates a handshaker if needed and returns it as a server handshaker.
     */
    ServerHandshaker getServerHandshaker() throws SSLException
    {
        createHandshaker();
        return (ServerHandshaker) handshaker;
    }

    /**
     * Creates a handshaker, and arrange to activate it. For this to work,
     * there may not be a current handshaker.
     */
    private void createHandshaker()
    {

        switch (state)
        {

        case STATE_NEW:
        case STATE_ESTABLISHED:
            state = state == STATE_NEW ? STATE_PENDING : STATE_HANDSHAKING;
            boolean renegotiating = false;
            if (state == STATE_HANDSHAKING)
            {
                renegotiating = true;
                if (logger != null && Debug.isEnabled(decode("")))
                {
                    System.out.println(getThreadName()
                            + decode(""));
                }
            }
            if (serverMode)
            {
                handshaker = new ServerHandshaker(this, messageContext,
                        protocolList, clientAuthMode, renegotiating);
            }
            else
            {
                handshaker = new ClientHandshaker(this, messageContext,
                        protocolList, renegotiating);
            }

            if (!serverMode && useFallbackCiphers && !renegotiating)
            {
                handshaker.suiteFilter = cipherSuites.withScsv();
            }
            else if (renegotiating
                    && cipherSuites
                            .contains(CipherSuite.RENEGOTIATION_SCSV))
            {
                handshaker.suiteFilter = cipherSuites.withoutScsv();
            }
            else
            {
                handshaker.suiteFilter = cipherSuites;
            }
            handshaker.setSessionCreationEnabled(this.sessionCreationEnabled);
            if (state == STATE_HANDSHAKING)
            {
                // keep the version already negotiated
                handshaker.outputChannel.record
                        .setNegotiatedVersion(protocolVersion);
            }
            return;

        case STATE_PENDING:
        case STATE_HANDSHAKING:
            return;
        }
        throw new IllegalStateException(decode(""));
    }

    /**
     * Starts a pending handshake and processes input until it is established.
     * Called while we're still in STATE_PENDING.
     */
    private void startPendingHandshake() throws IOException
    {
        synchronized (startLock)
        {
            if (getState() == STATE_PENDING)
            {
                InputRecord r = new InputRecord();
                r.setHandshakeHash(appInput.buffer.getHandshakeHash());
                r.setVersion(appInput.buffer.getVersion());
                r.clearStarted();
                doHandshake();
                processInput(r, false);
            }
        }
    }

    public void startHandshake() throws IOException
    {
        checkState();
        try
        {
            if (getState() == STATE_PENDING)
            {
                startPendingHandshake();
            }
            else
            {
                doHandshake();
            }
        }
        catch (Exception e)
        {
            handleException(e);
        }
    }

    private synchronized void doHandshake() throws IOException
    {

        switch (state)
        {
        case STATE_NEW:
            throw new SocketException(decode(""));
        case STATE_PENDING:
            break;
        case STATE_ESTABLISHED:
            createHandshaker();
            break;
        case STATE_HANDSHAKING:
            return; // in re-negotiating already;
        case STATE_FATAL:
        default:
            throw new SocketException(decode(""));
        }

        if (!handshaker.isHandshakeSent())
        {
            if (handshaker instanceof ClientHandshaker)
            {
                handshaker.sendHandshake();
            }
            else if (state != STATE_PENDING)
            {
                // server and re-negotiation
                handshaker.sendHandshake();
                handshaker.handshakeHash.reset();
            }
        }
    }

    /*
     * ----------------------------------------------------------------- MISC
     * SSL INFO Access control, compression, cipher suites, connection status,
     * ...
     * -----------------------------------------------------------------
     */

    /**
     * Returns true iff the socket has been closed locally.
     */
    public boolean isClosed()
    {
        return getState() == STATE_CLOSED_FINAL;
    }

    /**
     * Returns true if the socket is closed or failed without a saved
     * exception, false while it is still open or closing.
     * 
     * @throws IOException
     */
    public boolean checkUsable() throws IOException
    {
        switch (getState())
        {
        case STATE_NEW:
            throw new SocketException(decode(""));
        case STATE_PENDING:
        case STATE_ESTABLISHED:
        case STATE_HANDSHAKING:
        case STATE_CLOSING_OUT:
            return false;
        case STATE_CLOSED_FINAL:
            throw new SocketException(decode(""));
        default:
            if (savedException == null)
                return true;
            IOException ex = new SSLException(decode("")
                    + savedException);
            ex.initCause(savedException);
            throw ex;
        }
    }

    public void checkState() throws IOException
    {
        if (!checkUsable())
        {
            if (getState() != STATE_CLOSING_OUT)
            {
                return;
            }
        }
        throw new SocketException(decode(""));
    }

    private void closeSocket() throws IOException
    {
        if (logger != null && Debug.isEnabled(decode("")))
        {
            System.out.println(getThreadName() + decode(""));
        }
        if (delegate == this)
            super.close();
        else
            delegate.close();
    }

    /**
     * Closes the SSL connection. SSL includes an application level shutdown
     * handshake; you should close SSL sockets to ensure that the peer knows the
     * session is ended
     */
    public void close() throws IOException
    {
        if (logger != null && Debug.isEnabled(decode("")))
        {
            System.out.println(getThreadName() + decode(""));
        }
        closeInternal(true);
        setState(STATE_CLOSED_FINAL);
    }

    /**
     * Closes the SSL connection, called from close() or when the peer closed
     * the connection.
     */
    private void closeInternal(boolean selfInitiated) throws IOException
    {
        if (logger != null && Debug.isEnabled(decode("")))
        {
            System.out.println(getThreadName() + decode("")
                    + selfInitiated + "");
        }

        int state = getState();
        try
        {
            switch (state)
            {
            case STATE_NEW:
            case STATE_CLOSED:
            case STATE_CLOSED_FINAL:
                break;
            case STATE_FATAL:
                closeSocket();
                break;
            default:
                synchronized (this)
                {
                    state = getState();
                    if ((state == STATE_CLOSED) || (state == STATE_FATAL)
                            || (state == STATE_CLOSED_FINAL))
                    {
                        break;
                    }
                    if (state != STATE_CLOSING_OUT && isConnected())
                    {
                        // send a close-notify alert
                        sendWarning((byte) 0);
                        this.state = STATE_CLOSING_OUT;
                    }
                }
                if (state == STATE_CLOSING_OUT)
                {
                    if (logger != null && Debug.isEnabled(decode("")))
                    {
                        System.out.println(getThreadName()
                                + decode("") + getState());
                    }
                    if (selfInitiated)
                    {
                        // Locally initiated close, wait until the socket is closed.
                        synchronized (this)
                        {
                            while (this.state < STATE_CLOSED)
                            {
                                try
                                {
                                    this.wait();
                                }
                                catch (InterruptedException e)
                                {
                                }
                            }
                        }
                        if (logger != null && Debug.isEnabled(decode("")))
                        {
                            System.out.println(getThreadName()
                                    + decode("")
                                    + getState());
                        }
                    }
                    return;
                }

                if (delegate == this)
                {
                    super.close();
                }
                else if (closeDelegate)
                {
                    delegate.close();
                }
                else if (selfInitiated)
                {
                    flushPending(false);
                }

                sessionId = null;
                secureRenegotiation = false;
                clientVerifyData = null;
                serverVerifyData = null;
                peerCertificateHash = null;
            } // switch
        }
        finally
        {
            synchronized (this)
            {
                this.state = this.state == STATE_CLOSED_FINAL ? STATE_CLOSED_FINAL
                        : STATE_CLOSED;
                notifyAll();
            }
        }
    }

    public void flushPending(boolean rethrow) throws IOException
    {
        if (logger != null && Debug.isEnabled(decode("")))
        {
            System.out.println(getThreadName()
                    + decode("") + getState());
        }

        try
        {
            // skip all incoming data
            InputRecord r = new InputRecord();
            int state;
            while ((state = getState()) != STATE_CLOSED
                    && state != STATE_FATAL
                    && state != STATE_CLOSED_FINAL)
            {
                processInput(r, true);
            }
        }
        catch (IOException e)
        {
            if (logger != null && Debug.isEnabled(decode("")))
            {
                System.out.println(getThreadName()
                        + decode("") + e);
            }

            if (rethrow)
                throw e;
        }
    }

    public synchronized void handleException(Exception e) throws IOException
    {

        if (logger != null && Debug.isEnabled(decode("")))
        {
            System.out.println(getThreadName()
                    + decode("") + e.toString());
        }
        if (e instanceof InterruptedIOException)
        {
            // An interrupted I/O is not treated as fatal; rethrow it directly.
            throw (IOException) e;
        }

        if (savedException != null)
        {
            // Don't need to save exception and alert peer.

            if (e instanceof IOException)
            {
                throw (IOException) e;
            }
            throw toException((byte) 80, e,
                    decode(""));
        }
        int alertType;
        boolean sslException = (e instanceof SSLException);
        if (!sslException && e instanceof IOException)
        {
            // An IOException occurrs. But it's not an SSLException.
            try
            {
                sendFatalAlert((byte) 10, e);
            }
            catch (IOException x)
            {
                // ignore ...
            }
            throw (IOException) e;
        }

        if (sslException)
        {
            if (e instanceof SSLHandshakeException)
            {
                alertType = 40;
            }
            else
            {
                alertType = 10;
            }
        }
        else
        {
            alertType = 80;
        }
        sendFatalAlert((byte) alertType, e);
    }

    /**
     * Sends a warning alert to the peer.
     */
    public void sendWarning(byte description)
    {
        sendAlertRecord((byte) 1, description);
    }

    /**
     * Sends a fatal alert, closes the connection and throws the resulting
     * exception.
     */
    public synchronized void sendFatalAlert(byte description, String diagnostic)
            throws IOException
    {
        fatalError(description, diagnostic, null);
    }

    /**
     * Sends a fatal alert before the tcp connection is closed.
     */
    public synchronized void sendFatalAlert(byte description, Throwable e)
            throws IOException
    {
        fatalError(description, null, e);
    }

    /**
     * Sends a fatal alert before the tcp connection is closed.
     * <P>
     * The first failure is saved and thrown on this and every later failure.
     */
    public synchronized void fatalError(byte description, String message, Throwable cause)
            throws IOException
    {

        if (appInput != null && appInput.buffer != null)
        {
            appInput.buffer.close();
        }

        session.invalidate();

        int oldState = state;
        this.state = STATE_FATAL; // All I/O operations are failed

        if (savedException == null)
        {

            if (oldState == STATE_PENDING)
            { // no application data is transfered
                inputStream.skip(inputStream.available()); //reading an unprocessed data
            }
            sendAlertRecord((byte) 2, description);
            if (cause instanceof SSLException)
            {
                savedException = (SSLException) cause;
            }
            else
            {
                savedException = toException(description, cause, message);
            }
        }
        closeSocket();

        sessionId = null;
        secureRenegotiation = false;
        clientVerifyData = null;
        serverVerifyData = null;
        peerCertificateHash = null;

        this.state = (oldState == STATE_CLOSED_FINAL ? STATE_CLOSED_FINAL
                : STATE_CLOSED);

        throw (savedException);
    }

    /**
     * Processes a received alert.
     */
    private void readAlert(InputRecord r) throws IOException
    {

        byte level = (byte) r.read();
        byte description = (byte) r.read();
        if (description == -1)
        {
            sendFatalAlert((byte) 47,
                    decode(""));
        }

        // In verbose mode, print out a message describing the alert.

        if (logger != null
                && (Debug.isEnabled(decode("")) || Debug.isEnabled(decode(""))))
        {
            synchronized (System.out)
            {
                System.out.print(getThreadName());
                System.out.print(decode("") + protocolVersion + decode(""));
                if (level == 2)
                {
                    System.out.print(decode(""));
                }
                else if (level == 1)
                {
                    System.out.print(decode(""));
                }
                else
                {
                    System.out.print(decode("") + (0x0ff & level) + decode(""));
                }
                System.out.println(alertName(description));
            }
        }

        // Warning alerts other than close_notify are handed to the handshaker.

        if (level == 1)
        {
            if (description == 0)
            {
                if (state == STATE_PENDING)
                {
                    sendFatalAlert((byte) 10,
                            decode(""));
                }
                else
                { // got remote shutdown request
                    closeInternal(false); // reply to close_notify
                }
                return;
            }
            if (handshaker != null)
            {
                handshaker.handleRecordError(description);
            }
        }
        else
        {
            String msg = decode("") + alertName(description);
            if (savedException == null)
            {
                savedException = toException(description, msg);
            }
            sendFatalAlert((byte) 10, msg);
        }

    }

    /**
     * Sends a TLS/SSLv3 alert message of the specified level and description.
     */
    private void sendAlertRecord(byte level, byte description)
    {
        if (state >= STATE_CLOSED)
            return;

        OutputRecord alertRecord = new OutputRecord((byte) 21);
        alertRecord.setVersion(protocolVersion);
        boolean logit = logger != null && Debug.isEnabled(decode(""));

        if (logit)
        {

            synchronized (System.out)
            {
                System.out.print(getThreadName());
                System.out.print(decode("") + protocolVersion + decode(""));
                if (level == 2)
                {
                    System.out.print(decode(""));
                }
                else if (level == 1)
                {
                    System.out.print(decode(""));
                }
                else
                {
                    System.out.print(decode("") + (0x0ff & level) + decode(""));
                }
                System.out.println(decode("")
                        + alertName(description));
            }
        }

        alertRecord.write(level);
        alertRecord.write(description);
        try
        {
            writeRecord(alertRecord);
        }
        catch (IOException e)
        {
            if (logit)
            {
                System.out.println(getThreadName()
                        + decode("") + e);
            }
        }
    }

    // set when a change cipher spec was received and no handshake record since
    private boolean changeCipherSeen;

    /**
     * Switches the read side to the newly negotiated cipher and MAC.
     */
    private void updateReadState() throws SSLException
    {

        if (state != STATE_PENDING && state != STATE_HANDSHAKING)
        {
            throw new SSLProtocolException(decode(""));
        }

        try
        {
            inboundCipher = handshaker.createReadCipher();
            inboundMac = handshaker.createReadMac();
        }
        catch (NoSuchAlgorithmException e)
        { // "can't happen" ...
            throw (SSLException) new SSLException(decode(""))
                    .initCause(e);
        }
    }

    /**
     * Updates the internal state machine re write state. Next send must be done
     * on the new ("current") write state.
     */
    public void updateWriteState() throws SSLException
    {
        if (state != STATE_PENDING && state != STATE_HANDSHAKING)
        {
            throw new SSLProtocolException(decode(""));
        }

        try
        {
            outboundCipher = handshaker.createWriteCipher();
            outboundMac = handshaker.createWriteMac();
        }
        catch (NoSuchAlgorithmException e)
        { // "can't happen" ...
            throw (SSLException) new SSLException(decode(""))
                    .initCause(e);
        }

        awaitingAppData = true;
    }

    /*
     * ---------------------------------------------------------------- MISC
     * SOCKET INFO ----------------------------------------------------------------
     */

    /**
     * Changes the protocol version this connection is using.
     * 
     * @param protocolVersion the new SSL version.
     */
    public synchronized void setProtocolVersion(ProtocolVersion protocolVersion)
    {
        this.protocolVersion = protocolVersion;
        appOutput.record.setVersion(protocolVersion);
    }

    /**
     * Returns the host to which the socket is connected.
     */
    public synchronized String getHostName()
    {
        if (hostName == null)
        {
            hostName = getInetAddress().getHostName();
        }
        return hostName;
    }

    /**
     * Returns the number of bytes that can be read from the underlying stream
     * without blocking.
     */
    public synchronized int bufferedByteCount() throws IOException
    {
        return inputStream.available();
    }

    /**
     * Returns an input stream for this socket that returns plaintext.
     */
    public synchronized InputStream getInputStream() throws IOException
    {
        if (isClosed())
        {
            throw new SocketException(decode(""));
        }
        if (state == STATE_NEW)
        {
            throw new SocketException(decode(""));
        }
        return appInput;
    }

    /**
     * Returns an output stream for this socket that accepts plaintext.
     */
    public synchronized OutputStream getOutputStream()
            throws IOException
    {
        if (isClosed())
        {
            throw new SocketException(decode(""));
        }
        if (state == STATE_NEW)
        {
            throw new SocketException(decode(""));
        }
        return appOutput;
    }

    /**
     * Returns the current SSL session to which this socket is connected.
     */
    public SSLSession getSession()
    {
        if (getState() == STATE_PENDING)
        {
            try
            {
                startHandshake();
            }
            catch (IOException e)
            {
                if (logger != null && Debug.isEnabled(decode("")))
                {
                    System.out.println(getThreadName()
                            + decode("") + e);
                }
            }
        }
        synchronized (this)
        {
            return session;
        }
    }

    /**
     * Controls whether new SSL sessions may be established by this socket.
     */
    public synchronized void setEnableSessionCreation(boolean flag)
    {
        sessionCreationEnabled = flag;
        if (handshaker != null && !handshaker.isHandshakeSent())
        {
            handshaker.setSessionCreationEnabled(sessionCreationEnabled);
        }
    }

    /**
     * Returns true if new SSL sessions may be established by this socket.
     */
    public synchronized boolean getEnableSessionCreation()
    {
        return sessionCreationEnabled;
    }

    /**
     * Controls whether client authentication is required. Used by SSL servers.
     * Changes take effect starting with the next time handshaking takes place.
     * 
     * @param flag if true, clients must supply certificates.
     */
    public synchronized void setNeedClientAuth(boolean flag)
    {
        clientAuthMode = flag ? CLIENT_AUTH_NEED : CLIENT_AUTH_NONE;
        if (handshaker != null && (handshaker instanceof ServerHandshaker)
                && !handshaker.isHandshakeSent())
        {
            ((ServerHandshaker) handshaker).setClientAuthMode(clientAuthMode);
        }
    }

    /**
     * Returns true if client authentication is needed.
     */
    public synchronized boolean getNeedClientAuth()
    {
        return clientAuthMode == CLIENT_AUTH_NEED;
    }

    /**
     * Controls whether client authentication is requested. Used by SSL
     * servers. Changes take effect on the next negotiation.
     * 
     * @param flag if true, clients may supply certificates; if false, the server
     *            doesn't care.
     */
    public synchronized void setWantClientAuth(boolean flag)
    {
        clientAuthMode = flag ? CLIENT_AUTH_WANT : CLIENT_AUTH_NONE;
        if (handshaker != null && (handshaker instanceof ServerHandshaker)
                && !handshaker.isHandshakeSent())
        {
            ((ServerHandshaker) handshaker).setClientAuthMode(clientAuthMode);
        }
    }

    /**
     * Returns true if client authentication is being requested.
     */
    public synchronized boolean getWantClientAuth()
    {
        return clientAuthMode == CLIENT_AUTH_WANT;
    }

    /**
     * Controls whether connection is in SSL client or server mode. Must be
     * called before any SSL traffic has started.
     */
    public synchronized void setUseClientMode(boolean flag)
    {
        switch (state)
        {
        case STATE_NEW:
            this.serverMode = !flag;
            break;
        case STATE_PENDING:
            if (handshaker != null && !handshaker.isHandshakeSent())
            {
                this.serverMode = !flag;
                state = STATE_NEW;
                createHandshaker();
            }
            break;
        default:
            if (logger != null && Debug.isEnabled(decode("")))
            {
                System.out.println(getThreadName()
                        + decode("") + state);
            }

            throw new IllegalArgumentException(decode(""));
        }
    }

    /**
     * Returns true if the connection is in SSL client mode.
     * 
     * @return true if the connection is in client mode, false if it is in server
     *         mode.
     */
    public synchronized boolean getUseClientMode()
    {
        return !serverMode;
    }

    /* 
     * Returns the names of the current supported cipher suites.
     *
     * @return an array of cipher suite names.
     */
    public String[] getSupportedCipherSuites()
    {
        CipherSuiteList.initialize();
        return CipherSuiteList.getDefault().getNames();
    }

    /**
     * Assigns cipher suites for use on this connection. This replaces all
     * cipher suites enabled by default.
     */
    public synchronized void setEnabledCipherSuites(String[] suites)
    {
        cipherSuites = new CipherSuiteList(suites);
        if (handshaker != null && (!handshaker.isHandshakeSent()))
        {
            if (!serverMode && useFallbackCiphers && state != STATE_HANDSHAKING)
            {
                handshaker.suiteFilter = cipherSuites.withScsv();
            }
            else
            {
                handshaker.suiteFilter = cipherSuites;
            }
        }
    }

    /**
     * Returns the names of currently enabled cipher suites.
     */
    public synchronized String[] getEnabledCipherSuites()
    {
        return cipherSuites.withoutScsv().getNames();
    }

    /**
     * Returns the names of the protocol versions of this connection's
     * protocol list.
     */
    public String[] getSupportedProtocols()
    {
        return protocolList.getNames();
    }

    /**
     * Sets what protocol versions may be used on this connection. A handshake
     * not yet sent uses the new list.
     */
    public synchronized void setEnabledProtocols(String[] protocols)
    {
        protocolList = new ProtocolList(protocols);
        if (handshaker != null && !handshaker.isHandshakeSent())
        {
            handshaker.setSecurityParams(protocolList);
        }
    }

    /**
     * Returns the names of the protocol versions which are currently enabled
     * for use on this connection.
     */
    public synchronized String[] getEnabledProtocols()
    {
        return protocolList.getNames();
    }

    /**
     * Sets the timeout on blocking IO operations on the underlying socket.
     * 
     * @param timeout the time out specified in milliseconds
     */
    public void setSoTimeout(int timeout) throws SocketException
    {
        if (logger != null && Debug.isEnabled(decode("")))
        {
            System.out.println(getThreadName()
                    + decode("") + timeout + decode(""));
        }
        if (delegate == this)
            super.setSoTimeout(timeout);
        else
            delegate.setSoTimeout(timeout);
    }

    /**
     * Registers an event listener to receive notifications that an SSL handshake
     * has completed successfully.
     */
    public synchronized void addHandshakeCompletedListener(final HandshakeCompletedListener listener)
    {
        if (listener == null)
        {
            throw new IllegalArgumentException(decode(""));
        }
        if (handshakeListeners == null)
        {
            handshakeListeners = new HashMap(4);
        }

        handshakeListeners.put(listener, AccessController.getContext());
    }

    public synchronized void removeHandshakeCompletedListener(HandshakeCompletedListener listener)
    {
        if (handshakeListeners == null)
        {
            throw new IllegalArgumentException(decode(""));
        }
        Object r = handshakeListeners.remove(listener);
        if (r == null)
        {
            throw new IllegalArgumentException(decode(""));
        }
        if (handshakeListeners.isEmpty())
            handshakeListeners = null;
    }

    /**
     * A handshake notifier thread.
     */
    private static class HandshakeNotifier extends Thread
    {

        private Set                       entries;
        private HandshakeCompletedEvent   event;

        HandshakeNotifier(Set entries, HandshakeCompletedEvent event)
        {
            super(decodeName(""));
            this.entries = entries;
            this.event = event;
        }

        public void run()
        {
            Iterator it = entries.iterator();
            while (it.hasNext())
            {
                Map.Entry entry = (Map.Entry) it.next();
                final HandshakeCompletedListener key = (HandshakeCompletedListener) entry
                        .getKey();
                AccessControlContext acc = (AccessControlContext) entry
                        .getValue();

                AccessController.doPrivileged(new PrivilegedAction()
                {
                    private final HandshakeCompletedListener
                    listener = key;

                    public Object run()
                    {
                        listener.handshakeCompleted(getEvent(HandshakeNotifier.this));
                        return null;
                    }
                }, acc);
            }
        }

        static HandshakeCompletedEvent getEvent(HandshakeNotifier n)
        {
            return n.event;
        }

        /**
         * Decodes an obfuscated string literal.
         */
        private static String decodeName(String s)
        {
            char[] chars = s.toCharArray();
            int i = 0;
            do
            {
                int key;
                switch (i % 5)
                {
                case 0:
                    key = 113;
                    break;
                case 1:
                    key = 117;
                    break;
                case 2:
                    key = 51;
                    break;
                case 3:
                    key = 30;
                    break;
                default:
                    key = 63;
                    break;
                }
                chars[i] = (char) (chars[i] ^ key);
                i++;
            }
            while (i < chars.length);
            return new String(chars);
        }
    }

    /**
     * Returns the thread name.
     */
    private static String getThreadName()
    {
        return Thread.currentThread().getName();
    }

    public String toString()
    {
        StringBuffer b = new StringBuffer(80);
        b.append(Integer.toHexString(hashCode()));
        b.append("");
        b.append(session.getCipherSuite());
        b.append(decode(""));
        if (delegate == this)
        {
            b.append(super.toString());
        }
        else
        {
            b.append(delegate.toString());
        }
        b.append("");
        return b.toString();
    }

    public Object getLock()
    {
        return writeLock;
    }

    public String getPeerAddress()
    {
        return getInetAddress().getHostAddress();
    }

    public SessionId getSessionId()
    {
        return sessionId;
    }

    public boolean isSecureRenegotiation()
    {
        return secureRenegotiation;
    }

    public void setSecureRenegotiation(boolean secureRenegotiation)
    {
        this.secureRenegotiation = secureRenegotiation;
    }

    public byte[] getClientVerifyData()
    {
        return clientVerifyData;
    }

    public byte[] getServerVerifyData()
    {
        return serverVerifyData;
    }

    public void setClientVerifyData(byte[] verifyData)
    {
        this.clientVerifyData = new byte[verifyData.length];
        System.arraycopy(verifyData, 0, this.clientVerifyData, 0, verifyData.length);
    }

    public void setServerVerifyData(byte[] verifyData)
    {
        this.serverVerifyData = new byte[verifyData.length];
        System.arraycopy(verifyData, 0, this.serverVerifyData, 0, verifyData.length);
    }

    public byte[] getPeerCertificateHash()
    {
        return peerCertificateHash;
    }

    public void setPeerCertificateHash(byte[] certificateHash)
    {
        if (certificateHash == null)
        {
            this.peerCertificateHash = null;
            return;
        }
        this.peerCertificateHash = new byte[certificateHash.length];
        System.arraycopy(certificateHash, 0, this.peerCertificateHash, 0, certificateHash.length);
    }

    /**
     * Decodes an obfuscated string literal.
     */
    private static String decode(String s)
    {
        char[] chars = s.toCharArray();
        int i = 0;
        do
        {
            int key;
            switch (i % 5)
            {
            case 0:
                key = 22;
                break;
            case 1:
                key = 40;
                break;
            case 2:
                key = 35;
                break;
            case 3:
                key = 93;
                break;
            default:
                key = 30;
                break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        while (i < chars.length);
        return new String(chars);
    }

    static boolean useFallbackCiphers;
    
	static {
        if (logger != null && Debug.isEnabled(decode(""))) {
            if (DebugConfig.splitAppData) {
                System.out.println(decode(""));
            } else {
                System.out.println(decode(""));
            }
        }

        String prop = (String) AccessController
                .doPrivileged(new PrivilegedAction() {
                    public Object run() {
                        return System.getProperty(decodeKey(""));
                    }

                    /**
                     * Decodes an obfuscated string literal.
                     */
                    private String decodeKey(String s) {
                        char[] chars = s.toCharArray();
                        int i = 0;
                        do {
                            int key;
                            switch (i % 5) {
                            case 0:
                                key = 79;
                                break;
                            case 1:
                                key = 63;
                                break;
                            case 2:
                                key = 16;
                                break;
                            case 3:
                                key = 88;
                                break;
                            default:
                                key = 75;
                                break;
                            }
                            chars[i] = (char) (chars[i] ^ key);
                            i++;
                        } while (i < chars.length);
                        return new String(chars);
                    }
                });

        if (prop != null) {
            useFallbackCiphers = !prop.equalsIgnoreCase(decode(""));
        }
        else {
            useFallbackCiphers = true;
        }
        if (logger != null && Debug.isEnabled(decode(""))) {
            if (useFallbackCiphers) {
                System.out
                        .println(decode(""));
            }
            else {
                System.out
                        .println(decode(""));
            }
        }
    }
}
