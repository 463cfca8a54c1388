/*
 * Stand-in for com.ibm.crypto.pkcs11impl.provider.PKCS11RSAPrivateKey, the RSA private key of a hardware token's
 * provider, which is not rebuilt here: a plain type that lets the code that tests for it compile and run.
 */
package com.ibm.crypto.pkcs11impl.provider;

import java.security.interfaces.RSAPrivateKey;

public interface PKCS11RSAPrivateKey extends RSAPrivateKey {
}
