/*
 * Implements the JSSE server socket factory. Every createServerSocket overload builds a
 * SecureServerSocket over the one JsseContext passed in, and that same context answers the default
 * and supported cipher suite queries.
 */
package com.ibm.jsse;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import javax.net.ssl.SSLServerSocketFactory;

/**
 * Server socket factory creating SecureServerSocket objects over a JsseContext.
 */
final class JSSEServerSocketFactory extends SSLServerSocketFactory
{
   private JsseContext context;

   JSSEServerSocketFactory(JsseContext context)
   {
      this.context = context;
   }

   public String[] getDefaultCipherSuites()
   {
      return context.getCipherSuites();
   }

   public String[] getSupportedCipherSuites()
   {
      return context.getSupportedCiphers();
   }

   /**
    * Without a backlog argument, a backlog of 50 is used.
    */
   public ServerSocket createServerSocket(int port) throws IOException
   {
      return new SecureServerSocket(port, 50, context);
   }

   public ServerSocket createServerSocket(int port, int backlog)
            throws IOException
   {
      return new SecureServerSocket(port, backlog, context);
   }

   public ServerSocket createServerSocket(int port, int backlog,
            InetAddress addr) throws IOException
   {
      return new SecureServerSocket(port, backlog, addr, context);
   }

}
