/*
 * Builds a PKCS12 store once, holding one RSA key and one DSA key made by the JDK's keytool. It
 * then checks that the key manager picks an alias by key type and by accepted issuers, and that it
 * returns the key and chain for that alias.
 */
package com.ibm.jsse2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.Principal;

import javax.security.auth.x500.X500Principal;

import org.junit.BeforeClass;
import org.junit.Test;

public class KeyStoreKeyManagerTest {

    /**
     * Shared by all tests and filled once in makeKeyStore.
     */
    private static KeyStore keyStore;

    @BeforeClass
    public static void makeKeyStore() throws Exception {
        File file = File.createTempFile("keys", ".p12");
        // createTempFile made an empty file; removing it lets keytool create a new store at that
        // path, and deleteOnExit later removes that store.
        file.delete();
        file.deleteOnExit();
        genKey(file, "rsakey", "RSA", "CN=rsa");
        genKey(file, "dsakey", "DSA", "CN=dsa");
        keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(file)) {
            keyStore.load(in, "secret".toCharArray());
        }
    }

    private static void genKey(File file, String alias, String keyAlg, String dname) throws Exception {
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-keystore", file.getPath(), "-storetype", "PKCS12",
                "-storepass", "secret", "-alias", alias, "-keyalg", keyAlg, "-keysize", "2048", "-dname", dname)
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        assertEquals(0, p.waitFor());
    }

    @Test
    public void choosesByKeyTypeAndIssuer() throws Exception {
        KeyStoreKeyManager km = new KeyStoreKeyManager(keyStore, "secret".toCharArray());
        assertEquals("rsakey", km.chooseServerAlias("RSA", null, null));
        // The store has no EC key, so the next type listed, DSA, chooses dsakey.
        assertEquals("dsakey", km.chooseClientAlias(new String[] { "EC", "DSA" }, null, null));
        assertArrayEquals(new String[] { "dsakey" }, km.getClientAliases("DSA", null));
        // keytool makes self-signed certificates, so the issuer of rsakey is CN=rsa and CN=other
        // excludes it.
        assertNull(km.chooseServerAlias("RSA", new Principal[] { new X500Principal("CN=other") }, null));
        assertEquals("rsakey", km.chooseServerAlias("RSA", new Principal[] { new X500Principal("CN=rsa") }, null));
        // A type with an underscore suffix still picks the RSA key.
        assertEquals("rsakey", km.chooseServerAlias("RSA_RSA", null, null));
        assertNotNull(km.getPrivateKey("rsakey"));
        assertEquals("CN=rsa", km.getCertificateChain("rsakey")[0].getSubjectX500Principal().getName());
    }
}
