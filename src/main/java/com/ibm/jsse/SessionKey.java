/*
 * Keys a value bound to a session by name and by the AccessControlContext current when the key is
 * built. The same name bound from two different contexts therefore gives two distinct keys.
 */
package com.ibm.jsse;

/**
 * Key of a value bound to a session: the name given by the caller and
 * the access control context of that caller.
 */
final class SessionKey{
	private String name;
	private Object owner;

	SessionKey( String name ){
		this.name = name;
		this.owner = ownerTag();
	}

	/**
	 * Returns the tag of the calling context.
	 */
	static Object ownerTag(){
		return java.security.AccessController.getContext();
	}

	Object getOwner(){
		return owner;
	}

	String getName(){
		return name;
	}

	/**
	 * Both name and owner must match. hashCode() XORs the same two hashes, so equal keys always
	 * hash alike.
	 */
	public boolean equals( Object o ){
		return o instanceof SessionKey && name.equals( ((SessionKey)o).name )
				&& owner.equals( ((SessionKey)o).owner );
	}

	public int hashCode(){
		return name.hashCode() ^ owner.hashCode();
	}

}
