/*
 * Converts a file to a file: URL by way of its URI, which escapes characters such as spaces.
 */
package com.ibm.net.ssl.www;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Maps a file to its file: URL.
 */
public class FileURLMapper {

	public static URL toURL(File file) throws MalformedURLException {
		return file.toURI().toURL();
	}
}
