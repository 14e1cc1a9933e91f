package com.ibm.net.ssl.www.protocol.https;

import java.util.Hashtable;

/**
 * Host names (lower case) and addresses, as keys.
 */
final class HostMap extends Hashtable {
}
