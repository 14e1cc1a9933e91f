/*
 * Parses PEM text into entries of the inherited key ring. A first PRIVATE KEY block together with
 * certificates yields one chain entry holding that key, flagged 4 by addEntry. Without a key,
 * every certificate becomes its own entry flagged 1, the trust flag. A certificate that cannot be
 * parsed ends the load with SslProtocolException(2).
 */
package com.ibm.sslite;

import java.io.ByteArrayInputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Base64;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This key ring reads PEM text: CERTIFICATE blocks, the owner's first and
 * then its issuers', and an unencrypted PKCS#8 PRIVATE KEY block. Without
 * a key, each certificate becomes a trusted entry.
 */
public class SslKeyManager_PEM extends SslKeyRing
{
    /**
     * @param pem The PEM text
     */
    public void load(byte[] pem)
    {
        String text = new String(pem, java.nio.charset.StandardCharsets.US_ASCII);
        Vector<byte[]> keys = blocks(text, "PRIVATE KEY");
        Certificate[] certs;
        try {
            Vector<byte[]> encoded = blocks(text, "CERTIFICATE");
            certs = new Certificate[encoded.size()];
            for (int i = 0; i < certs.length; i++)
                certs[i] = CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(encoded.elementAt(i)));
            // Only the first key is used, paired with the first certificate, and the remaining
            // certificates become its issuers without the trust flag. A key with no certificates
            // adds nothing.
            if (!keys.isEmpty() && certs.length > 0) {
                addEntry(SslKeyOperation.chain(new SslKeyOperation(certs[0].getEncoded(), keys.elementAt(0), null),
                                               certs, 1), null);
                return;
            }
            for (int i = 0; i < certs.length; i++) {
                SslKeyOperation entry = new SslKeyOperation(certs[i].getEncoded(), null);
                addEntry(entry, null);
                // Replaces the 0 set by addEntry with flag 1.
                setTrustFlags(entry, 1);
            }
        } catch (CertificateException e) {
            throw new SslProtocolException(2);
        }
    }


    // The decoded contents of the blocks with the given label
    private static Vector<byte[]> blocks(String text, String label)
    {
        Vector<byte[]> blocks = new Vector<byte[]>();
        // The non-greedy DOTALL match takes each block up to its own END line, and the MIME
        // decoder skips the line breaks inside it.
        Matcher m = Pattern.compile("-----BEGIN " + label + "-----(.*?)-----END " + label + "-----", Pattern.DOTALL)
            .matcher(text);
        while (m.find())
            blocks.addElement(Base64.getMimeDecoder().decode(m.group(1)));
        return blocks;
    }
}
