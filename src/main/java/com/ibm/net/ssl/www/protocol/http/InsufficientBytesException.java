package com.ibm.net.ssl.www.protocol.http;

import java.io.CharConversionException;

/**
 * Thrown by a character converter when the destination array is too small for the converted output.
 */
public class InsufficientBytesException extends CharConversionException
{
}
