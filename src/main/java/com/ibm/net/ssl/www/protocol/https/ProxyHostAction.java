/*
 * Reads a system property whose name is decoded at run time by the local XOR routine, inside a
 * privileged block, and returns its value or null. SecureHttpConnection.loadProxyHost turns an
 * empty result into null, meaning no proxy.
 */
package com.ibm.net.ssl.www.protocol.https;

import java.security.PrivilegedAction;

class ProxyHostAction implements PrivilegedAction
{

    private final SecureHttpConnection owner;

   ProxyHostAction( SecureHttpConnection owner )
   {
       this.owner = owner;
   }

  
   public Object run()
   {
        return System.getProperty( decryptString("") );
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
					cArray[i] = (char)(cArray[i] ^ (byte)75);
					break;
				case 1:
					cArray[i] = (char)(cArray[i] ^ (byte)92);
					break;
				case 2:
					cArray[i] = (char)(cArray[i] ^ (byte)119);
					break;								
				case 3:
					cArray[i] = (char)(cArray[i] ^ (byte)3);
					break;
				default:
					cArray[i] = (char)(cArray[i] ^ (byte)35);
			}
			
			i++;

			if(i >= cArray.length)
				return new String(cArray);				
		}
	}

}
