/*
 * Binds Java code to a native key-store library and exposes its operations as static native
 * methods: querying certificates, key pairs and providers, signing, adding and deleting
 * certificates, importing, generating and deleting key pairs, setting names and flags, and
 * producing random bytes. The static initializer loads the library unless one of two classes can
 * already be found, and it records the outcome in libraryLoaded. Every native method is declared
 * to throw Exception, and those that return data return it as a byte array. String constants are
 * held XOR-encoded and decoded by unscramble where they are used.
 */
package com.ibm.sslite;

/**
 * This class is an interface to the native cryptographic facilities.
 *
 */
public class NativeKeyStore
{
    // Set to true when loading the native library failed
    public static boolean libraryLoaded;
    private static final String nativeLibName = "";


    /**
     * Because every Throwable is caught here, class initialization succeeds even when the library
     * is missing, so callers must check libraryLoaded rather than rely on a load error.
     */
    static
    {
        try
        {
            // tempClass stays null only if both class lookups throw.
            Class tempClass = null;
            try
            {
                tempClass = Class.forName(unscramble(""));
            }
            catch (Throwable tX)
            {
                // The second lookup runs only after the first one throws, and whatever it throws
                // is swallowed.
                try
                {
                    tempClass = Class.forName(unscramble(""));
                }
                catch (Throwable txx)
                    {}
            }

            // The library is loaded only when neither class was found.
            if (tempClass == null)
            {
                System.loadLibrary(unscramble(""));
            }
            libraryLoaded = false;
        }
        catch(Throwable t)
        {
            // Any Throwable from the load, such as UnsatisfiedLinkError, lands here, so true means
            // the load failed.
            libraryLoaded = true;
        }
    }


    /**
     * A native method is linked on its first call, and if the library doesn't provide it the call
     * throws UnsatisfiedLinkError, an Error that the declared Exception does not cover.
     */
    public static native byte[] queryCerts(final int storeHandle)
        throws Exception;


    public static native byte[] queryKeyPairs()
        throws Exception;


    /**
     * Sign the data block
     *
     * @return The signature
     */
    public static native byte[] sign(final String nickName, final String providerName, final int signAlgorithm,
                                     final byte[] inputData, final int blockOffset, final int blockLength)
        throws Exception;


    /**
     * Add a certificate to the KeyStore.
     */
    public static native byte[] addCertToStore(final byte[] certificate, final String friendlyName, final String alias,
                                               final int storeType, final String providerName, final int inFlags)
        throws Exception;


    public static native void importKeyPair(final String alias, final String providerName,
                                final int storeType, final byte[] encodedBytes,
                                final int encodedBytesLength, final int options,
                                byte[] keyPart1, byte[] keyPart2, byte[] keyPart3, byte[] keyPart4, byte[] keyPart5,
                                byte[] keyPart6)
        throws Exception;


    public static native void deleteCertFromStore(byte[] certificate, byte[] keyId, int storeType)
        throws Exception;


    public static native void deleteKeyPair(String alias, String providerName)
        throws Exception;


    public static native byte[] generateKeyPair(String alias, String friendlyName, int storeType, int keySize)
        throws Exception;


    public static native void setFriendlyName(String friendlyName, byte[] certificate, byte[] keyId, int storeType)
        throws Exception;


    public static native void setFlags(byte[] certificate, byte[] keyId, byte[] data, int flags)
        throws Exception;


    public static native byte[] queryProviders()
        throws Exception;


    public static native byte[] generateRandom(String name, int len)
        throws Exception;

    /**
     * Decodes an obfuscated string constant.
     */
    private static String unscramble(String scrambled)
    {
        char[] data;
        char keyChar;

        data = scrambled.toCharArray();
        // The key repeats every five characters. For example, i = 7 gives 7 % 5 = 2, so the key is
        // 114.
        for (int i = 0; i < data.length; i++) {
            switch (i % 5) {
              case 0:
                keyChar = 31;
                break;
              case 1:
                keyChar = 32;
                break;
              case 2:
                keyChar = 114;
                break;
              case 3:
                keyChar = 25;
                break;
              default:
                keyChar = 15;
                break;
            }
            // XOR undoes itself, so the same routine both encodes and decodes.
            data[i] = (char) (data[i] ^ keyChar);
        }
        return new String(data);
    }
}
