/*
 * Ties one SslSocket to an SslEngine over its raw streams and to a ProtocolSession built from the
 * peer address and settings. The streams handed out all read and write through that one engine.
 * close() runs only once and then passes the socket back to SslSocket.
 */
package com.ibm.sslite;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class is the connection under an SslSocket.
 */
abstract class SslConnectionHandler
{
    // 4 once closed
    int state;
    ProtocolSession session;
    SslEngine engine;
    SslSocket socket;

    private boolean closeSocket;


    SslConnectionHandler(SslSocket socket, SslParameters params, boolean closeSocket)
        throws IOException
    {
        this.socket = socket;
        this.closeSocket = closeSocket;
        engine = new SslEngine(this, socket);
        session = new ProtocolSession(socket.getInetAddress(), params);
    }


    ProtocolSession getSession()
    {
        return session;
    }


    InputStream getSslInput()
        throws IOException
    {
        // Each call makes a new stream, but every stream shares the engine's buffered data.
        return new SslInputStream(engine);
    }


    OutputStream getSslOutput()
        throws IOException
    {
        return new SslOutputStream(engine);
    }


    /**
     * Sends close_notify, then closes the socket or restores its timeout.
     */
    void close()
        throws IOException
    {
        // State 4 makes repeated calls return at once, so close_notify is attempted at most once.
        if (state == 4)
            return;
        state = 4;
        try {
            engine.closeOutbound();
        } catch (IOException e) {
            // the peer has gone already: there is no one to notify
        }
        // The flag passed is the inverse of closeSocket.
        socket.shutdown(!closeSocket);
    }
}
