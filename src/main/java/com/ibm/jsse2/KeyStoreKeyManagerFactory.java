/*
 * Supplies a single X509KeyManager for the JSSE key manager factory API, built from either a
 * caller-supplied KeyStore or one loaded from locations and settings taken from system properties.
 * engineInit must run first. It either stores the caller's password or calls loadKeyStore, which
 * resolves a keystore file or URL, opens it through privileged actions, loads it and leaves the
 * password it used in the password field. engineInit then wraps the store and that password in a
 * KeyStoreKeyManager, which engineGetKeyManagers hands back.
 */
package com.ibm.jsse2;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;
import java.security.UnrecoverableKeyException;
import java.util.HashMap;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactorySpi;
import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.X509KeyManager;

public final class KeyStoreKeyManagerFactory extends KeyManagerFactorySpi
{
    /**
     * Created by engineInit; the same instance is returned by every engineGetKeyManagers call
     * until the factory is initialized again.
     */
    private X509KeyManager keyManager = null;
    private boolean initialized = false;
    /**
     * Password given to KeyStoreKeyManager: the caller's when a store is supplied, otherwise
     * whatever loadKeyStore last assigned.
     */
    private char[] password = null;

    private static final Debug LOG = Debug.getLogger(decodeString(""));

    protected void engineInit (KeyStore ks, char[] pass)
        throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException
    {
        // A null store means the default keystore is loaded from system property settings, and the
        // pass argument is then ignored.
        if (ks == null)
        {
            // Unchecked throwables are rethrown unchanged after optional debug output, and
            // SecurityException must come before its supertype RuntimeException in the catch
            // order. Only checked exceptions, which this method cannot declare, are wrapped in a
            // KeyStoreException.
            try
            {
                ks = loadKeyStore(decodeString(""));
            }
            catch (SecurityException x)
            {
                if (LOG != null && Debug.isEnabled(decodeString("")))
                    System.out.println(decodeString("")+x);
                throw x;
            }
            catch (Error x)
            {
                if (LOG != null && Debug.isEnabled(decodeString("")))
                    System.out.println(decodeString("")+x);
                throw x;
            }
            catch (RuntimeException x)
            {
                if (LOG != null && Debug.isEnabled(decodeString("")))
                    System.out.println(decodeString("")+x);
                throw x;
            }
            catch (Exception x)
            {
                if (LOG != null && Debug.isEnabled(decodeString("")))
                    System.out.println(decodeString("")+x);
                throw new KeyStoreException(decodeString("")+x);
            }
        }
        else
            password = pass;

        // Each successful call replaces any manager built by an earlier call.
        keyManager = new KeyStoreKeyManager(ks, password);
        initialized = true;
    }

    static boolean fileExists(final File file)
    {
        // Runs File.exists inside doPrivileged, so the check is governed by this class's
        // permissions rather than those of every caller on the stack; the Boolean result is
        // unboxed.
        return ((Boolean)AccessController.doPrivileged(new PrivilegedAction()

            {
                private final File target;
                {
                    target = file;
                }
                public Object run() {
                    if (target.exists())
                        return new Boolean(true);
                    else
                        return new Boolean(false);
                }
            }
        )).booleanValue();
    }

    static String getCanonicalPath(final File file) throws Exception
    {
        // An IOException from getCanonicalPath reaches the caller wrapped in a
        // PrivilegedActionException, which is why the method declares Exception.
        return (String)AccessController.doPrivileged(new PrivilegedExceptionAction()

            {
                private final File target;
                {
                    target = file;
                }
                public Object run() throws IOException {
                    return target.getCanonicalPath();
                }
            }
        );
    }

    static InputStream openStream(final URL url) throws Exception
    {
        // Opens the URL's stream with this class's permissions; the caller is responsible for
        // closing the returned stream.
        return (InputStream)AccessController.doPrivileged(new PrivilegedExceptionAction()

            {
                private final URL target;
                {
                    target = url;
                }
                public Object run() throws IOException {
                    return target.openStream();
                }
            }
        );
    }

    /**
     * debugString selects the debug option that gates the tracing output, and the method also
     * assigns the password field as a side effect.
     */
    KeyStore loadKeyStore(String debugString) throws Exception
    {
        KeyStore ks = null;
        InputStream fin = null;
        String keyStoreFilename = null;
        String keyStorePassword = decodeString("");
        HashMap props = new HashMap();
        String separator = File.separator;
        // The property reads run privileged and write into props, which the anonymous action holds
        // as map.
        AccessController.doPrivileged(
            new PrivilegedExceptionAction()
            {
                private final HashMap map;
                {
                    this.map = props;
                }
                public Object run() throws Exception
                {
                    // The first value defaults to an empty string, the third to
                    // KeyStore.getDefaultType() and the fourth to another string; the second has
                    // no default and may be null.
                    map.put(decode(""),     System.getProperty(decode(""), ""));
                    map.put(decode(""),         System.getProperty(decode("")));
                    map.put(decode(""),    System.getProperty(decode(""), KeyStore.getDefaultType()));
                    map.put(decode(""),    System.getProperty(decode(""), decode("")));
                    return null;
                }

                // Same scheme as decodeString but with a different five-value key, so it gives
                // different results for the same input.
                private String decode(String value)
                {

                    char[] chars = value.toCharArray();

                    int len = chars.length;
                    int i = 0;
                    do {
                        int c = 127;
                        switch (i%5) {
                            case 0:
                            c = 71;
                            break;
                            case 1:
                            c = 111;
                            break;
                            case 2:
                            c = 46;
                            break;
                            case 3:
                            c = 98;
                            break;
                            default:
                            c = 74;
                        }
                        chars[i] = (char)(chars[i] ^ c);
                        i++;
                    } while (i < len);
                    return new String(chars);
                }
            }
        );

        keyStoreFilename = (String)props.get(decodeString(""));
        // An empty file setting falls back to two candidate paths under the directory setting,
        // each built from three parts joined with File.separator; the first one that exists is
        // used.
        if (keyStoreFilename.length() == 0)
        {
            keyStoreFilename = "";
            String keyStoreDir = (String)props.get(decodeString(""));

            File keystore1 = new File(keyStoreDir + separator + decodeString("") + separator + decodeString("") + separator + decodeString(""));
            if (fileExists(keystore1))
                keyStoreFilename = keystore1.getPath();
            else
            {
                // If neither candidate exists, the error names only this second path.
                File keystore2 = new File(keyStoreDir + separator + decodeString("") + separator + decodeString("") + separator + decodeString(""));
                if (fileExists(keystore2))
                    keyStoreFilename = keystore2.getPath();
                else
                    throw new Exception(decodeString("")+keystore2);
            }
        }

        URL url = null;
        try {
            // A setting that parses as a URL is used directly. Anything else is treated as a local
            // file path that must exist and is turned into a URL from a prefix plus its canonical
            // path.
            url = new URL(keyStoreFilename);
        }
        catch (MalformedURLException e)
        {
            File file = new File(keyStoreFilename);
            if (!fileExists(file))
                throw new Exception(decodeString("")+file);
            url = new URL(decodeString("")+getCanonicalPath(file));
        }
        fin = openStream(url);

        String keyStoreType = (String)props.get(decodeString(""));

        if (LOG != null && Debug.isEnabled(debugString))
        {
            System.out.println(decodeString("")+keyStoreFilename);
            System.out.println(decodeString("")+keyStoreType);
        }

        // With an empty type the stream is opened and closed, but no store is created, so null is
        // returned.
        if (keyStoreType.length() != 0)
        {
            if (LOG != null && Debug.isEnabled(debugString))
                System.out.println(decodeString(""));
            ks = KeyStore.getInstance(keyStoreType);
            keyStorePassword = (String)props.get(decodeString(""));
            // An empty password property yields a null password. The result is stored in the field
            // that engineInit later passes to KeyStoreKeyManager.
            password = (keyStorePassword.length() != 0) ? keyStorePassword.toCharArray() : null;
            ks.load(fin, password);
        }
        if (fin != null)
            fin.close();

        return ks;
    }

    protected void engineInit (ManagerFactoryParameters params)
        throws InvalidAlgorithmParameterException
    {
        // Parameter-based initialization is always rejected, so callers must use the KeyStore
        // form.
        throw new InvalidAlgorithmParameterException(decodeString(""));
    }

    protected KeyManager[] engineGetKeyManagers()
    {
        // Calling this before any engineInit(KeyStore, char[]) has completed throws
        // IllegalStateException.
        if (!initialized)
            throw new IllegalStateException(decodeString(""));

        // A new one-element array is built on each call, so changing a returned array does not
        // affect the stored manager.
        KeyManager[] keyManagers = new KeyManager[1];
        keyManagers[0] = keyManager;
        return keyManagers;

    }

    // XORs each character with a key that cycles over five values.
    private static String decodeString(String value)
    {
        char[] chars = value.toCharArray();
        int len = chars.length;
        int i = 0;
        do {
            int c = 127;
            switch (i%5) {
                case 0:
                c = 125;
                break;
                case 1:
                c = 32;
                break;
                case 2:
                c = 110;
                break;
                case 3:
                c = 9;
                break;
                default:
                c = 85;
            }
            chars[i] = (char)(chars[i] ^ c);
            i++;
        } while (i < len);
        return new String(chars);
    }
}
