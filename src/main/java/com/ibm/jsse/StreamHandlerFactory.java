package com.ibm.jsse;

/***
* This class creates URL stream handlers, loading the handler
* class whose name is built from the protocol.
* It is not a public class.
*/
class StreamHandlerFactory implements java.net.URLStreamHandlerFactory{

	private static String handlerPrefix = decodeString("");	
	
	StreamHandlerFactory(){
	}
	
	public java.net.URLStreamHandler createURLStreamHandler(String protocol){
		String className = handlerPrefix+ "" + protocol + decodeString("");
		try{
			return (java.net.URLStreamHandler)Class.forName( className ).newInstance();
		}catch( ClassNotFoundException cfne ){
			cfne.printStackTrace();
			return null;
		}catch( InstantiationException ie ){
			ie.printStackTrace();
		}catch( IllegalAccessException iae ){
			iae.printStackTrace();
		}
		throw new InternalError( decodeString("") + protocol + decodeString(""));
	}
	private static  String decodeString( String s ){
		char[] chars = s.toCharArray();
		int index = 0, length = chars.length;
		do{
			//xor each char with a key chosen by index % 5
			switch( index % 5 ){
				case 0:
				chars[index] ^= '+';
				break;
				case 1:
				chars[index] ^= 'X';
				break;
				case 2:
				chars[index] ^= '4';
				break;
				case 3:
				chars[index] ^= '~';
				break;
				default:
				chars[index] ^= ',';
				break;
			}
		}while( ++index < length );
		return new String( chars );
	}

	
}
