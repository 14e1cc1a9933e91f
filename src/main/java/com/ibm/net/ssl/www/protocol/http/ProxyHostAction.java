/*
 * Returns, with privileges, the string value of one system property named by decodeString, or null
 * when that property is unset, so the caller can tell a configured value from none.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.security.PrivilegedAction;

class ProxyHostAction implements PrivilegedAction
{
	private final HttpConnection owner;
	
    ProxyHostAction(final HttpConnection owner)
    {
    	this.owner = owner;
    }

    public Object run()
    {
        return System.getProperty(decodeString(""));
    }

    // Each character is XORed with a key that repeats every five positions.
    private static String decodeString(String s)
    {
        char ac[] = s.toCharArray();
        int l = 0;
        do
        {
            int k = l % 5;
            ac[l] ^= (char)(k == 0 ? 22 : k == 1 ? 12 : k == 2 ? 104 : k == 3 ? 70 : 114);
            l++;
        } while(l < ac.length);
        return new String(ac);
    }
}
