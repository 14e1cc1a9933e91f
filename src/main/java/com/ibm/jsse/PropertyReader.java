/*
 * A privileged action whose run method returns one system property, named by a literal passed
 * through the position-keyed XOR routine below.
 */
package com.ibm.jsse;

import java.security.PrivilegedAction;

class PropertyReader implements PrivilegedAction {
    @Override
    public Object run() {
        return System.getProperty(s(""));
    }

    private static String s(String value) 
    {
		char chars[] = value.toCharArray();
		int length = chars.length;
		int i = 0;
		do 
		{
			char key;
			switch(i % 5) 
			{
			case 0:
				key = 'T';
				break;

			case 1:
				key = 'i';
				break;

			case 2:
				key = '\021';
				break;

			case 3:
				key = '\'';
				break;

			default:
				key = '\"';
				break;
			}
			// Each char is XORed with one of five fixed keys chosen by its index modulo 5; for
			// example, index 7 takes the case 2 key.
			chars[i] = (char)(chars[i] ^ key);
			i++;
		} while(i < length);

		return new String(chars);
	}
}
