/*
 * Looks up a proxy port from system properties inside a privileged block, with names decoded by
 * the local XOR routine. The port goes into the caller's one-element array rather than the return
 * value, because run always returns null; SecureHttpConnection.loadProxyPort reads the array
 * afterwards.
 */
package com.ibm.net.ssl.www.protocol.https;

import java.security.PrivilegedAction;

class ProxyPortAction implements PrivilegedAction
{

   private final SecureHttpConnection owner;
   private final int[] result;

   ProxyPortAction( SecureHttpConnection owner, int[] result )
   {
       this.owner	= owner;
       this.result	= result;
   }

   public Object run()
   {
      //Retrieve the Proxy Port, if available, or use the default
      if (System.getProperty( decryptString("") ) != null)
      {
      		// Integer.getInteger yields 80 when the property is absent or not a valid integer; if
      		// the checked property is unset, result[0] keeps the caller's initial value.
      		result[0] = Integer.getInteger( decryptString(""), 80).intValue();
      }
                                   
      return null;
   }

	// Decodes a string literal by XOR with a repeating five-value key.
	private static String decryptString(String authStr)
	{		
		char[] cArray = authStr.toCharArray();
	
		int i = 0;

		while(true)
		{
			// The key value is picked by position modulo 5, so it repeats every five characters;
			// XOR with the same value restores the input, so one routine serves both directions.
			switch(i % 5)		
			{
				case 0:
					cArray[i] = (char)(cArray[i] ^ (byte)112);
					break;
				case 1:
					cArray[i] = (char)(cArray[i] ^ (byte)94);
					break;
				case 2:
					cArray[i] = (char)(cArray[i] ^ (byte)60);
					break;								
				case 3:
					cArray[i] = (char)(cArray[i] ^ (byte)123);
					break;
				default:
					cArray[i] = (char)(cArray[i] ^ (byte)122);
			}
			
			i++;
			
			if(i >= cArray.length)
				return new String(cArray);				
		}
	}
}
