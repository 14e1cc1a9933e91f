/*
 * Holds one certificate entry of a key ring, parsed once from DER and optionally paired with
 * PKCS#8 private key bytes, and links entries into chains through the issuer field. attachTo and
 * chain() build a chain by appending at its end. certificates() walks the chain back into an array
 * for the TLS engine. privateKey() turns the stored key bytes, or a key found through the owning
 * KeyStoreProvider, into a JDK PrivateKey. A chain ends at an entry whose issuer is null or the
 * entry itself.
 */
package com.ibm.sslite;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;

/**
 * This class holds one certificate, optionally with its private key,
 * linked to the entry of its issuer.
 */
public class SslKeyOperation
{
    // 1: certificate only; 2: certificate with its private key; 5: key only
    int mode;
    // Handle of the private key within its key ring
    Object keyHandle;
    // The key ring holding this entry
    SslKeyRing keyStore;
    // Name of this entry within its key ring
    String alias;
    // 1 for an RSA key, 0 for other key types
    int keyKind;

    private byte[] encoded;
    private byte[] key;
    private X509Certificate certificate;
    private SslKeyOperation issuer;


    /**
     * @param encoded The DER encoded certificate
     * @param key The PKCS#8 encoded private key, or null
     * @param name The name of the entry, or null
     */
    public SslKeyOperation(byte[] encoded, byte[] key, String name)
    {
        this.encoded = encoded;
        this.key = key;
        alias = name;
        // mode follows the key argument only: 2 with a key, 1 without.
        mode = (key != null) ? 2 : 1;
        // With null DER bytes, certificate and keyKind stay unset.
        if (encoded != null) {
            try {
                certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(encoded));
            } catch (CertificateException e) {
                throw new SslProtocolException(2);
            }
            // keyKind is the value SslKeyRing.chooseChain matches against.
            keyKind = "RSA".equals(certificate.getPublicKey().getAlgorithm()) ? 1 : 0;
        }
    }


    /**
     * @param encoded The DER encoded certificate
     * @param key The PKCS#8 encoded private key, or null
     */
    public SslKeyOperation(byte[] encoded, byte[] key)
    {
        this(encoded, key, null);
    }


    /**
     * @return The entry of the issuer; null or this entry at the end of a chain
     */
    public SslKeyOperation getIssuer()
    {
        return issuer;
    }


    /**
     * @return The next entry of the chain, as getIssuer()
     */
    public SslKeyOperation getNext()
    {
        return getIssuer();
    }


    /**
     * @return The DER encoded certificate
     */
    public byte[] getEncodedCertificate()
    {
        return encoded;
    }


    /**
     * @return The DER encoded certificate, as getEncodedCertificate()
     */
    public byte[] getEncoded()
    {
        return getEncodedCertificate();
    }


    /**
     * Appends this entry at the end of a chain.
     *
     * @param chain The first entry of the chain
     * @param root true if this entry ends the chain as its own issuer
     * @return false if there is no chain to append to
     */
    public boolean attachTo(SslKeyOperation chain, boolean root)
    {
        if (chain == null)
            return false;
        SslKeyOperation last = chain;
        // Walks to the last entry, the one whose issuer is null or itself, so appending to a chain
        // that ends in a self-issued root replaces that end mark.
        while (last.issuer != null && last.issuer != last)
            last = last.issuer;
        last.issuer = this;
        // With root set this entry becomes its own issuer, which stops the walks of attachTo and
        // certificates().
        issuer = root ? this : null;
        return true;
    }


    /**
     * @param other The entry to compare with
     * @param wholeCertificate true to compare the whole certificates,
     * false to compare their subject names only
     * @return true if the two entries match
     */
    public boolean matches(SslKeyOperation other, boolean wholeCertificate)
    {
        // A subject comparison also matches distinct certificates issued for the same name.
        return wholeCertificate ? Arrays.equals(encoded, other.encoded)
            : certificate.getSubjectX500Principal().equals(other.certificate.getSubjectX500Principal());
    }


    X509Certificate certificate()
    {
        return certificate;
    }


    /**
     * @return The certificates of the chain starting at this entry
     */
    X509Certificate[] certificates()
    {
        // Counts the entries first: for A issued by B, with B its own issuer, counting stops at B
        // and gives 2, and the second loop then copies A and B.
        int length = 1;
        for (SslKeyOperation k = this; k.issuer != null && k.issuer != k; k = k.issuer)
            length++;
        X509Certificate[] chain = new X509Certificate[length];
        SslKeyOperation k = this;
        for (int i = 0; i < length; i++, k = k.issuer)
            chain[i] = k.certificate;
        return chain;
    }


    /**
     * @return The private key of this entry, or null if it has none
     */
    PrivateKey privateKey()
        throws GeneralSecurityException
    {
        // Stored key bytes are decoded with a KeyFactory for the algorithm of the certificate's
        // public key.
        if (key != null)
            return KeyFactory.getInstance(certificate.getPublicKey().getAlgorithm())
                .generatePrivate(new PKCS8EncodedKeySpec(key));
        // Without key bytes only a PrivateKeyEngine can supply a key. Its key is looked up once by
        // alias in the owning ring, which must be a KeyStoreProvider for the cast, and is then
        // cached in privateKey.
        if (!(this instanceof PrivateKeyEngine))
            return null;
        PrivateKeyEngine engine = (PrivateKeyEngine) this;
        if (engine.privateKey == null) {
            keyHandle = keyStore.getKeyHandle(alias, true);
            engine.privateKey = ((KeyStoreProvider) keyStore).findKey(alias, keyHandle);
        }
        return engine.privateKey;
    }


    /**
     * Builds a chain from a certificate entry and the certificates
     * that follow it.
     *
     * @return The first entry of the chain
     */
    static SslKeyOperation chain(SslKeyOperation head, java.security.cert.Certificate[] certs, int start)
        throws java.security.cert.CertificateEncodingException
    {
        // Entries start at index start, so passing 1 skips certs[0], which head already holds.
        // Each new entry has no key and is appended at the end, none marked as root.
        for (int i = start; i < certs.length; i++)
            new SslKeyOperation(certs[i].getEncoded(), null).attachTo(head, false);
        return head;
    }
}
