/*
 * Collects the settings shared by connections: cipher suites checked against the JDK's default
 * SSLContext, the key rings searched for local keys and peer verification, a session timeout
 * option, and the callbacks TlsConnectionHandler makes during the handshake. The protected
 * callbacks accept everything or ask nothing by default, except verifyCertificateChain, which asks
 * each ring in turn. clone() gives a copy whose ring list changes independently.
 */
package com.ibm.sslite;

import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.net.ssl.SSLContext;

/**
 * This class holds the settings of SSL connections: the cipher suites,
 * the key rings and the callbacks a connection makes during its handshake.
 */
public class SslParameters implements Cloneable
{
    // Protocol names by the low byte of the protocol version
    private static final String[] protocolNames = { "SSLv3", "TLSv1", "TLSv1.1", "TLSv1.2", "TLSv1.3" };

    public boolean verbose;
    public boolean rsaCiphers;
    public boolean dhCiphers;
    public boolean exportCiphers;

    /**
     * A server asks the client for its certificate.
     */
    public boolean clientAuthRequested;

    /**
     * close() keeps the socket open.
     */
    public boolean keepAliveAllowed;

    // The key rings
    Vector<SslKeyRing> rings = new Vector<SslKeyRing>();

    private String[] cipherSuites;
    private int sessionTimeout;


    public SslParameters()
    {
    }


    /**
     * @param names The names of the cipher suites to enable, separated by spaces
     */
    public void setCipherSuites(String names)
    {
        Vector<String> suites = new Vector<String>();
        // Each name must be one the JDK supports. An unknown name throws SslProtocolException(1)
        // and leaves the earlier setting in place, since the field is assigned only after the
        // loop. An empty string gives an empty list.
        java.util.List<String> supported = Arrays.asList(jdkContext().getSupportedSSLParameters().getCipherSuites());
        for (StringTokenizer t = new StringTokenizer(names); t.hasMoreTokens(); ) {
            String name = t.nextToken();
            if (!supported.contains(name))
                throw new SslProtocolException(1);
            suites.addElement(name);
        }
        cipherSuites = suites.toArray(new String[suites.size()]);
    }


    /**
     * @return The names of the enabled cipher suites
     */
    public String[] getCipherSuites()
    {
        // Returns a copy, so callers cannot change the stored list, and with nothing set the JDK
        // defaults apply.
        return (cipherSuites != null) ? cipherSuites.clone()
            : jdkContext().getDefaultSSLParameters().getCipherSuites();
    }


    /**
     * Adds a key ring for the keys and the trusted certificates.
     */
    public void addProvider(SslKeyRing ring)
    {
        rings.addElement(ring);
    }


    /**
     * Adds a key ring, as addProvider().
     */
    public void addKeyManager(SslKeyRing ring)
    {
        addProvider(ring);
    }


    /**
     * @param option 1: the session timeout in seconds, 0 for none
     * @param value The value of the option
     */
    public void setOption(int option, int value)
    {
        // Only option 1 exists, and any other option throws SslProtocolException(1).
        if (option != 1)
            throw new SslProtocolException(1);
        sessionTimeout = value;
    }


    public int getOption(int option)
    {
        if (option != 1)
            throw new SslProtocolException(1);
        return sessionTimeout;
    }


    public Object clone()
    {
        try {
            SslParameters copy = (SslParameters) super.clone();
            // The ring list is copied so rings added on either side stay apart, but the rings
            // themselves and the cipher array are shared.
            copy.rings = new Vector<SslKeyRing>(rings);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e);
        }
    }


    /**
     * @param version The protocol version, such as 0x0303
     * @return The name of the protocol, or null if unknown
     */
    public static String protocolNameOf(int version)
    {
        // 0x0303 gives index 3, TLSv1.2. A high byte other than 3, or a low byte past TLSv1.3,
        // gives null.
        return ((version >> 8) == 3 && (version & 0xff) < protocolNames.length) ? protocolNames[version & 0xff] : null;
    }


    static int versionOf(String protocolName)
    {
        // The reverse of protocolNameOf: TLSv1.2 gives 0x0303, and an unknown name makes indexOf
        // return -1, giving 0x02FF.
        return 0x0300 + Arrays.asList(protocolNames).indexOf(protocolName);
    }


    /**
     * Called when the peer's chain arrives.
     *
     * @param key The connection's attachment
     * @return false to refuse the handshake
     */
    protected boolean checkPeerName(Object key, ProtocolSession session)
    {
        return true;
    }


    /**
     * Called to trust the peer's chain.
     *
     * @param key The connection's attachment
     * @param chain The first entry of the peer's chain
     * @return true if some key ring trusts the chain
     */
    protected boolean verifyCertificateChain(Object key, SslKeyOperation chain)
    {
        // The side is not known here; the rings of this package check both sides alike
        for (SslKeyRing ring : rings)
            if (ring.verifyChain(chain, true))
                return true;
        return false;
    }


    /**
     * Called on a server that requests the client's certificate.
     *
     * @param key The connection's attachment
     * @return true if the client's certificate is optional, false if required
     */
    protected boolean skipClientCertificate(Object key)
    {
        return false;
    }


    /**
     * Called once the handshake completes.
     *
     * @param key The connection's attachment
     */
    protected boolean processMessage(Object key, ProtocolSession session, byte[] data)
    {
        return true;
    }


    private static SSLContext jdkContext()
    {
        try {
            // The default context is used here only to read supported and default suites, while
            // connections build their own contexts.
            return SSLContext.getDefault();
        } catch (NoSuchAlgorithmException e) {
            throw new SslProtocolException(1);
        }
    }
}
