/*
 * Registers a JCA security provider whose name, info string and eight property entries are all
 * produced by the private decode method. The constructor sets the static flag, and install()
 * inserts a new instance at the top of the provider list only while that flag is clear.
 */
package com.ibm.jsse;

import java.security.Provider;
import java.security.Security;

/**
 * The declaration for the IBMJSSE provider.
 * When this provider is installed, its algorithms, implementations and other
 * related parameters are made available through the JCA provider/engine
 * mechanism.  See {@link java.security.Security}.
 */
public final class IBMJSSEProvider extends Provider
{
   /**
    * Set by every constructor call, not only by install(), so once any instance has been built,
    * install() does nothing.
    */
   private static boolean installed = false;

   public IBMJSSEProvider()
   {
      super(decode(""), 1.4, decode(""));

      put(decode(""),
          decode(""));
      put(decode(""),
          decode(""));
      put(decode(""), decode(""));
      put(decode(""), decode(""));
      put(decode(""), decode(""));
      put(decode(""), decode(""));
      put(decode(""), decode(""));
      put(decode(""), decode(""));

      installed = true;
   }

   /** Install this provider in the first slot.
     */
   public static synchronized void install()
   {
      if (!installed)
      {
         // Position 1 is the most preferred slot; Security.insertProviderAt adds nothing and
         // returns -1 if a provider with the same name is already registered.
         Security.insertProviderAt(new IBMJSSEProvider(), 1);
      }
   }

   /**
    * XORs each character of the input with one of five fixed mask characters picked by the
    * character's index modulo 5, in place, then builds a new String from the result.
    */
   private static String decode(final String s)
   {
      char[] c = s.toCharArray();
      int n = c.length;
      // The flag alternates: while it is set, the loop checks the index against the length and
      // stops at the end. For a one-character input it starts clear, so that character is masked
      // before the first check.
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
            // The index selects the mask; for example, index 7 gives 7 % 5 = 2 and uses the case 2
            // character.
            switch (i % 5)
            {
            default:
               c3 = '>';
               break;
            case 0:
               c3 = '{';
               break;
            case 1:
               c3 = 'r';
               break;
            case 2:
               c3 = 'H';
               break;
            case 3:
               c3 = '*';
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
