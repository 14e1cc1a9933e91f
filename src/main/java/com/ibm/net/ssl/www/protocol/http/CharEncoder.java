package com.ibm.net.ssl.www.protocol.http;

import java.io.CharConversionException;
import java.io.UnsupportedEncodingException;

/**
 * This class defines methods for converting characters to bytes.
 * <p>
 * A character encoder is used to convert an array of UNICODE 2
 * characters (16-bit unsigned) to a sequence of bytes.
 * Subclasses of this abstract class implement encoding from characters to
 * bytes using a particular charset.
 * </p>
 */
public abstract class CharEncoder
{

    protected boolean enabled;
    protected byte replacement[];
    protected int consumed;
    protected int written;
    protected int remainder;

    protected CharEncoder()
    {
        enabled = true;
        replacement = new byte[] { 63 };
    }

    /**
     * Creates an new default character encoder.
     *
     * @return  The default character encoder instance.
     */
    public static CharEncoder defaultEncoder()
    {
        return ((CharEncoder)ConverterFactory.newDefaultConverter(1));
    }

    /**
     * Creates an encoder to translate characters to bytes in the named encoding standard.
     *
     * @param charsetName   A supported encoding standard.
     *
     * @return  A character encoder.
     *
     * @exception   UnsupportedEncodingException
     *              If the named character encoding is not supported.
     */
    public static CharEncoder getEncoder(String charsetName)
        throws UnsupportedEncodingException
    {
        return ((CharEncoder)ConverterFactory.newConverter(1, charsetName));
    }

    /**
     * Indicates the character encoding standard for this character encoder.
     *
     * @return  The character encoding standard.
     */
    public abstract String getCharsetName();

    /**
     * Converts characters to bytes according to a particular character encoding standard.
     *
     * @param src       The source character array.
     * @param srcStart  The starting offset of the character array.
     * @param srcEnd    The ending offset of the character array.
     * @param dst       The destination byte array.
     * @param dstStart  The starting offset of a destination byte array.
     * @param dstEnd    The ending offset of the destination byte array.
     *
     * @return  The number of bytes written to the destination byte array.
     *
     * @exception   InsufficientBytesException
     *              If there is not sufficient space left in a destination byte array to write the converted characters.
     */
    public abstract int convert(char src[], int srcStart, int srcEnd, byte dst[], int dstStart, int dstEnd)
        throws UnmappableInputException, BadInputException, InsufficientBytesException;

    /**
     * Converts characters to bytes according to a particular character encoding standard,
     * replacing unmapped input with the value set by {@link #setReplacement}.
     *
     * @param src       The source character array.
     * @param srcStart  The starting offset of a character array.
     * @param srcEnd    The ending offset of the character array.
     * @param dst       The destination byte array.
     * @param dstStart  The starting offset of a destination byte array.
     * @param dstEnd    The ending offset of the destination byte array.
     *
     * @return  The number of bytes written to the destination byte array.
     *
     * @exception   InsufficientBytesException
     *              If the size of the destination array is insufficient to hold the converted bytes.
     * @exception   Error
     *              If the input is malformed.
     */
    public int encodeWithReplacement(char src[], int srcStart, int srcEnd, byte dst[], int dstStart, int dstEnd)
        throws InsufficientBytesException
    {
        if(!enabled)
            throw new IllegalStateException(decodeString(""));
        int dstPos = dstStart;
        for(int srcPos = srcStart; srcPos < srcEnd;)
            try
            {
                convert(src, srcPos, srcEnd, dst, dstPos, dstEnd);
                break;
            }
            catch(UnmappableInputException e)
            {
                int replLength = replacement.length;
                dstPos = getWritten();
                if(dstPos + replLength > dstEnd)
                    throw new InsufficientBytesException();
                for(int i = 0; i < replLength; i++)
                    dst[dstPos++] = replacement[i];
                srcPos = getConsumed() + remainder;
                remainder = 0;
                if(srcPos >= srcEnd)
                {
                    written = dstPos;
                    break;
                }
            }
            catch(BadInputException e)
            {
                throw new Error(decodeString("") + e);
            }

        return getWritten() - dstStart;
    }

    /**
     * Converts characters to bytes according to a particular character encoding standard.
     *
     * @param chars The input characters.
     *
     * @return  Array containing the converted characters.
     *
     * @exception   UnmappableInputException
     *              If the input characters cannot be mapped.
     */
    public byte[] encode(char chars[])
        throws UnmappableInputException
    {
        reset();
        boolean oldState = enabled;
        enabled = true;
        byte dst[] = new byte[getMaxBytesPerChar() * chars.length];
        try
        {
            int n = convert(chars, 0, chars.length, dst, 0, dst.length);
            n += decode(dst, getWritten(), dst.length);
            byte out[] = new byte[n];
            System.arraycopy(dst, 0, out, 0, n);
            return out;
        }
        catch(InsufficientBytesException e)
        {
            throw new InternalError(decodeString(""));
        }
        catch(BadInputException e)
        {
            throw new InternalError();
        }
        finally
        {
            enabled = oldState;
        }
    }

    /**
     * Writes converted output into the given range of the byte array.
     *
     * @param dst   The destination byte array.
     * @param dstStart  The starting index into the byte array.
     * @param dstEnd   The ending index into the byte array.
     *
     * @return  The number of bytes written.
     *
     * @exception   UnmappableInputException
     *              If the input cannot be mapped.
     * @exception   InsufficientBytesException
     *              If the byte array is too small.
     */
    public abstract int decode(byte dst[], int dstStart, int dstEnd)
        throws UnmappableInputException, InsufficientBytesException;

    /**
     * Same as {@link #decode}, but when the input cannot be mapped writes the
     * replacement value set by {@link #setReplacement} at the starting index.
     *
     * @param dst   The destination byte array.
     * @param dstStart   The starting index into the byte array.
     * @param dstEnd The ending index into the byte array.
     *
     * @return  The number of bytes written.
     *
     * @exception   InsufficientBytesException
     *              If the replacement value does not fit into the byte array.
     */
    public int decodeWithReplacement(byte dst[], int dstStart, int dstEnd)
        throws InsufficientBytesException
    {
        if(!enabled)
            throw new IllegalStateException(decodeString(""));
        try
        {
            return decode(dst, dstStart, dstEnd);
        }
        catch(UnmappableInputException e)
        {
            int replLength = replacement.length;
            int pos = dstStart;
            if(dstStart + replLength > dstEnd)
                throw new InsufficientBytesException();
            for(int i = 0; i < replLength; i++)
                dst[pos++] = replacement[i];

            consumed = written = remainder = 0;
            return replLength;
        }
    }

    /**
     * Returns the number of remaining untranslated characters.
     *
     * @return  The number of untranslated characters.
     */
    public int getRemainder()
    {
        return remainder;
    }

    /**
     * Returns the number of characters translated from the input array.
     *
     * @return  The number of input characters translated.
     */
    public int getConsumed()
    {
        return consumed;
    }

    /**
     * Returns the number of bytes encoded to the destination byte array.
     *
     * @return  The number of bytes translated.
     */
    public int getWritten()
    {
        return written;
    }

    /**
     * Resets the converter.
     */
    public abstract void reset();

    /**
     * Checks whether or not a given character can be converted to bytes.
     *
     * @param ch A character to convert.
     *
     * @return  true, if the specified character can be encoded.
     */
    public boolean canEncode(char ch)
    {
        char src[] = new char[1];
        byte dst[] = new byte[3];
        src[0] = ch;
        try
        {
            convert(src, 0, 1, dst, 0, dst.length);
            return true;
        }
        catch(CharConversionException e)
        {
            return false;
        }
    }

    /**
     * Returns the maximum number of bytes which may result from converting an input character.
     *
     * @return  The maximum number of bytes per character.
     */
    public abstract int getMaxBytesPerChar();

    /**
     * Enables or disables the substitution of unmapped character sequences.
     *
     * @param enabled   If true, enables the replacement of unmapped character sequences. Otherwise, disabled the replacement character sequence substitution feature.
     */
    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    /**
     * Sets character(s) used to replace unmapped input sequences.
     *
     * @param replacement Character(s) used to replace unmapped input sequences
     */
    public void setReplacement(byte replacement[])
        throws IllegalArgumentException
    {
        if(replacement.length > getMaxBytesPerChar())
        {
            throw new IllegalArgumentException();
        } else
        {
            this.replacement = new byte[replacement.length];
            System.arraycopy(replacement, 0, this.replacement, 0, replacement.length);
            return;
        }
    }

    /**
     * Returns the byte encoder as a printable string.
     *
     * @return  The byte encoder as a string
     */
    public String toString()
    {
        return decodeString("") + getCharsetName();
    }

    // Each character is XORed with a key that repeats every five positions.
    private static String decodeString(String s)
    {
        char ac[] = s.toCharArray();
        int j = 0;
        do
        {
            int k = j % 5;
            ac[j] ^= (char)(k == 0 ? 105 : k == 1 ? 92 : k == 2 ? 82 : k == 3 ? 66 : 71);
            j++;
        } while(j < ac.length);
        return new String(ac);
    }
}
