/*
 * Server socket that wraps each accepted plain connection in a SecureSocket sharing this socket's
 * JsseContext. Cipher, protocol and client-authentication settings read and write that shared
 * context, so they apply to every socket built from it. Client mode and session creation are
 * stored here and copied into each socket at accept time, so changing them affects only later
 * accepts.
 */
package com.ibm.jsse;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLServerSocket;

/**
 * The class acts as a server socket that works with SecureSocket to handle SSL
 * connections.
 */
public final class SecureServerSocket extends SSLServerSocket
{

   private JsseContext config;

   /**
    * Defaults to false, so accepted sockets act as the server side unless this is changed before
    * accept.
    */
   private boolean useClientMode;

   private boolean enableSessionCreation = true;

   SecureServerSocket(int port, int backlog, JsseContext con)
            throws IOException
   {
      super(port, backlog);
      this.config = con;
   }

   SecureServerSocket(int port, int backlog, InetAddress addr, JsseContext con)
            throws IOException
   {
      super(port, backlog, addr);
      this.config = con;
   }

   public Socket accept() throws IOException
   {
      // The accepted socket gets the current flag values; later setter calls do not reach sockets
      // that were already returned.
      return new SecureSocket(super.accept(), config, useClientMode,
               enableSessionCreation);
   }

   public String[] getEnabledCipherSuites()
   {
      return config.getCipherSuites();
   }

   public void setEnabledCipherSuites(String suites[])
   {
      config.setCipherList(suites);
   }

   public String[] getSupportedCipherSuites()
   {
      return config.getSupportedCiphers();
   }

   /**
    * Reports the context's enabled protocol list as the supported one, so the two getters return
    * the same values.
    */
   public String[] getSupportedProtocols()
   {
      return config.getEnabledProtocols();
   }

   public String[] getEnabledProtocols()
   {
      return config.getEnabledProtocols();
   }

   public void setEnabledProtocols(String protocols[])
   {
      config.setEnabledProtocols(protocols);
   }

   public void setNeedClientAuth(boolean flag)
   {
      config.setNeedClientAuth(flag);
   }

   public boolean getNeedClientAuth()
   {
      return config.getNeedClientAuth();
   }

   public void setWantClientAuth(boolean flag)
   {
      config.setWantClientAuth(flag);
   }

   public boolean getWantClientAuth()
   {
      return config.getWantClientAuth();
   }

   public void setUseClientMode(boolean flag)
   {
      useClientMode = flag;
   }

   public boolean getUseClientMode()
   {
      return useClientMode;
   }

   public void setEnableSessionCreation(boolean flag)
   {
      enableSessionCreation = flag;
   }

   public boolean getEnableSessionCreation()
   {
      return enableSessionCreation;
   }

}
