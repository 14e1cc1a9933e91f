/*
 * Runs TLS over an already open socket by passing it to the SslSocket constructor, with serverMode
 * inverted into that constructor's client-side flag.
 */
package com.ibm.sslite;

import java.io.IOException;
import java.net.Socket;

/**
 * This class is an SSL connection over an open socket.
 */
public class ProtocolEngine extends SslSocket
{
    /**
     * Runs the handshake over the socket.
     *
     * @param socket The open socket
     * @param keepOpen true to keep the socket open on close()
     * @param params The connection settings
     * @param serverMode true for the server side
     * @param key The object that the callbacks of the settings receive
     */
    public ProtocolEngine(Socket socket, boolean keepOpen, SslParameters params, boolean serverMode, Object key)
        throws IOException
    {
        // The keep-open choice is written into a clone of params, not into params itself.
        super(socket, !serverMode, keepAlive(params, keepOpen), true, key);
        setParameters(params);
    }


    // A copy of the settings that keeps the socket open or not
    private static SslParameters keepAlive(SslParameters params, boolean keepOpen)
    {
        // clone() is called first so that keepAliveAllowed is set on the copy that goes to the
        // socket.
        SslParameters copy = (SslParameters) params.clone();
        copy.keepAliveAllowed = keepOpen;
        return copy;
    }
}
