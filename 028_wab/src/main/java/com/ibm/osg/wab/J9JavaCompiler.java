package com.ibm.osg.wab;

import java.io.IOException;
import java.io.OutputStream;

public class J9JavaCompiler implements ExternalJavaCompiler
{
	final static int BUFFER_SIZE = 512;  // command line buffer size 
	String compilerPath = "j9c";	// command name
	String jcl;			// jcl property
	String encoding;	// encoding property
	String classpath;	// compiler classpath to use
	String outdir;		// directory to place generated classes
	OutputStream out;	// error message destination
	
	//compile properties
	boolean classDebugInfo = false;
	boolean verbose = false;
	boolean deprecation = false;
	
	/**
	 * Set the compiler command.
	 * @param compilerPath - the location and command name of the compiler
	 */
	public void setCompilerPath(String compilerPath)
	{
		this.compilerPath = compilerPath;
	}

	/**
	 * Set the source encoding
	 * @param encoding - the encoding value 
	 */
	public void setEncoding(String encoding)
	{
		this.encoding = encoding;
	}

	/**
	 * Set classpath for compile
	 * @param classpath - the classpath to use
	 */
	public void setClasspath(String classpath)
	{
		this.classpath = classpath;
	}

	/**
	 * Set jcl for compile
	 * @param jcl - jcl value to use
	 */
	public void setJcl(String jcl)
	{
		this.jcl = jcl;
	}

	/**
	 * Set the destination for compiled classes
	 * @param dirName name of output directory
	 */
	public void setOutputDir(String dirName)
	{
		this.outdir = dirName;
	}

	public void setMsgOutput(OutputStream out)
	{
		this.out = out;
	}

	public void setClassDebugInfo(boolean debug)
	{
		this.classDebugInfo = debug;
	}

	public void setVerbose(boolean verbose)
	{
		this.verbose = verbose;
	}

	public void setDeprecation(boolean deprecation)
	{
		this.deprecation = deprecation;
	}

	/**
	 * Check if compiler can be executed
	 * @return returns true if the compiler executes correctly 
	 */
	public boolean checkCompiler()
	{
		// Just check if compiler can be executed
		String[] cmdline = new String[1];
		cmdline[0] = compilerPath;
		
		boolean status = true;
		try
		{
			ExecCommand exec = new ExecCommand(cmdline, new NullOutputStream());
			exec.waitFor();
		}
		catch (Exception e)
		{
			status = false;
		}
		return status;
	}

	/**
	 * Compile java source into class files
	 * @param sourcePath  indicate the sources to compile (file name)
	 * @return true if compiled successfully
	 */
	public boolean compile(String sourcePath)
	{
		// The seven fixed slots are the command, -classpath and its value, -d and its value,
		// -nowarn, and the source path. The optional flags below add 1, 1, and 2.
		int numOptions = 7;
		int option = -1;
		
		if (classDebugInfo)
			numOptions ++;
		
		if (jcl != null)
			numOptions ++;

		if (encoding != null)
			numOptions += 2;
	
		String[] cmd = new String[numOptions];

		int index = 0;
		cmd[index++] = compilerPath;
		cmd[index++] = "-classpath";
		cmd[index++] = classpath;
		cmd[index++] = "-d";
		cmd[index++] = outdir;
		cmd[index++] = "-nowarn";
		
		if (jcl != null)
			cmd[index++] = "-jcl:" + jcl;

		if (classDebugInfo)
			cmd[index++] = "-g";
			
		if (encoding != null)
		{
			cmd[index++] = "-encoding";
			cmd[index++] = encoding;
		}
		// The source path must stay last; index now points at the final slot.
		cmd[index] = sourcePath;

		// exec the compiler	
		int rc = -1;
		try
		{
			ExecCommand exec = new ExecCommand(cmd, out);
			rc = exec.waitFor();
		}
		catch (IOException e)
		{
			// exception executing compiler
			Message.print("wab.error.compilerExecException", e.toString());
			return false;
		}
		
		catch (InterruptedException e)
		{
			// suppress interrupted
			return false;
		}
		
		// Only exit code 0 counts as success. Compiler messages go to the stream set by
		// setMsgOutput.
		return rc == 0;
	}

}
