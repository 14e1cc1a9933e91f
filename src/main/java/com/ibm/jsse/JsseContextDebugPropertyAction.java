/*
 * Reads one system property in a privileged call; decodeString recovers the property name from its
 * stored encoded form.
 */
package com.ibm.jsse;

class JsseContextDebugPropertyAction implements java.security.PrivilegedAction{

	public Object run() {
		return System.getProperty(decodeString(""));
	}
	
	private static String decodeString( String s ){
		char[] chars = s.toCharArray();
		int index = 0, length = chars.length;
		// XORs each character with one of five key characters, chosen by its index mod 5, so the
		// key repeats every five characters.
		do{
			switch( index % 5 ){
				case 0:
				chars[index] ^= 'W';
				break;
				case 1:
				chars[index] ^= '\n';
				break;
				case 2:
				chars[index] ^= 'q';
				break;
				case 3:
				chars[index] ^= 'J';
				break;
				default:
				chars[index] ^= '`';
				break;
			}
		}while( ++index < length );
		return new String( chars );
	}

}
