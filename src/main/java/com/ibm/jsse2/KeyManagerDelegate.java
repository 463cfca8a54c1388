/*
 * Presents an array of key managers as a single X509KeyManager by picking the first element that
 * implements that interface and forwarding every call to it. When the array is null or holds no
 * such manager, the delegate stays null and each method returns null instead of throwing.
 */
package com.ibm.jsse2;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.X509KeyManager;

/**
 * Delegates to the first X509KeyManager among the given key managers.
 */
class KeyManagerDelegate implements X509KeyManager {
    /**
     * Null when no X509KeyManager was found; every forwarding method checks it before use.
     */
    X509KeyManager delegate;

    KeyManagerDelegate(KeyManager[] keyManagers) {
        // The null check is part of the loop condition, so a null array leaves the delegate unset.
        // The loop returns on the first match, so later managers are ignored.
        for (int i = 0; (keyManagers != null) && (i < keyManagers.length); i++) {
            if (keyManagers[i] instanceof X509KeyManager) {
                delegate = (X509KeyManager) keyManagers[i];
                return;
            }
        }
    }

    public String[] getClientAliases(String keyType, Principal[] issuers) {
        return (delegate != null) ? delegate.getClientAliases(keyType, issuers) : null;
    }

    public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
        return (delegate != null) ? delegate.chooseClientAlias(keyTypes, issuers, socket) : null;
    }

    public String[] getServerAliases(String keyType, Principal[] issuers) {
        return (delegate != null) ? delegate.getServerAliases(keyType, issuers) : null;
    }

    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        return (delegate != null) ? delegate.chooseServerAlias(keyType, issuers, socket) : null;
    }

    public X509Certificate[] getCertificateChain(String alias) {
        return (delegate != null) ? delegate.getCertificateChain(alias) : null;
    }

    public PrivateKey getPrivateKey(String alias) {
        return (delegate != null) ? delegate.getPrivateKey(alias) : null;
    }
}
