/*
 * Adapts a JSSE X509KeyManager, X509TrustManager and SecureRandom to the SslKeyRing interface. Key
 * manager aliases become linked SslKeyOperation chains, with the private key on the leaf and each
 * issuer attached above it. Going the other way, SslKeyOperation chains are turned back into
 * certificate arrays so the trust manager can check them. Random bytes come from the supplied
 * SecureRandom, and the accepted issuers are encoded through a temporary key ring.
 */
package com.ibm.jsse;

import java.io.ByteArrayInputStream;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

final class KeyTrustProvider extends com.ibm.sslite.SslKeyRing {

	private X509TrustManager  trustManager;
    private X509KeyManager    keyManager;
    private SecureRandom      random;

    /**
     * Any of the three may be null. Methods that need a missing one return null or false instead
     * of throwing.
     */
    KeyTrustProvider(X509KeyManager keyManager, X509TrustManager trustManager, SecureRandom random) {
        super();
        this.keyManager = keyManager;
        this.trustManager = trustManager;
        this.random = random;
    }

    X509Certificate []toX509Chain(com.ibm.sslite.SslKeyOperation key_op) {
        com.ibm.sslite.SslKeyOperation current, next;
        X509Certificate               [] certs = null;
        X509Certificate                   c;
        int                               i, len = 1;
        CertificateFactory                cf;

        if (key_op == null)
            return null;
        // Count the chain, stopping at the end or at a self-issued entry
        current = key_op;
        // Counts the entries by following getIssuer links. For example, leaf, intermediate, then a
        // root whose issuer is itself gives len 3. Stopping when an entry is its own issuer keeps
        // the walk from looping forever on a self-issued root.
        while (true) {
            next = current.getIssuer();
            if ((next != null) && (next != current)) {
                len++;
                current = next;
            } else
                break;
        }
        certs = new X509Certificate[len];
        try
        {
            cf = CertificateFactory.getInstance(decodeString(""));

            // The second pass follows the same issuer links from the start again and decodes each
            // stored encoding, so certs[0] is the leaf.
            for (i = 0; i < len; i++) {
                c = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(key_op.getEncodedCertificate()));
                certs[i] = c;
                key_op = key_op.getIssuer();
            }
        } catch (Exception e) {
            // Any failure, including a failed cast, returns null rather than a partly filled
            // chain.
            return null;
        }
        return certs;
    }

    /**
     * Works the same way as toX509Chain, but it requests a factory for each entry and only catches
     * CertificateException.
     */
    Certificate []toCertificateChain(com.ibm.sslite.SslKeyOperation key_op) {
        com.ibm.sslite.SslKeyOperation current, next;
        Certificate                   [] certs = null;
        X509Certificate               c;
        int                                i, len = 1;

        if (key_op == null)
            return null;
        // Count the chain, stopping at the end or at a self-issued entry
        current = key_op;
        while (true) {
            next = current.getIssuer();
            if ((next != null) && (next != current)) {
                len++;
                current = next;
            } else
                break;
        }
        certs = new Certificate[len];
        try {
            for (i = 0; i < len; i++) {
                c = (X509Certificate) CertificateFactory.getInstance(
                        decodeString("")).generateCertificate(new ByteArrayInputStream(key_op.getEncodedCertificate()));
                certs[i] = c;
                key_op = key_op.getIssuer();
            }
        } catch (CertificateException e) {
            return null;
        }
        return certs;
    }

    com.ibm.sslite.SslKeyOperation loadChainForAlias(String alias) {
        PrivateKey           key;
        X509Certificate   [] certs;
        com.ibm.sslite.SslKeyOperation  parent = null;
        int                  i;

        certs = keyManager.getCertificateChain(alias);
        key = keyManager.getPrivateKey(alias);

        try {
            // An alias is used only when it has both a chain and a private key whose encoding
            // format matches the expected name. Anything else gives null.
            if ((certs != null) && (key != null) &&
                    key.getFormat().equals(decodeString(""))) {
                for (i = 0; i < certs.length; i++) {
                    // The first certificate is paired with the private key and becomes the head.
                    // Each later certificate is attached beneath it, and any failed attach
                    // discards the whole alias.
                    if (i == 0) {
                        parent = new com.ibm.sslite.SslKeyOperation (
                                certs[0].getEncoded(), key.getEncoded(), null);
                    }
                    else if (!new com.ibm.sslite.SslKeyOperation(certs[i].getEncoded(), null).attachTo(parent, false)) {
                        return null;
                    }
                }
                return parent;
            }
            else
                return null;
        } catch (Exception e) {
            return null;
        }
    }


    public byte []generateRandomBytes(int len) {
        byte b [];

        // Returns null when no SecureRandom was supplied.
        if (random == null)
            return null;
        b = new byte [len];
        random.nextBytes(b);
        return b;
    }

    public com.ibm.sslite.SslKeyOperation []selectChains(byte dname[], int cc_start, int cc_len, int keyKind, boolean is_server) {
        String algorithm;
        String []aliases;
        com.ibm.sslite.SslKeyOperation []chains;
        int    i, valid_chains = 0;

        if (keyManager == null)
            return null;
        // keyKind 1 picks one algorithm name, and every other value picks the other.
        algorithm = (keyKind == 1)? decodeString(""): decodeString("");
        aliases = is_server? keyManager.getServerAliases(algorithm, null): keyManager.getClientAliases(algorithm, null);
        if (aliases == null)
            return null;
        chains = new com.ibm.sslite.SslKeyOperation [aliases.length];
        // Each result is written into the next free slot, and the slot index only advances on
        // success, so failed aliases leave no gaps. For example, with three aliases where the
        // second fails, slots 0 and 1 hold the first and third chains.
        for (i = 0; i < aliases.length; i++) {
            chains[valid_chains] = loadChainForAlias(aliases[i]);
            if (chains[valid_chains] != null)
                valid_chains++;
        }
        if (valid_chains == 0)
            return null;
        // After the loop, i equals aliases.length. If some aliases failed, the array is trimmed to
        // the count of valid chains.
        if (valid_chains != i) {
            System.arraycopy(chains, 0, chains = new com.ibm.sslite.SslKeyOperation [valid_chains], 0, valid_chains);
        }
        return chains;
    }

    public com.ibm.sslite.SslKeyOperation chooseChain(int keyKind, boolean is_preferred_auth, boolean is_server) {
        String algorithm, type, alias;

        if (keyManager == null)
            return null;
        algorithm = (keyKind == 1)? decodeString(""): decodeString("");
        type = (keyKind == 1)? decodeString(""): decodeString("");
        // The server side asks by algorithm name. The client side passes the key type as the only
        // accepted type. Neither passes issuers or a socket.
        alias = is_server? keyManager.chooseServerAlias(algorithm, null, null):
            keyManager.chooseClientAlias(new String [] {type}, null, null);
        return loadChainForAlias(alias);
    }

    public boolean verifyChain(com.ibm.sslite.SslKeyOperation chain, boolean is_server) {
        X509Certificate   [] certs;

        if (trustManager == null)
            return false;
        certs = toX509Chain(chain);
        try {
            if (is_server)
                trustManager.checkServerTrusted(certs, decodeString(""));
            else
                trustManager.checkClientTrusted(certs, decodeString(""));
            // Any exception from the trust manager counts as rejection and yields false.
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public byte []encodeAcceptedIssuers() {
        X509Certificate[] certs;
        com.ibm.sslite.SslKeyRing ring;
        com.ibm.sslite.SslKeyOperation cur;

        if (trustManager == null)
            return null;
        certs = trustManager.getAcceptedIssuers();
        ring = new com.ibm.sslite.SslKeyRing();
        // Each accepted issuer is wrapped and marked with trust flag 1 in the temporary ring. A
        // certificate that fails to encode or add is skipped without affecting the others.
        for (int i = 0; i < certs.length; i++) {
            try {
                cur = new com.ibm.sslite.SslKeyOperation(certs[i].getEncoded(), null);
                ring.addEntry(cur, null);
                ring.setTrustFlags(cur, 1);
            } catch (Exception e) {
            }
        }
        return ring.encodeAcceptedIssuers();
    }

	// Decodes an obfuscated string literal.
	private static String decodeString(String a) {
		char[] c = a.toCharArray();
		boolean w = (c.length > 1 ? false : true);
		for (int i = 0, n = c.length; w || i < n; i++) {
			w = false;
			// Each character is XORed with the key character at its index modulo five, so applying
			// the method twice restores the input.
			c[i] = (char) (c[i] ^ ("\003\032tg\\".charAt(i % 5)));
		}
		return new String(c);
	}
}
