/*
 * Parses a distinguished name with LdapName and finds its most specific common name among the
 * RDNs.
 */
package com.ibm.security.x509;

import java.io.IOException;
import java.util.List;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * An X.500 distinguished name, parsed from its string form.
 */
public class X500Name
{
    private LdapName name;

    /**
     * Parses a distinguished name such as <code>CN=host, O=org, C=US</code>.
     *
     * @exception IOException If the name cannot be parsed.
     */
    public X500Name(String dn)
        throws IOException
    {
        try
        {
            name = new LdapName(dn);
        }
        catch (InvalidNameException e)
        {
            // Only the message of the InvalidNameException is kept, rethrown as an IOException.
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Returns the most specific common name (CN), or <code>null</code> if there is none.
     */
    public String getCommonName()
    {
        List<Rdn> rdns = name.getRdns();

        // LdapName lists RDNs from right to left, so walking down from the end finds the leftmost
        // CN first. For example, "CN=a, OU=x, CN=b" returns "a".
        for (int i = rdns.size() - 1; i >= 0; i--)
        {
            Rdn rdn = rdns.get(i);
            if (rdn.getType().equalsIgnoreCase("CN"))
                return rdn.getValue().toString();
        }
        return null;
    }
}
