/*
 * Jasper JavaCompiler that can also report whether its compiler runs.
 */
package com.ibm.osg.wab;

import org.apache.jasper.compiler.JavaCompiler;

public interface ExternalJavaCompiler extends JavaCompiler
{
	boolean checkCompiler();	
}
