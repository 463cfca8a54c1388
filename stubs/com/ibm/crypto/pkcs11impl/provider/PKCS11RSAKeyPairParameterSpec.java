/*
 * Stand-in for com.ibm.crypto.pkcs11impl.provider.PKCS11RSAKeyPairParameterSpec, the RSA key pair parameters of a
 * hardware token's provider, which is not rebuilt here: a plain class that keeps its arguments.
 */
package com.ibm.crypto.pkcs11impl.provider;

import java.security.spec.AlgorithmParameterSpec;

public class PKCS11RSAKeyPairParameterSpec implements AlgorithmParameterSpec {

    final int keySize;
    final String name1;
    final String name2;
    final String name3;
    final Boolean flag1;
    final Boolean flag2;
    final Boolean flag3;
    final Boolean flag4;
    final Boolean flag5;
    final Object extra;

    public PKCS11RSAKeyPairParameterSpec(int keySize, String name1, String name2, String name3, Boolean flag1,
            Boolean flag2, Boolean flag3, Boolean flag4, Boolean flag5, Object extra) {
        this.keySize = keySize;
        this.name1 = name1;
        this.name2 = name2;
        this.name3 = name3;
        this.flag1 = flag1;
        this.flag2 = flag2;
        this.flag3 = flag3;
        this.flag4 = flag4;
        this.flag5 = flag5;
        this.extra = extra;
    }
}
