/*
 * Manages one HTTP client connection. It opens a socket directly or through a proxy, which is
 * either given explicitly or read from system properties and skipped for listed hosts. It writes
 * the request, reads the status line and headers, and wraps the socket input in a body stream:
 * chunked, keep-alive or length-capped. The usual order is getConnection (which constructs and
 * connects, or takes a cached client), then setRequest, sendRequest, reading getInputStream, and
 * finally release. release() either returns the client to the shared keep-alive cache or closes
 * its socket. Shared state includes the static cache and the static no-proxy list.
 */
package com.ibm.net.ssl.www2.protocol.http;

import com.ibm.net.ssl.www2.protocol.https.HeaderBuffer;
import com.ibm.net.ssl.www2.protocol.https.HostListException;
import com.ibm.net.ssl.www2.protocol.https.HostTable;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.StringTokenizer;

public class HttpClient extends NetworkClient
{
	/* Set when this connection was taken from the keep-alive cache. */
    protected boolean reused = false;
    /**
     * Prevents the same client from being put into the keep-alive cache twice; getConnection
     * clears it when the client is taken out.
     */
    private boolean inCache;
    HeaderBuffer request;
    PostData postData = null;
    /**
     * Allows one automatic resend per request; it is reset once a body stream that keeps the
     * connection alive is set up.
     */
    boolean retried  = false;
    
    /**
     * A 100 Continue response is skipped, and the headers of the next response are read.
     */
    private static final int HTTP_CONTINUE = 100;

    static final int DEFAULT_PORT = 80;

    public static String proxyHost = null;

    public static int proxyPort = DEFAULT_PORT;

    /* When set, the proxy from the system properties is not used. */
    protected boolean usingProxy;
    // tells us if we're actually using a proxy
    public boolean proxied = false;
    protected String hostAddress;
    protected int port;
    private String connectedProxy = null;
    private int connectedProxyPort = -1;

    private static HostTable noProxyList = null;
    private static String lastNoProxy = null;

    /** Default ports for http protocol */
    protected int defaultPort() {
	return DEFAULT_PORT;
    }

    /**
     * One cache shared by every client in the process.
     */
    protected static KeepAliveCache keepAliveCache = new KeepAliveCache();

    private static boolean keepAliveEnabled = true;

    static {
        // Runs once when the class loads, inside doPrivileged so that reading the property works
        // under a security manager.
        String keepAliveStr = (String) AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                return System.getProperty(decode(""));
            }

            private String decode(String s) {
                char[] chars = s.toCharArray();
                for (int i = 0; i < chars.length; i++) {
                    int key;
                    switch (i % 5) {
                        case 0: key = 57; break;
                        case 1: key = 22; break;
                        case 2: key = 88; break;
                        case 3: key = 24; break;
                        default: key = 8; break;
                    }
                    chars[i] = (char) (chars[i] ^ key);
                }
                return new String(chars);
            }
        });
        
        // Boolean.valueOf gives true only for "true", ignoring case, so any other value turns
        // keep-alive off; when the property is absent keep-alive stays on.
        if( keepAliveStr != null )
        	keepAliveEnabled = Boolean.valueOf(keepAliveStr).booleanValue();
        else
        	keepAliveEnabled = true;
    }

    /**
     * Does nothing; the shared cache is never cleared here.
     */
    public static synchronized void resetCache() {
	// NOP
    }

    /**
     * return the max time before timeout (from the last access) that
     * connection should be cached
     */
    int getKeepAliveTimeout() {
	// Set by parseHeaders from the response; 0 until a keep-alive response is read.
	return keepAliveTimeout;
    }

    /**
     * volatile because closeSocket clears it, possibly from a different thread than the one
     * reading.
     */
    volatile boolean keptAlive = false;
    /**
     * The number of requests the server still allows on this connection; -1 means unknown, and
     * release() then closes the socket.
     */
    int maxRequests = -1;

    int keepAliveTimeout = 0;

    protected URL url;

    public boolean streaming = false;

    /**
     * Reads one property, falls back to a second when the first is absent, and treats an empty
     * value as no proxy.
     */
    private String getHttpProxyHost() {
		String urlHost;
		urlHost = (String)AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				return System.getProperty(decode(""));
			}

			private String decode(String s) {
				char[] chars = s.toCharArray();
				for (int i = 0; i < chars.length; i++) {
					int key;
					switch (i % 5) {
						case 0: key = 9; break;
						case 1: key = 104; break;
						case 2: key = 32; break;
						case 3: key = 110; break;
						default: key = 49; break;
					}
					chars[i] = (char) (chars[i] ^ key);
				}
				return new String(chars);
			}
		});
		if (urlHost == null) {
			urlHost = (String)AccessController.doPrivileged(new PrivilegedAction() {
				public Object run() {
					return System.getProperty(decode(""));
				}

				private String decode(String s) {
					char[] chars = s.toCharArray();
					for (int i = 0; i < chars.length; i++) {
						int key;
						switch (i % 5) {
							case 0: key = 118; break;
							case 1: key = 18; break;
							case 2: key = 13; break;
							case 3: key = 10; break;
							default: key = 124; break;
						}
						chars[i] = (char) (chars[i] ^ key);
					}
					return new String(chars);
				}
			});
		}
		if ((urlHost != null) && (urlHost.length() == 0)) {
			urlHost = null;
		}
		return(urlHost);
	}
    
    private int getHttpProxyPort() {
		// A one-element array, so that the anonymous class can pass the port back out.
		final int[] ports = {0};
		AccessController.doPrivileged(
			new PrivilegedAction() {
				public Object run() {
					if (System.getProperty(decode("")) != null) {
						// Integer.getInteger falls back to DEFAULT_PORT when the property is
						// absent or not a number.
						ports[0] = Integer.getInteger(decode(""), DEFAULT_PORT).intValue();
					} else {
						ports[0] = Integer.getInteger(decode(""), DEFAULT_PORT).intValue();
					}
					return null;
				}

				private String decode(String s) {
					char[] chars = s.toCharArray();
					for (int i = 0; i < chars.length; i++) {
						int key;
						switch (i % 5) {
							case 0: key = 122; break;
							case 1: key = 72; break;
							case 2: key = 78; break;
							case 3: key = 22; break;
							default: key = 68; break;
						}
						chars[i] = (char) (chars[i] ^ key);
					}
					return new String(chars);
				}
			});
		return(ports[0]);
	}
    
    public boolean isKeepAliveEnabled() {
		return keepAliveEnabled;
	}
    
    private boolean isNonProxyHost(final String s) {
		// Locking on the class keeps the static list and lastNoProxy consistent when several
		// clients check at once; the list is rebuilt only when the property text has changed.
		synchronized (this.getClass()) {           // see if it has changed
	            String s1 = (String)AccessController.doPrivileged(new PrivilegedAction() {
	                public Object run() {
	                    return System.getProperty(decode(""));
	                }

	                private String decode(String s) {
	                    char[] chars = s.toCharArray();
	                    for (int i = 0; i < chars.length; i++) {
	                        int key;
	                        switch (i % 5) {
	                            case 0: key = 35; break;
	                            case 1: key = 113; break;
	                            case 2: key = 1; break;
	                            case 3: key = 77; break;
	                            default: key = 53; break;
	                        }
	                        chars[i] = (char) (chars[i] ^ key);
	                    }
	                    return new String(chars);
	                }
	            });
	            if (s1 == null) {
	                // With the property absent, no host is excluded from proxying.
	                noProxyList = null;
	            } else if (!s1.equals (lastNoProxy)) {
	                HostTable newNoProxyList = new HostTable();
	                StringTokenizer tknizer = new StringTokenizer(s1, "", false);
	                try {
	                    while (tknizer.hasMoreTokens()) {
	                        String str = tknizer.nextToken();
	                        // Entries are stored in lower case; callers pass lowered host names,
	                        // while IP addresses are looked up as given.
	                        newNoProxyList.add(str.toLowerCase(), Boolean.TRUE);
	                    }
	                     
	                }
	                catch (HostListException ex) {
	                     System.err.println (decode("") + ex);
	                }
	                // If adding an entry fails, the list still replaces the old one, holding the
	                // entries added before the failure.
	                noProxyList = newNoProxyList;
	            }
	            lastNoProxy = s1;
	        }
		if (noProxyList == null) {
			return false;
		}
		if (noProxyList.lookup(s) != null) {
			return true;
		}
		return false;
	}
    
    /**
     * Opens nothing; subclasses using it must set up the connection themselves.
     */
    protected HttpClient() { }

    private HttpClient(URL url) throws IOException {
		this(url, null, -1, false);
	}
    
    protected HttpClient(URL url, boolean usingProxy) throws IOException {
		this(url, null, -1, usingProxy);
	} 
    
    public HttpClient(URL url, String proxy, int proxyPort) throws IOException {
		this(url, proxy, proxyPort, false);
	}  
    
    private HttpClient(URL url, String proxy, int proxyPort, boolean usingProxy) throws IOException {
		this.usingProxy = usingProxy;
		// An explicit proxy is recorded only when the system proxy is not disabled; a negative
		// port becomes defaultPort(), which subclasses may override.
		if (this.usingProxy == false) {
			connectedProxy = proxy;
			connectedProxyPort = (proxyPort < 0 ? this.defaultPort() : proxyPort);
		}
		try{
		              // Resolves the host to an address once; if it cannot be resolved, the name
		              // is used instead and connecting is left to report the failure.
		              this.hostAddress = InetAddress.getByName(url.getHost()).getHostAddress();
		          }
		          catch( UnknownHostException ex){
		              this.hostAddress = url.getHost();
		          }
		
		this.url = url;
		this.port = url.getPort();
		// A URL without a port, which getPort reports as -1, uses the default port.
		if (this.port == -1) {
			this.port = this.defaultPort();
		}
		// Construction opens the connection, so a new HttpClient is always connected or has
		// thrown.
		this.connect();
    }
    
    public static HttpClient getConnection(URL url) throws IOException {
	return getConnection(url, true);
    }

    /* Returns a cached connection to the URL if one is available,
     * otherwise opens a new one.
     */
    public static HttpClient getConnection (URL url, boolean useCache) throws IOException {
		return(getConnection(url, null, -1, useCache));
	}
    
    public static HttpClient getConnection(URL url, String proxy, int proxyPort, boolean useCache) throws IOException {
		HttpClient connection = null;
		if (useCache) {
			 // A cached client is marked as reused and out of the cache, so release() can put it
			 // back later and sendRequest knows the socket may already be stale.
			 if ((connection = (HttpClient) keepAliveCache.get(url, null)) != null) {
				synchronized (connection) {
					connection.reused = true;
					connection.inCache = false;
				}
			}
		}
		if (connection == null) {
			connection = new HttpClient(url, proxy, proxyPort);
		} else {
			// A cached client skips the constructor's connect(), which is where the security check
			// runs, so the check is repeated here.
			SecurityManager s = System.getSecurityManager();
			if (s != null) {
				s.checkConnect(url.getHost(), url.getPort());
			}
			// The proxy arguments are ignored for a cached client; only its URL is updated for the
			// new request.
			connection.url = url;
		}
		return(connection);
	}

    public void release() {
	// Streaming requests are neither cached nor closed here.
	if (streaming) { // one shot request, don't bother to cache
	    return;
	}

	/* one request less left on this connection */
	maxRequests --;

	// For example, a response allowing 5 requests sets maxRequests to 5, and release drops it to
	// 4, so the client is cached. The default of -1 drops to -2, and the socket is closed. A write
	// error on the print stream also prevents reuse.
	if (maxRequests > 0 && isKeepingAlive() && !printStream.checkError()) {
	    /* This connection is keep alive and has requests left. 
	       Give it back to the cache */
	    cacheConnection();
	} else {
	    closeSocket();
	}
    }
    protected synchronized void cacheConnection() {
	// Runs under the client's lock, so concurrent release calls cannot put the same client into
	// the cache twice.
	if (inCache) {
	    return;
	}
	inCache = true;
	keepAliveCache.put(url, null, this);
    }

    public void closeCachedConnection() {
	// Closes whatever client the cache returns for this URL, which need not be this one.
	HttpClient cached = (HttpClient)keepAliveCache.get(url, null);
	if (cached != null)
	    cached.closeSocket();
    }
    
    public void openConnection(String host, int port) throws IOException {
		this.socket = openSocket(host, port);
		try {
			// The stream buffers and does not flush automatically, so setRequest must flush after
			// writing.
			this.printStream = new PrintStream(new BufferedOutputStream(this.socket.getOutputStream()), false, encoding);
		} catch (UnsupportedEncodingException ex) {
			throw new InternalError(String.valueOf(encoding).concat(decode("")));
		}
		// Small request writes go out at once instead of being held back by the Nagle algorithm.
		this.socket.setTcpNoDelay(true);
    }

    public boolean isTunneling() {
		// Always false here; sendRequest asks it whether to repeat authentication after
		// reconnecting.
		return(false);
	}

    public boolean isReused() {
	return reused;
    }

    /**
     * Hook run before a request is resent; does nothing here.
     */
    public void prepareConnection() throws IOException, UnknownHostException {
    	// NOP
    }   
      
      private synchronized void openPrivileged(final String s, final int i) throws IOException {
          try {
              // Calls the overridable openConnection, so the print stream and TCP options are set
              // up along with the socket.
              AccessController.doPrivileged(new PrivilegedExceptionAction() {
                  private final String x = s;
                  private final int y = i;
                  public Object run() throws IOException {
                      openConnection(x, y);
                      return null;
                  }
              });
          } catch (PrivilegedActionException e) {
              // run declares only IOException, so that is the only checked exception the wrapper
              // can hold.
              throw (IOException)e.getException();
          }
      }

    private void openDirect(String host, int port) throws IOException, UnknownHostException {
		// Calls NetworkClient's openConnection directly, skipping this class's override.
		super.openConnection(host, port);
	}

	private synchronized void openProxiedPrivileged(final String s, final int i) throws IOException {
		try {
			AccessController.doPrivileged(new PrivilegedExceptionAction() {
				private final String x = s;
				private final int y = i;

				public Object run() throws IOException {
					// Goes through the static helper to open the proxy socket with NetworkClient's
					// version.
					openDirectPrivileged(HttpClient.this, x, y);
					return null;
				}
			});
		} catch (PrivilegedActionException e) {
			throw (IOException) e.getException();
		}
	}

    private boolean isLocalHost(String s) {
		if ((s == null) || (s.length() == 0)) {
			return(false);
		}
		if (s.equalsIgnoreCase(decode(""))) {
			return(true);
		}
		// Names that do not start with a digit are not local, except for the one name compared
		// just before.
		if (! Character.isDigit(s.charAt(0))) {
			return(false);
		}
		char[] d = s.toCharArray();
		int ipcnt = 0;
		int qcnt = 1;
		for (int i=0; i<d.length;) {
			char c = d[i];
			if (c < '0' || c > '9') {
				return(false);
			}
			int sum = 0;
	    	while ((c != '.')) {
				if (c < '0' || c > '9') {
				    return(false);
				}
				sum = (sum * 10) + (c - '0');
				i++;
				if (i < d.length) {
					c = d[i];
				} else {
					break; // break while
				}
			}
			if (sum > 255) {
				return(false);
			}
	    	if (qcnt != 0) {
	    		qcnt = 0;
	    		if (sum != 127) {
	    			return(false);
	    		}
	    	}
			i++;
			ipcnt++;
		}
		if (ipcnt == 4) {
			if (s.endsWith("")) {
				return(false);
			} else {
				return(true);
			}
		}
		return(false);
	}
    
    protected synchronized void connect() throws IOException {
		SecurityManager sm = System.getSecurityManager();
		// The security check runs even for a connection kept alive, because the caller may differ.
		if (sm != null) {
		    sm.checkConnect(hostAddress, port);
		}
		// A kept-alive connection still has its socket open, so nothing is reopened; closeSocket
		// clears the flag so that a later connect opens a new socket.
		if (keptAlive) {
		    return;
		}
		if (url.getHost() == null) {
		    throw new UnknownHostException(new StringBuffer().append(decode("")).append(url).toString());
		}
		String hostLC = url.getHost().toLowerCase();
		boolean islocalhost = isLocalHost(hostLC);
		// Depending on the URL's protocol, proxy sockets are opened either with NetworkClient's
		// method or with this class's openConnection.
		if ((url.getProtocol().equals(decode("")) == false) && (url.getProtocol().equals(decode("")) == false)) {
		    // An explicit proxy takes priority over the system properties, but local hosts are
		    // always reached directly.
		    if ((connectedProxy != null) && (islocalhost == false)) {
				openProxiedPrivileged(connectedProxy, connectedProxyPort);
				proxied = true;
				return;
			} else {
				String httpProxy = getHttpProxyHost();
				// The system proxy is used only when it is set, not disabled, the host is not
				// local, and neither its name nor its address is on the no-proxy list.
				if ((httpProxy != null) && (usingProxy == false) && (islocalhost == false) && (isNonProxyHost(hostLC) == false) && (isNonProxyHost(hostAddress) == false)) {
				    try {
						int httpPort = getHttpProxyPort();
						openProxiedPrivileged(httpProxy, httpPort);
						connectedProxy = httpProxy;
						connectedProxyPort = httpPort;
						proxied = true;
						return;
				    } catch (IOException ioe) {
						// ignore
				    }
				}
				super.openConnection(hostAddress, port);
				proxied = false;
				return;
			}
		}
		if ((connectedProxy != null) && (islocalhost == false)) { 
			openPrivileged(connectedProxy, connectedProxyPort);
			proxied = true;
			return;
		} else { // No proxy yet, look one up from the system properties and try it
			String httpProxy = getHttpProxyHost();
			if ((httpProxy != null) && (usingProxy == false) && (islocalhost == false) && (isNonProxyHost(hostLC) == false) && (isNonProxyHost(hostAddress) == false)) {
				try {
			    	int httpPort = getHttpProxyPort();
			    
					openPrivileged(httpProxy, httpPort);
					connectedProxy = httpProxy;
					connectedProxyPort = httpPort;
					proxied = true;
					return;
				 
				} catch (IOException ioex) {
					// ignore and try direct
				}
			}
	    }
		/*
	     * direct connection without a proxy
	     */
		openConnection(hostAddress, port);
		proxied = false;
    }
    
    public String getRequestPath() throws IOException {	
        String file = url.getFile();

        if ((file == null) || (file.length() == 0)) {
            file = "";
        }

        if (proxied) {
            // Through a proxy, the request line carries the whole URL rather than just the path
            // and query.
            file = url.toExternalForm();
        }

        // A newline would end the request line early and start new header lines, so such URLs are
        // rejected.
        int p = file.indexOf('\n');
        if (p == -1)
            return file;
        else
            throw new MalformedURLException(decode(""));
    }
    
	public void setRequest(HeaderBuffer headerBuffer) {
		this.request = headerBuffer;
		// Flushing sends the header right away; the request is kept so that sendRequest can resend
		// it.
		this.request.write(this.printStream);
		this.printStream.flush();
	}

	public void setRequest(HeaderBuffer headerBuffer, PostData postData1) throws IOException {
		this.request = headerBuffer;
		this.request.write(this.printStream);
		// The body is kept as well, so a resend after a failed read repeats the whole request.
		this.postData = postData1;
		if (this.postData != null) {
			this.postData.writeTo(this.printStream);
		}
		this.printStream.flush();
	}
	
    /**
     * Reads the reply into the header buffer, reconnecting and resending
     * the request once if reading fails.
     */
	public boolean sendRequest(HeaderBuffer hdrBuffer, CacheEntry centry, HttpConnection httpCon) throws IOException {
		try {
			// Reading starts from a new buffered stream; parseHeaders relies on its mark and reset
			// support.
			inputStream = socket.getInputStream();
			inputStream = new BufferedInputStream(inputStream);
			return parseHeaders(hdrBuffer, centry, httpCon);
		} catch (SocketTimeoutException timeoutEx) {
			// A timeout closes the socket and is thrown without a retry.
			closeSocket();
			throw timeoutEx;
		} catch (IOException ioex) {
			// retry if has not been done and if possible
			closeSocket();
			// Other read failures reconnect and resend once, but only if the request is known and
			// no retry has been made yet. The second failure is thrown.
			reused = false;
			if ((retried == false) && (request != null)) {
				retried = true;
				connect();
				if (isTunneling()) {
					httpCon.authenticateRequest();
				}
				prepareConnection();
				setRequest(request, postData);
				return sendRequest(hdrBuffer, centry, httpCon);
			}
			throw ioex;
		}
	}
	
	public int setReadTimeout(int timeout) throws SocketException {
		// Returns the previous timeout so that the caller can restore it.
		int prev = socket.getSoTimeout();
		socket.setSoTimeout(timeout);
		return(prev);
	}
	
	private boolean parseHeaders(HeaderBuffer hdrBuffer, CacheEntry cEntry, HttpConnection httpCon) throws IOException {
		// Keep-alive limits from an earlier response on this socket must not carry over.
		maxRequests = -1;
		keepAliveTimeout = 0;
		boolean isHttp = false;
		String response;
		byte verBuffer[] = new byte[8];
		isHttp = false;
		try {
			int readCnt = 0;
			
			// mark the input so the status line can be read again after the check
			inputStream.mark(10);
			// Loops until 8 bytes are read or the stream ends; on a short read the rest of the
			// buffer stays zero and cannot match.
			while (readCnt < 8) {
				int readChar = inputStream.read(verBuffer, readCnt, (8-readCnt));
				if (readChar < 0) {
					break;
				}
				readCnt += readChar;
			}
			
			response = null;
			// Only the first seven bytes are compared; the eighth, the minor version digit, is
			// examined later.
			if ((verBuffer[0] == 'H') && (verBuffer[1] == 'T') && (verBuffer[2] == 'T') && (verBuffer[3] == 'P') && (verBuffer[4] == '/') && (verBuffer[5] == '1') && (verBuffer[6] == '.')) {
				// response starts with HTTP/1.
				isHttp = true;
			}
			
			inputStream.reset();
			if (isHttp) {
				hdrBuffer.setInput(inputStream);
				if (proxied) {
					response = hdrBuffer.get(decode(""));
				}
				if (response == null) {
					response = hdrBuffer.get(decode(""));
				}
				if (response != null && (response.toLowerCase().equals(decode("")))) {
					KeepAliveHeader kah = new KeepAliveHeader(hdrBuffer.get(decode("")));
					if (kah != null) {
						// The keep-alive parameters default to 50 requests and 60 as timeout
						// through a proxy, and 5 and 5 otherwise.
						maxRequests = kah.getParam(decode(""), proxied ? 50 : 5);
						keepAliveTimeout = kah.getParam(decode(""), proxied ? 60 : 5);
					}					
				} else if (verBuffer[7] != '0') {
					if (response != null) {
						maxRequests = 1;
					} else {
						maxRequests = 5;
					}
				}
			} else { // not an HTTP/1.x status line
				// Fewer than 8 bytes usually means a reused connection was closed by the server,
				// so the request is resent once on a new socket.
				if (readCnt != 8) { // short read, the connection may have been dropped
					if ((retried == false) && (request != null)) {
						retried = true;
						closeSocket(); // not keepalive
						reused = false;
						connect();
						if (isTunneling()) {
							httpCon.authenticateRequest();
						}
						prepareConnection();
						setRequest(request, postData);
						return sendRequest(hdrBuffer, cEntry, httpCon);	
					}
					throw new SocketException(decode(""));
				}
				// A full 8 bytes that are not an HTTP/1.x status line are accepted, and a status
				// field is added to the header.
				hdrBuffer.set(decode(""), decode(""));
			}
		} catch (IOException ioex) {
			throw ioex;
		}
		int statusCode = -1;
		try {
			// The status code is the three characters after the spaces that follow the version;
			// for "HTTP/1.1 200 OK" that is "200". Any parse failure leaves it at -1.
			response = hdrBuffer.getValue(0);
			int ind = response.indexOf(' ');
			while (response.charAt(ind) == ' ') {
				ind++;
			}
			statusCode = Integer.parseInt(response.substring(ind, (ind+3)));
		} catch (Exception p) {
			;
		}
		
		if (statusCode == HTTP_CONTINUE) {
			// The interim response's fields are dropped, and the headers of the final response are
			// read from the same stream.
			hdrBuffer.clear();
		    return parseHeaders(hdrBuffer, cEntry, httpCon);
		}
		
		int contentLength = -1;
		response = null;
		try {
			response = hdrBuffer.get(decode(""));
		} catch (Exception e) {
			;		
		}
		if ((response != null) && (response.equalsIgnoreCase(decode("")))) {
			// A chunked body releases the connection itself once the last chunk is read.
			inputStream = new ChunkedInputStream(inputStream, this, hdrBuffer);
			// there is always a keep alive when chunked
			if (maxRequests < 0) {
				// Without a keep-alive count, maxRequests becomes 1, so release() drops it to 0
				// and closes the socket instead of caching it.
				maxRequests = 1;
			}
			this.keptAlive = true;
			retried = false;
	    } else {
			try {
				// A missing or unparseable length leaves contentLength at -1.
				contentLength = Integer.parseInt(hdrBuffer.get(decode("")));
			} catch (Exception l) {
				; // we leave contentLength at -1 if not received properly
			}
			/* 
			 * Keep alive only with requests left and a known length,
			 * or for 304 (NOT_MODIFIED) and 204 (NO_CONTENT) responses.
			 */
			if ((maxRequests > 1) && ((contentLength >= 0) || (statusCode == 304 || statusCode == 204))) {
				keptAlive = true;
			} else if (keptAlive) {
				keptAlive = false;
			}
		} // unchunked method
		
		if (contentLength > 0) {
			// Records the file and content type in the entry, with a body range starting at 0 and
			// running for the content length.
			cEntry.put(url.getFile(), hdrBuffer.get(decode("")));
			cEntry.setRange(0, contentLength);
			if (isKeepingAlive()) {
				// A connection kept alive uses a stream that knows the client as well as the
				// length.
				inputStream = new KeepAliveInputStream(inputStream, cEntry, this);
				retried = false;
			} else {
				// Otherwise the body is only capped at its length, and the socket is not reused.
				inputStream = new CachingInputStream(inputStream, cEntry);
			}
		} else {
			// With no body to read, no stream would ever remove the entry, so it is removed here.
			CacheRegistry.registry.remove(cEntry);
		}
		// Tells the caller whether a real HTTP/1.x status line was seen.
		return(isHttp);
	}
	
	public synchronized InputStream getInputStream() {
		return(inputStream);
	}
	
	public OutputStream getOutputStream() {
		return(printStream);
	}
	
	public String toString() {
		return (getClass().getName () + "" + url + "");
	}
	
	public final boolean isKeepingAlive() {
		// Needs both the process-wide switch and this response's permission.
		return(isKeepAliveEnabled() && keptAlive);
	}
	
	protected void finalize() throws Throwable {
	}
	
	public void closeSocket() {
		/* need to check, i/o may not yet have been initialised */
		try	{
			// Cleared before the socket is closed, so a later connect() opens a new socket.
			keptAlive = false;
			// Any exception is swallowed, including a null socket on a client that never
			// connected.
			socket.close();
		}
		catch(Exception e) {}
	}
	
    /**
     * Returns host this instance is proxied to or null.
     */
    public String getProxiedHost() {
		// Returns null for a direct connection even when a proxy was configured.
		if (!proxied) {
		    return null;
		} else {
		    return connectedProxy;
		}
    }

    /**
     * Returns port number of host this instance is proxied to or -1.
     */
    public int getProxiedPort() {
    	// Returns the recorded proxy port even when the connection is direct.
    	return connectedProxyPort;
    }
    
	static void openDirectPrivileged(HttpClient connection, String host, int port) throws IOException, UnknownHostException {
        // Opens the socket with NetworkClient's method, without creating this class's print
        // stream.
        connection.openDirect(host, port);
    }

    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0: key = 117; break;
                case 1: key = 47; break;
                case 2: key = 122; break;
                case 3: key = 32; break;
                default: key = 2; break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars);
    }

}
