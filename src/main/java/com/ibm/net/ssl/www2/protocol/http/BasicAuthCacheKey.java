package com.ibm.net.ssl.www2.protocol.http;

import java.net.PasswordAuthentication;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Base64;

/**
 * Stores a basic-auth cache entry. The same info is used for server
 * and proxy auth.
 */
class BasicAuthCacheKey extends HttpCacheKey {
  static final char authKind = 'B';

  /**
   * the credentials as sent in the auth header
   */
  String credentials;

  /**
   * creates an auth-cache entry.
   * @param proxy	true for {@link #proxyScheme}, false for {@link #serverScheme}
   * @param host 	case-insensitive host (or IP)
   * @param port 	TCP port
   * @param userTag	user realm (normally, the user ID)
   * @param pw	user PasswordAuthentication info.
   **/
  public BasicAuthCacheKey (boolean proxy, String host, int port,
                         String userTag,PasswordAuthentication pw) {
    super( proxy?proxyScheme:serverScheme,authKind,host,port,userTag );
    String name="" + pw.getUserName() + "";
    byte[] u=null;
    try
    { u = name.getBytes(xorDecode2(""));  }
    catch( Exception ue )
    { u = name.getBytes(); }
    char[] p = pw.getPassword();
    byte[] b = new byte[p.length];
    for( int x =0; x < b.length; x++)
    {
        b[x] =(byte)(p[x]);
    }
    byte[] ub= new byte[u.length+b.length];
    System.arraycopy(u,0,ub,0,u.length);
    System.arraycopy(b,0,ub,u.length,b.length);
    Base64.Encoder r=Base64.getEncoder();
    credentials = xorDecode2("") + r.encodeToString( ub );
  }

  /**
   * creates an auth-cache entry.
   * @param proxy	true for {@link #proxyScheme}, false for {@link #serverScheme}
   * @param host 	case-insensitive host (or IP)
   * @param port 	TCP port
   * @param userTag	user realm (normally, the user ID)
   * @param name	already encoded user id/credential info
   **/
  public BasicAuthCacheKey (boolean proxy, String host, int port,
                         String userTag, String name) {
    super( proxy?proxyScheme:serverScheme,authKind,host,port,userTag );
    credentials = xorDecode2("") + name;
  }

  /**
   * creates an auth-cache entry.
   * @param proxy	true for {@link #proxyScheme}, false for {@link #serverScheme}
   * @param url		URL to extract host, port and path from
   * @param userTag	user realm (normally, the user ID)
   * @param pw	user PasswordAuthentication info.
   **/
    public BasicAuthCacheKey (boolean proxy, URL url, String userTag, PasswordAuthentication pw) {
    super( proxy?proxyScheme:serverScheme,authKind,url,userTag );
    String name="" + pw.getUserName() + "";
    byte[] u=null;
    try
    { u = name.getBytes(xorDecode2(""));  }
    catch( Exception ue )
    { u = name.getBytes(); }
    char[] p = pw.getPassword();
    byte[] b = new byte[p.length];
    for( int x =0; x < b.length; x++)
    {
        b[x] =(byte)(p[x]);
    }
    byte[] ub= new byte[u.length+b.length];
    System.arraycopy(u,0,ub,0,u.length);
    System.arraycopy(b,0,ub,u.length,b.length);
    Base64.Encoder r=Base64.getEncoder();
    credentials = xorDecode2("") + r.encodeToString( ub );
  }

  /**
   * creates an auth-cache entry.
   * @param proxy	true for {@link #proxyScheme}, false for {@link #serverScheme}
   * @param url		URL to extract host, port and path from
   * @param userTag	user realm (normally, the user ID)
   * @param name        already encoded user id/credential info.
   **/
  public BasicAuthCacheKey (boolean proxy, URL url, String userTag, String name) {
    super( proxy?proxyScheme:serverScheme,authKind,url, userTag );
    credentials = xorDecode2("") + name;
  }

  /**
   * Returns boolean indicating if an auth-cache entry is required for this
   * type of HttpCacheKey
   */
  boolean needsAuthKey () {
    return true;
  }

  /**
   * Returns the auth header name for this key's scheme
   */
  String getAuthType () {
    return scheme == serverScheme ? xorDecode2("") : xorDecode2("");
  }

  /**
   * Adds the auth header to the HttpConnection.
   *
   * @param con     the server connection to receive the headers
   * @param kh      the keep-alive headers storage structure
   * @param raw     the challenge as received
   */
  boolean addAuthHeader (HttpConnection con, KeepAliveHeader kh, String raw) {
    con.putRequestHeader( getAuthType(),getCredentials(null, null) );
    return true;
  }

  /**
   * Returns the stored credentials.
   *
   * @param url     the url to be resource being challenged for
   * @param method  the request method
   */
  String getCredentials (URL url, String method) {
    return credentials;
  }
  /**
   * Basic auth keys are never valid for a path.
   * @param path	path specified given by user
   */
  boolean isValidFor (String path) {
   return false;
  }

  /**
   * Basic auth keys are not updated from a challenge.
   *
   * @param challenge the www_authentication or proxy_authentication header value
   * @param method  the request method
   * @param url     the url the request is being made for
   */
  void updateFromChallenge (String challenge, String method, URL url) {
    // no-op
  }

  /**
   * Return the common root of two paths.
   */
  static String commonBasePath (String a, String b) {
    // first normalize paths so %-encoded characters are all treated alike
    try {
      a = new URI(a).normalize().getPath();
      b = new URI(b).normalize().getPath();
    } catch (URISyntaxException e) {
      // ignore
    }

    int slash = 0;
    while (slash < b.length()) {
      int last  = slash;
      slash = b.indexOf('/', last+1);
      if (slash == -1 || ! b.regionMatches(0, a, 0, slash+1))
        return b.substring(0, last+1);
    }

    return a;
  }
  // strings are stored xor-scrambled with a five character key
  private static String xorDecode2(String s)
  {
    char[] n = s.toCharArray() ;
    int v = 0;
    do {
      int key;
      switch (v % 5) {
        case 0:  key = 96; break;
        case 1:  key = 5;  break;
        case 2:  key = 29; break;
        case 3:  key = 72; break;
        default: key = 58; break;
      }
      n[v] = (char)(n[v] ^ key);
      v++;
    } while (v < n.length);
    return new String(n);
  }
}
