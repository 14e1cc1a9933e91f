/*
 * Class loader over the jars and directories listed in a system property. createLoader reads the
 * property and splits it with JsseBootstrap.parseClassPath, using no elements when the property is
 * unset. It then builds the loader inside the privileged ExtensionLoaderAction. loadClass asks the
 * installed security manager to allow access to the class's package before normal delegation.
 */
package com.ibm.jsse;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AccessController;

/**
 * Class loader which loads classes from jars and directories listed in a
 * system property. Package access is checked before a class is loaded.
 */
class PropertyClassLoader extends URLClassLoader
{

   public static ClassLoader createLoader(ClassLoader parent) throws IOException
   {
      String extensionClassPath = System.getProperty(decode(""));
      File[] elements = extensionClassPath == null ? new File[0]
               : JsseBootstrap.parseClassPath(extensionClassPath);
      try
      {
         return (PropertyClassLoader) AccessController
                  .doPrivileged(new ExtensionLoaderAction(extensionClassPath,
                           elements, parent));
      } catch (java.security.PrivilegedActionException pae)
      {
         // The privileged action's checked exception is cast to IOException, so createLoader
         // reports it as declared.
         throw (IOException) pae.getException();
      }
   }

   PropertyClassLoader(URL[] urls, ClassLoader parent)
   {
      // Uses JsseBootstrap's URL stream handler factory to open the listed URLs.
      super(urls, parent, JsseBootstrap.getHandlerFactory());
   }

   public synchronized Class loadClass(String name, boolean resolve)
         throws ClassNotFoundException
   {
      // Class names without a dot are in the default package and skip the package check.
      int i = name.lastIndexOf('.');
      if (i != -1)
      {
         SecurityManager sm = System.getSecurityManager();
         if (sm != null)
         {
            // For a name such as "a.b.C", this checks "a.b". A SecurityException thrown here stops
            // the load before delegation.
            sm.checkPackageAccess(name.substring(0, i));
         }
      }
      return super.loadClass(name, resolve);
   }

   /**
    * Returns a copy of the input with each character XORed by a mask character selected by index %
    * 5.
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
               c3 = '\027';
               break;
            case 0:
               c3 = '\026';
               break;
            case 1:
               c3 = '?';
               break;
            case 2:
               c3 = 'J';
               break;
            case 3:
               c3 = 'f';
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
