package com.ibm.jsse;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

import com.ibm.net.ssl.www.FileURLMapper;

/**
 * This class performs initialization of the JSSE services.
 */
public class JsseBootstrap{
	
	private static URLStreamHandlerFactory handlerFactory = 
						   new StreamHandlerFactory();
	private static JsseBootstrap instance = new JsseBootstrap();

	public static JsseBootstrap getInstance(){
		return instance;
	}
	
	private ClassLoader loader;

	private static URLStreamHandler streamHandler;
	
	/**
	 * Initializes the JSSE runtime.
	 */
	public JsseBootstrap(){
		com.ibm.jsse.ExtClassLoader systemLoader;
		try{
			systemLoader =  com.ibm.jsse.ExtClassLoader.create();
		}catch( IOException ioe ){
			throw new InternalError( decodeString("") );
		}

		/*
		 * Set the thread context class loader before loading any classes.
		 */
		try{
			loader = com.ibm.jsse.PropertyClassLoader.createLoader( systemLoader );
		}catch( java.io.IOException e ){
			throw new InternalError( decodeString("") );
		}
		Thread.currentThread().setContextClassLoader( loader );

		String securityClass = System.getProperty( decodeString("") );
		if( securityClass != null ){
			SecurityManager securityManager = null;
			if( "".equals(securityClass) || decodeString("").equals(securityClass) ){
				securityManager = new SecurityManager();
			}else{
				try{
					securityManager = (SecurityManager)loader.loadClass( securityClass ).newInstance();
				}catch( IllegalAccessException iae ){
					//do nothing
				}catch( InstantiationException ie ){
					//do nothing
				}catch( ClassNotFoundException cne ){
					//do nothing
				}catch( ClassCastException cce ){
					//do nothing
				}
			}
			if( securityManager == null ){
				throw new InternalError( decodeString("" ) + securityClass );
			}else{
				System.setSecurityManager( securityManager );
			}
		}
	}
	public ClassLoader getLoader(){
		return loader;
	}
	
	private static URL[] toURLs( java.io.File[] files ) {
		URL[] urls = new URL[ files.length ];

		for( int i = 0; i < files.length; i++ ) 
			urls[i] = toURL( files[i] );
		return urls;
	}

	private static java.io.File[] splitPath( String path ){
		File[] result;
		if( path != null ){
			int searchPos = 0, nElements = 1;
			while( (searchPos = path.indexOf(File.pathSeparator, searchPos) ) != -1 ){
				nElements++;
				searchPos ++;
			}
			result = new File[nElements];
			int pos = 0, elemNo = 0;
			while( ( pos = path.indexOf( File.pathSeparator, (searchPos = (pos) ) ) ) != -1 ){
				if( (pos - searchPos) > 0 ){
					result[ elemNo++ ] = new File( path.substring( searchPos, pos ) );
				}else{
					result[ elemNo++ ] = new File( "" );
				}
				pos ++;
			}
			if( searchPos < path.length() ){
				result[ elemNo++ ] = new File( path.substring(searchPos) );
			}else{
				result[ elemNo++ ] = new File( "" );
			}
			/*
			 * check whether the number of elements turned out to be
			 * equal to what it was originally expected to be
			 */
			if( elemNo != nElements ){
				File[] tmpResult = new File[ elemNo ];
				System.arraycopy( result, 0, tmpResult, 0, elemNo );
				result = tmpResult;
			}
		}else{
			result = new File[0];
		}

		return result;
	}

     /**
      * Converts a File object, made canonical where possible, to a URL.
      */
	static URL toURL(File file){
          try {
              file = file.getCanonicalFile();
          } catch (IOException ioe) {
              // ignore failure and use original file.
          }
          try {
              return FileURLMapper.toURL(file);
          } catch (MalformedURLException mue) {
              throw new InternalError();
          }
     }
	
	static URLStreamHandlerFactory getHandlerFactory(){
		return handlerFactory;
	}	
	
	static File[] parseClassPath( String classPath ){
		return splitPath(classPath);
	}

	static URL[] toURLArray( File[] classPath ){
		return toURLs(classPath);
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
				chars[index] ^= '\017';
				break;
				case 1:
				chars[index] ^= '\177';
				break;
				case 2:
				chars[index] ^= '$';
				break;
				case 3:
				chars[index] ^= '\033';
				break;
				default:
				chars[index] ^= '=';
				break;
			}
		}while( ++index < length );
		return new String( chars );
	}

}
