package com.ibm.net.ssl.www.protocol.http;

import java.net.URLStreamHandler;

/**
 * Base class of the URL stream handlers for http URLs.
 */
public abstract class HttpHandler extends URLStreamHandler
{
}
