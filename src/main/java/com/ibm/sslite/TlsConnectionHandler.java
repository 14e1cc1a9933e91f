/*
 * Builds a JDK SSLEngine whose key and trust managers are inner classes backed by the settings,
 * then runs the whole handshake inside the constructor, so a constructed handler is ready for
 * data. During the handshake, Keys asks choose() for a local chain from the key rings, which
 * stores the chain in session.sslOutput and its key in localKey. Trust hands the peer's chain to
 * trust(), which records it in session.sslInput and runs the settings' callbacks. A refused chain
 * becomes a failed handshake.
 */
package com.ibm.sslite;

import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509ExtendedTrustManager;

/**
 * This connection runs TLS through the JDK's SSLEngine. The handshake runs
 * when the connection is made; the local chain comes from the key rings of
 * the settings, and the peer's chain is trusted through their callbacks.
 */
final class TlsConnectionHandler extends SslConnectionHandler
{
    private SslParameters params;
    private SSLEngine tls;
    private PrivateKey localKey;


    TlsConnectionHandler(SslSocket socket, boolean clientSide, SslParameters params, boolean closeSocket)
        throws IOException
    {
        super(socket, params, closeSocket);
        this.params = params;
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            // The null SecureRandom lets the JDK pick its default source.
            context.init(new KeyManager[] { new Keys() }, new TrustManager[] { new Trust() }, null);
            tls = context.createSSLEngine();
        } catch (GeneralSecurityException e) {
            throw new SslException(2, 40, e);
        }
        tls.setUseClientMode(clientSide);
        tls.setEnabledCipherSuites(params.getCipherSuites());
        // Client authentication is set only on a server with clientAuthRequested:
        // skipClientCertificate returning true makes the certificate optional, false makes it
        // required.
        if (!clientSide && params.clientAuthRequested) {
            if (params.skipClientCertificate(socket.attachment))
                tls.setWantClientAuth(true);
            else
                tls.setNeedClientAuth(true);
        }
        try {
            engine.handshake(tls);
        } catch (IOException e) {
            // close() sends the engine's pending alert; 40 is the alert for a failed handshake
            close();
            // An SSLException gives the first code 1, and any other I/O failure gives 2.
            throw new SslException((e instanceof SSLException) ? 1 : 2, 40, e);
        }
        // Copies the final session, then tells the settings the handshake is done, passing no
        // message bytes.
        session.update(tls.getSession());
        params.processMessage(socket.attachment, session, null);
    }


    // The local chain, chosen from the key rings
    private String choose(String keyType, boolean server)
    {
        for (SslKeyRing ring : params.rings) {
            // Rings are tried in order. A chain is used only if its key algorithm equals the
            // requested type and its private key can be produced, and a ring whose key fails to
            // load is skipped.
            SslKeyOperation chain = ring.chooseChain("RSA".equals(keyType) ? 1 : 0, true, server);
            try {
                if (chain != null && keyType.equals(chain.certificate().getPublicKey().getAlgorithm())
                        && (localKey = chain.privateKey()) != null) {
                    session.sslOutput = chain;
                    // The alias is always local. The chosen chain and key live in fields that
                    // getCertificateChain and getPrivateKey return, so those calls depend on an
                    // earlier successful choose.
                    return "local";
                }
            } catch (GeneralSecurityException e) {
                // try the next ring
            }
        }
        return null;
    }


    // Trusts the peer's chain through the callbacks of the settings
    private void trust(X509Certificate[] chain)
        throws CertificateException
    {
        // The handshake session is copied first so checkPeerName can inspect it.
        session.update(tls.getHandshakeSession());
        // The peer's chain is rebuilt as linked entries from its first certificate, and it stays
        // in the session even when the checks below refuse it.
        session.sslInput = SslKeyOperation.chain(new SslKeyOperation(chain[0].getEncoded(), null), chain, 1);
        // Both callbacks must agree, and the CertificateException makes the engine abort the
        // handshake.
        if (!params.checkPeerName(socket.attachment, session)
                || !params.verifyCertificateChain(socket.attachment, session.sslInput))
            throw new CertificateException();
    }


    private final class Keys extends X509ExtendedKeyManager
    {
        public String chooseEngineClientAlias(String[] keyTypes, Principal[] issuers, SSLEngine engine)
        {
            return chooseClientAlias(keyTypes, issuers, null);
        }

        public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine)
        {
            return chooseServerAlias(keyType, issuers, null);
        }

        public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket)
        {
            // The client offers the first key type for which some ring has a matching chain and
            // key.
            for (int i = 0; i < keyTypes.length; i++)
                if (choose(keyTypes[i], false) != null)
                    return "local";
            return null;
        }

        public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket)
        {
            return choose(keyType, true);
        }

        public String[] getClientAliases(String keyType, Principal[] issuers)
        {
            return null;
        }

        public String[] getServerAliases(String keyType, Principal[] issuers)
        {
            return null;
        }

        public X509Certificate[] getCertificateChain(String alias)
        {
            // The alias argument is ignored, and the chain stored by the last choose is returned.
            return session.sslOutput.certificates();
        }

        public PrivateKey getPrivateKey(String alias)
        {
            return localKey;
        }
    }


    private final class Trust extends X509ExtendedTrustManager
    {
        public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine)
            throws CertificateException
        {
            // Every check, on either side and for engine, socket or neither, goes through the same
            // trust() regardless of authType.
            trust(chain);
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine)
            throws CertificateException
        {
            trust(chain);
        }

        public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket)
            throws CertificateException
        {
            trust(chain);
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket)
            throws CertificateException
        {
            trust(chain);
        }

        public void checkClientTrusted(X509Certificate[] chain, String authType)
            throws CertificateException
        {
            trust(chain);
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType)
            throws CertificateException
        {
            trust(chain);
        }

        public X509Certificate[] getAcceptedIssuers()
        {
            // An empty list names no certificate authorities to the peer.
            return new X509Certificate[0];
        }
    }
}
