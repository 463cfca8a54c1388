package com.ibm.net.ssl.www2.protocol.http;

import java.io.IOException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashMap;

/**
 * A structure stored in the cache to indicate the type,
 * properties and credentials necessary to access resources on a given
 * server.
 **/
abstract class HttpCacheKey implements Cloneable {
   static final char serverScheme = 's';
   static final char proxyScheme  = 'p';

   private static KeyCache cache = new KeyCache();
   static boolean keepAliveEnabled = ((Boolean)
      AccessController.doPrivileged(
      new PrivilegedAction() {
        public Object run() {
          return new Boolean(
            Boolean.getBoolean( decodeFlag("") ));
        }

         // strings are stored xor-scrambled with a five character key
         private static String decodeFlag(String p)
         {
            char[] n = p.toCharArray() ;
            int q = 0;
            do {
               int key;
               switch (q % 5) {
                  case 0:  key = 110; break;
                  case 1:  key = 78;  break;
                  case 2:  key = 34;  break;
                  case 3:  key = 74;  break;
                  default: key = 25;  break;
               }
               n[q] = (char)(n[q] ^ key);
               q++;
            } while (q < n.length);
            return new String(n);
         }

        }));

   // keys whose cache entry is currently being created, mapped to the
   // creating thread, so that only one thread sets up a given entry
   private static HashMap pendingKeys = new HashMap();

   /** one of: {@link #serverScheme}, {@link #proxyScheme}
    **/
   char scheme;

   /** e.g.,: {@link BasicAuthCacheKey#authKind} **/
   char kind;

   /** e.g.,: <TT>"http"</TT> **/
   String protocol;

   /** lower case host **/
   String host;

   /** port - always specified as an int **/
   int port;

   /** tag associated with the credentials **/
   String tag;

   /** null when built from a host, otherwise the directory part of
    the URL's path **/
   String path;

  // Registers the key as pending for the current thread if nobody holds it.
  // If another thread holds it, waits until it is released (or the waiting
  // thread is interrupted) and returns true;
  // the caller should then look the key up in the cache again.
  private static boolean waitForKey(String key)
  {
    if ( !keepAliveEnabled ) {
      return false;
    }
    final Object ml = pendingKeys; // synchronization lock
    synchronized(ml)
    {
      Thread t = Thread.currentThread(),
             pt;
      if( (pt= (Thread)pendingKeys.get(key))==null )
      { // no pending
        pendingKeys.put(key,t);
        return false;
      }else if( pt==t )
      { // re-entrance
        return false;
      }else
      {
        while( pendingKeys.containsKey(key) )
        {
          try { ml.wait(); }catch( InterruptedException ie ){ Thread.currentThread().interrupt(); return true; }
        }
        return true; // new one to be on the cache
      }
    }
  }
  private static void releaseKey(String key)
  {
    final Object ml = pendingKeys; // synchronization lock
    synchronized(ml)
    {
      pendingKeys.remove(key);
      ml.notifyAll();
    } //synch
  }
  /**
   * resets the cache to an empty data structure
   */
  static void clearCache () {
    cache.clear();
  }

  /**
   * generic constructor
   * @param scheme		{@link #proxyScheme} or {@link #serverScheme}
   * @param kind		kind of key, e.g. {@link BasicAuthCacheKey#authKind}
   * @param host		IP or name of host
   * @param port		of the connection
   * @param tag		arbitrary end-user provided string
   **/
  HttpCacheKey (char scheme, char kind, String host, int port, String tag) {
    this.scheme = scheme;
    this.kind   = kind;
    protocol	= "";
    this.host   = host.toLowerCase();
    this.port   = port;
    this.tag    = tag;
    path        = null;
  }
  /**
   * copies the HttpCacheKey
   */
  public Object clone()
  {
    try
    {
      return super.clone();
    }
    catch( CloneNotSupportedException cnse )
    {
      return null;
    }
  }

  /**
   * generic constructor
   * @param scheme		{@link #proxyScheme} or {@link #serverScheme}
   * @param kind		kind of key, e.g. {@link BasicAuthCacheKey#authKind}
   * @param url		URL to extract host, path and port from
   * @param tag		tag associated with user/password
   **/
  HttpCacheKey (char scheme, char kind, URL url, String tag) {
    this.scheme = scheme;
    this.kind   = kind;
    protocol	= url.getProtocol().toLowerCase();
    host 	= url.getHost().toLowerCase();
    port 	= url.getPort();
    if (port == -1)
      port = url.getDefaultPort();
    this.tag 	= tag;
    String path = url.getPath();
    if (path.length() == 0)
    {
      this.path   = path;
    }else {
      this.path   = directoryOf( path );
    }
  }
  /**
   * Returns the directory part of a path.  If there is no slash in the path,
   * or no dot after the last slash, it is returned unchanged.  Otherwise the
   * string up to, _and including_, the last slash (/) is returned.
   **/
  static String directoryOf (String path) {
    int slash = path.lastIndexOf('/');
    int dot = path.lastIndexOf('.');
    if (slash == -1) {
      return path;
    } else if (slash < dot){
      return path.substring( 0, slash+1 );
    }
    return path;
  }

  /**
   * Returns the cached HttpCacheKey for the protocol, host and port of the URL.
   */
  static HttpCacheKey getForUrl(URL url)
  {
    int port = url.getPort();
    if (port == -1)
      port = url.getDefaultPort();
    String key = decode("") + url.getProtocol().toLowerCase() + "" +
        url.getHost().toLowerCase() + "" +
        port;
    return getCached( key, url );
  }

  /**
   * Returns the cached HttpCacheKey for the kind, URL and realm,
   * waiting for another thread that is creating the same entry.
   */
  static HttpCacheKey getForUrlWithKind( URL url, String realm, char kind )
  {
    int port = url.getPort();
    if (port == -1)
      port = url.getDefaultPort();
    String key = decode("") + kind + "" + url.getProtocol().toLowerCase() + "" +
    url.getHost().toLowerCase() + "" + port + "" + realm;
    HttpCacheKey ck=getCached( key, null );
    if( ck==null && waitForKey(key) )
     ck=getCached( key, null ); // another thread created the entry meanwhile
    return ck;
  }

  static HttpCacheKey getCached(String key, URL url) {
    if(url==null)
      return cache.get (key, null);
    else
      return cache.get (key, url.getPath());
  }

  static HttpCacheKey getCachedByPort( String host, int port )
  {
    String key = decode("") + host.toLowerCase() + "" + port;
    return cache.get( key, null );
  }

  static HttpCacheKey getCachedWithKind( String host, int port,String realm,char kind)
  {
    String key = decode("") + kind + decode("") +
        host.toLowerCase() + "" +
        port + "" + realm;
    HttpCacheKey ck=cache.get( key, null );
    if( ck==null && waitForKey(key) )
     ck=cache.get( key, null ); // another thread created the entry meanwhile
    return ck;
  }

  /**
   * Adds the key to the cache.  Inserts both the basic and auth-key (if
   * required)
   */
  void addToCache () {
    cache.put( makeKey(true), this);
    if (needsAuthKey())
    {
      cache.put( makeKey(false), this );
    }
    releasePending();
  }
  // lets threads waiting for this key go on
  void releasePending()
  {
    if (!keepAliveEnabled) return;
    final Object mx = pendingKeys; // synchronization lock
    synchronized( mx ) {
      releaseKey( makeKey(true) );
    }
  }

  /*
   * Removes the key from the cache.  Removes both the basic and auth-key
   * (if required)
   */
  void removeFromCache () {
    cache.remove( makeKey(true), this );
    if (needsAuthKey())
    {
      cache.remove( makeKey(false), this );
    }
  }

  /**
   * Returns boolean indicating if an auth-cache entry is required for this
   * type of HttpCacheKey
   */
  abstract boolean needsAuthKey ();

  /**
   * Returns the auth-type string
   */
  abstract String getAuthType ();

  /**
   * Returns the credentials for the given resource.
   *
   * @param url     the url to be resource being challenged for
   * @param method	the request method
   */
  abstract String getCredentials (URL url, String method);

  /**
   * Adds the auth-handling headers to the HttpConnection.
   *
   * @param con     the server connection to receive the headers
   * @param kh      the keep-alive headers storage structure
   * @param raw     the challenge as received
   */
  abstract boolean addAuthHeader (HttpConnection con, KeepAliveHeader kh,
                                  String raw);

  /**
   * Returns a boolean indicating if this key is valid for the given path.
   *
   * @param path   the path to be tested for validity
   */
  abstract boolean isValidFor (String path);

  /**
   * Updates the HttpCacheKey based on the authentication challenge.
   *
   * @param challenge the www_authentication or proxy_authentication header value
   * @param method    the request method
   * @param urlSource the url the request is being made for
   */
  abstract void updateFromChallenge (String challenge, String method,
                                     URL urlSource) throws IOException;

  /**
   * Returns true if the challenge only says that the nonce is stale, so
   * the same credentials can be sent again.
   *
   * @param challenge the www_authentication or proxy_authentication header value
   */
  boolean isAuthorizationStale (String challenge) {
    return false;
  }

  /**
   * Returns the cache key String based on some of the object's fields
   * @param includeTag	if credentials or not
   */
  String makeKey (boolean includeTag) {
    if (includeTag)
    {
      return scheme + "" + kind + "" + protocol + "" + host
             + "" + port + "" + tag;
    }else
    {
      return scheme + "" + protocol + "" + host + "" + port;
    }
  }

  // strings are stored xor-scrambled with a five character key
  private static String decode(String s)
  {
    char[] n = s.toCharArray() ;
    int q = 0;
    do {
      int key;
      switch (q % 5) {
        case 0:  key = 45;  break;
        case 1:  key = 11;  break;
        case 2:  key = 73;  break;
        case 3:  key = 13;  break;
        default: key = 103; break;
      }
      n[q] = (char)(n[q] ^ key);
      q++;
    } while (q < n.length);
    return new String(n);
  }
}
