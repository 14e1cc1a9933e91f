/*
 * Forwards writes, flush() and close() to the output stream of the socket's protocol engine, which
 * is fetched once at construction.
 */
package com.ibm.jsse;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Output stream of a SecureSocket, writing to its protocol engine.
 */
final class SocketOutputStream extends OutputStream
{
   private OutputStream out;

   SocketOutputStream(SecureSocket socket) throws IOException
   {
      // Makes sure the engine exists, because engine.getOutputStream() on the next line depends on
      // it.
      socket.createEngine();
      out = socket.engine.getOutputStream();
   }

   public void write(int b) throws IOException
   {
      out.write(b);
   }

   public void write(byte b[], int off, int len) throws IOException
   {
      out.write(b, off, len);
   }

   public void flush() throws IOException
   {
      out.flush();
   }

   public void close() throws IOException
   {
      out.close();
   }

}
