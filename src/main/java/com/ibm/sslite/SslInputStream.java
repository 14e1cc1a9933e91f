package com.ibm.sslite;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

final class SslInputStream extends FileInputStream
{
    private byte[] singleByte;
    private SslEngine engine;


    SslInputStream(SslEngine engine) throws IOException
    {
        super((engine.rawInput instanceof FileInputStream) ?
                ((FileInputStream) engine.rawInput).getFD() : new FileDescriptor());
        this.engine = engine;
        singleByte = new byte[1];
    }


    /**
     * @exception IOException If unable to close the stream.
     */
    public void close()
        throws IOException
    {
        SslEngine current;

        if ((current = engine) != null) {
            if (current.useRawStreams) {
                current.rawInput.close();
            } else {
                current.connection.close();
            }
            engine = null;
        }
    }


    /**
     * Does nothing; the stream is not closed on finalization.
     */
    protected void finalize()
    {
    }


    /**
     * @exception IOException If unable to read data.
     */
    public int read(byte[] b)
        throws IOException
    {
        return read(b, 0, b.length);
    }


    /**
     * Read a byte of data from this input stream.
     *
     * @return the next byte of data, or <code>-1</code> if the end of
     * the stream is reached.
     * @exception IOException if there is an I/O error with the SSL
     * connection.
     */
    synchronized public int read()
        throws IOException
    {
        if (read(singleByte, 0, 1) == -1)
            return -1;
        else
            return 0xff & singleByte[0];
    }


    /**
     * @param b The destination buffer
     * @param offset The offset within b to place incoming data
     * @param length The amount of data to read
     * @return The number of bytes read
     * @exception IOException If unable to read data.
     */
    synchronized public int read(byte[] b, int offset, int length)
        throws IOException
    {
        if (engine == null) {
            throw new IOException();
        }
        return engine.read(b, offset, length);
    }


    /**
     * Reads the rest of the data, up to the end of the stream.
     *
     * @return the bytes read
     * @exception IOException If unable to read data.
     */
    public byte[] readAllBytes()
        throws IOException
    {
        return readNBytes(Integer.MAX_VALUE);
    }


    /**
     * Reads up to len bytes, stopping early only at the end of the stream.
     *
     * @param len The most bytes to read
     * @return the bytes read
     * @exception IOException If unable to read data.
     */
    public byte[] readNBytes(int len)
        throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;

        while (len > 0 && (count = read(buffer, 0, Math.min(buffer.length, len))) >= 0) {
            out.write(buffer, 0, count);
            len -= count;
        }
        return out.toByteArray();
    }


    /**
     * Returns the number of bytes of readable data available from
     * this input stream.
     *
     * @return available number of readable bytes
     */
    public int available()
        throws IOException
    {
        if (engine == null) {
            throw new IOException();
        }
        return engine.available();
    }


    /**
     * Skips and discards up to n bytes of data on this input stream
     * by reading them one at a time.
     *
     * @param   n   number of bytes to attempt to skip
     * @return      actual number of bytes successfully skipped
     */
    public long skip(long n)
        throws IOException
    {
        long skipped;

        for (skipped = 0; skipped < n; ) {
            if (read() < 0)
                break;
            skipped++;
        }
        return skipped;
    }
}
