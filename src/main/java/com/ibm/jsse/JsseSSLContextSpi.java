package com.ibm.jsse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import com.ibm.sslite.SslKeyManager_DES;
import com.ibm.sslite.SslKeyManager_PEM;
import com.ibm.sslite.SslKeyManager_PKCS12;
import com.ibm.sslite.SslKeyManager_X509;
import com.ibm.sslite.SslProtocolException;

/**
 * SSLContext implementation backed by a JsseContext.
 */
public class JsseSSLContextSpi extends JsseSSLContextBase {

    // Debug output flag, read from a system property
    static private boolean debug = false;
	static {
		String debugValue = ((String) java.security.AccessController
				.doPrivileged(new SSLContextDebugPropertyAction()));
		if (debugValue != null) {
			debug = debugValue.equalsIgnoreCase(decodeString(""));
		}
	}
    
    /*
     * Protected variables
     */
    
    /**
     * Modes of operation:
     * MODE_NONE
     * MODE_BASIC
     * MODE_EXTENDED
     * MODE_FULL
     * MODE_LEGACY
     */
    static protected final int MODE_NONE = 0;
    static protected final int MODE_BASIC = 20;
    static protected final int MODE_EXTENDED = 30;
    static protected final int MODE_FULL = 31;
    static protected final int MODE_LEGACY= 10;

    /**
     * The context shared by the factories and sessions of this SSLContext.
     */
    JsseContext context;
    /**
     * Constructor. Allocate the context object.
     */
    public JsseSSLContextSpi() {
        context = new JsseContext();
    }

    /**
     * Constructor. Allocate the context object.
     * @param mode Mode to initialise the context with.
     */
    public JsseSSLContextSpi(int mode) {
        context = new JsseContext(mode);
    }

    /**
     * Load byte array from encoded class, unpacking seven bits per character
     * @param encodedClass
     * @return byte array from encoded class
     */
    private static byte[] loadEncodedBytes(Class encodedClass)
            throws IOException, InstantiationException, IllegalAccessException {
        com.ibm.sslight.EncodedKeyData keyClass = (com.ibm.sslight.EncodedKeyData) encodedClass.newInstance();
        String keyData = keyClass.getData();
        byte []toReturn = new byte [keyData.length() * 7 / 8];
        int pos = 0, buff = 0, buffLen = 0, offset = 0;
        do {
            buff = (buff << 7) + keyData.charAt(pos++);
            buffLen += 7;
            if (buffLen >= 8) {
                buffLen -= 8;
                toReturn[offset++] = (byte)(buff >>> buffLen);
            }
        }
        while (offset < toReturn.length);
        return toReturn;
    }

    protected void engineInit(KeyManager[] keyManagers, TrustManager[] trustManagers, SecureRandom random)
            throws KeyManagementException {
        // Fall back to the default trust managers when none are given
        if (trustManagers == null) {
            try {
                TrustManagerFactory factory = TrustManagerFactory.getInstance(decodeString(""));
                factory.init((KeyStore) null);
                trustManagers = factory.getTrustManagers();
            } catch (Exception e) {
            }
        }
        context.initManagers(keyManagers, trustManagers, random);
    }

    /**
     * This method initialises the private key and certificate chain for this
     * SSLContext using the specified key file or key class and password.
     *
     * @param store_type Key store type.
     * @param filename Name of the key file or key class.
     * @param password Key store password.
     * @exception KeyManagementException if there was an error loading the
     *   keystore of certificate.
     */
    protected void loadKeyMaterial(String store_type, String filename, String password) throws KeyManagementException {
        FileInputStream fis = null;
        byte            key_data[] = null;
        File            file;

        try {
            if (store_type.equals(decodeString(""))) {
                file = new File(filename);
                key_data = new byte[(int) file.length()];
                fis = new FileInputStream(file);
                fis.read(key_data);
                SslKeyManager_PEM km = new SslKeyManager_PEM();
                km.load(key_data);
                context.addKeyManager(km);
            } else if (store_type.equals(decodeString(""))) {
                file = new File(filename);
                key_data = new byte[(int) file.length()];
                fis = new FileInputStream(file);
                fis.read(key_data);
                SslKeyManager_X509 kmx = new SslKeyManager_X509();
                kmx.load(key_data, password);
                context.addKeyManager(kmx);
            } else if (store_type.equals(decodeString(""))) {
                SslKeyManager_PKCS12 km = new SslKeyManager_PKCS12 (filename);
                km.load(password);
                context.addKeyManager(km);
            } else if (store_type.equals(decodeString(""))) {
                SslKeyManager_DES km = new SslKeyManager_DES (filename);
                km.load();
                context.addKeyManager(km);
            } else if (store_type.equals(decodeString(""))) {
                try {
                    key_data = loadEncodedBytes(JsseBootstrap.getInstance().getLoader().loadClass(filename));
                } catch (Throwable e) {
                }
                if (key_data == null) {
                    file = new File(filename);
                    key_data = new byte[(int)file.length()];
                    fis = new FileInputStream(file);
                    fis.read(key_data);
                    if (key_data.length > 4) {
                        // A class file starts with the 0xCAFEBABE magic number
                        int fourBytes = 0;
                        for (int i = 0; i < 4; i++) {
                            fourBytes = (fourBytes << 8) + (key_data[i] & 0x000000ff);
                        }
                        if (fourBytes == 0xCAFEBABE) {
                            try {
                                key_data = loadEncodedBytes(new EncodedClassDecoder().defineClass(key_data));
                            } catch (Throwable t) {
                            }
                        }
                    }
                }
                SslKeyManager_X509 kmx = new SslKeyManager_X509();
                kmx.load(key_data, password);
                context.addKeyManager(kmx);
            } else if (!store_type.equals("")) {
                throw new KeyManagementException(decodeString("") + store_type);
            } else {
                throw new KeyManagementException(decodeString(""));
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (Throwable t) {
                }
            }
        }
        catch (NullPointerException npe) {
            if (npe.getMessage() != null)
                throw new KeyManagementException(decodeString("") + npe.getMessage() + decodeString(""));
            else
                throw new KeyManagementException(decodeString(""));
        } catch (FileNotFoundException fnfe) {
            if (fnfe.getMessage() != null)
                throw new KeyManagementException(decodeString("") + fnfe);
            else
                throw new KeyManagementException(decodeString("") + filename + decodeString(""));
        } catch (IOException ioe) {
            if (ioe.getMessage() != null)
                throw new KeyManagementException(decodeString("") + ioe + decodeString("") + filename);
            else
                throw new KeyManagementException(decodeString("") + filename);
        } catch (SslProtocolException spe) {
                throw new KeyManagementException(decodeString("") + spe);
        } catch (KeyManagementException e1) {
            if (e1.getMessage() != null)
                throw new KeyManagementException(decodeString("") + e1.getMessage());
            else
                throw new KeyManagementException(decodeString(""));
        }
    }

    /**
     * Returns a SSLSocketFactory instance based off of this SSLContext
     * @return SSLSocketFactory based off of this SSLContext
     */
    protected SSLSocketFactory engineGetSocketFactory () {
        return new JSSESocketFactory((JsseContext)(context.clone()));
    }

    /**
     * Returns a SSLServerSocketFactory instance based off of this SSLContext
     * @return SSLServerSocketFactory instance based off of this SSLContext
     */
    protected SSLServerSocketFactory engineGetServerSocketFactory() {
        return new JSSEServerSocketFactory((JsseContext)(context.clone()));
    }

    /**
     * Returns the client SSLSessionContext of this SSLContext
     * @return client SSLSessionContext of this SSLContext
     */
    protected SSLSessionContext engineGetClientSessionContext() {
        return context.clientSide;
    }

    /**
     * Returns the server SSLSessionContext of this SSLContext
     * @return server SSLSessionContext of this SSLContext
     */
    protected SSLSessionContext engineGetServerSessionContext() {
        return context.serverSide;
    }

	// Decodes an obfuscated string literal.
	private static String decodeString(String a) {
		char[] c = a.toCharArray();
		boolean w = (c.length > 1 ? false : true);
		for (int i = 0, n = c.length; w || i < n; i++) {
			w = false;
			c[i] = (char) (c[i] ^ ("YhR\007\\".charAt(i % 5)));
		}
		return new String(c);
	}
}
