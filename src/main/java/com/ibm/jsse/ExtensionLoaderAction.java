/*
 * Builds one class loader when run as a privileged action. The three-argument constructor selects
 * a PropertyClassLoader over the class path converted to URLs, with the given parent. The
 * one-argument constructor selects an ExtClassLoader over the directories.
 */
package com.ibm.jsse;

import java.io.File;
import java.io.IOException;

/**
 * Privileged action which creates the class loaders of the JSSE runtime:
 * an ExtClassLoader over directories, or a PropertyClassLoader over the
 * entries of a class path.
 */
class ExtensionLoaderAction implements java.security.PrivilegedExceptionAction{
	private File[] classPath;
	private ClassLoader parent;
	private boolean propertyLoader;

	ExtensionLoaderAction(File[] classPath){
		this.classPath = classPath;
	}

	ExtensionLoaderAction(String path, File[] classPath, ClassLoader parent){
		this.classPath = classPath;
		this.parent = parent;
		this.propertyLoader = true;
	}

	public Object run() throws IOException{
		if( propertyLoader )
			return new PropertyClassLoader( JsseBootstrap.toURLArray( classPath ), parent );
		return new ExtClassLoader( classPath );
	}

}
