/*
 * Caches the state of Digest authentication for one server or proxy protection space and builds
 * the header value for each request. The constructors record the realm, the scheme as written in
 * the challenge, the credentials and a DigestNonceCache that may be shared with other entries.
 * addAuthHeader and isAuthorizationStale feed challenge parameters into the nonce cache.
 * getCredentials asks the cache for a response that counts one more request with the current
 * nonce. updateFromChallenge checks the server's rspauth from Authentication-Info and accepts a
 * nextnonce. The hashes follow RFC 2617, and the nonce cache's methods are synchronized because
 * requests on different connections can share the same nonce and count.
 */
package com.ibm.net.ssl.www2.protocol.http;

import java.io.IOException;
import java.net.PasswordAuthentication;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Stores a Digest authentication (RFC 2617) cache entry, for a server or
 * a proxy.  The nonce state is shared by all entries of one protection
 * space.
 */
class DigestAuthInfo extends HttpCacheKey {
  static final char authKind = 'D';

  String realm;
  PasswordAuthentication credentials;
  DigestNonceCache nonceCache;

  /** the scheme as the challenge names it */
  private String authScheme;

  /**
   * creates a server (or proxy) entry for the URL.
   * @param proxy	true for a proxy
   */
  DigestAuthInfo(boolean proxy, URL url, String realm, String scheme,
                 PasswordAuthentication pw, DigestNonceCache nc) {
    // The key names whether this entry is for a proxy or a server, along with the auth kind, URL
    // and realm.
    super(proxy ? proxyScheme : serverScheme, authKind, url, realm);
    set(realm, scheme, pw, nc);
  }

  /**
   * creates a proxy (or server) entry for the host and port.
   * @param proxy	true for a proxy
   */
  DigestAuthInfo(boolean proxy, String host, int port, String realm, String scheme,
                 PasswordAuthentication pw, DigestNonceCache nc) {
    super(proxy ? proxyScheme : serverScheme, authKind, host, port, realm);
    set(realm, scheme, pw, nc);
  }

  private void set(String realm, String scheme, PasswordAuthentication pw,
                   DigestNonceCache nc) {
    this.realm = realm;
    authScheme = scheme;
    credentials = pw;
    nonceCache = nc;
  }

  /**
   * Always true, because each Digest request needs a fresh header value built from the nonce,
   * count and URI.
   */
  boolean needsAuthKey () {
    return true;
  }

  String getAuthType () {
    // Compares by reference with the scheme constant set in the constructor, so only server
    // entries get the Authorization header.
    return scheme == serverScheme ? "Authorization" : "Proxy-Authorization";
  }

  /**
   * Returns a fresh header value for a request of the URL.
   *
   * @param url     the url of the request
   * @param method  the request method
   */
  String getCredentials (URL url, String method) {
    // Each call raises the nonce count, so a header value must not be reused for a second request.
    return authScheme + " " + nonceCache.authorize(credentials.getUserName(),
        credentials.getPassword(), realm, method, requestUri(url));
  }

  /**
   * Takes the nonce of the challenge and adds the auth header; false if
   * the challenge can't be answered.
   */
  boolean addAuthHeader (HttpConnection con, KeepAliveHeader kh, String raw) {
    // If the challenge has no nonce, or asks for an algorithm or qop that cannot be handled,
    // nothing is added and the caller learns the challenge can't be answered.
    if (!nonceCache.setChallenge(kh))
      return false;
    con.putRequestHeader(getAuthType(), getCredentials(con.getURL(), con.currentMethod()));
    return true;
  }

  boolean isValidFor (String path) {
    // Entries without a path apply everywhere; otherwise the request path must start with the
    // stored path.
    return this.path == null || path.startsWith(this.path);
  }

  /**
   * Returns true if the challenge only says that the nonce is stale, and
   * takes its new nonce.
   */
  boolean isAuthorizationStale (String challenge) {
    KeepAliveHeader p = new KeepAliveHeader(challenge);
    // The new nonce is taken only when stale=true; a stale challenge that cannot be used is
    // reported as not stale.
    return "true".equalsIgnoreCase(p.get("stale")) && nonceCache.setChallenge(p);
  }

  /**
   * Checks the server's rspauth and takes the next nonce, from the
   * Authentication-Info of the response.
   *
   * @param challenge the Authentication-Info value, may be null
   * @param method    the request method
   * @param url       the url the request was made for
   */
  void updateFromChallenge (String challenge, String method, URL url)
      throws IOException {
    KeepAliveHeader info = new KeepAliveHeader(challenge);
    String rspauth = info.get("rspauth");
    // The expected value is the request digest with an empty method, since A2 is ":" + uri, and
    // the comparison ignores the case of the hex digits. A mismatch fails with ProtocolException;
    // a missing rspauth is not checked.
    if (rspauth != null && !rspauth.equalsIgnoreCase(nonceCache.rspauth(
        credentials.getUserName(), credentials.getPassword(), realm, requestUri(url))))
      throw new ProtocolException(rspauth);
    String next = info.get("nextnonce");
    // The next request uses the new nonce, with its count back at zero and a new client nonce.
    if (next != null)
      nonceCache.setNonce(next);
  }

  // the digest-uri: the path and query of the URL
  private static String requestUri (URL url) {
    String file = url.getFile();
    // An empty path and query is sent as "/".
    return file.length() == 0 ? "/" : file;
  }

  /**
   * The server's nonce and what goes with it (opaque, algorithm, qop, the
   * client nonce and the count of requests made with the nonce).
   */
  static class DigestNonceCache {
    /**
     * One generator is shared by all nonce caches to make client nonces.
     */
    private static final SecureRandom random = new SecureRandom();

    String nonce;
    String opaque;
    String algorithm;
    String qop;
    String cnonce;
    int count;
    /**
     * Chosen by setChallenge; every hash made after that uses it.
     */
    private MessageDigest md;

    /**
     * Takes the parameters of a challenge; false if it has no nonce, or
     * asks for an algorithm or qop that is not supported.
     */
    synchronized boolean setChallenge (KeepAliveHeader p) {
      // The checks happen before any field changes, so a rejected challenge leaves the previous
      // nonce state untouched.
      String n = p.get("nonce");
      String a = p.get("algorithm");
      String q = p.get("qop");
      // Without a qop the old RFC 2069 form is used; with one, "auth" must be listed.
      // "auth-int,auth" is accepted as "auth", while "auth-int" alone is rejected.
      boolean auth = q == null;
      String[] qops = auth ? new String[0] : q.split(",");
      for (int i = 0; i < qops.length; i++)
        auth |= qops[i].trim().equalsIgnoreCase("auth");
      if (n == null || !auth)
        return false;
      try {
        // A -sess suffix is removed, ignoring case, before the digest is looked up, so "MD5-sess"
        // uses MD5; no algorithm means MD5.
        md = MessageDigest.getInstance(a == null ? "MD5" : a.replaceFirst("(?i)-sess$", ""));
      } catch (NoSuchAlgorithmException e) {
        return false;
      }
      // The algorithm is kept as the challenge wrote it, including any -sess suffix, because
      // digest() checks that suffix and the header repeats the value.
      algorithm = a;
      qop = q == null ? null : "auth";
      opaque = p.get("opaque");
      setNonce(n);
      return true;
    }

    /**
     * Takes a new nonce; its count starts again, with a new client nonce.
     */
    synchronized void setNonce (String n) {
      nonce = n;
      // A new nonce starts the count again at zero.
      count = 0;
      // Eight random bytes give a 16-character hex client nonce.
      byte[] b = new byte[8];
      random.nextBytes(b);
      cnonce = hex(b);
    }

    /**
     * The header parameters (after the scheme) for one more request with
     * the nonce.
     */
    synchronized String authorize (String user, char[] password, String realm,
                                   String method, String uri) {
      // The count goes up before the header is built, so the first request with a nonce sends
      // nc=00000001.
      count++;
      StringBuffer h = new StringBuffer()
          .append("username=\"").append(user)
          .append("\", realm=\"").append(realm)
          .append("\", nonce=\"").append(nonce)
          .append("\", uri=\"").append(uri)
          .append("\", response=\"").append(digest(user, password, realm, method + ":" + uri))
          .append('"');
      // algorithm is not quoted, while opaque and cnonce are.
      if (algorithm != null)
        h.append(", algorithm=").append(algorithm);
      if (opaque != null)
        h.append(", opaque=\"").append(opaque).append('"');
      if (qop != null)
        h.append(", qop=").append(qop).append(", nc=").append(nc())
         .append(", cnonce=\"").append(cnonce).append('"');
      return h.toString();
    }

    /**
     * The rspauth the server must send for the last request of the uri.
     */
    synchronized String rspauth (String user, char[] password, String realm, String uri) {
      return digest(user, password, realm, ":" + uri);
    }

    // the request-digest for the A2 value given
    private String digest (String user, char[] password, String realm, String a2) {
      // HA1 = H(user:realm:password), with the password characters encoded as ISO-8859-1 by
      // hash().
      String ha1 = hash(user + ":" + realm + ":" + new String(password));
      if (algorithm != null && algorithm.toLowerCase().endsWith("-sess"))
        ha1 = hash(ha1 + ":" + nonce + ":" + cnonce);
      if (qop == null)
        return hash(ha1 + ":" + nonce + ":" + hash(a2));
      // With qop, the current count and client nonce go into the hash, so the response must be
      // built with the same count that is sent as nc.
      return hash(ha1 + ":" + nonce + ":" + nc() + ":" + cnonce + ":" + qop + ":" + hash(a2));
    }

    private String nc () {
      // Eight lowercase hex digits; for example, a count of 26 gives 0000001a.
      return String.format("%08x", count);
    }

    private String hash (String s) {
      // Strings are encoded as ISO-8859-1 before hashing.
      return hex(md.digest(s.getBytes(StandardCharsets.ISO_8859_1)));
    }

    private static String hex (byte[] b) {
      StringBuffer s = new StringBuffer();
      for (int i = 0; i < b.length; i++)
        s.append(Character.forDigit((b[i] >> 4) & 15, 16)).append(Character.forDigit(b[i] & 15, 16));
      return s.toString();
    }
  }
}
