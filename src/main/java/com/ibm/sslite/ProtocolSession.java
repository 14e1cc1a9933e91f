/*
 * Records the values negotiated for one connection. update() copies the id, cipher suite and
 * protocol version from a JDK SSLSession, while the local and peer chains are set through public
 * fields. Validity depends on both the invalidate() flag and the timeout read from the current
 * parameters, so setParameters() changes the timeout of a session that already exists. A static
 * array shared by all sessions holds the cache sizes for each side.
 */
package com.ibm.sslite;

import java.net.InetAddress;

import javax.net.ssl.SSLSession;

/**
 * This class holds the negotiated values of a connection.
 */
public class ProtocolSession
{
    // Session cache sizes: index 0 the server side, 1 the client side
    private static int[] cacheSizes = new int[2];

    /**
     * The protocol version, such as 0x0303.
     */
    public int protocolVersion;

    /**
     * The local chain.
     */
    public SslKeyOperation sslOutput;

    /**
     * The peer's chain.
     */
    public SslKeyOperation sslInput;

    private InetAddress peer;
    private SslParameters params;
    private byte[] id;
    private String cipherSuite;
    /**
     * The creation time in milliseconds, from which the timeout is measured.
     */
    private long created = System.currentTimeMillis();
    private boolean valid = true;


    ProtocolSession(InetAddress peer, SslParameters params)
    {
        this.peer = peer;
        this.params = params;
    }


    // Takes the negotiated values of the JDK's session
    void update(SSLSession session)
    {
        id = session.getId();
        cipherSuite = session.getCipherSuite();
        // The JDK's protocol name, such as "TLSv1.2", is mapped to a version number by
        // SslParameters.
        protocolVersion = SslParameters.versionOf(session.getProtocol());
    }


    public byte[] getSessionId()
    {
        return id;
    }


    public int getProtocolVersion()
    {
        return protocolVersion;
    }


    public String getProtocolName()
    {
        return SslParameters.protocolNameOf(protocolVersion);
    }


    public String getCipherSuite()
    {
        return cipherSuite;
    }


    public InetAddress getPeerAddress()
    {
        return peer;
    }


    /**
     * @return The first entry of the peer's chain, or null
     */
    public SslKeyOperation getPeerCertificates()
    {
        return sslInput;
    }


    /**
     * @return The first entry of the local chain, or null
     */
    public SslKeyOperation getLocalCertificates()
    {
        return sslOutput;
    }


    /**
     * @return false once invalidated or past the session timeout of its parameters
     */
    public boolean isValid()
    {
        int timeout = params.getOption(1);
        // Option 1 is the timeout in seconds, with 0 meaning no timeout. For example, 300 makes
        // the session invalid 300000 ms after creation. The long literal keeps the multiplication
        // from overflowing int.
        return valid && (timeout == 0 || System.currentTimeMillis() - created < timeout * 1000L);
    }


    public void invalidate()
    {
        valid = false;
    }


    /**
     * Sets the parameters whose session timeout applies.
     */
    public void setParameters(SslParameters params)
    {
        this.params = params;
    }


    /**
     * @param side 0 for the server side, 1 for the client side
     * @param size The number of sessions to cache
     */
    public static void setCacheSize(int side, int size)
    {
        // side must be 0 or 1; any other index throws ArrayIndexOutOfBoundsException. Both sizes
        // start at 0.
        cacheSizes[side] = size;
    }


    public static int getCacheSize(int side)
    {
        return cacheSizes[side];
    }
}
