/*
 * Trust-manager factory that builds a single KeyStoreTrustManager around a KeyStore. When
 * engineInit receives null, it takes the keystore path, type and password from system properties.
 * If no path is given, it falls back to the first existing file of two fixed locations under
 * directories named by properties. A static block reads a debug property through a privileged
 * action, and when that is on, each step is printed to standard output. engineGetTrustManagers
 * returns the manager from the last init, and the ManagerFactoryParameters form of init always
 * throws.
 */
package com.ibm.jsse;

import java.io.File;
import java.io.FileInputStream;
import java.security.AccessController;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;

import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactorySpi;
import javax.net.ssl.X509TrustManager;

/**
 * This class acts as a factory for creating instances of the
 * JSSE-based KeyStore TrustManager.
 */
public final class KeyStoreTrustManagerFactory extends TrustManagerFactorySpi
{
   /**
    * Replaced by each engineInit call that reaches the end, and returned as the only element of
    * engineGetTrustManagers.
    */
   private X509TrustManager trustManager;

   /**
    * Runs before the textual declaration of debug, but that declaration has no initializer, so the
    * value set here is kept.
    */
   static
   {
      String debugValue = (String) AccessController
            .doPrivileged(new TrustManagerDebugPropertyAction());
      if (debugValue != null)
      {
         // Debug output is turned on only when the property equals the fixed word, ignoring case;
         // any other value leaves it off.
         debug = debugValue.equalsIgnoreCase(decode(""));
      }
   }

   private static boolean debug;

   protected void engineInit(KeyStore ks) throws KeyStoreException
   {
      if (ks == null)
      {
         String separator = File.separator;
         FileInputStream fileinputstream = null;
         try
         {
            // The empty default means that an unset property triggers the fallback search below.
            String ksName = System.getProperty(decode(""), "");
            if (ksName.length() == 0)
            {
               ksName = "";
               // Without an explicit store path, try two fixed locations below
               // directories named by system properties.
               File f = new File(System.getProperty(decode(""))
                     + separator + decode("")
                     + separator + decode("")
                     + separator + decode(""));
               // The first location wins; the second is tried only when the first file is absent,
               // and ksName stays empty if neither exists.
               if (f.exists())
               {
                  ksName = f.getPath();
               }
               else
               {
                  File secondFile = new File(System.getProperty(decode(""))
                        + separator + decode("")
                        + separator + decode("")
                        + separator + decode(""));
                  if (secondFile.exists())
                  {
                     ksName = secondFile.getPath();
                  }
               }
            }

            String ksType = System.getProperty(decode(""),
                     KeyStore.getDefaultType());
            String ksPassword = System.getProperty(decode(""), "");
            if (debug)
            {
               System.out.println(decode("")
                     + ksName);
               System.out.println(decode("")
                     + ksType);
            }
            // With no path found, this returns before the trust manager is assigned, so the field
            // keeps its previous value, which is null after no earlier init.
            if (ksName.length() == 0)
               return;
            fileinputstream = new FileInputStream(ksName);
            // The type defaults to KeyStore.getDefaultType(), so this branch is skipped only when
            // the type property is explicitly set to an empty string.
            if (ksType.length() != 0)
            {
               if (debug)
                  System.out.println(decode(""));
               ks = KeyStore.getInstance(ksType);
               char[] password = null;
               // An empty password property leads to null being passed to load.
               if (ksPassword.length() != 0)
                  password = ksPassword.toCharArray();
               ks.load(fileinputstream, password);
            } else
            {
               ks = KeyStore.getInstance(decode(""));
               ks.load(fileinputstream, null);
            }
            if (fileinputstream != null)
               fileinputstream.close();
         } catch (Exception exception)
         {
            if (fileinputstream != null)
               try { fileinputstream.close(); } catch (java.io.IOException ignored) { }
            if (debug)
               System.out.println(decode("")
                     + exception.getMessage());
            // Any failure here, such as a missing file, unknown type or load error, closes the
            // stream and is rethrown unchecked with only the original message, not the cause.
            throw new RuntimeException(exception.getMessage());
         }
      }
      // A non-null keystore from the caller is used as is, without any property lookup.
      trustManager = new KeyStoreTrustManager(ks);
   }

    protected void engineInit(ManagerFactoryParameters mgrparams)
            throws InvalidAlgorithmParameterException
    {
        throw new InvalidAlgorithmParameterException(
                decode(""));
    }

    protected TrustManager[] engineGetTrustManagers()
    {
        return new TrustManager[] { trustManager };
    }

    /**
     * Reverses nothing and checks nothing: it only XORs each character with a mask chosen by its
     * position modulo 5 and returns the new text.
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
                    c3 = 'L';
                    break;
                case 0:
                    c3 = 'Z';
                    break;
                case 1:
                    c3 = 'A';
                    break;
                case 2:
                    c3 = 'A';
                    break;
                case 3:
                    c3 = '\\';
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
