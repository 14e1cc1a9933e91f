package com.ibm.jsse;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * This is the implementation of the SSLSession interface.
 * It keeps track of the various session values.
 */
final class SessionImpl implements javax.net.ssl.SSLSession{
	SessionImpl next;
	com.ibm.sslite.ProtocolSession connection;
	private SessionCache context;
	byte[] id;
	long creationTime;
	long lastAccessedTime;
	JsseContext config;
	private Hashtable values = new Hashtable();
	
	SessionImpl(com.ibm.sslite.ProtocolSession ps,SessionCache sc, JsseContext config){
		context = sc;
		creationTime = lastAccessedTime = System.currentTimeMillis();
		connection = ps;
		this.config = config;
	}
	
	/**
	 * Returns the the identifier assigned to this SSL session.
	 */
	public byte[] getId(){
		return connection.getSessionId();
	}

	/**
	 * Returns the context in which this session was defined.
	 */
	public javax.net.ssl.SSLSessionContext getSessionContext(){
		return context;
	}

	/**
	 * Return creation time of this session
	 * returns the time this SSL session was first created.
	 */
	public long getCreationTime(){
		return creationTime;
	}

	/**
	 * Returns the time this SSL session was last accessed
	 */
	public long getLastAccessedTime(){
		return lastAccessedTime;
	}

	/**
	 * Returns the protocol used when this session was created.
	 */
	public String getProtocol() {
		String protocol = null;
		int protocolNo = connection.getProtocolVersion();
		if( protocolNo == 769 ){
			protocol = decodeString("");
		}else if( protocolNo == 768 ){
			protocol = decodeString("");
		}else if( protocolNo == 512 ){
			protocol = decodeString("");
		}else{
			throw new RuntimeException( decodeString("" ) + protocolNo );
		}
		return protocol;
	}

	/**
	 * Invalidates the current session and removes it from its context.
	 */
	public void invalidate(){ context.remove( this ); }

	/**
	 * This method binds the user object to this session under the specified key.
	 * Binding listeners of the old and the new value are notified.
	 */
	public void putValue(String key, Object value){
		if( key != null && value != null ){
			//create session key object
			SessionKey sk = new SessionKey(key);
			Object oldOb = values.put( sk, value );
			if( oldOb instanceof javax.net.ssl.SSLSessionBindingListener ){
				((javax.net.ssl.SSLSessionBindingListener)oldOb).valueUnbound( new javax.net.ssl.SSLSessionBindingEvent( this, key ) );
			}
			if( value instanceof javax.net.ssl.SSLSessionBindingListener ){
				((javax.net.ssl.SSLSessionBindingListener)value).valueBound( new javax.net.ssl.SSLSessionBindingEvent( this, key ) );
			}
		}else{
			throw new IllegalArgumentException( decodeString("" ) );
		}
	}

	/**
	 * Returns the Object bound with the specified key.
	 * This will throw out an exception if the key is null.
	 */
	public Object getValue( String key ){
		if( key == null ){
			throw new IllegalArgumentException( decodeString("" ) );
		}
		SessionKey sk = new SessionKey( key );
		return values.get( sk );
	}

	/**
	 * Remove the object bound with the specified key.
	 * Trigger event for the session value notification.
	 */
	public void removeValue( String key ){
		if( key == null ){
			throw new IllegalArgumentException( decodeString("" ) );
		}
		SessionKey sk = new SessionKey( key );
		Object oldOb = values.remove( sk );
		if( oldOb instanceof javax.net.ssl.SSLSessionBindingListener ){
			((javax.net.ssl.SSLSessionBindingListener)oldOb).valueUnbound( new javax.net.ssl.SSLSessionBindingEvent( this, key ) );
		}
	}

	/**
	 * Returns an array of names of all objects bound to this session.
	 */
	 public String[] getValueNames(){
		Vector keys = new Vector();
		Object ownerKey = SessionKey.ownerTag();
		SessionKey key;
		for( Enumeration keyEnum = values.keys(); keyEnum.hasMoreElements(); ){
			key = (SessionKey)keyEnum.nextElement();
			if( ownerKey.equals( key.getOwner() ) ) keys.addElement( key.getName() );
		}
		String[] retval;
		retval = new String[keys.size()];
		keys.copyInto(retval);
		return retval;
	 }

	/**
	 * Returns the peer's certificate chain.
	 * @returns an ordered array of peer certificates
	 * @throws SSLPeerUnverifiedException if no peer certificates are available.
	 */
	public java.security.cert.Certificate[] getPeerCertificates() throws javax.net.ssl.SSLPeerUnverifiedException{
		java.security.cert.Certificate[] retval;
		retval = JsseContext.toCertificateChain( connection.getPeerCertificates() );
		if( retval == null ){
			throw new SSLPeerUnverifiedException( decodeString("" ) );
		}
		return retval;
	}

	/**
	 * Returns the local certificate chain.
	 */
	public java.security.cert.Certificate[] getLocalCertificates(){
		return JsseContext.toCertificateChain( connection.getLocalCertificates() );
	}
	
	/**
	 * Returns the peer's X509 certificate chain.
	 * @returns an ordered array of peer X509 certificates
	 * @throws SSLPeerUnverifiedException if no peer certificates are available.
	 */
	public javax.security.cert.X509Certificate[] getPeerCertificateChain() throws javax.net.ssl.SSLPeerUnverifiedException{
		javax.security.cert.X509Certificate[] retval;
		retval = JsseContext.toX509Chain( connection.getPeerCertificates() );
		if( retval == null ){
			throw new SSLPeerUnverifiedException( decodeString("" ) );
		}
		return retval;
	}

	/**
	 * Returns the String representation of the ciphersuite used in this session, which identifies the encryption and data integrity algorithms.
	 * @returns String the cipher suite
	 */
	public String getCipherSuite() {
		return connection.getCipherSuite();
	}

	/**
	 * Returns the host name of the peer
	 * @returns the host name of the peer
	 */
	public String getPeerHost(){
		return connection.getPeerAddress().getHostName();
	}

	/**
	 * Returns whether this session is still valid.
	 */
	public boolean isValid(){
		return connection.isValid();
	}

	/**
	 * Returns the principal of the peer's certificate.
	 */
	public java.security.Principal getPeerPrincipal() throws javax.net.ssl.SSLPeerUnverifiedException{
		return ((java.security.cert.X509Certificate) getPeerCertificates()[0]).getSubjectX500Principal();
	}

	/**
	 * Returns the principal of the local certificate, null if none was sent.
	 */
	public java.security.Principal getLocalPrincipal(){
		return getLocalCertificates() == null ? null : ((java.security.cert.X509Certificate) getLocalCertificates()[0]).getSubjectX500Principal();
	}

	/**
	 * Returns the port of the peer: not available.
	 */
	public int getPeerPort(){
		return -1;
	}

	/**
	 * Returns the largest record size: header, 2^14 bytes of data and 2048 of expansion.
	 */
	public int getPacketBufferSize(){
		return 5 + 16384 + 2048;
	}

	/**
	 * Returns the largest amount of application data in one record.
	 */
	public int getApplicationBufferSize(){
		return 16384;
	}

	/**
	 * Returns the String representation of this session. 
	 * This includes host name and cipher suite.
	 * @returns the string representation of this session.
	 */
	public String toString(){
		StringBuffer sb = new StringBuffer();
		sb.append( decodeString("" ) ).append( this.getPeerHost() ).append( decodeString("" ) ).append( this.getCipherSuite() ).append( "" );
		return sb.toString();
	}

	private static  String decodeString( String s ){
		char[] chars = s.toCharArray();
		int index = 0, length = chars.length;
		do{
			//xor each char with a key chosen by index % 5
			switch( index % 5 ){
				case 0:
				chars[index] ^= 'G';
				break;
				case 1:
				chars[index] ^= '"';
				break;
				case 2:
				chars[index] ^= '#';
				break;
				case 3:
				chars[index] ^= 'Z';
				break;
				default:
				chars[index] ^= 'U';
				break;
			}
		}while( ++index < length );
		return new String( chars );
	}

}
