/*
 * Keeps entries in insertion order with one integer of flags per entry, where 1 marks a
 * certificate used as a trust anchor and 4 an entry with its own private key. addEntry sets the
 * key flag, and later calls to setFlags or setTrustFlags replace the whole value. Every lookup
 * scans the entries in the order they were added. The TLS side uses chooseChain for the local
 * chain, verifyChain for the peer's chain, and encodeAcceptedIssuers for the list of anchor names.
 */
package com.ibm.sslite;

import java.io.ByteArrayOutputStream;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class is a set of certificate and key entries, each with flags:
 * 1 marks a trusted certificate, 4 an entry with its own private key.
 */
public class SslKeyRing
{
    private Vector<SslKeyOperation> entries = new Vector<SslKeyOperation>();
    /**
     * Flags are keyed by the entry object itself, so an entry added twice appears twice in entries
     * but shares one flag value.
     */
    private Hashtable<SslKeyOperation, Integer> flags = new Hashtable<SslKeyOperation, Integer>();


    public SslKeyRing()
    {
    }


    /**
     * Adds an entry; an entry with a private key is flagged 4.
     *
     * @param entry The entry, or the first entry of a chain
     * @param alias The name of the entry, or null to keep its own
     */
    public void addEntry(SslKeyOperation entry, String alias)
    {
        entries.addElement(entry);
        // Binds the entry to this ring, which privateKey() uses to look up its key.
        entry.keyStore = this;
        if (alias != null)
            entry.alias = alias;
        // Any mode other than 1 counts as holding a key.
        setFlags(entry, (entry.mode != 1) ? 4 : 0);
    }


    /**
     * @param mask The flags to select; -1 selects all entries
     * @return The entries having any of the flags
     */
    public SslKeyOperation[] getKeys(int mask)
    {
        Vector<SslKeyOperation> keys = new Vector<SslKeyOperation>();
        for (SslKeyOperation entry : entries)
            if (mask == -1 || (getFlags(entry) & mask) != 0)
                keys.addElement(entry);
        return keys.toArray(new SslKeyOperation[keys.size()]);
    }


    public int getFlags(SslKeyOperation entry)
    {
        Integer value = flags.get(entry);
        // An entry never flagged reads as 0.
        return (value == null) ? 0 : value.intValue();
    }


    public void setFlags(SslKeyOperation entry, int value)
    {
        flags.put(entry, Integer.valueOf(value));
    }


    /**
     * Sets the trust flags of an entry, as setFlags().
     */
    public void setTrustFlags(SslKeyOperation entry, int value)
    {
        setFlags(entry, value);
    }


    /**
     * @param alias The name of the entry
     * @param withKey true to find only an entry with a private key
     * @return The handle of the named entry, or null
     */
    public Object getKeyHandle(String alias, boolean withKey)
    {
        for (SslKeyOperation entry : entries)
            if (entry.alias != null && entry.alias.equals(alias) && (!withKey || entry.mode != 1))
                return entry;
        return null;
    }


    /**
     * Chooses the local chain for a connection.
     *
     * @param keyKind 1 for an RSA key, 0 for other key types
     * @param preferred true if the key type is the preferred one
     * @param isServer true for the server side
     * @return The first chain with a private key of that kind, or null
     */
    public SslKeyOperation chooseChain(int keyKind, boolean preferred, boolean isServer)
    {
        for (SslKeyOperation entry : entries)
            if ((getFlags(entry) & 4) != 0 && entry.keyKind == keyKind)
                return entry;
        return null;
    }


    /**
     * Checks a peer's chain against the trusted entries of this ring.
     *
     * @param chain The first entry of the peer's chain
     * @param isServer true if the chain is a server's
     * @return true if the chain leads to a trusted certificate
     */
    public boolean verifyChain(SslKeyOperation chain, boolean isServer)
    {
        try {
            HashSet<TrustAnchor> anchors = new HashSet<TrustAnchor>();
            Vector<X509Certificate> trusted = new Vector<X509Certificate>();
            // Only entries flagged 1 become anchors. Without any, PKIXParameters rejects the empty
            // set and the method returns false.
            for (SslKeyOperation entry : getKeys(1)) {
                anchors.add(new TrustAnchor(entry.certificate(), null));
                trusted.addElement(entry.certificate());
            }
            // The path ends below the first certificate that is trusted itself
            X509Certificate[] certs = chain.certificates();
            int length = 0;
            // Stops at the first certificate already among the flag-1 entries. For leaf,
            // intermediate and root with the intermediate flagged, length is 1 and only the leaf
            // is validated against the anchors. A flagged leaf gives length 0 and is accepted at
            // once.
            while (length < certs.length && !trusted.contains(certs[length]))
                length++;
            if (length == 0)
                return true;
            PKIXParameters parameters = new PKIXParameters(anchors);
            // No CRL or OCSP lookups are made during validation.
            parameters.setRevocationEnabled(false);
            CertPath path = CertificateFactory.getInstance("X.509")
                .generateCertPath(Arrays.asList(certs).subList(0, length));
            CertPathValidator.getInstance("PKIX").validate(path, parameters);
            return true;
        } catch (Exception e) {
            return false;
        }
    }


    /**
     * @return The subject names of the trusted entries, as the list of
     * certificate authorities of a CertificateRequest message
     */
    public byte[] encodeAcceptedIssuers()
    {
        ByteArrayOutputStream list = new ByteArrayOutputStream();
        for (SslKeyOperation entry : getKeys(1)) {
            byte[] name = entry.certificate().getSubjectX500Principal().getEncoded();
            // Each name is its DER encoding preceded by a two-byte big-endian length.
            list.write(name.length >> 8);
            list.write(name.length);
            list.write(name, 0, name.length);
        }
        byte[] names = list.toByteArray();
        // The whole list gets its own two-byte length in front: names of 50 and 70 bytes give a
        // 124-byte list and 126 bytes in all, starting 0x00 0x7C.
        byte[] encoded = new byte[names.length + 2];
        encoded[0] = (byte) (names.length >> 8);
        encoded[1] = (byte) names.length;
        System.arraycopy(names, 0, encoded, 2, names.length);
        return encoded;
    }
}
