/*
 * Fills a key ring from a loaded java.security.KeyStore. open() walks every alias, adding each key
 * entry as a chain built over a PrivateKeyEngine and each certificate entry as a trusted entry.
 * The store and password are kept so that findKey() can read a private key by alias later, which
 * means the store must stay loaded while the ring is in use. A GeneralSecurityException stops the
 * walk as SslProtocolException(1), and any entries already added remain.
 */
package com.ibm.sslite;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Enumeration;

/**
 * This class is a key ring over a java.security.KeyStore: its key entries
 * become chains with a private key, its certificate entries trusted entries.
 */
public class KeyStoreProvider extends SslKeyRing
{
    // Name of the JCE provider for the key operations, or null
    String jceProvider;

    private KeyStore keyStore;
    private char[] password;


    public KeyStoreProvider()
    {
    }


    /**
     * Reads the entries of a loaded key store.
     *
     * @param store The key store
     * @param password The password of its keys, or null
     */
    public void load(KeyStore store, String password)
    {
        open(store, password, null);
    }


    /**
     * Reads the entries of a loaded key store.
     *
     * @param store The key store
     * @param password The password of its keys, or null
     * @param jceProvider The JCE provider for the key operations, or null
     */
    public void open(KeyStore store, String password, String jceProvider)
    {
        keyStore = store;
        // A null password stays null and is passed to getKey() in that form.
        this.password = (password == null) ? null : password.toCharArray();
        this.jceProvider = jceProvider;
        try {
            for (Enumeration<String> aliases = store.aliases(); aliases.hasMoreElements(); ) {
                String alias = aliases.nextElement();
                if (store.isKeyEntry(alias)) {
                    Certificate[] chain = store.getCertificateChain(alias);
                    // A key entry with no certificate chain is skipped; otherwise the chain's
                    // first certificate is paired with the private key under the same alias.
                    if (chain != null)
                        addEntry(SslKeyOperation.chain(new PrivateKeyEngine(chain[0].getEncoded(), alias, null),
                                                       chain, 1), alias);
                } else {
                    // Every alias that is not a key entry is treated as a certificate entry and
                    // marked trusted with flag 1.
                    SslKeyOperation entry = new SslKeyOperation(store.getCertificate(alias).getEncoded(), null);
                    addEntry(entry, alias);
                    setTrustFlags(entry, 1);
                }
            }
        } catch (GeneralSecurityException e) {
            throw new SslProtocolException(1);
        }
    }


    /**
     * Checks a peer's chain, as verifyChain().
     */
    public boolean verify(SslKeyOperation chain, boolean server)
    {
        return verifyChain(chain, server);
    }


    /**
     * @param alias The name of the key entry
     * @param handle The handle from getKeyHandle()
     * @return The private key, or null if there is no such entry
     */
    public PrivateKey findKey(String alias, Object handle)
        throws GeneralSecurityException
    {
        // The handle only gates the lookup. A null handle returns null without touching the store,
        // while any other handle reads the key by alias using the stored password.
        return (handle == null) ? null : (PrivateKey) keyStore.getKey(alias, password);
    }
}
