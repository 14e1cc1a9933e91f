package com.ibm.jsse;

import java.util.Vector;

import javax.net.ssl.SSLSessionContext;

/**
 * This class represents a JSSE implementation for Session Context.
 * This interface allows access to all the SSL sessions associated with the context.
 */
final class SessionCache implements SSLSessionContext{
	SessionImpl head;

	/**
	 * Finds the session with the given identifier.
	 */
	synchronized SessionImpl findById( byte[] id ){
		//traverse through the link list of sessions
		SessionImpl simpl = head;
		while( simpl != null ){
			if( simpl.id == null ){
				//id is not known yet, retrieve it
				simpl.id = simpl.connection.getSessionId();
			}
			int i;
			if( (i=id.length) == simpl.id.length ){
				do{
					if( --i < 0 ) return simpl;
				}while( id[i] == simpl.id[i] );
			}
			simpl = simpl.next;
		}
		//cannot find the identifier
		return simpl;//null
	}

	/**
	 * Return the cache content for the given connection.
	 */
	synchronized SessionImpl getOrCreate( com.ibm.sslite.ProtocolSession ps, JsseContext config ){
		//traverse through the link list of sessions
		SessionImpl simpl = head;
		SessionImpl previous = null; //the last session kept in the list
		while( simpl != null ){
			if( simpl.connection.isValid() ){
				if( simpl.connection == ps ){
					simpl.lastAccessedTime = System.currentTimeMillis();
					return simpl;
				}else{
					previous = simpl;
					simpl = simpl.next;
				}
			}else{//else the session already expired, so we get rid of it
				if( previous == null ){
					head = simpl.next;
				}else{
					previous.next = simpl.next;
				}
				simpl = simpl.next;
			}
		}
		//no cached session for this connection, create a new one
		SessionImpl ss;
		ss = new SessionImpl(ps, this, config);
		ss.next = this.head;
		this.head = ss;
		return ss;
	}

	/**
	 * Cause the context to forget information about this session.
	 */
	synchronized void remove( SessionImpl target ){
		target.connection.invalidate();
		//traverse through the link list of sessions
		SessionImpl previous = null;
		SessionImpl simpl = head;
		while( simpl != null ){
			if( simpl == target ){
				//we found it, now go delete it
				if( previous == null ){
					//used to be the head of the session list
					this.head = simpl.next;
				}else{
					previous.next = simpl.next;
				}
				break; //out of the loop
			}
			previous = simpl;
			simpl = simpl.next;
		}
	}

	/**
	 * Sets the side whose cache size ProtocolSession keeps: 0 the server, 1 the client.
	 */
	void setSide(int newSide){
		this.side = newSide;
	}

	int getSide(){
		return side;
	}

	public javax.net.ssl.SSLSession getSession( byte[] id ){
		return findById( id );
	}

	public synchronized java.util.Enumeration getIds(){
		java.util.Vector vec = new Vector();
		SessionImpl simpl = head;
		SessionImpl previous = null;
		while( simpl != null ){
			if( simpl.connection.isValid() ){
				vec.addElement( simpl.getId() );
				previous = simpl;
				simpl = simpl.next;
			}else{//else the session is already expired, so we get rid of it
				if( previous == null ){
					head = simpl.next;
				}else{
					previous.next = simpl.next;
				}
				simpl = simpl.next;
			}
		}
		return vec.elements();
	}

	 /**
	 * Sets the timeout period on every cached session.
	 * @param secs the period, in seconds
	 * @throws IllegalArgumentException secs is not 0 or greater
	 */
	public void setSessionTimeout( int secs ) throws IllegalArgumentException{
		if( secs < 0 ) throw new IllegalArgumentException();
		SessionImpl simpl = head;
		while( simpl != null ){
			try{
				simpl.config.setOption( 1, secs );
			}catch( com.ibm.sslite.SslProtocolException spe ){
				// do nothing
			}
			simpl = simpl.next;
		}
	}

	/**
	 * Returns the timeout period for the session.
	 * @return The timeout period, in seconds.
	 */
	public int getSessionTimeout(){
		try{
			SessionImpl simpl = head;
			return ( simpl == null ) ? 0 : simpl.config.getOption( 1 );
		}catch( com.ibm.sslite.SslProtocolException spe ){
			return 0;
		}
	}

	/**
	 * Sets the size of the context's SSL connection cache.
	 * @param size  The number of connections to cache.
	 * @throws IllegalArgumentException - size < 0
	 */
	public void setSessionCacheSize( int size ) throws IllegalArgumentException{
		if( size < 0 ) throw new IllegalArgumentException();
		try{
			com.ibm.sslite.ProtocolSession.setCacheSize( getSide(), size );
		}catch( com.ibm.sslite.SslProtocolException spe ){
			//do nothing
		}
	}

	/**
	 * Returns the size of this context's SSL connection caching.
	 */
	public int getSessionCacheSize(){
		try{
			return com.ibm.sslite.ProtocolSession.getCacheSize( getSide() );
		}catch( com.ibm.sslite.SslProtocolException spe ){
			return 0;
		}
	}
	
	private int side;

}
