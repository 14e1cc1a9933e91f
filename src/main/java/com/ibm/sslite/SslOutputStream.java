package com.ibm.sslite;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;

final class SslOutputStream extends FileOutputStream
{
    private byte[] singleByte;
    private SslEngine engine;


    SslOutputStream(SslEngine engine) throws IOException
    {
        super((engine.rawOutput instanceof FileOutputStream) ?
                ((FileOutputStream) engine.rawOutput).getFD() : new FileDescriptor());

        singleByte = new byte[1];
        this.engine = engine;
    }


    /**
     * @exception IOException If unable to close the stream.
     */
    public void close()
        throws IOException
    {
        if (engine == null)
            return;
        if (engine.useRawStreams) {
            engine.rawOutput.close();
            return;
        }
        engine.connection.close();
        engine = null;
    }


    /**
     * Does nothing; the stream is not closed on finalization.
     */
    protected void finalize()
    {
    }


    /**
     * Force any buffered output bytes to be written out.
     *
     * @exception IOException if there is an I/O error with the SSL
     * connection.
     */
    synchronized public void flush()
        throws IOException
    {
        if (engine == null)
            throw new IOException();

        if (engine.useRawStreams) {
            engine.rawOutput.flush();
            return;
        }

        engine.flushOutput();
    }


    /**
     * Write the specified byte to this output stream.
     *
     * @param b byte to write
     * @exception IOException If unable to write data.
     */
    synchronized public void write(int b)
        throws IOException
    {
        singleByte[0] = (byte)b;
        write(singleByte, 0, 1);
    }


    /**
     * @param b The data to write
     * @exception IOException If unable to write data.
     */
    public void write(byte[] b)
        throws IOException
    {
        write(b, 0, b.length);
    }


    /**
     * @param b The data to write
     * @param offset The offset within b to begin writing
     * @param length The amount of data to write
     * @exception IOException If unable to write data.
     */
    synchronized public void write(byte[] b, int offset, int length)
        throws IOException
    {
        if (engine == null)
            throw new IOException();
        if (engine.useRawStreams) {
            engine.rawOutput.write(b, offset, length);
            return;
        }
        // 23 is the record type for application data
        engine.writeRecord(23, b, offset, length, 1);
    }
}
