package com.ibm.net.ssl.www2.protocol.https;

import java.net.URL;

/**
 * Supplies credentials when neither the cache nor the
 * java.net.Authenticator has them.
 */
public interface HttpsAuthCallback
{
    /**
     * Returns true if credentials can be given for the scheme of the
     * challenge (e.g. "Basic").
     */
    boolean supportsScheme(String scheme);

    /**
     * Returns the credentials for the server or proxy at the URL, already
     * encoded as they are sent in the header, or null.
     */
    String authenticate(URL url, String scheme, String realm);
}
