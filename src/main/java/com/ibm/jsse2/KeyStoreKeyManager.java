/*
 * Reads every key entry of a key store once, at construction, into two maps keyed by alias, and
 * answers all X509KeyManager queries from those maps. Entries whose key is not a private key, or
 * whose chain is missing, empty or does not start with an X.509 certificate, are left out, so
 * every alias in chains has a key in keys. Client and server queries share the one filter,
 * getAliases, and the choose methods take its first match without looking at the socket.
 */
package com.ibm.jsse2;

import java.net.Socket;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.X509KeyManager;

/**
 * Key manager over the private key entries of a key store, all read with
 * the one password.
 */
final class KeyStoreKeyManager implements X509KeyManager {
    // alias --> PrivateKey
    private final HashMap keys = new HashMap();

    // alias --> X509Certificate[]
    private final HashMap chains = new HashMap();

    KeyStoreKeyManager(KeyStore ks, char[] password)
            throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        // With no key store both maps stay empty, so every query returns null.
        if (ks == null) {
            return;
        }
        for (Enumeration aliases = ks.aliases(); aliases.hasMoreElements();) {
            String alias = (String) aliases.nextElement();
            if (!ks.isKeyEntry(alias)) {
                continue;
            }
            // Every entry is read with the same password. A key that cannot be recovered ends
            // construction with the exception instead of being skipped.
            Key key = ks.getKey(alias, password);
            Certificate[] certs = ks.getCertificateChain(alias);
            if (!(key instanceof PrivateKey) || certs == null || certs.length == 0
                    || !(certs[0] instanceof X509Certificate)) {
                continue;
            }
            // Copied into an X509Certificate array, the type the getters cast map values to.
            X509Certificate[] chain = new X509Certificate[certs.length];
            System.arraycopy(certs, 0, chain, 0, certs.length);
            keys.put(alias, key);
            chains.put(alias, chain);
        }
    }

    public String[] getClientAliases(String keyType, Principal[] issuers) {
        return getAliases(keyType, issuers);
    }

    public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
        // Tries the key types in the caller's order and answers for the first type with any match.
        // A null array gives null.
        for (int i = 0; (keyTypes != null) && (i < keyTypes.length); i++) {
            String[] aliases = getAliases(keyTypes[i], issuers);
            if (aliases != null) {
                return aliases[0];
            }
        }
        return null;
    }

    public String[] getServerAliases(String keyType, Principal[] issuers) {
        return getAliases(keyType, issuers);
    }

    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        String[] aliases = getAliases(keyType, issuers);
        return (aliases != null) ? aliases[0] : null;
    }

    public X509Certificate[] getCertificateChain(String alias) {
        X509Certificate[] chain = (X509Certificate[]) chains.get(alias);
        // A clone, so changes to the returned array do not reach the stored chain.
        return (chain != null) ? chain.clone() : null;
    }

    public PrivateKey getPrivateKey(String alias) {
        return (PrivateKey) keys.get(alias);
    }

    /**
     * Returns the aliases whose key has the given type and whose chain has
     * a certificate issued by one of the issuers (any issuer when none are
     * given), or null when there are none. A type such as "DH_RSA" also
     * names the algorithm of the certificate's signature.
     */
    private String[] getAliases(String keyType, Principal[] issuers) {
        if (keyType == null) {
            return null;
        }
        String keyAlgorithm = keyType;
        String sigAlgorithm = null;
        // Splits at the first underscore only: "DH_RSA" gives key algorithm "DH" and signature
        // suffix "RSA", while "RSA" leaves sigAlgorithm null.
        int split = keyType.indexOf('_');
        if (split != -1) {
            keyAlgorithm = keyType.substring(0, split);
            sigAlgorithm = keyType.substring(split + 1);
        }
        // A null or empty issuer array leaves this list empty, which accepts every issuer.
        List issuerList = (issuers == null) ? new ArrayList() : Arrays.asList(issuers);
        List result = new ArrayList();
        // Matches come in HashMap order, so the alias chosen first does not follow key store
        // order.
        for (Iterator i = chains.keySet().iterator(); i.hasNext();) {
            String alias = (String) i.next();
            X509Certificate[] chain = (X509Certificate[]) chains.get(alias);
            if (!chain[0].getPublicKey().getAlgorithm().equalsIgnoreCase(keyAlgorithm)) {
                continue;
            }
            // A suffix test on upper-cased names: "RSA" accepts a certificate signed with
            // "SHA256withRSA".
            if (sigAlgorithm != null && !chain[0].getSigAlgName().toUpperCase().endsWith(sigAlgorithm.toUpperCase())) {
                continue;
            }
            if (issuerList.isEmpty() || issuedBy(chain, issuerList)) {
                result.add(alias);
            }
        }
        // Gives null rather than an empty array, which is the value the choose methods test for.
        return result.isEmpty() ? null : (String[]) result.toArray(new String[0]);
    }

    private static boolean issuedBy(X509Certificate[] chain, List issuers) {
        for (int i = 0; i < chain.length; i++) {
            // Any certificate in the chain may match, compared by equals against the given
            // principals.
            if (issuers.contains(chain[i].getIssuerX500Principal())) {
                return true;
            }
        }
        return false;
    }
}
