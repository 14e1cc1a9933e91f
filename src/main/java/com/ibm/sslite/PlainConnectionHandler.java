/*
 * Builds a connection handler whose engine is switched to raw streams right after the base
 * constructor, so data passes in the clear.
 */
package com.ibm.sslite;

import java.io.IOException;

/**
 * This connection passes the data in the clear.
 */
final class PlainConnectionHandler extends SslConnectionHandler
{
    PlainConnectionHandler(SslSocket socket, boolean clientSide, SslParameters params, int port, boolean closeSocket)
        throws IOException
    {
        super(socket, params, closeSocket);
        engine.useRawStreams = true;
    }
}
