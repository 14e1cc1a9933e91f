/*
 * Holds a random 40-character nonce with a use counter, plus realm, qop, opaque and request-URI
 * strings set by callers. nextNonce hands out the same nonce until it has been used maxCount
 * times, then regenerates it. Regenerating the nonce or setting opaque marks the request URI as
 * pending, so getRequestUri returns null until setRequestUri runs again. parseAuthenticated sets
 * the authenticated flag from a space-separated string.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.security.AccessController;
import java.security.SecureRandom;
import java.util.Random;
import java.util.StringTokenizer;

class NonceTracker
{

    private boolean authenticated;
    private String realm;
    private String nonce;
    private String qop;
    private int nonceCount;
    private String requestUri;
    private String opaque;
    private boolean uriPending;
    private static int DEFAULT_MAX_COUNT = 5;
    /**
     * This runs during class initialization and calls back into getDefaultMaxCount, so
     * DEFAULT_MAX_COUNT must stay declared above this line; otherwise the fallback would read 0
     * instead of 5.
     */
    private static int maxCount = ((Integer)AccessController.doPrivileged(new IntegerPropertyAction())).intValue();
    private static final int NONCE_LENGTH = 40;
    private static Random random;

    NonceTracker()
    {
        uriPending = true;
        authenticated = false;
        realm = null;
        qop = null;
        requestUri = null;
        opaque = null;
        regenerateNonce();
    }

    boolean isAuthenticated()
    {
        return authenticated;
    }

    synchronized int getNonceCount()
    {
        return nonceCount;
    }

    synchronized String nextNonce()
    {
        // With maxCount 5, calls one to five return the same nonce with counts 1 to 5. The sixth
        // call regenerates, which resets the count, and returns the new nonce with count 1. A
        // maxCount of 0 or less regenerates on every call.
        if(nonceCount >= maxCount)
            regenerateNonce();
        nonceCount++;
        return nonce;
    }

    synchronized void regenerateNonce()
    {
        byte data[] = new byte[20];
        char theNonce[] = new char[NONCE_LENGTH];
        random.nextBytes(data);
        for(int i = 0; i < data.length; i++)
        {
            // Each signed byte is shifted to 0..255 and split into two 4-bit halves, which gives
            // letters A to P; byte -1 becomes 127, giving 'H' (7) then 'P' (15). Twenty bytes fill
            // exactly NONCE_LENGTH chars.
            int hi = data[i] + 128;
            theNonce[i * 2] = (char)(65 + hi / 16);
            theNonce[i * 2 + 1] = (char)(65 + hi % 16);
        }

        nonce = new String(theNonce, 0, theNonce.length);
        nonceCount = 0;
        uriPending = true;
    }

    synchronized void parseAuthenticated(String cur_auth_info)
    {
        if(cur_auth_info != null)
        {
            StringTokenizer tokenizer = new StringTokenizer(cur_auth_info, " ");
            while(tokenizer.hasMoreTokens()) 
            {
                String param = tokenizer.nextToken();
                if(param.equalsIgnoreCase(decodeString("")))
                {
                    authenticated = true;
                    return;
                }
            }
        }
        authenticated = false;
    }

    synchronized String getRealm()
    {
        return realm;
    }

    synchronized void setRealm(String _realm)
    {
        realm = _realm;
    }

    synchronized String getOpaque()
    {
        return opaque;
    }

    synchronized void setOpaque(String _opaque)
    {
        opaque = _opaque;
        uriPending = true;
    }

    synchronized String getRequestUri()
    {
        if(uriPending)
            return null;
        else
            return requestUri;
    }

    synchronized void setRequestUri(String uri)
    {
        requestUri = uri;
        uriPending = false;
    }

    synchronized String getQop()
    {
        return qop;
    }

    synchronized void setQop(String _qop)
    {
        qop = _qop;
    }

    static int getDefaultMaxCount()
    {
        return DEFAULT_MAX_COUNT;
    }

    static String opaqueOf(NonceTracker tracker)
    {
        return tracker.opaque;
    }

    static String nonceOf(NonceTracker tracker)
    {
        return tracker.nonce;
    }

    // Each character is XORed with a key that repeats every five positions.
    private static String decodeString(String s)
    {
        char ac[] = s.toCharArray();
        int j = 0;
        do
        {
            int k = j % 5;
            ac[j] ^= (char)(k == 0 ? 68 : k == 1 ? 77 : k == 2 ? 38 : k == 3 ? 37 : 87);
            j++;
        } while(j < ac.length);
        return new String(ac);
    }

    static 
    {
        random = new SecureRandom();
    }
}
