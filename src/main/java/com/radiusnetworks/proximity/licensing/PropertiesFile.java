/*
 * Finds the ProximityKit properties resource on the classpath through this class's loader;
 * exists() opens the stream and closes it again only to test whether the resource is present.
 */
package com.radiusnetworks.proximity.licensing;

import java.io.IOException;
import java.io.InputStream;

public class PropertiesFile {
	public static String PROPERTIES_FILE_NAME = "ProximityKit.properties";
	
	public boolean exists() {
		InputStream is = getInputStream();
		if (is != null) {
			try {
				is.close();
			} catch (IOException e) {
			}
			return true;
		} else { 
			return false;
		}
	}

	public InputStream getInputStream() {
		return getClass().getClassLoader().getResourceAsStream(PROPERTIES_FILE_NAME);
	}
}
