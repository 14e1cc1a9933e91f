/*
 * Reads one system property in a privileged call, with decodeString recovering the property name
 * from its stored encoded form.
 */
package com.ibm.jsse;

class KeyManagerDebugPropertyAction implements java.security.PrivilegedAction{
	public Object run(){
		return System.getProperty(decodeString(""));
	}
	
		
	private static String decodeString( String s ){
		char[] chars = s.toCharArray();
		int index = 0, length = chars.length;
		// Each character is XORed with the key character picked by its index mod 5; the sixth
		// character reuses the first key.
		do{
			switch( index % 5 ){
				case 0:
				chars[index] ^= 'F';
				break;
				case 1:
				chars[index] ^= '\034';
				break;
				case 2:
				chars[index] ^= '`';
				break;
				case 3:
				chars[index] ^= 'p';
				break;
				default:
				chars[index] ^= '\005';
				break;
			}
		}while( ++index < length );
		return new String( chars );
	}

}
