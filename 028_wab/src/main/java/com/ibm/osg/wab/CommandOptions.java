/*
 * Parses the command-line arguments once, in the constructor, into fields that the getters expose.
 * readArgs walks args through the shared cursor argInx. A token without a leading '-' is taken as
 * the WAR path, value options consume the following token through nextArgValue, and flags just set
 * booleans. checkOptions then derives outputFile and contextpath when they were not given. Unknown
 * options, extra positional arguments, a missing or unsupported compiler and a missing WAR path
 * each print a message and clear validOptions, while parsing carries on past them.
 */
package com.ibm.osg.wab;

import java.io.File;

public class CommandOptions {
	private static final String OPT_CLASSPATH = "-classpath";
	private static final String OPT_JCL = "-jcl";
	private static final String OPT_OUTPUT = "-o";

	private static final String OPT_COMPILER = "-compiler";
	private static final String OPT_WORKDIR = "-work";
	private static final String OPT_JSPSOURCE = "-jspsource";
	private static final String OPT_WAR = "-war";
	private static final String OPT_CONTEXTPATH = "-contextpath";
	private static final String OPT_PORTLET = "-portlet";
	private static final String OPT_INCLUDE_SOURCE = "-includesource";
	private static final String OPT_PRESERVE_WORK = "-preservework";
	private static final String OPT_INTERNAL_JSPC = "-internaljspc";
	private static final String OPT_DEBUG = "-g";
	private static final String OPT_ERROR_QUIT = "-errorquit";
	private static final String OPT_CONVERTER_PROPERTIES = "-converter.properties";
	
	/**
	 * Set from the first argument without a leading '-'; if it stays null, checkOptions marks the
	 * options invalid.
	 */
	private String warFile;				
	private String classpath = "";	
	private String jcl;						
	private String outputFile;					
	private String compiler = "j9";					
	private String workDir = ".";								
	private String jspsource;						
	private String contextpath;		
	private String converterPropertiesFile;
	
	private boolean warFormat = false;
	private boolean portletWar = false;
	private boolean internalJspc = false;
	private boolean workPreserved = false;
	private boolean sourceIncluded = false;
	private boolean debug = false;
	private boolean errorquit = false;
	private boolean validOptions = true;
	
	private String[] args;		// program args
	/**
	 * Index into args of the next unread token; only nextArg advances it, so a value option
	 * consumes the token right after it.
	 */
	private int argInx;			// next program arg to process
	
	/**
	 * readArgs must run before checkOptions, because the defaults for outputFile and contextpath
	 * are built from the parsed WAR path and options.
	 */
	public CommandOptions(String[] args) {
		this.args = args;
		readArgs();
		checkOptions();
	}
	
	public boolean valid() {
		return validOptions;
	}
	
	public String getWarFile() {
		return warFile;
	}

	public String getClasspath() {
		return classpath; 
	}

	public String getJcl() {
		return jcl;
	}

	public String getOutputFile() {
		return outputFile;
	}

	public String getCompiler() {
		return compiler;
	}

	public String getWorkDir() {
		return workDir;
	}

	public String getJspsource() {
		return jspsource;
	}

	public String getConverterPropertiesFile() {
		return converterPropertiesFile;
	}
	
	public boolean isWar() {
		return warFormat;
	}
	
	public boolean isPortlet(){
		return portletWar;
	}

	public boolean isWorkPreserved() {
		return workPreserved;
	}

	public boolean isSourceIncluded() {
		return sourceIncluded;
	}
	
	public boolean isDebug() {
		return debug;
	}

	public boolean isJspInternalCompile() {
		return internalJspc;
	}

	public boolean quitOnError() {
		return errorquit;
	}

	public String getContextpath() {
		return contextpath;
	}

	private String nextArg() {
		if (argInx < args.length)
			return args[argInx++];
		else
			return null;
	}

	/**
	 * Returns null when the option is the last token, after printing a missing-value message; each
	 * caller decides whether that clears validOptions.
	 */
	private String nextArgValue(String option) {
		String val = nextArg();
		if (val == null) {
			Message.print("wab.error.missingOptionValue", option);
		}
		return val;
	}
	
	private void readArgs() {
		// read the command line args 
		String arg;
		while ((arg = nextArg()) != null) {
			if (!arg.startsWith("-")) {
				if (warFile == null)
					warFile = arg;
				else {
					// The message names the new argument if the first positional one ends in
					// ".war", and otherwise names the first one; warFile keeps its first value
					// either way.
					Message.print("wab.error.unknownOption", warFile.endsWith(".war") ? arg : warFile);
					validOptions = false;
				}
			} else if (arg.equals(CommandOptions.OPT_CLASSPATH)) {
				// A missing value stores null here, replacing the "" default, and only prints a
				// message; validOptions is not cleared.
				classpath = nextArgValue(CommandOptions.OPT_CLASSPATH);
			} else if (arg.equals(CommandOptions.OPT_JCL)) {
				jcl = nextArgValue(CommandOptions.OPT_JCL);
			} else if (arg.equals(CommandOptions.OPT_OUTPUT)) {
				outputFile = nextArgValue(CommandOptions.OPT_OUTPUT);
			} else if (arg.equals(CommandOptions.OPT_COMPILER)) {
				compiler = nextArgValue(CommandOptions.OPT_COMPILER);
				// nextArgValue has already reported a missing name, so only the flag is cleared
				// here; isSupportedCompiler accepts "j9" or "javac" in any case.
				if (compiler == null) {
					validOptions = false;
				} else if (!JavaCompilerFactory.isSupportedCompiler(compiler)) {
					Message.print("wab.error.invalidCompiler", compiler);
					validOptions = false;
				}
			} else if (arg.equals(CommandOptions.OPT_WORKDIR)) {
				workDir = nextArgValue(CommandOptions.OPT_WORKDIR);
			} else if (arg.equals(CommandOptions.OPT_JSPSOURCE)) {
				jspsource = nextArgValue(CommandOptions.OPT_JSPSOURCE);
			} else if (arg.equals(CommandOptions.OPT_CONTEXTPATH)) {
				contextpath = nextArgValue(CommandOptions.OPT_CONTEXTPATH);
			} else if (arg.equals(CommandOptions.OPT_WAR)) {
				warFormat = true;
			} else if (arg.equals(CommandOptions.OPT_PORTLET)) {
				portletWar = true;
			} else if (arg.equals(CommandOptions.OPT_PRESERVE_WORK)) {
				workPreserved = true;
			} else if (arg.equals(CommandOptions.OPT_INCLUDE_SOURCE)) {
				sourceIncluded = true;
			} else if (arg.equals(CommandOptions.OPT_INTERNAL_JSPC)) {
				internalJspc = true;
			} else if (arg.equals(CommandOptions.OPT_DEBUG)) {
				debug = true;
			} else if (arg.equals(CommandOptions.OPT_ERROR_QUIT)) {
				errorquit = true;
			} else if (arg.equals(CommandOptions.OPT_CONVERTER_PROPERTIES)) {
				converterPropertiesFile = nextArgValue(CommandOptions.OPT_CONVERTER_PROPERTIES);
			} else {
				Message.print("wab.error.unknownOption", arg);
				validOptions = false;
			} 
		}

	}
			
	
	private void checkOptions() {
		if (warFile == null) {
			Message.print("wab.error.missingWarFileOption");
			validOptions = false;
			// Returning early leaves outputFile and contextpath as the user gave them, possibly
			// null.
			return;
		}
	
		// default the outputFile if it wasn't set with the "-o" switch
		if (outputFile == null) {
			// Example: "app.war" becomes "app.wab", while "app.zip" takes the else branch and
			// becomes "app.zip.wab".
			if (warFile.endsWith(".war")){
				outputFile =new StringBuffer()
				.append(warFile.substring(0, warFile.length()-4))
				.append(".wab")
				.toString();
			}
			else{
				outputFile=new StringBuffer()
				.append(warFile)
				.append(".wab")
				.toString();
			}
		}
		
		// setup a default context path if it wasn't set by the user on the command line
		if (contextpath == null){
			// Example: an outputFile of "out/app.wab" gives the name "app" and the contextpath
			// "/app".
			String name = new File(outputFile).getName();
			if (name.endsWith(".war") || name.endsWith(".wab")){
				name = name.substring(0, name.length() - 4);  // remove the file extension if any
			}
			contextpath =new StringBuffer()
			.append("/")
			.append(name)
			.toString();
		}
		else if (!contextpath.startsWith("/")){  // add missing '/' prefix to contextpath
			contextpath = new StringBuffer()
			.append("/")
			.append(contextpath)
			.toString();
		}
	}
}
