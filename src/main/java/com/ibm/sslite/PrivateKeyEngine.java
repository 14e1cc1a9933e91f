/*
 * Wraps a JCE PrivateKey for the SSL code's signing and decryption, extending SslKeyOperation. The
 * key may be passed in at construction. If it is null, the key is looked up in keyStore by alias
 * on first use and kept in privateKey for later calls. generateSignature picks a Signature
 * algorithm from keyKind and the low 16 bits of its algorithm argument, and decrypt runs a Cipher
 * in decrypt mode. Both use the KeyStoreProvider's jceProvider, and both turn every failure or
 * unsupported case into SslProtocolException(1).
 */
package com.ibm.sslite;

import java.security.PrivateKey;
import java.security.Signature;

import javax.crypto.Cipher;

/**
 * This class is an interface to a private key.
 */
class PrivateKeyEngine extends SslKeyOperation
{
    // Private key used for signing and decryption
    PrivateKey privateKey;


    PrivateKeyEngine(byte[] encoded, String name, PrivateKey keyObject)
    {
        super(encoded, null, name);
        // mode is 2 when encoded key bytes are supplied and 5 when encoded is null.
        mode = (encoded != null) ? 2 : 5;
        // keyObject may be null, in which case the key is resolved on the first sign or decrypt
        // call.
        privateKey = keyObject;
    }


    public byte[] generateSignature(byte[] data, int offset, int length, int algorithm)
    {
        try {
            // When bit 0x10000 is set, the whole body is skipped and the call ends in the
            // exception below.
            if ((algorithm & 0x10000) == 0) {
                KeyStoreProvider provider;

                // If keyStore is not a KeyStoreProvider, the ClassCastException is caught below
                // and becomes the same SslProtocolException.
                provider = (KeyStoreProvider)keyStore;
                if (privateKey == null) {
                    // The handle and key are stored in fields so later calls skip this lookup. If
                    // findKey returns null, the next call tries again.
                    keyHandle = keyStore.getKeyHandle(alias, true);
                    privateKey = provider.findKey(alias, keyHandle);
                }

                if (privateKey != null) {
                    int hash;
                    String name;
                    Signature sig;

                    // hash is the low 16 bits. When it is zero, keyKind alone chooses the
                    // algorithm name.
                    if ((hash = algorithm & 0xffff) == 0) {
                        name = keyKind == 0 ? unscramble("") : unscramble("");
                        sig = Signature.getInstance(name, provider.jceProvider);
                        sig.initSign(privateKey);
                        sig.update(data, offset, length);
                        return sig.sign();
                    }

                    // Any bit above bit 16 sends the call to the exception. For example, 0x20004
                    // has bit 16 clear and hash 4, but 0x20004 >>> 16 = 2.
                    if ((algorithm >>> 16) == 0) {
                        // With keyKind 0, one algorithm is used whatever the hash value.
                        if (keyKind == 0) {
                            sig = Signature.getInstance(unscramble(""), provider.jceProvider);
                            sig.initSign(privateKey);
                            sig.update(data, offset, length);
                            return sig.sign();
                        }
                        // Otherwise only hash values 5, 4 and 2 are supported. For example, 0x0004
                        // takes the branch below, while 3 or 1 falls through to the exception.
                        if (hash == 5) {
                            sig = Signature.getInstance(unscramble(""), provider.jceProvider);
                            sig.initSign(privateKey);
                            sig.update(data, offset, length);
                            return sig.sign();
                        }
                        if (hash == 4) {
                            sig = Signature.getInstance(unscramble(""), provider.jceProvider);
                            sig.initSign(privateKey);
                            sig.update(data, offset, length);
                            return sig.sign();
                        }
                        if (hash == 2) {
                            sig = Signature.getInstance(unscramble(""), provider.jceProvider);
                            sig.initSign(privateKey);
                            sig.update(data, offset, length);
                            return sig.sign();
                        }
                    }
                }
            }
        }
        catch (Throwable t) {
            // Through the next line to generate exception
        }
        // Every unsupported combination and every caught Throwable ends here, and the original
        // cause is not kept.
        throw new SslProtocolException(1);
    }


    byte[] decrypt(byte[] data, int offset, int length)
    {
        try {
            KeyStoreProvider provider;

            provider = (KeyStoreProvider)keyStore;
            // Decryption is done only for a nonzero keyKind, and keyKind 0 ends in the exception.
            if (keyKind != 0) {
                if (privateKey == null) {
                    keyHandle = keyStore.getKeyHandle(alias, true);
                    privateKey = provider.findKey(alias, keyHandle);
                }

                if (privateKey != null) {
                    Cipher cipher;

                    cipher = Cipher.getInstance(unscramble(""), provider.jceProvider);
                    cipher.init(Cipher.DECRYPT_MODE, privateKey);
                    // Only the slice from offset to offset + length of data is decrypted.
                    return cipher.doFinal(data, offset, length);
                }
            }
        } catch (Throwable t) {
            // Through the next line to generate exception
        }
        throw new SslProtocolException(1);
    }


    /**
     * Decodes an obfuscated string constant.
     */
    private static String unscramble(String scrambled)
    {
        char[] data;
        char keyChar;

        data = scrambled.toCharArray();
        // The key cycles with i % 5. For example, i = 11 gives 1, so the key is 88.
        for (int i = 0; i < data.length; i++) {
            switch (i % 5) {
              case 0:
                keyChar = 109;
                break;
              case 1:
                keyChar = 88;
                break;
              case 2:
                keyChar = 35;
                break;
              case 3:
                keyChar = 50;
                break;
              default:
                keyChar = 102;
                break;
            }
            data[i] = (char) (data[i] ^ keyChar);
        }
        return new String(data);
    }
}
