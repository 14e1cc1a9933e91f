/*
 * Implements the JSSE client socket factory. Each createSocket overload passes its host, port and
 * local address arguments to a SecureSocket built over the shared JsseContext, and that context
 * answers the default and supported cipher suite queries.
 */
package com.ibm.jsse;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

/**
 * Socket factory creating SecureSocket objects over a JsseContext.
 */
final class JSSESocketFactory extends SSLSocketFactory
{
   /**
    * The same context is handed to every socket this factory creates.
    */
   private JsseContext context;

   JSSESocketFactory(JsseContext context)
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
    * Layers TLS over the already connected socket s. autoClose is passed on, so SecureSocket
    * decides whether closing it also closes s.
    */
   public Socket createSocket(Socket s, String host, int port,
            boolean autoClose) throws IOException
   {
      return new SecureSocket(s, host, port, context, autoClose);
   }

   public Socket createSocket(String host, int port) throws IOException
   {
      return new SecureSocket(host, port, context);
   }

   public Socket createSocket(InetAddress host, int port) throws IOException
   {
      return new SecureSocket(host, port, context);
   }

   public Socket createSocket(String host, int port, InetAddress localAddr,
            int localPort) throws IOException
   {
      return new SecureSocket(host, port, localAddr, localPort, context);
   }

   public Socket createSocket(InetAddress host, int port,
            InetAddress localAddr, int localPort) throws IOException
   {
      return new SecureSocket(host, port, localAddr, localPort, context);
   }

}
