/*
 * Reads one system property in a privileged call; decodeString recovers its name from the stored
 * encoded form.
 */
package com.ibm.jsse;

class SSLContextDebugPropertyAction implements java.security.PrivilegedAction{
	public Object run(){		
		return System.getProperty(decodeString(""));
	}
	
	private static String decodeString( String s ){
		char[] chars = s.toCharArray();
		int index = 0, length = chars.length;
		// Cycles through five XOR key characters by index mod 5, applying one to each character in
		// turn.
		do{
			switch( index % 5 ){
				case 0:
				chars[index] ^= '\006';
				break;
				case 1:
				chars[index] ^= '"';
				break;
				case 2:
				chars[index] ^= '\004';
				break;
				case 3:
				chars[index] ^= 'S';
				break;
				default:
				chars[index] ^= '\f';
				break;
			}
		}while( ++index < length );
		return new String( chars );
	}

}
