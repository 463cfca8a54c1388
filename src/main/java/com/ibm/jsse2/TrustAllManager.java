/*
 * Accepts every certificate chain in both directions without looking at it and names no issuers.
 */
package com.ibm.jsse2;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * A trust manager that trusts every peer. With it, anonymous cipher
 * suites are refused.
 */
final class TrustAllManager implements X509TrustManager {

    /**
     * Returns without throwing for any chain and auth type, including null or empty ones.
     */
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType) {
    }

    public X509Certificate[] getAcceptedIssuers() {
        // An empty array, so a server using this manager names no acceptable CAs to its clients.
        return new X509Certificate[0];
    }
}
