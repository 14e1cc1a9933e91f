package com.ibm.jsse;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.StringTokenizer;

class ExtClassLoader extends URLClassLoader{
	private java.io.File[] classPath;
	
	
	/**
	 * Creates the special loader which will load classes
	 * from the directories listed in a system property.
	 */
	public static ExtClassLoader create() throws IOException{
		java.io.File[] classPath = getSystemClassPath();
		try{
			return (ExtClassLoader) java.security.AccessController.doPrivileged( 
									new com.ibm.jsse.ExtensionLoaderAction( classPath ) );
		}catch( java.security.PrivilegedActionException pae ){
			throw (IOException) pae.getException();
		}
	}
	
	/**
	 * Constructs a new URLClassLoader for the entries of the given directories.
	 * The new class loader has no parent loader.
	 * @param classPath the directories whose entries classes and resources are loaded from.
	 */   
	public ExtClassLoader(File[] classPath) throws IOException{
		super(toURLs(classPath), null, JsseBootstrap.getHandlerFactory());
		this.classPath = classPath;
	}

	/**
	 * Splits the path held in a system property into files.
	 */
	private static java.io.File[] getSystemClassPath(){
		String pathString = System.getProperty(decodeString(""));
		java.io.File[] result;
		if( pathString != null ) {
			StringTokenizer st = new StringTokenizer( pathString, java.io.File.pathSeparator );
			int count = st.countTokens();
			result = new java.io.File[ count ];
			for( int i = 0; i < count; i++ )
				result[i] = new java.io.File( st.nextToken() );
		}
		else result = new java.io.File[ 0 ];
		return result;
	}
	
	/**
	 * Converts the entries of the specified directories to URLs
	 * and returns the new array.  These URLs are used by the class
	 * loader for loading classes.
	 */
	private static URL[] toURLs( java.io.File[] classPath ) throws IOException{
		java.util.Vector urlVector = new java.util.Vector();

		for( int i = 0, cnt = classPath.length; i < cnt; i++ ){
			String[] files = classPath[i].list();
			if( files != null ){
				for( int j = 0, len = files.length; j < len; j++ ){
					File f = new File( classPath[i], files[j] );
					urlVector.add(com.ibm.jsse.JsseBootstrap.toURL(f));
				}
			}
		}
		URL[] urls = new URL[ urlVector.size() ];
		urlVector.copyInto( urls );
		return urls;
	}
	
/**
	 * This method is used to construct strings from within the
	 * code of various classes.
	 */
	private static  String decodeString( String s ){
		char[] chars = s.toCharArray();
		int index = 0, length = chars.length;
		do{
			//xor each char with a key chosen by index % 5
			switch( index % 5 ){
				case 0:
				chars[index] ^= 'g';
				break;
				case 1:
				chars[index] ^= '8';
				break;
				case 2:
				chars[index] ^= '\007';
				break;
				case 3:
				chars[index] ^= '?';
				break;
				default:
				chars[index] ^= 'O';
				break;
			}
		}while( ++index < length );
		return new String( chars );
	}

}
