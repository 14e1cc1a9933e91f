/*
 * Fills the caller's one-element array with a port number read from one of two integer system
 * properties, chosen by whether a checked property is set; run returns null, so the result travels
 * only through the array.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.security.PrivilegedAction;

class ProxyPortAction implements PrivilegedAction
{
	private final HttpConnection owner;
	private final int[] portHolder;
	
    ProxyPortAction(final HttpConnection owner, final int[] portHolder)
    {
    	this.owner = owner;
    	this.portHolder = portHolder;
    }

    public Object run()
    {
        // Integer.getInteger falls back to 80 when the chosen property is missing or is not a
        // valid integer, so portHolder[0] is 80 unless configured; the array needs at least one
        // slot.
        if(System.getProperty(decodeString("")) != null)
            portHolder[0] = Integer.getInteger(decodeString(""), 80).intValue();
        else
            portHolder[0] = Integer.getInteger(decodeString(""), 80).intValue();
        return null;
    }

    // Each character is XORed with a key that repeats every five positions.
    private static String decodeString(String s)
    {
        char ac[] = s.toCharArray();
        int j = 0;
        do
        {
            int k = j % 5;
            ac[j] ^= (char)(k == 0 ? 56 : k == 1 ? 59 : k == 2 ? 58 : k == 3 ? 77 : 85);
            j++;
        } while(j < ac.length);
        return new String(ac);
    }
}
