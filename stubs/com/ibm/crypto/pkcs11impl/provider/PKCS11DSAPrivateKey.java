/*
 * Stand-in for com.ibm.crypto.pkcs11impl.provider.PKCS11DSAPrivateKey, the DSA private key of a hardware token's
 * provider, which is not rebuilt here: a plain type that lets the code that tests for it compile and run.
 */
package com.ibm.crypto.pkcs11impl.provider;

import java.security.interfaces.DSAPrivateKey;

public interface PKCS11DSAPrivateKey extends DSAPrivateKey {
}
