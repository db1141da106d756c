/*
 * Reports whether the JVM's os.name property starts with "Mac OS".
 */
package org.dranovex.asaf;

public class SystemInfo {

	public static boolean isMacOS() {
		return System.getProperty("os.name").startsWith("Mac OS");
	}
}
