/*
 * Builds NTLM authorization headers for a server or proxy entry. addAuthHeader reads the challenge
 * text. It sends a Type 1 message when the text is the bare scheme, and a Type 3 answer when it
 * carries the server's base64 Type 2 message. The result goes on the connection as a request
 * header, named by whether the entry was made with the proxy or the server scheme. Nothing is sent
 * before a challenge, since getCredentials returns null.
 */
package com.ibm.net.ssl.www2.protocol.http;

import java.io.IOException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.Base64;
import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;

/**
 * Stores an NTLM authentication entry, for a server or a proxy.  NTLM
 * authenticates a connection, not a request: the first header sent
 * negotiates (Type 1 message); the second, on the same connection,
 * answers the server's challenge (Type 2) with the credentials (Type 3).
 * The messages are made by jcifs.
 */
class NtlmAuthInfo extends HttpCacheKey {
  static final char NTLM_KIND = 'N';

  /** user ("domain\\user" or "user") and password; null for jcifs' defaults */
  private PasswordAuthentication pw;

  NtlmAuthInfo(boolean proxy, String host, int port, PasswordAuthentication pw) {
    super(proxy ? proxyScheme : serverScheme, NTLM_KIND, host, port, HttpConnection.blankValue);
    this.pw = pw;
  }

  NtlmAuthInfo(boolean proxy, URL url, PasswordAuthentication pw) {
    super(proxy ? proxyScheme : serverScheme, NTLM_KIND, url, HttpConnection.blankValue);
    this.pw = pw;
  }

  /** the engine, jcifs, comes with the build */
  static boolean isNtlmSupported() {
    return true;
  }

  /** NTLM is on */
  static boolean isNtlmEnabled() {
    return true;
  }

  boolean needsAuthKey () {
    return false;
  }

  String getAuthType () {
    // Compares by reference, so only the serverScheme constant itself selects Authorization.
    return scheme == serverScheme ? "Authorization" : "Proxy-Authorization";
  }

  /** NTLM has nothing to send before a challenge. */
  String getCredentials (URL url, String method) {
    return null;
  }

  /**
   * Adds the Type 1 message, or, when the challenge carries the server's
   * Type 2 message, the Type 3 answer; false if the challenge is bad.
   */
  boolean addAuthHeader (HttpConnection con, KeepAliveHeader kh, String raw) {
    // The first space in the trimmed challenge separates the scheme from the message: "NTLM" alone
    // has none and starts the handshake, while "NTLM <base64>" carries the Type 2 message.
    int sp = raw == null ? -1 : raw.trim().indexOf(' ');
    byte[] msg;
    if (sp < 0)
      msg = new Type1Message().toByteArray();
    else {
      try {
        Type2Message t2 = new Type2Message(
            Base64.getDecoder().decode(raw.trim().substring(sp + 1).trim()));
        if (pw == null)
          msg = new Type3Message(t2).toByteArray();
        else {
          String user = pw.getUserName();
          int bs = user.indexOf('\\');
          msg = new Type3Message(t2, new String(pw.getPassword()),
              bs < 0 ? "" : user.substring(0, bs), user.substring(bs + 1), null, 0).toByteArray();
        }
      } catch (IOException | IllegalArgumentException e) {
        // Bad base64 throws IllegalArgumentException and a malformed Type 2 message throws
        // IOException; either way no header is added.
        return false;
      }
    }
    // The message bytes go out base64 encoded after the "NTLM " prefix.
    con.putRequestHeader(getAuthType(), "NTLM " + Base64.getEncoder().encodeToString(msg));
    return true;
  }

  boolean isValidFor (String path) {
    return false;
  }

  void updateFromChallenge (String challenge, String method, URL url) {
    // nothing to update
  }
}
