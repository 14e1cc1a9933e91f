/*
 * Reads one system property in a privileged call, with decodeString restoring the property name
 * from its encoded form.
 */
package com.ibm.jsse;

class TrustManagerDebugPropertyAction implements java.security.PrivilegedAction{
	public Object run(){		
		return System.getProperty(decodeString(""));
	}
	
	private static String decodeString( String s ){
		char[] chars = s.toCharArray();
		int index = 0, length = chars.length;
		// XORs character i with the key character at position i mod 5, repeating the
		// five-character key over the string.
		do{
			switch( index % 5 ){
				case 0:
				chars[index] ^= '\027';
				break;
				case 1:
				chars[index] ^= '_';
				break;
				case 2:
				chars[index] ^= 'a';
				break;
				case 3:
				chars[index] ^= 'U';
				break;
				default:
				chars[index] ^= 'r';
				break;
			}
		}while( ++index < length );
		return new String( chars );
	}

}
