/*
 * Finds and creates character converters by reflection. It builds a class name from a package (a
 * cached system property or a fallback), a prefix chosen by the direction index, and a normalized
 * charset name. newConverter serves named charsets. newDefaultConverter serves the configured
 * default charset and caches its class softly per direction. Class lookups and all static caches
 * are touched only while holding lock, and converters are built after the lock is released.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.security.AccessController;

/**
 * The ConverterFactory class is responsible for locating and instantiating converters.
 * Converter classes are looked up while holding a lock.
 */
public class ConverterFactory
{

    /* Lock for use by 'class for name' procedure */
    private static Object lock;
    private static String cachedConverterPackage;
    private static String cachedEncodingName;
    public static final int TO_BYTES = 0;
    public static final int TO_CHARS = 1;
    private static final String CONVERTER_PREFIXES[] = {
        decodeString(""), decodeString("")
    };
    private static SoftReference converterCache[] = new SoftReference[2];
    static Class classHolder; 

    static 
    {
        // The lock is the Class object of a class loaded by name during initialization;
        // classForName turns a missing class into NoClassDefFoundError, so this factory then fails
        // to initialize.
        lock = classHolder == null ? (classHolder = classForName(decodeString(""))) : classHolder;
        cachedConverterPackage = null;
        cachedEncodingName = null;
    }

    private ConverterFactory()
    {
    }

    /**
     * Only a non-null property value is cached; when the property is unset, the fallback is
     * returned and the property is read again on the next call.
     */
    private static String getConverterPackage()
    {
        String pkg = cachedConverterPackage;
        if(pkg != null)
            return pkg;
        pkg = (String)AccessController.doPrivileged(new CachedEncodingPropertyAction());
        if(pkg != null)
            cachedConverterPackage = pkg;
        else
            pkg = decodeString("");
        return pkg;
    }

    /**
    * Reads the configured encoding name from a system property.
    */
    public static String readEncodingProperty()
    {
        return (String)AccessController.doPrivileged(new EncodingPropertyAction());
    }

    private static Class getConverterClass(int d, String charsetName)
        throws UnsupportedEncodingException
    {
        String cn = null;
        // charsetName must not be null. One name leaves cn null, so the name is used as given.
        // Three names map to fixed names. Any other name goes through CharsetAliases, and a null
        // result there also keeps the name unchanged.
        if(!charsetName.equals(decodeString("")))
            if(charsetName.equals(decodeString("")))
                cn = decodeString("");
            else
            if(charsetName.equals(decodeString("")))
                cn = decodeString("");
            else
            if(charsetName.equals(decodeString("")))
                cn = decodeString("");
            else
                cn = CharsetAliases.lookup(charsetName);
        String normName = cn;
        if(normName == null)
            normName = charsetName;
        try
        {
            // d indexes CONVERTER_PREFIXES, so it must be 0 or 1; a missing class is reported as
            // UnsupportedEncodingException carrying the normalized name.
            return Class.forName(getConverterPackage() + "" + CONVERTER_PREFIXES[d] + normName);
        }
        catch(ClassNotFoundException cnfe)
        {
            throw new UnsupportedEncodingException(normName);
        }
    }

    private static Object instantiate(String encoding, Class clazz)
        throws UnsupportedEncodingException
    {
        try
        {
            // Needs an accessible no-argument constructor; both reflective failures are reported
            // as an unsupported encoding under the caller's name.
            return clazz.newInstance();
        }
        catch(InstantiationException instantiationException)
        {
            throw new UnsupportedEncodingException(encoding);
        }
        catch(IllegalAccessException illegalAccessException)
        {
            throw new UnsupportedEncodingException(encoding);
        }
    }

    static Object newConverter(int d, String charsetName)
        throws UnsupportedEncodingException
    {
        Class clazz = null;
        // Only the class lookup holds the lock; each call then builds and returns a new converter
        // instance outside it.
        synchronized(lock)
        {
            clazz = getConverterClass(d, charsetName);
        }
        return instantiate(charsetName, clazz);
    }

    private static Class getDefaultConverterClass(int d)
    {
        String charsetName = null;
        Class clazz = null;
        // The class for each direction is held softly, so the collector may drop it; a cleared
        // reference is removed and the lookup is redone.
        SoftReference r = converterCache[d];
        if(r != null)
        {
            clazz = (Class)r.get();
            if(clazz != null)
                return clazz;
            converterCache[d] = null;
        }
        boolean savedName = false;
        if(cachedEncodingName != null)
        {
            charsetName = cachedEncodingName;
            savedName = true;
        } else
        {
            charsetName = readEncodingProperty();
            if(charsetName != null)
            {
                cachedEncodingName = charsetName;
                savedName = true;
            } else
            {
                charsetName = decodeString("");
            }
        }
        try
        {
            clazz = getConverterClass(d, charsetName);
            // The class is cached only when the name came from the cache or the property, so with
            // no property set, the property is read again on every call.
            if(savedName)
                converterCache[d] = new SoftReference(clazz);
        }
        catch(UnsupportedEncodingException e)
        {
            try
            {
                // If the configured name has no converter, a fixed name is tried instead; that
                // result is not cached, and its failure becomes an InternalError.
                clazz = getConverterClass(d, decodeString(""));
            }
            catch(UnsupportedEncodingException e2)
            {
                throw new InternalError(decodeString("") + CONVERTER_PREFIXES[d] + decodeString(""));
            }
        }
        return clazz;
    }

    static Object newDefaultConverter(int d)
    {
        Class clazz = null;
        synchronized(lock)
        {
            clazz = getDefaultConverterClass(d);
        }
        try
        {
            return instantiate("", clazz);
        }
        catch(UnsupportedEncodingException e)
        {
            throw new InternalError(decodeString("") + clazz.getName());
        }
    }

    static Class classForName(String s)
    {
        try
        {
            return Class.forName(s);
        }
        catch(ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    // Each character is XORed with a key that repeats every five positions.
    private static String decodeString(String s)
    {
        char ac[] = s.toCharArray();
        int j = 0;
        do
        {
            int k = j % 5;
            ac[j] ^= (char)(k == 0 ? 120 : k == 1 ? 93 : k == 2 ? 14 : k == 3 ? 103 : 29);
            j++;
        } while(j < ac.length);
        return new String(ac);
    }
}
