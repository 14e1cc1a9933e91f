/*
 * Reads a system property whose name is decoded at run time by the local XOR routine, inside a
 * privileged block, and returns its value or null. SecureHttpConnection.loadProtocols splits the
 * result into the protocols enabled on the SSL socket.
 */
package com.ibm.net.ssl.www.protocol.https;

import java.security.PrivilegedAction;

class ProtocolsAction implements PrivilegedAction
{

    private final SecureHttpConnection owner;

   ProtocolsAction( SecureHttpConnection owner )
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
					cArray[i] = (char)(cArray[i] ^ (byte)12);
					break;
				case 1:
					cArray[i] = (char)(cArray[i] ^ (byte)83);
					break;
				case 2:
					cArray[i] = (char)(cArray[i] ^ (byte)13);
					break;								
				case 3:
					cArray[i] = (char)(cArray[i] ^ (byte)1);
					break;
				default:
					cArray[i] = (char)(cArray[i] ^ (byte)66);
			}
			
			i++;
			
			if(i >= cArray.length)
				return new String(cArray);				
		}
	}

}
