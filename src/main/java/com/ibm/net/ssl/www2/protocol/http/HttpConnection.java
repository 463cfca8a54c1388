package com.ibm.net.ssl.www2.protocol.http;

import com.ibm.jsse2.Debug;
import com.ibm.net.ssl.www2.protocol.https.HeaderBuffer;
import com.ibm.net.ssl.www2.protocol.https.HttpsAuthCallback;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 * HTTP URL connection with support for proxy and server authentication,
 * keep-alive connections and redirects.
 *
 * <p>Instances of this class are generally obtained using a URLStreamHandler.
 *
 * @see java.net.HttpURLConnection
 */
public class HttpConnection extends HttpURLConnection
{
    // trace obj is used for debugging
    static final Debug sslTrace;
    static
    {
        String decodedString = decodeString(
                // This String value was encoded to hide it from casual viewing
                "");
        sslTrace = Debug.getLogger(decodedString);
    }

    static final String systemProperty;
    static
    {
        systemProperty = (String)AccessController.doPrivileged(
            new PrivilegedAction()
            {
                public Object run()
                {
                    return System.getProperty(decodeString(
                        // This String value was encoded to hide it from casual viewing
                        ""));
                }

                private String decodeString(String source)
                {
                    char[] data = source.toCharArray();
                    for (int i = 0; i < data.length; i++) {
                        int key;
                        int mod = i % 5;
                        if (mod == 0) key = 51;
                        else if (mod == 1) key = 118;
                        else if (mod == 2) key = 108;
                        else if (mod == 3) key = 55;
                        else key = 104;
                        data[i] ^= key;
                    }
                    return new String(data);
                }
            });
    }

    static final int defaultMaxAttempts = 20;
    static final int maxAttempts;
    static
    {
        maxAttempts = ((Integer)AccessController.doPrivileged(
            new PrivilegedAction()
            {
                public Object run()
                {
                    String decodedString = decodeString(
                        // This String value was encoded to hide it from casual viewing
                        "");
                    Integer maxObj = Integer.getInteger(decodedString);
                    if (maxObj == null)
                        return new Integer(defaultMaxAttempts);
                    else
                        return maxObj;
                }

                private String decodeString(String source)
                {
                    char[] data = source.toCharArray();
                    for (int i = 0; i < data.length; i++) {
                        int key;
                        int mod = i % 5;
                        if (mod == 0) key = 124;
                        else if (mod == 1) key = 91;
                        else if (mod == 2) key = 33;
                        else if (mod == 3) key = 102;
                        else key = 34;
                        data[i] ^= key;
                    }
                    return new String(data);
                }
            })).intValue();
    }

    static final String blankValue = "";
    static final String blankText = "";
    public static final String userAgent;
    static
    {
        String decodedString = decodeString(
                // This String value was encoded to hide it from casual viewing
                "");
        String userString = (String)AccessController.doPrivileged(
            new PrivilegedAction()
            {
                public Object run()
                {
                    String decodedString = decodeString(
                        // This String value was encoded to hide it from casual viewing
                        "");
                    return System.getProperty(decodedString);
                }

                private String decodeString(String source)
                {
                    char[] data = source.toCharArray();
                    for (int i = 0; i < data.length; i++) {
                        int key;
                        int mod = i % 5;
                        if (mod == 0) key = 5;
                        else if (mod == 1) key = 78;
                        else if (mod == 2) key = 43;
                        else if (mod == 3) key = 47;
                        else key = 65;
                        data[i] ^= key;
                    }
                    return new String(data);
                }
            });
        userAgent = (userString == null)
            ? decodedString + systemProperty
            : userString + decodedString + systemProperty;
    }

    /**
     * Controls whether the proxy authenticator is updated from the
     * authentication info of the response.
     */
    static final boolean proxyAuthEnabled = ((Boolean)
        AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                String decodedString = decodeString(
                    // This String value was encoded to hide it from casual viewing
                    "");
                boolean flag = Boolean.getBoolean(decodedString);
                return new Boolean(flag);
            }

            private String decodeString(String source)
            {
                char[] data = source.toCharArray();
                for (int i = 0; i < data.length; i++) {
                    int key;
                    int mod = i % 5;
                    if (mod == 0) key = 19;
                    else if (mod == 1) key = 112;
                    else if (mod == 2) key = 50;
                    else if (mod == 3) key = 11;
                    else key = 91;
                    data[i] ^= key;
                }
                return new String(data);
            }
        })).booleanValue();

    /**
     * Controls whether the server authenticator is updated from the
     * authentication info of the response.
     */
    static final boolean serverAuthEnabled = ((Boolean)
        AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                boolean flag = Boolean.getBoolean(decodeString(
                        // This String value was encoded to hide it from casual viewing
                        ""));
                return new Boolean(flag);
            }

            private String decodeString(String source)
            {
                char[] data = source.toCharArray();
                for (int i = 0; i < data.length; i++) {
                    int key;
                    int mod = i % 5;
                    if (mod == 0) key = 78;
                    else if (mod == 1) key = 78;
                    else if (mod == 2) key = 53;
                    else if (mod == 3) key = 35;
                    else key = 34;
                    data[i] ^= key;
                }
                return new String(data);
            }
        })).booleanValue();

    /**
     * List of "restricted" headers.  These are filtered from the API when
     * getting request properties.
     */
    private static final String[] restrictedHeaders = {
        // This String value was encoded to hide it from casual viewing
        decodeString(""),
        // This String value was encoded to hide it from casual viewing
        decodeString("")
    };

    private static PasswordAuthentication
    requestCredentials(final String requestHost, final InetAddress addr, final int requestPort,
            final String requestProtocol, final String requestRealm, final String requestScheme)
    {
        return (PasswordAuthentication)
            AccessController.doPrivileged
                (new PrivilegedAction() {
                    private final String host, protocol, realm, scheme;
                    private final InetAddress address;
                    private final int port;
                    {
                        host = requestHost;
                        address = addr;
                        port = requestPort;
                        protocol = requestProtocol;
                        realm = requestRealm;
                        scheme = requestScheme;
                    }
                    public Object run() {
                        return Authenticator.requestPasswordAuthentication(
                                            host, address, port, protocol,
                                            realm, scheme);
                    }
                });
    }

    /**
     * Verify the header name and value: no line feeds in the name, and
     * line feeds in the value only when followed by a continuation.
     */
    private void validateHeader(String key, String value)
    {
        if (key.indexOf('\n') != -1)
        {
            throw new IllegalArgumentException(decodeString(
                    // This String value was encoded to hide it from casual viewing
                    "") + key);
        }
        if (value == null)
        {
            return;
        }
        int lf = value.indexOf('\n');
        while (lf != -1)
        {
            ++lf;
            if (lf < value.length())
            {
                char ch = value.charAt(lf);
                if (ch == ' ' || ch == '\t')
                {
                    lf = value.indexOf('\n', lf);
                    continue;
                }
            }
            throw new IllegalArgumentException(decodeString(
                    // This String value was encoded to hide it from casual viewing
                    "") + value);
        }
    }

    /**
     * If not yet sent, generate headers and send the request to
     * our host.
     */
    private void sendRequest() throws IOException
    {
        if (client.proxied)
            addProxyAuthHeader(requestHeaders);
        if (!headersSent)
        {
            if (!retriedAfterWriteError)
            {
                // have to set the status line, unless this is a
                // retry due to a failed write
                String stat = new StringBuffer(method)
                    .append(" ").append(client.getRequestPath()).append(" ")
                    .append(decodeString(
                        // This String value was encoded to hide it from casual viewing
                        "")).toString();
                requestHeaders.addLine(stat, null);
            }
            if (!getUseCaches())
            {
                // This String value was encoded to hide it from casual viewing
                requestHeaders.put(decodeString(""), decodeString(""));
                // This String value was encoded to hide it from casual viewing
                requestHeaders.put(decodeString(""), decodeString(""));
            }
            // This String value was encoded to hide it from casual viewing
            requestHeaders.put(decodeString(""), userAgent);
            int port = url.getPort();
            String hostString = url.getHost();
            if (port != -1 && port != url.getDefaultPort())
                hostString += "" + String.valueOf(port);
            // This String value was encoded to hide it from casual viewing
            requestHeaders.put(decodeString(""), hostString);
            // This String value was encoded to hide it from casual viewing
            requestHeaders.put(decodeString(""), decodeString(""));
            if (retriedAfterWriteError || !client.isKeepAliveEnabled())
                // This String value was encoded to hide it from casual viewing
                requestHeaders.put(decodeString(""), decodeString(""));
            else
            {
                if (client.proxied)
                    // This String value was encoded to hide it from casual viewing
                    requestHeaders.put(decodeString(""), decodeString(""));
                else
                    // This String value was encoded to hide it from casual viewing
                    requestHeaders.put(decodeString(""), decodeString(""));
            }
            long v = getIfModifiedSince();
            if (v != 0)
            {
                Date d = new Date(v);
                // This String value was encoded to hide it from casual viewing
                SimpleDateFormat sdf = new SimpleDateFormat(decodeString(""), Locale.US);
                // This String value was encoded to hide it from casual viewing
                sdf.setTimeZone(TimeZone.getTimeZone(decodeString("")));
                // This String value was encoded to hide it from casual viewing
                requestHeaders.put(decodeString(""), sdf.format(d));
            }

            // see if we can preauthenticate
            HttpCacheKey authEntry =
                HttpCacheKey.getForUrl(url);
            if (authEntry != null && authEntry.needsAuthKey())
            {
                requestHeaders.put(authEntry.getAuthType(),
                                   authEntry.getCredentials(url, method));
                serverAuthenticator = authEntry;
            }

            if (requestBuffer != null)
            {
                synchronized (requestBuffer)
                {
                    requestBuffer.close();
                    // This String value was encoded to hide it from casual viewing
                    if (!method.equals(decodeString("")))
                    {
                        // This String value was encoded to hide it from casual viewing
                        String start = decodeString("");
                        // This String value was encoded to hide it from casual viewing
                        requestHeaders.put(decodeString(""), start);
                    }
                    // This String value was encoded to hide it from casual viewing
                    requestHeaders.set(decodeString(""),
                                       String.valueOf(requestBuffer.size()));
                }
            }
            headersSent = true;
        }

        client.setRequest(requestHeaders, requestBuffer);
        if (printStream.checkError())
        {
            String proxyHost = client.getProxiedHost();
            int proxyPort = client.getProxiedPort();

            // writing to the connection failed; reconnect once and
            // send the request again
            releaseConnection();
            if (retriedAfterWriteError) {
                // This String value was encoded to hide it from casual viewing
                throw new IOException(decodeString(""));
            }
            retriedAfterWriteError = true;
            if (proxyHost != null)
                connectViaProxy(url, proxyHost, proxyPort);
            else
                connectTo(url);
            printStream = (PrintStream) client.getOutputStream();
            connected = true;
            responseHeaders = new HeaderBuffer();
            headersSent = false;
            sendRequest();
        }
    }

    /**
     * Connect directly to the host of the given URL.
     *
     * @param url The URL to connect to.
     * @exception IOException thrown indicates some type of input/output error.
     */
    protected void connectTo(URL url) throws IOException
    {
        connectDirect(url, false);
    }

    /**
     * Allows a subclass to redefine the connectTo operation.
     *
     * @param url       The URL to connect to.
     * @param useCache  Passed on to the connection lookup.
     * @exception IOException   Any error on the connection.
     */
    protected void connectDirect(URL url, boolean useCache)
        throws IOException {
        client = HttpClient.getConnection(url, useCache);
    }

    /**
     * Handle the operation of connecting with a proxy set.
     * @param url       The external URL.
     * @param proxyHost Proxy host
     * @param port      Proxy port number
     * @exception IOException thrown indicates some type of
     *                     input/output error.
     */
    protected void connectViaProxy(URL url, String proxyHost, int port)
        throws IOException
    {
        connectViaProxy(url, proxyHost, port, false);
    }

    /**
     * Allow the connectViaProxy method to be defined in subclass.
     */
    protected void connectViaProxy(URL url, String proxyHost, int port, boolean useCache)
        throws IOException {
        connectChecked(url, proxyHost, port, useCache);
    }

    /**
     * Check the connect permission, then connect through the proxy.
     */
    protected void connectChecked(URL url, String proxyHost, int port, boolean useCache)
        throws IOException
    {
        SecurityManager sm = System.getSecurityManager();
        if (sm != null)
            sm.checkConnect(proxyHost, port);
        client = HttpClient.getConnection(url, proxyHost, port, useCache);
    }


    /**
     * Http connection constructor taking a parsed URL and a Handler.
     *
     * @param url URL to connect.
     * @param handler URLStreamHandler to open the originating object.
     * @exception IOException thrown indicates some type of input/output error.
     */
    protected HttpConnection(URL url, Handler handler) throws IOException
    {
        super(url);
        requestHeaders = new HeaderBuffer();
        responseHeaders = new HeaderBuffer();
        this.handler = handler;
    }

    /**
     * Http connection constructor taking a URL; host; and port.
     *
     * @exception IOException thrown indicates some type of input/output error.
     */
    public HttpConnection(URL url, String host, int port)
        throws IOException
    {
        this(url, new Handler(host, port));
    }

    public static void setAuthCallback(HttpsAuthCallback authCallback)
    {
        HttpConnection.authCallback = authCallback;
    }

    private static HttpsAuthCallback authCallback;

    /**
     * Open the input stream of the connection, following redirects to the
     * same protocol, host and port (at most five).
     */
    public static InputStream readFollowingRedirects(URLConnection url)
        throws IOException {
        InputStream is;
        int redirectCount = 0;
        URL lastURL = null;
        boolean redirected;
        do
        {
            if (url instanceof HttpConnection) {
                ((HttpConnection)url).setInstanceFollowRedirects(false);
            }

            is = url.getInputStream();
            redirected = false;
            if (url instanceof HttpConnection)
            {
                HttpConnection hu = (HttpConnection)url;
                int response = hu.getResponseCode();
                // redirect codes 300-307, except 304 (not modified) and 306 (unused)
                if (response >= 300 && response <= 307 && response != 306 && response != 304)
                {
                    lastURL = hu.getURL();
                    // This String value was encoded to hide it from casual viewing
                    String location = hu.getHeaderField(decodeString(""));
                    URL redirect = null;
                    if (location != null)
                        redirect = new URL(lastURL, location);
                    hu.disconnect();

                    if (redirect == null ||
                        !lastURL.getProtocol().equals(redirect.getProtocol()) ||
                        lastURL.getPort() != redirect.getPort() ||
                        !sameHost(lastURL, redirect) ||
                        redirectCount >= 5)
                        // This String value was encoded to hide it from casual viewing
                        throw new SecurityException(decodeString(""));

                    redirected = true;
                    url = redirect.openConnection();
                    redirectCount++;
                }
            }
        } while (redirected);
        return is;
    }

    /**
     * check for null redirect host, case-insensitive name match and same IP.
     */
    private static boolean sameHost(URL lastURL, URL redirect)
    {
        String lastHost = lastURL.getHost();
        String reHost   = redirect.getHost();
        if (lastHost == null)
            return (reHost == null);
        if (reHost == null)
            return false;
        if (lastHost.equalsIgnoreCase(reHost))
            return true;	// if they match, that's easy

        final String host = lastHost;
        final String otherHost = reHost;
        final boolean[] result = { false };

        AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                try
                {
                    InetAddress lastAddr = InetAddress.getByName(host);
                    InetAddress redirectAddr = InetAddress.getByName(otherHost);
                    result[0] = lastAddr.equals(redirectAddr);
                }
                catch (UnknownHostException uhe)
                {
                }
                catch (SecurityException se)
                {
                }
                return null;
            }
        });
        return result[0];
    }


    /**
     * establish a connection to the host/port using TCP sockets.
     */
    public void connect() throws IOException
    {
        establishConnection();
    }

    /**
     * helper method to restore the savedConnection field used
     * for the HTTP authentication retry
     */
    private boolean restoreSavedConnection()
    {
        if (connected)
            return true;
        if (savedConnection != null)
        {
            client = savedConnection;
            client.streaming = false;
            savedConnection = null;
            connected = true;
            return true;
        }
        return false;
    }

    /**
     * establish a connection to the host/port using TCP sockets.
     */
    protected void establishConnection() throws IOException
    {
        if (connected)
            return;

        try
        {
            // This String value was encoded to hide it from casual viewing
            if (decodeString("")
                .equals(url.getProtocol()) && ! retriedAfterWriteError) {
                client = HttpClient.getConnection(url);
            }
            else
                client = new HttpClient(url, handler.host, handler.port);
            printStream = (PrintStream)client.getOutputStream();
        }
        catch (IOException ex)
        {
            throw ex;
        }
        connected = true;
    }

    /**
     * obtain an output stream to send the request body.
     */
    public synchronized OutputStream getOutputStream() throws IOException
    {
        try
        {
            if (!doOutput)
                // This String value was encoded to hide it from casual viewing
                throw new ProtocolException(decodeString(""));

            // This String value was encoded to hide it from casual viewing
            if (method.equals(decodeString("")))
                method = decodeString("");

            // This String value was encoded to hide it from casual viewing
            if (!(decodeString("").equals(method)) &&
                !(decodeString("").equals(method)) &&
                decodeString("").equals(url.getProtocol()))
                throw new ProtocolException(
                        decodeString("") +
                        method +
                        decodeString(""));

            if (responseStream != null)
                // This String value was encoded to hide it from casual viewing
                throw new ProtocolException(decodeString(""));

            if (!restoreSavedConnection())
                connect();
            printStream = (PrintStream) client.getOutputStream();
            if (requestBuffer == null)
            {
                requestBuffer = new PostData();
            }
            return requestBuffer;
        }
        catch (RuntimeException re)
        {
            releaseConnection();
            throw re;
        }
        catch (IOException ioe)
        {
            releaseConnection();
            throw ioe;
        }
    }

    /**
     * obtain an input stream from a URL
     */
    public synchronized InputStream getInputStream() throws IOException
    {
        if (!doInput)
            // This String value was encoded to hide it from casual viewing
            throw new ProtocolException(decodeString(""));

        // if there has been an earlier failure on this
        // connection, re-throw the failure for the user
        if (pendingException != null) {
            if (pendingException instanceof RuntimeException) {
                throw new RuntimeException(pendingException);
            }
            else {
                IOException ioe = null;
                try {
                    ioe = new IOException();
                    ioe.initCause(pendingException);
                } catch (Exception e) {
                    ioe = (IOException) pendingException;
                }
                throw ioe;
            }
        }

        if (responseStream != null)
            return responseStream;
        int attempts = 0;
        int statusCode = 0;
        HttpCacheKey serverAuth = null;
        HttpCacheKey proxyEntry = null;
        AuthChallenge challenge = null;
        AuthChallenge proxyChallenge = null;
        try
        {
            do
            {
                request = new CacheEntry(this.url.getFile(), null);
                CacheRegistry.registry.add(request);

                if (!restoreSavedConnection())
                    connect();

                printStream = (PrintStream) client.getOutputStream();

                sendRequest();
                client.sendRequest(responseHeaders, request, this);

                responseStream = new ResponseStream(this, client.getInputStream());

                statusCode = getResponseCode();

                // handle Proxy-Authenticate challenge before sending the
                // expected response
                if (statusCode == HTTP_PROXY_AUTH)
                {
                    // This String value was encoded to hide it from casual viewing
                    proxyChallenge = new AuthChallenge(decodeString(""), responseHeaders);
                    if (proxyRetryPending) {
                        // This String value was encoded to hide it from casual viewing
                        String auth = responseHeaders.get(decodeString(""));
                        drainResponse();
                        if (!proxyEntry.addAuthHeader(this,
                                                 proxyChallenge.getParameters(),
                                                 auth)) {
                            releaseConnection();
                            // This String value was encoded to hide it from casual viewing
                            throw new IOException(decodeString(""));
                        }
                        if (serverAuth != null && challenge != null &&
                            ! serverAuth.addAuthHeader(this, challenge.getParameters(), auth))
                        {
                            releaseConnection();
                            // This String value was encoded to hide it from casual viewing
                            throw new IOException(decodeString(""));
                        }

                        authContext = null;
                        proxyRetryPending = false;
                        continue;
                    }
                    else {
                        proxyEntry = selectAuthenticator(proxyEntry, proxyChallenge);
                        if (proxyEntry != null)
                        {
                            ++attempts;
                            releaseConnection();
                            continue;
                        }
                    }

                }
                else if (proxyEntry != null)
                    proxyEntry.addToCache();
                if (statusCode == HTTP_UNAUTHORIZED)
                {
                    // This String value was encoded to hide it from casual viewing
                    challenge = new AuthChallenge(decodeString(""), responseHeaders);
                    String query = challenge.getRawValue();
                    if (serverRetryPending) {
                        drainResponse();
                        if (!serverAuth.addAuthHeader(this, null, query)) {
                            releaseConnection();
                            // This String value was encoded to hide it from casual viewing
                            throw new IOException(decodeString(""));
                        }
                        else {
                            serverRetryPending = false;
                            authContext = null;
                            continue;
                        }
                    }

                    // check if we have previously authenticated
                    if (serverAuth != null)
                    {
                        if (!(serverAuth instanceof NtlmAuthInfo)) {
                            if (serverAuth.isAuthorizationStale(query))
                            {
                                releaseConnection();
                                attempts++;
                                requestHeaders.set(
                                        serverAuth.getAuthType(),
                                        serverAuth.getCredentials(this.url, method));
                                serverAuthenticator = serverAuth;
                                continue;
                            }
                            else serverAuth.removeFromCache();
                        }
                    }

                    serverAuth = createServerAuthenticator(challenge);
                    serverAuthenticator = serverAuth;
                    if (serverAuth != null)
                    {
                        releaseConnection();
                        attempts++;
                        continue;
                    }
                }
                else if (serverAuth != null) {
                    // we get here if we have authentication information
                    // but are not challenged
                    if ((serverAuth instanceof DigestAuthInfo) &&
                        (domainUrls != null)) {
                        DigestAuthInfo digestAuth = (DigestAuthInfo)serverAuth;
                        // set up the context for all the neighbors

                        StringTokenizer st = new StringTokenizer(domainUrls, " ");
                        String realm = digestAuth.realm;
                        PasswordAuthentication pw = digestAuth.credentials;
                        digestState = digestAuth.nonceCache;
                        while (st.hasMoreTokens()) {
                            String uri = st.nextToken();
                            try {
                                URL u = new URL(this.url, uri);
                                new DigestAuthInfo(false, u, realm, decodeString(""),
                                                   pw, digestState).addToCache();
                            } catch (Exception e) {
                                // just continue
                            }
                        }
                    }
                    else {
                        if (serverAuth instanceof BasicAuthCacheKey) {
                            // save the common base path instead of the
                            // entire path
                            String pathPrefix = HttpCacheKey.
                                directoryOf(this.url.getPath());
                            String authPath = serverAuth.path;

                            if (!authPath.startsWith(pathPrefix) || pathPrefix.length()
                                >= authPath.length() ) {
                                pathPrefix = BasicAuthCacheKey.
                                    commonBasePath(authPath, pathPrefix);
                            }
                            BasicAuthCacheKey basicNeighbor =
                                (BasicAuthCacheKey)serverAuth.clone();
                            serverAuth.removeFromCache();
                            basicNeighbor.path = pathPrefix;
                            serverAuth = basicNeighbor;
                        }
                        serverAuth.addToCache();
                    }
                }

                if (statusCode == HTTP_OK)
                    finishAuthentication(false);
                else
                    awaitingResponse = false;

                if (!handleRedirect())
                {
                    int clen = -1;
                    try
                    {
                        // This String value was encoded to hide it from casual viewing
                        String len = responseHeaders.get(decodeString(""));
                        clen = Integer.parseInt(len);
                    }
                    catch (Exception ex)
                    {
                    }

                    // This String value was encoded to hide it from casual viewing
                    if (method.equals(decodeString("")) ||
                        method.equals(decodeString("")) ||
                        clen == 0 ||
                        statusCode == HTTP_NOT_MODIFIED ||
                        statusCode == HTTP_NO_CONTENT)
                    {
                        if (request != null) {
                            CacheRegistry.registry.remove(request);
                        }

                        client.release();
                        client = null;
                        responseStream = new EmptyInputStream();

                        if (statusCode < 400)
                        {
                            connected = false;
                            return responseStream;
                        }
                    }
                    if (statusCode >= 400)
                    {
                        if (statusCode == HTTP_NOT_FOUND || statusCode == HTTP_GONE)
                            throw new FileNotFoundException(url.toString());

                        // This String value was encoded to hide it from casual viewing
                        throw new IOException(
                                decodeString("") +
                                statusCode +
                                decodeString("") +
                                url.toString());
                    }
                    return responseStream;
                }
                attempts++;
            }
            while (attempts < maxAttempts);

            // This String value was encoded to hide it from casual viewing
            throw new ProtocolException(decodeString("") + attempts + "");
        } catch (RuntimeException re) {
            // close the connection after a failure
            releaseConnection();
            pendingException = re;
            throw re;
        } catch (IOException ioe) {
            pendingException = ioe;
            throw ioe;
        }
        finally {
            if (statusCode == HTTP_PROXY_AUTH && proxyEntry != null)
                proxyEntry.releasePending();
            else if (statusCode == HTTP_UNAUTHORIZED && serverAuth != null)
                serverAuth.releasePending();
        }
    }

    /**
     * Return the response stream if the response code is an error.
     */
    public InputStream getErrorStream()
    {
        if (connected && responseCode >= 400 && responseStream != null)
            return responseStream;
        return null;
    }

    /**
     * Select an already-cached authenticator that is appropriate
     * for the proxy challenge, or create a new one.
     */
    private HttpCacheKey selectAuthenticator(HttpCacheKey entry,
                    AuthChallenge challenge)
    {
        if (entry == null || entry instanceof NtlmAuthInfo)
        {
            entry = createProxyAuthenticator(challenge);
            proxyAuthenticator = entry;
            return entry;
        }
        String requested = challenge.getRawValue();
        if (entry.isAuthorizationStale(requested))
        {
            requestHeaders.set(entry.getAuthType(),
                            entry.getCredentials(url, method));
            proxyAuthenticator = entry;
            return entry;
        }
        else
            entry.removeFromCache();

        entry = createProxyAuthenticator(challenge);
        proxyAuthenticator = entry;
        return entry;
    }

    /**
     * Handle proxy authentication while establishing a tunnel
     * through the proxy.  Modeled after getInputStream, but does not
     * return an InputStream.
     */
    public synchronized void authenticateRequest() throws IOException
    {
        int attempts = 0;
        String response = blankText;
        int responseCode = 0;
        AuthChallenge challenge = null;
        HttpCacheKey entry = null;
        String proxyHost = null;
        int port = -1;
        HeaderBuffer saveRequest = requestHeaders;

        requestHeaders = new HeaderBuffer();
        // This String value was encoded to hide it from casual viewing
        String auth = saveRequest.get(decodeString(""));
        if (auth != null)
            // This String value was encoded to hide it from casual viewing
            requestHeaders.add(decodeString(""), auth);

        try
        {
            do {
                if (! restoreSavedConnection())
                    connectChecked(url, proxyHost, port, false);

                writeConnectRequest();
                responseHeaders.clear();
                client.sendRequest(
                        responseHeaders, new CacheEntry(url.getFile(), null), this);

                response = responseHeaders.getValue(0);
                StringTokenizer st = new StringTokenizer(response);
                st.nextToken(); // ignore the HTTP version
                responseCode = Integer.parseInt(st.nextToken().trim());

                if (responseCode == HTTP_PROXY_AUTH) {
                    // This String value was encoded to hide it from casual viewing
                    challenge = new AuthChallenge(decodeString(""), responseHeaders);
                    if (!proxyRetryPending) {
                        entry = selectAuthenticator(entry, challenge);
                        if (entry != null) {
                            proxyHost = client.getProxiedHost();
                            port = client.getProxiedPort();
                            releaseConnection();
                            ++ attempts;
                            continue;
                        }
                    }
                    else {
                        // This String value was encoded to hide it from casual viewing
                        String auth0 = responseHeaders.get(decodeString(""));
                        drainResponse();
                        if (!entry.addAuthHeader(this,
                            challenge.getParameters(), auth0))
                        {
                            proxyHost = client.getProxiedHost();
                            port = client.getProxiedPort();
                            releaseConnection();
                            // This String value was encoded to hide it from casual viewing
                            throw new IOException(decodeString(""));
                        }
                        proxyRetryPending = false;
                        authContext = null;
                        continue;
                    }
                }
                if (entry != null)
                    entry.addToCache();
                if (responseCode != HTTP_OK) {
                    releaseConnection();
                }
                break;
            }
            while (attempts < maxAttempts);

            if (attempts >= maxAttempts || responseCode != HTTP_OK)
                // This String value was encoded to hide it from casual viewing
                throw new IOException(decodeString("") + response + "");
        }
        finally {
            if (responseCode == HTTP_PROXY_AUTH && entry != null)
                entry.releasePending();
        }
        requestHeaders = saveRequest;
        responseHeaders.clear();
    }

    private void writeConnectRequest()
            throws IOException
    {
        int port = url.getPort();
        if (port == -1)
            port = url.getDefaultPort();

        // This String value was encoded to hide it from casual viewing
        requestHeaders.addLine(decodeString("") + url.getHost() + "" + port +
                                    " " + decodeString(""), null);
        // This String value was encoded to hide it from casual viewing
        requestHeaders.put(decodeString(""), userAgent);
        String hostString = url.getHost();
        if (port != -1 && port != url.getDefaultPort())
            hostString += "" + String.valueOf(port);
        // This String value was encoded to hide it from casual viewing
        requestHeaders.put(decodeString(""), hostString);
        // This String value was encoded to hide it from casual viewing
        requestHeaders.put(decodeString(""), decodeString(""));

        addProxyAuthHeader(requestHeaders);
        client.setRequest(requestHeaders, null);
        requestHeaders.insert(0, null, null);
    }

    private void addProxyAuthHeader(HeaderBuffer rh) {
        HttpCacheKey proxyEntry =
            HttpCacheKey.getCachedByPort(
                            client.getProxiedHost(), client.getProxiedPort());
        if (proxyEntry != null && proxyEntry.needsAuthKey())
        {
            rh.put(proxyEntry.getAuthType(),
                            proxyEntry.getCredentials(url, method));
            proxyAuthenticator = proxyEntry;
        }
    }

    private HttpCacheKey createProxyAuthenticator(AuthChallenge challenge) {
        HttpCacheKey newEntry = null;
        String query = challenge.getRawValue();

        // try to build an authentication record based on the challenge
        final String proxyHost = client.getProxiedHost();
        int port = client.getProxiedPort();
        if (proxyHost != null && challenge.isPresent())
        {
            KeepAliveHeader kahProxy = challenge.getParameters();
            // This String value was encoded to hide it from casual viewing
            String proxyRealm = kahProxy.get(decodeString(""));
            String proxyScheme = challenge.getScheme();
            char kind = 0;

            // This String value was encoded to hide it from casual viewing
            if (decodeString("").equalsIgnoreCase(proxyScheme))
                kind = BasicAuthCacheKey.authKind;
            else if (decodeString("").equalsIgnoreCase(proxyScheme))
                kind = DigestAuthInfo.authKind;
            else if (decodeString("").equalsIgnoreCase(proxyScheme)
                    && NtlmAuthInfo.isNtlmSupported())
            {
                if (NtlmAuthInfo.isNtlmEnabled()) {
                    kind = NtlmAuthInfo.NTLM_KIND;
                    proxyRetryPending = true;
                }
                else {
                    kind = 0;
                    if (sslTrace != null)
                        // This String value was encoded to hide it from casual viewing
                        sslTrace.println(decodeString(""));
                }
            }
            if (proxyRealm == null)
                proxyRealm = blankValue;
            newEntry =
                HttpCacheKey.getCachedWithKind(
                        proxyHost, port, proxyRealm, kind);
            // didn't find the entry, so request credentials
            if (newEntry == null)
            {
                PasswordAuthentication pw = null;
                if (kind == BasicAuthCacheKey.authKind)
                {
                    InetAddress address = null;
                    try {
                        address = (InetAddress)
                            AccessController.doPrivileged(
                                new PrivilegedExceptionAction() {
                                    private final String host;
                                    { host = proxyHost; }
                                    public Object run()
                                        throws UnknownHostException {
                                        return InetAddress.getByName(host);
                                    }
                                });
                    } catch (PrivilegedActionException pae) {
                    }

                    // This String value was encoded to hide it from casual viewing
                    pw = requestCredentials(proxyHost, address,
                                            port, decodeString(""),
                                            proxyRealm, proxyScheme);
                    if (pw != null)
                        newEntry = new BasicAuthCacheKey(
                                                true, proxyHost, port,
                                                proxyRealm, pw);
                }
                else if (kind == DigestAuthInfo.authKind)
                {
                    pw = requestCredentials(proxyHost, null,
                                            port, url.getProtocol(),
                                            proxyRealm, proxyScheme);
                    if (pw != null)
                    {
                        DigestAuthInfo.DigestNonceCache nonceCache =
                            new DigestAuthInfo.DigestNonceCache();
                        newEntry = new DigestAuthInfo(
                                            true, proxyHost, port,
                                            proxyRealm, proxyScheme, pw,
                                            nonceCache);
                    }
                }
                else if (kind == NtlmAuthInfo.NTLM_KIND)
                {
                    // ask the Authenticator only after the first attempt
                    if (!proxyFirstTry)
                        pw = requestCredentials(proxyHost, null,
                                                port, url.getProtocol(),
                                                blankText, proxyScheme);
                    proxyFirstTry = false;
                    newEntry = new NtlmAuthInfo(
                                    true,
                                    proxyHost,
                                    port,
                                    pw);
                }
            }
            // Give the HttpsAuthCallback a try if everything else fails
            if (newEntry == null && authCallback != null && authCallback.supportsScheme(proxyScheme))
            {
                try
                {
                    // This String value was encoded to hide it from casual viewing
                    URL callbackUrl = new URL(decodeString(""), proxyHost, port, blankValue);
                    String auth0 = authCallback.authenticate(callbackUrl, proxyScheme, proxyRealm);
                    if (auth0 != null)
                        newEntry = new BasicAuthCacheKey(true, proxyHost, port, proxyRealm, auth0);
                }
                catch (MalformedURLException e)
                {
                }
            }

            if ((newEntry != null) &&
                !newEntry.addAuthHeader(this, kahProxy, query))
            {
                newEntry = null;
            }
        }
        return newEntry;
    }

    private HttpCacheKey createServerAuthenticator(AuthChallenge challenge) {
        HttpCacheKey newEntry = null;
        String query = challenge.getRawValue();
        if (challenge.isPresent())
        {
            KeepAliveHeader kahServer = challenge.getParameters();
            // This String value was encoded to hide it from casual viewing
            String serverRealm = kahServer.get(decodeString(""));
            String serverScheme = challenge.getScheme();
            char kind = 0;

            // This String value was encoded to hide it from casual viewing
            if (decodeString("").equalsIgnoreCase(serverScheme))
                kind = BasicAuthCacheKey.authKind;
            else if (decodeString("").equalsIgnoreCase(serverScheme))
                kind = DigestAuthInfo.authKind;
            else if (decodeString("").equalsIgnoreCase(serverScheme)
                    && NtlmAuthInfo.isNtlmSupported())
            {
                if (NtlmAuthInfo.isNtlmEnabled()) {
                    kind = NtlmAuthInfo.NTLM_KIND;
                    serverRetryPending = true;
                }
                else {
                    kind = 0;
                    if (sslTrace != null)
                        // This String value was encoded to hide it from casual viewing
                        sslTrace.println(decodeString(""));
                }
            }
            // This String value was encoded to hide it from casual viewing
            String prop = decodeString("");
            domainUrls = kahServer.get(prop);
            if (serverRealm == null)
                serverRealm = blankValue;
            newEntry =
                HttpCacheKey.getForUrlWithKind(this.url, serverRealm, kind);
            InetAddress address = null;
            if (newEntry == null) {
                try {
                    address = InetAddress.getByName(this.url.getHost());
                } catch (UnknownHostException ue) { }
            }
            int port = this.url.getPort();
            if (port == -1) port = this.url.getDefaultPort();
            // didn't find the entry, so request credentials
            if (newEntry == null)
            {
                PasswordAuthentication pw = null;
                if (kind == BasicAuthCacheKey.authKind)
                {
                    pw = requestCredentials(this.url.getHost(),
                                            address, port,
                                            this.url.getProtocol(),
                                            serverRealm, serverScheme);
                    if (pw != null)
                        newEntry = new BasicAuthCacheKey(
                                false, this.url, serverRealm, pw);
                }
                if (kind == DigestAuthInfo.authKind)
                {
                    pw = requestCredentials(this.url.getHost(),
                                            address, port,
                                            this.url.getProtocol(),
                                            serverRealm, serverScheme);
                    if (pw != null) {
                        digestState = new DigestAuthInfo.DigestNonceCache();
                        newEntry = new DigestAuthInfo(false, this.url,
                                                      serverRealm, serverScheme, pw,
                                                      digestState);
                    }
                }
                if (kind == NtlmAuthInfo.NTLM_KIND)
                {
                    URL tempURL = null;
                    try {
                        tempURL = new URL(this.url, "");
                    } catch (Exception e) { tempURL = this.url; }
                    // ask the Authenticator only after the first attempt
                    if (!serverFirstTry)
                        pw = requestCredentials(this.url.getHost(),
                                                address, port,
                                                this.url.getProtocol(),
                                                blankText, serverScheme);
                    serverFirstTry = false;
                    newEntry = new NtlmAuthInfo(
                            false,
                            tempURL,
                            pw);
                }
            }
            if (newEntry == null && authCallback != null && authCallback.supportsScheme(serverScheme))
            {
                String auth0 = authCallback.authenticate(this.url, serverScheme, serverRealm);
                if (auth0 != null)
                    newEntry = new BasicAuthCacheKey(false, this.url, serverRealm, auth0);
            }
            if ((newEntry != null) &&
                !newEntry.addAuthHeader(this, kahServer, query))
            {
                newEntry = null;
            }
        }
        return newEntry;
    }

    /**
     * Update the pending proxy and server authenticators from the
     * authentication info of the response.
     */
    private void finishAuthentication(boolean badLogin) throws IOException
    {
        try
        {
            if (awaitingResponse == false)
                return;
            if (proxyAuthEnabled &&
                proxyAuthenticator != null) {
                // This String value was encoded to hide it from casual viewing
                String auth = responseHeaders.get(decodeString(""));
                if (badLogin || auth != null) {
                    proxyAuthenticator.updateFromChallenge(auth, method, url);
                    proxyAuthenticator = null;
                }
            }
            if (serverAuthEnabled &&
                serverAuthenticator != null) {
                // This String value was encoded to hide it from casual viewing
                String auth = responseHeaders.get(decodeString(""));
                if (badLogin || auth != null) {
                    serverAuthenticator.updateFromChallenge(auth, method, url);
                    serverAuthenticator = null;
                }
            }
            if (serverAuthenticator == null && proxyAuthenticator == null)
                awaitingResponse = false;
        } catch (IOException ioe) {
            releaseConnection();
            connected = false;
            throw ioe;
        }
    }

    /**
     * Follow a redirect response; returns true if the request has to be
     * sent again.
     */
    private boolean handleRedirect() throws IOException
    {
        if (!getInstanceFollowRedirects())
            return false;
        int response = getResponseCode();
        // redirect codes 300-307, except 304 (not modified) and 306 (unused)
        if (response >= 300 && response <= 307 && response != 306 && response != 304)
        {
            // This String value was encoded to hide it from casual viewing
            String location = getHeaderField(decodeString(""));
            if (location == null)
                return false;

            // we have to update the destination
            URL lastURL = null;

            try
            {
                lastURL = new URL(location);
                String protocol = url.getProtocol();
                if (!protocol.equalsIgnoreCase(lastURL.getProtocol()))
                    return false;
            }
            catch (MalformedURLException e)
            {
                lastURL = new URL(url, location);
            }
            releaseConnection();
            responseHeaders = new HeaderBuffer();

            if (response == HTTP_USE_PROXY)
            {
                connectViaProxy(url, lastURL.getHost(), lastURL.getPort());
                requestHeaders.insert(0, (new StringBuffer()).append(method)
                    .append(" ").append(client.getRequestPath()).append(" ")
                    .append(decodeString(
                        // This String value was encoded to hide it from casual viewing
                        "")).toString(), null);

                connected = true;
            }
            else
            {
                boolean otherHost = !lastURL.getHost().equalsIgnoreCase(url.getHost());
                url = lastURL;
                // This String value was encoded to hide it from casual viewing
                if (method.equals(decodeString("")) &&
                    !Boolean.getBoolean(decodeString("")) && response != 307)
                {
                    requestHeaders = new HeaderBuffer();
                    headersSent = false;
                    // This String value was encoded to hide it from casual viewing
                    setRequestMethod(decodeString(""));
                    requestBuffer = null;
                    if (!restoreSavedConnection())
                        connect();
                }
                else
                {
                    if (!restoreSavedConnection())
                        connect();

                    // the headers of the last host are not sent to another one
                    if (otherHost)
                    {
                        requestHeaders = new HeaderBuffer();
                        headersSent = false;
                        return true;
                    }
                    requestHeaders.insert(0, (new StringBuffer()).append(method)
                            .append(" ").append(client.getRequestPath()).append(" ")
                            .append(decodeString(
                                // This String value was encoded to hide it from casual viewing
                                "")).toString(), null);
                    // Now set the host
                    int p = url.getPort();
                    String host = url.getHost();
                    if (p != -1 && p != url.getDefaultPort())
                        host += "" + String.valueOf(p);
                    // This String value was encoded to hide it from casual viewing
                    requestHeaders.set(decodeString(""), host);
                }
            }
            return true;
        }

        return false;
    }

    /**
     * Read and discard the rest of the response and keep the connection
     * for the authentication retry.
     */
    private void drainResponse() throws IOException
    {
        client.streaming = true;
        savedConnection = client;

        InputStream ret = client.getInputStream();

        try {
            if (!(ret instanceof ChunkedInputStream) && !(ret instanceof CachingInputStream))
            {
                int clen = 0;
                int tmp = 0;
                try
                {
                    // This String value was encoded to hide it from casual viewing
                    String len = responseHeaders.get(decodeString(""));
                    clen = Integer.parseInt(len);
                }
                catch (Exception ex)
                {
                }

                for (int total = 0; total < clen && (tmp = ret.read(drainBuffer)) != -1; total += tmp)
                    ;
            }
            else
            {
                while (ret.read(drainBuffer) > 0);
            }
        }
        catch (IOException ex)
        {
            client.streaming = false;
            savedConnection = null;
            releaseConnection();
            return;
        }

        try
        {
            if (ret instanceof CachingInputStream)
            {
                ret.close();
            }
        }
        catch (IOException ex2)
        {
        }
        responseCode = -1;
        responseHeaders = new HeaderBuffer();
        connected = false;
    }

    /**
     * Close the current socket and drop the client.
     */
    private void releaseConnection()
    {
        responseCode = -1;
        if (request != null)
            CacheRegistry.registry.remove(request);
        if (client != null)
        {
            client.closeSocket();
            client = null;
            connected = false;
        }
    }

    /**
     * Close the response stream or the socket and drop the client.
     */
    public void disconnect()
    {
        responseCode = -1;
        if (request != null)
            CacheRegistry.registry.remove(request);
        if (client == null)
            return;

        if (responseStream != null)
        {
            HttpClient l = client;
            // ask before closing, since closing the response stream
            // drops the client
            boolean ka = l.isKeepingAlive();
            try {
                responseStream.close();
            }
            catch (IOException ex) { }

            if (ka)
                l.closeCachedConnection();
        }
        else
            client.closeSocket();
        client = null;
        connected = false;
    }

    /**
     * Are we using a proxy for this connection?
     */
    public boolean usingProxy()
    {
        if (client != null)
            return (client.getProxiedHost() != null);
        return false;
    }

    /**
     * Return the value associated with the named field.
     */
    public String getHeaderField(String key)
    {
        try {
            getInputStream();
        } catch (IOException e) {
        }
        return responseHeaders.get(key);
    }

    /**
     * Return the map containing the response headers.
     */
    public Map getHeaderFields()
    {
        try {
            getInputStream();
        } catch (IOException e) {
        }
        return responseHeaders.getMap();
    }

    /**
     * Return the value associated with the indexed field.
     */
    public String getHeaderField(int index)
    {
        try {
            getInputStream();
        } catch (IOException e) {
        }
        return responseHeaders.getValue(index);
    }

    /**
     * Return the key associated with the indexed field.
     */
    public String getHeaderFieldKey(int index)
    {
        try {
            getInputStream();
        } catch (IOException e) {
        }
        return responseHeaders.getKey(index);
    }

    /**
     * set the value associated with the named field.
     */
    public void setRequestProperty(String key, String value)
    {
        super.setRequestProperty( key, value);
        validateHeader(key, value);
        requestHeaders.set(key, value);
    }

    /**
     * Add to the value associated with the named field.
     */
    public void addRequestProperty(String key, String value)
    {
        super.addRequestProperty( key, value);
        validateHeader(key, value);
        requestHeaders.add(key, value);
    }

    /**
     * Set a request header.
     */
    void putRequestHeader(String key, String value)
    {
        validateHeader(key, value);
        requestHeaders.set(key, value);
    }

    /**
     * Return the value associated with the named field.
     * Restricted headers are not exposed.
     */
    public String getRequestProperty(String key)
    {
        if (key != null)
        {
            for (int i = 0; i < restrictedHeaders.length; ++i)
            {
                if (key.equalsIgnoreCase(restrictedHeaders[i]))
                    return null;
            }
        }
        return requestHeaders.get(key);
    }

    /**
     * Return Map of headers and list of values, without the
     * restricted headers.
     */
    public Map getRequestProperties()
    {
        if (connected)
            // This String value was encoded to hide it from casual viewing
            throw new IllegalStateException(decodeString(""));
        return requestHeaders.getMapExcluding(restrictedHeaders);
    }

    /**
     * Does nothing.
     */
    public void finalize()
    {
    }

    // Accessor for debugging methods only ...
    String currentMethod()
    {
        return method;
    }

    protected CacheEntry	request;
    HttpCacheKey serverAuthenticator = null;
    HttpCacheKey proxyAuthenticator = null;
    boolean awaitingResponse = true;

    /**
     * For digest authentication
     */
    DigestAuthInfo.DigestNonceCache digestState;
    private boolean serverRetryPending = false;
    private boolean proxyRetryPending = false;
    private boolean serverFirstTry = true;
    private boolean proxyFirstTry = true;
    Object authContext;
    String domainUrls;

    /**
     * The underlying client connection.
     */
    protected HttpClient client;

    protected Handler handler;

    /**
     * Http OutputStream from the connection.
     */
    protected PrintStream  printStream = null;

    private HeaderBuffer requestHeaders;

    private HeaderBuffer responseHeaders;

    /**
     * Store the InputStream after connection.
     */
    private InputStream responseStream = null;

    private PostData requestBuffer = null;

    private boolean headersSent = false;
    private boolean retriedAfterWriteError = false;

    private Exception pendingException = null;

    private HttpClient savedConnection = null;

    // buffer used to read and discard response data
    byte[] drainBuffer = new byte[128];

    /**
     * String constants are stored XOR-encoded; this decodes them.
     */
    private static String decodeString(String source )
    {
         char [] data= source.toCharArray();
         for ( int i=0; i<data.length; i++ ) {
             int key;
             int mod=i%5;
             if ( mod == 0 ) key=99;
             else if ( mod==1 ) key=40;
             else if ( mod==2 ) key=84;
             else if ( mod==3 ) key=83;
             else key=72;
             data[i] ^= key;
         }
         return new String ( data );
    }

   static class ResponseStream extends FilterInputStream {

        private final HttpConnection   outer;

        public ResponseStream(HttpConnection c, InputStream in) {
            super(in);
            outer = c;
        }

    public void close() throws IOException {
        try {
            super.close();
        }
        finally {
            outer.client = null;
            finishAuthenticationFor(outer, true);
        }
    }
   }

    static void finishAuthenticationFor(HttpConnection conn, boolean badLogin)
        throws IOException
    {
        conn.finishAuthentication(badLogin);
    }


}
