/*
 * Maps a compiler name, ignoring case, to an ExternalJavaCompiler: "j9" gives J9JavaCompiler and
 * "javac" gives SunJavaCompiler.
 */
package com.ibm.osg.wab;

public class JavaCompilerFactory {

	public static boolean isSupportedCompiler(String name) {
		return (name.equalsIgnoreCase("j9") || name.equalsIgnoreCase("javac"));
	}
	
	public static ExternalJavaCompiler getCompiler(String name) {
		ExternalJavaCompiler compiler = null;
		if (name.equalsIgnoreCase("j9"))
			compiler = new J9JavaCompiler();
		else if (name.equalsIgnoreCase("javac"))
			compiler = new SunJavaCompiler();
		// Null for any other name.
		return compiler;
	}
}
