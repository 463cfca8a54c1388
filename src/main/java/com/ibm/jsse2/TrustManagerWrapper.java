/*
 * Uses the first X509TrustManager found in an array of trust managers and passes every check and
 * issuer query through to it unchanged.
 */
package com.ibm.jsse2;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Delegates to the first X509TrustManager among the given trust managers.
 */
class TrustManagerWrapper implements X509TrustManager {
    /**
     * Stays null when the array is null or holds no X509TrustManager.
     */
    X509TrustManager delegate;

    TrustManagerWrapper(TrustManager[] trustManagers) {
        // A null array is treated like an empty one.
        for (int i = 0; (trustManagers != null) && (i < trustManagers.length); i++) {
            if (trustManagers[i] instanceof X509TrustManager) {
                delegate = (X509TrustManager) trustManagers[i];
                // Stops at the first match, so later X509 trust managers in the array are ignored.
                return;
            }
        }
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        delegate.checkClientTrusted(chain, authType);
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        delegate.checkServerTrusted(chain, authType);
    }

    public X509Certificate[] getAcceptedIssuers() {
        return delegate.getAcceptedIssuers();
    }
}
