/*
 * Carries a connection's bytes over the socket's raw streams, either unchanged when useRawStreams
 * is set or as TLS records through a JDK SSLEngine installed by handshake(). On a TLS connection
 * handshake() must run before read, writeRecord or closeOutbound, since it allocates netIn, netOut
 * and appIn. Inbound bytes collect in netIn, unwrap() turns them into plaintext in appIn, and
 * read() drains appIn. Outbound data goes through wrap(), which writes each record straight to
 * rawOutput. Through finish(), read() also completes any handshake step the peer starts later.
 */
package com.ibm.sslite;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;

/**
 * This class moves the records of a connection over the socket's raw
 * streams. The TLS protocol itself is the JDK's SSLEngine; in the clear
 * (useRawStreams) the data passes unchanged.
 */
final class SslEngine
{
    private static final ByteBuffer EMPTY = ByteBuffer.allocate(0);

    InputStream rawInput;
    OutputStream rawOutput;
    boolean useRawStreams;
    SslConnectionHandler connection;

    private SslSocket socket;
    private SSLEngine tls;
    private ByteBuffer netIn;
    private ByteBuffer netOut;
    // Application data unwrapped and not yet read
    private ByteBuffer appIn;


    SslEngine(SslConnectionHandler connection, SslSocket socket)
        throws IOException
    {
        this.connection = connection;
        this.socket = socket;
        rawInput = socket.openRawInput();
        rawOutput = socket.openRawOutput();
    }


    /**
     * Runs the handshake of the JDK's engine to its end.
     */
    void handshake(SSLEngine tls)
        throws IOException
    {
        this.tls = tls;
        // Buffers are sized from the session's limits, and appIn can still grow in unwrap().
        netIn = ByteBuffer.allocate(tls.getSession().getPacketBufferSize());
        netOut = ByteBuffer.allocate(tls.getSession().getPacketBufferSize());
        appIn = ByteBuffer.allocate(tls.getSession().getApplicationBufferSize());
        tls.beginHandshake();
        finish(tls.getHandshakeStatus());
    }


    // Wraps, unwraps and runs tasks as the engine asks until no handshake is pending
    private void finish(HandshakeStatus status)
        throws IOException
    {
        while (true) {
            switch (status) {
              case NEED_WRAP:
                // An empty source lets the engine emit handshake records only.
                status = wrap(EMPTY).getHandshakeStatus();
                break;
              case NEED_UNWRAP:
                status = unwrap().getHandshakeStatus();
                break;
              case NEED_TASK:
                Runnable task;
                // Delegated tasks run on the calling thread, so the handshake waits until they
                // end.
                while ((task = tls.getDelegatedTask()) != null)
                    task.run();
                status = tls.getHandshakeStatus();
                break;
              // FINISHED and NOT_HANDSHAKING end the loop.
              default:
                return;
            }
        }
    }


    // Wraps data into one record and writes it to the socket
    private synchronized SSLEngineResult wrap(ByteBuffer data)
        throws IOException
    {
        // netOut is shared by all writers, which is why wrap is synchronized, and the whole output
        // of one call is written before it returns.
        netOut.clear();
        SSLEngineResult result = tls.wrap(data, netOut);
        rawOutput.write(netOut.array(), 0, netOut.position());
        return result;
    }


    // Unwraps one record, reading from the socket as needed
    private SSLEngineResult unwrap()
        throws IOException
    {
        while (true) {
            // netIn stays in write mode between calls: flip exposes the buffered bytes to the
            // engine, and compact keeps what the engine left for the next record.
            netIn.flip();
            SSLEngineResult result = tls.unwrap(netIn, appIn);
            netIn.compact();
            switch (result.getStatus()) {
              case BUFFER_UNDERFLOW:
                // Too few bytes for a record: more are read into the free space after the buffered
                // bytes, and end of stream becomes EOFException.
                int count = readRaw(netIn.array(), netIn.position(), netIn.remaining());
                if (count < 0)
                    throw new EOFException();
                netIn.position(netIn.position() + count);
                break;
              case BUFFER_OVERFLOW:
                // The plaintext does not fit: appIn is doubled, keeping the bytes not yet read,
                // and the same record is tried again.
                appIn.flip();
                appIn = ByteBuffer.allocate(appIn.capacity() * 2).put(appIn);
                break;
              default:
                return result;
            }
        }
    }


    // Reads from the socket within the caller's timeout (0: none), across the
    // short timeout that SslSocket sets on the raw socket
    private int readRaw(byte[] b, int offset, int length)
        throws IOException
    {
        long start = System.currentTimeMillis();
        while (true) {
            try {
                // Each short timeout is retried until savedTimeout milliseconds have passed since
                // the call, and with savedTimeout 0 it waits indefinitely. With savedTimeout 3000,
                // a timeout caught 3100 ms after start is rethrown.
                return rawInput.read(b, offset, length);
            } catch (SocketTimeoutException e) {
                if (socket.savedTimeout > 0 && System.currentTimeMillis() - start >= socket.savedTimeout)
                    throw e;
            }
        }
    }


    /**
     * @return The number of bytes read, or -1 at the end of the data
     */
    int read(byte[] b, int offset, int length)
        throws IOException
    {
        if (useRawStreams)
            return readRaw(b, offset, length);
        if (length == 0)
            return 0;
        try {
            // Unwraps until plaintext is pending, because a record may carry only handshake data,
            // and finish() runs any handshake step such a record starts.
            while (appIn.position() == 0) {
                SSLEngineResult result = unwrap();
                if (result.getStatus() == SSLEngineResult.Status.CLOSED)
                    return -1;
                finish(result.getHandshakeStatus());
            }
        } catch (EOFException e) {
            // A peer that closes the socket without close_notify also reads as end of data.
            return -1;
        }
        // Copies at most length bytes and keeps the rest: with 100 bytes pending and length 30, 30
        // are returned and 70 stay for the next call.
        appIn.flip();
        int count = Math.min(length, appIn.remaining());
        appIn.get(b, offset, count);
        appIn.compact();
        return count;
    }


    int available()
        throws IOException
    {
        // Counts only plaintext already unwrapped, not bytes still waiting in netIn.
        return useRawStreams ? rawInput.available() : appIn.position();
    }


    void flushOutput()
        throws IOException
    {
        rawOutput.flush();
    }


    /**
     * Writes data as records of the given type.
     *
     * @param type The record type: 23 for application data
     */
    void writeRecord(int type, byte[] b, int offset, int length, int flags)
        throws IOException
    {
        ByteBuffer data = ByteBuffer.wrap(b, offset, length);
        // One wrap may take only part of the data, so this loops until all of it is consumed, and
        // an engine already closed ends the write with an SslException.
        do {
            if (wrap(data).getStatus() == SSLEngineResult.Status.CLOSED)
                throw new SslException(4, 0, null);
        } while (data.hasRemaining());
    }


    /**
     * Sends close_notify.
     */
    void closeOutbound()
        throws IOException
    {
        if (!useRawStreams) {
            // After closeOutbound the engine produces close_notify on the next wrap, which sends
            // it.
            tls.closeOutbound();
            wrap(EMPTY);
        }
    }
}
