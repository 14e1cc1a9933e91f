/*
 * Loads a key store image from memory into a JDK KeyStore of type PKCS12 and hands it, with its
 * password, to open() of KeyStoreProvider to fill the key ring.
 */
package com.ibm.sslite;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

/**
 * This key ring reads a key store image held in memory: PKCS#12 (or JKS),
 * protected by a password.
 */
public class SslKeyManager_X509 extends KeyStoreProvider
{
    public SslKeyManager_X509()
    {
    }


    /**
     * @param data The key store image
     * @param password The password of the key store and its keys
     */
    public void load(byte[] data, String password)
        throws IOException
    {
        // A GeneralSecurityException from the key store or from open() becomes
        // SslProtocolException(1), while an IOException from KeyStore.load propagates unchanged.
        try {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(new ByteArrayInputStream(data), (password == null) ? null : password.toCharArray());
            open(store, password, null);
        } catch (GeneralSecurityException e) {
            throw new SslProtocolException(1);
        }
    }
}
