/*
 * SSL socket that layers a ProtocolEngine over a plain Socket. createEngine builds the engine
 * lazily on the first startHandshake or getSession. Cipher, protocol and client-authentication
 * settings go to the shared JsseContext, while client mode is kept per socket and can change only
 * until the engine exists. The engine reports completion through notifyHandshakeCompleted, which
 * records the session from the context's cache and informs registered listeners. Closing and
 * timeouts go to the plain socket before the engine exists and to the engine afterwards.
 */
package com.ibm.jsse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Vector;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import com.ibm.sslite.ProtocolEngine;
import com.ibm.sslite.ProtocolSession;
import com.ibm.sslite.SslException;

/**
 * The class implements the standard Java socket APIs while using the
 * SSLite SSL protocol stack.
 */
final class SecureSocket extends SSLSocket
{
   /**
    * Null until createEngine succeeds; its presence freezes client mode and redirects close and
    * timeout calls.
    */
   ProtocolEngine engine;

   Socket socket;

   private JsseContext config;

   private SocketInputStream inputStream;

   private SocketOutputStream outputStream;

   /**
    * Null while no listener is registered; removing the last listener sets it back to null.
    */
   private Vector listeners;

   /**
    * Messages for the alert descriptions, indexed by alert number minus one.
    */
   static final String alertMessages[] = {
         null, null, null, null, null, null, null, null, null,
         decode(""), null, null, null, null, null, null, null, null, null,
         decode(""), decode(""),
         decode(""), null, null, null, null, null, null, null,
         decode(""), null, null, null, null, null, null, null, null, null,
         decode(""), decode(""),
         decode(""), decode(""),
         decode(""), decode(""),
         decode(""), decode(""),
         decode(""), decode(""), decode(""),
         decode(""), null, null, null, null, null, null, null, null,
         decode(""), null, null, null, null, null, null, null, null, null,
         decode(""), decode(""), null, null, null,
         null, null, null, null, null, decode(""), null, null, null, null, null, null, null,
         null, null, decode("") };

   /**
    * True by default for the connecting constructors; the accept constructor overrides it with the
    * server socket's flag.
    */
   boolean useClientMode = true;

   boolean enableSessionCreation = true;

   /**
    * Passed negated to the engine, so the engine is told to keep the plain socket open when this
    * is false.
    */
   boolean closeSocketOnClose = true;

   /**
    * Keeps the current session when it belongs to the same connection. Otherwise it gets or
    * creates one from the context's serverSide cache in client mode, or the clientSide cache
    * otherwise. It always returns true.
    */
   boolean notifyHandshakeCompleted(ProtocolSession con)
   {

      if (session == null || session.connection != con)
           session = ((useClientMode) ? config.serverSide : config.clientSide)
                       .getOrCreate(con, config);

      int size;
      // The size is read before the copy is made, so listeners added during notification are not
      // called this round.
      if (listeners != null && (size = listeners.size()) > 0)
      {
         HandshakeCompletedEvent hce = new HandshakeCompletedEvent(this, session);
         // Notify the registered listeners in the order they were added,
         // over a copy that a listener removing itself leaves alone.
         Vector notified = (Vector) listeners.clone();
         int i = 0;
         // A do-while is used because size is already known to be at least 1.
         do
            ((HandshakeCompletedListener) notified.elementAt(i))
                     .handshakeCompleted(hce);
         while (++i < size);
      }

      return true;

   }

   /*
    * The session of the current connection, created on handshake completion.
    */
   SessionImpl session;

   /**
    * Used by SecureServerSocket.accept, which passes the accepted socket and the server socket's
    * mode flags.
    */
   SecureSocket(Socket sock, JsseContext context, boolean client,
                        boolean sessionCreation)
                        throws IOException
   {
      this.socket = sock;
      this.config = context;
      this.useClientMode = client;
      this.enableSessionCreation = sessionCreation;
   }

   /**
    * Layers over an existing connected socket; close decides whether closing this socket also
    * closes that one.
    */
   SecureSocket(Socket sock, String pName, int pPort, JsseContext context,
                        boolean close) throws IOException
   {
      this.socket = sock;
      this.config = context;
      this.closeSocketOnClose = close;
   }

   SecureSocket(String host, int port, JsseContext con) throws IOException,
            UnknownHostException
   {
      socket = new Socket(host, port);
      this.config = con;
   }

   SecureSocket(InetAddress addr, int port, JsseContext con)
            throws IOException, UnknownHostException
   {
      socket = new Socket(addr, port);
      this.config = con;
   }

   SecureSocket(String host, int port, InetAddress localAddr, int localPort,
            JsseContext con) throws IOException,
            UnknownHostException
   {
      socket = new Socket(host, port, localAddr, localPort);
      this.config = con;
   }

   SecureSocket(InetAddress addr, int port, InetAddress localAddr,
            int localPort, JsseContext con)
            throws IOException, UnknownHostException
   {
      socket = new Socket(addr, port, localAddr, localPort);
      this.config = con;
   }

   SecureSocket(JsseContext contxt) 
   {
      this.config = contxt;
   }

   /**
    * Does nothing once an engine exists. On an SslException with reason 1 or 2, the alert number
    * picks the message. For example, alert 10 gives alertMessages[9], and an alert below 1 or
    * beyond the table length gives the fixed message. Reason 4 and every other reason become
    * protocol exceptions with different fixed texts.
    */
   synchronized void createEngine() throws IOException
   {
      if (engine == null)
      {
         try
         {
            engine = new ProtocolEngine(socket,
                     !closeSocketOnClose, config, !useClientMode, this);
         } catch (SslException diag)
         {
            if (diag.reason == 1
                     || diag.reason == 2)
            {
               throw new SSLHandshakeException(
                        (diag.alert < 1 || diag.alert > alertMessages.length) ? decode("")
                                 : alertMessages[diag.alert - 1]);
            } else if (diag.reason == 4)
            {
               throw new SSLProtocolException(decode(""));
            } else
            {
               throw new SSLProtocolException(decode(""));
            }
         }
      }
   }

   public synchronized void close() throws IOException
   {
      // With an engine, closing is left to it; without one, the plain socket is closed only when
      // closeSocketOnClose is set.
      if (engine != null)
         engine.close();
      else if (closeSocketOnClose)
      {
         socket.close();
      }
   }

   public String[] getSupportedCipherSuites()
   {
      return config.getSupportedCiphers();
   }

   public String[] getEnabledCipherSuites()
   {
      return config.getCipherSuites();
   }

   public void setEnabledCipherSuites(String suites[])
   {
      config.setCipherList(suites);
   }

   /**
    * Supported protocols are reported as the context's enabled list.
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


   public void setWantClientAuth(boolean flag)
   {
      config.setWantClientAuth(flag);
   }

   public boolean getWantClientAuth()
   {
      return config.getWantClientAuth();
   }


   /**
    * Forces engine creation and wraps an IOException in UncheckedIOException. The returned session
    * is whatever notifyHandshakeCompleted last stored, which is null if it never ran.
    */
   public synchronized SSLSession getSession()
   {
      try
      {
         createEngine();
      } catch (IOException ioe)
      {
         throw new java.io.UncheckedIOException(ioe);
      }

      return session;
   }

   public void addHandshakeCompletedListener(HandshakeCompletedListener l)
   {
      // Starts with capacity 1 and grows by 2 as more listeners are added.
      if (listeners == null)
         listeners = new Vector(1, 2);
      listeners.addElement(l);
   }

   public void removeHandshakeCompletedListener(HandshakeCompletedListener l)
   {
      // Throws when nothing is registered or the listener is not found. Vector.removeElement
      // removes only the first occurrence of a listener added twice.
      if (listeners == null)
         throw new IllegalArgumentException(
                  decode(""));
      else if (!listeners.removeElement(l))
         throw new IllegalArgumentException(
                  decode(""));
      else if (listeners.isEmpty())
         listeners = null;
   }

   public synchronized void startHandshake() throws IOException
   {
      // The first call builds the engine; later calls push the current context settings into the
      // existing engine.
      if (engine == null)
         createEngine();
      else
         engine.setParameters(config);
   }


   public synchronized void setUseClientMode(boolean flag)
   {
      // Silently ignored once the engine exists, so the side cannot change mid-connection.
      if (engine == null)
         useClientMode = flag;
   }

   public synchronized boolean getUseClientMode()
   {
      return useClientMode;
   }

   public synchronized void setNeedClientAuth(boolean flag)
   {
      config.setNeedClientAuth(flag);
   }

   public synchronized boolean getNeedClientAuth()
   {
      return config.getNeedClientAuth();
   }

   public synchronized void setEnableSessionCreation(boolean flag)
   {
      enableSessionCreation = flag;
   }

   public synchronized boolean getEnableSessionCreation()
   {
      return enableSessionCreation;
   }

   public synchronized InputStream getInputStream() throws IOException
   {
      // Creates one stream on first use and returns the same instance afterwards.
      return (inputStream == null) ? (inputStream = new SocketInputStream(this))
               : inputStream;
   }

   public synchronized OutputStream getOutputStream() throws IOException
   {
      return (outputStream == null)
               ? (outputStream = new SocketOutputStream(this)) : outputStream;
   }

   public synchronized void setSoTimeout(int timeout) throws SocketException
   {
      // Before the handshake, the timeout goes to the plain socket; afterwards, to the engine.
      if (engine != null)
         engine.setSoTimeout(timeout);
      else
         socket.setSoTimeout(timeout);
   }

   public synchronized int getSoTimeout() throws SocketException
   {
      return (engine != null) ? engine.getSoTimeout() : socket.getSoTimeout();
   }

   /**
    * TCP options always act on the plain socket, whether or not an engine exists.
    */
   public boolean getTcpNoDelay() throws SocketException
   {
      return socket.getTcpNoDelay();
   }

   public void setTcpNoDelay(boolean flag) throws SocketException
   {
      socket.setTcpNoDelay(flag);
   }

   public void setSoLinger(boolean flag, int linger) throws SocketException
   {
      socket.setSoLinger(flag, linger);
   }

   public int getSoLinger() throws SocketException
   {
      return socket.getSoLinger();
   }

   public InetAddress getInetAddress()
   {
      return socket.getInetAddress();
   }

   public InetAddress getLocalAddress()
   {
      return socket.getLocalAddress();
   }

   public int getPort()
   {
      return socket.getPort();
   }

   public int getLocalPort()
   {
      return socket.getLocalPort();
   }

   static final byte STATE_IDLE = 0;

   static final byte STATE_READING = 1;

   static final byte STATE_WRITING = 2;

   private byte pendingState;

   /**
    * XORs every character with a mask character chosen by position % 5 and returns the result as a
    * new String.
    */
   private static String decode(final String s)
   {
      char[] c = s.toCharArray();
      int n = c.length;
      boolean b = n > 1;
      int i = 0;
      for (;;)
      {
         if (b)
         {
            if (i >= n)
            {
               break;
            }
            b = false;
            continue;
         }
         char[] s2 = c;
         int i2 = i;
         for (;;)
         {
            char c2 = s2[i2];
            char c3;
            switch (i % 5)
            {
            default:
               c3 = '3';
               break;
            case 0:
               c3 = '3';
               break;
            case 1:
               c3 = '\177';
               break;
            case 2:
               c3 = '1';
               break;
            case 3:
               c3 = '7';
               break;
            }
            s2[i2] = (char) (c2 ^ c3);
            ++i;
            if (n != 0)
            {
               b = true;
               break;
            }
            s2 = c;
            i2 = n;
         }
      }
      return new String(c);
   }

}
