/*
 * Forwards every read, available() and close() to the input stream of the socket's protocol
 * engine, which is fetched once at construction.
 */
package com.ibm.jsse;

import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream of a SecureSocket, reading from its protocol engine.
 */
final class SocketInputStream extends InputStream
{
   private InputStream in;

   SocketInputStream(SecureSocket socket) throws IOException
   {
      // The engine has to exist before its stream can be taken on the next line, so createEngine()
      // is called first.
      socket.createEngine();
      in = socket.engine.getInputStream();
   }

   public int read() throws IOException
   {
      return in.read();
   }

   public int read(byte b[], int off, int len) throws IOException
   {
      return in.read(b, off, len);
   }

   public int available() throws IOException
   {
      return in.available();
   }

   public void close() throws IOException
   {
      in.close();
   }

}
