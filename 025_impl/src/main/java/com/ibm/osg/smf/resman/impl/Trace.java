/*
 * Provides static tracing: initialize points a shared output stream at standard output or, when a
 * file system property is set, at that file opened for appending, and reads per-category boolean
 * flags from system properties. The trace methods write a millisecond timestamp and the message to
 * that stream and then flush it, and the Throwable variant also follows nested throwables through
 * public getters. appendStackTrace lists caller frames recovered by parsing a printed stack trace.
 * initialize must run before any trace call, because the stream is assigned only there.
 */
package com.ibm.osg.smf.resman.impl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

public class Trace implements ResmanConstants {

  protected static boolean traceFileOutput;
  protected static boolean traceMemorySpaceCreation;
  protected static boolean traceMemorySpaceRemoval;
  protected static boolean traceMemorySpaceSwitching;
  protected static boolean traceSocketCreation;
  protected static boolean traceSocketInput;
  protected static boolean traceSocketOutput;
  protected static boolean traceThreadCreation;
  protected static String traceFileName;
  protected static PrintStream traceOutputStream;

  private Trace(){
  }

  static void initialize(){

    // Standard output stays the target if the file cannot be opened, because the reassignment
    // below happens only after the FileOutputStream is created.
    traceOutputStream = new PrintStream(System.out);

    traceFileName = System.getProperty("com.ibm.osg.smf.resman.trace.file");

    if(traceFileName != null){
      // Resolving to an absolute path makes the error message name the full location.
      traceFileName = (new File(traceFileName)).getAbsolutePath();
      try{
        traceOutputStream = new PrintStream(new FileOutputStream(traceFileName, true));
        traceOutputStream.write(("\r\n\r\n\r\nSMF ResMan trace started at: " + (new Date()) + "\r\n\r\n").getBytes());
      } catch (Exception e){
        System.err.println("Cannot open: " + traceFileName);
        e.printStackTrace();
      }
    }

    // Boolean.getBoolean is true only when the property exists and equals "true" ignoring case, so
    // each category defaults to off.
    traceFileOutput = Boolean.getBoolean("com.ibm.osg.smf.resman.trace.file.output");
    traceMemorySpaceCreation = Boolean.getBoolean("com.ibm.osg.smf.resman.trace.memoryspace.creation");
    traceMemorySpaceRemoval = Boolean.getBoolean("com.ibm.osg.smf.resman.trace.memoryspace.removal");
    traceMemorySpaceSwitching = Boolean.getBoolean("com.ibm.osg.smf.resman.trace.memoryspace.switching");
    traceSocketCreation = Boolean.getBoolean("com.ibm.osg.smf.resman.trace.socket.creation");
    traceSocketInput = Boolean.getBoolean("com.ibm.osg.smf.resman.trace.socket.input");
    traceSocketOutput = Boolean.getBoolean("com.ibm.osg.smf.resman.trace.socket.output");
    traceThreadCreation = Boolean.getBoolean("com.ibm.osg.smf.resman.trace.thread.creation");

  }

  /**
   * Frame 0 is this method itself, so skipEntries 0 starts at its caller. For example, skipEntries
   * 1, numEntries 2 and five frames give a start of 2 and a limit of min(4,5)=4, which appends
   * frames 2 and 3. A numEntries below 1 means all remaining frames.
   */
  public static void appendStackTrace(StringBuffer stringBuffer, int skipEntries, int numEntries){
    String[] stackTrace = Trace.getStackTrace();

    // skip one more entry than requested
    skipEntries++;

    // When skipping passes the end, nothing is appended, not even " called by". When it equals the
    // length, only that label is appended.
    if(skipEntries > stackTrace.length){
      return;
    }

    if(numEntries < 1){
      numEntries = stackTrace.length;
    }

    int upperLimit = Math.min(skipEntries + numEntries, stackTrace.length);

    stringBuffer.append(" called by");

    for(int n=skipEntries; n<upperLimit; n++){
      stringBuffer.append("\r\n").append("\t").append(stackTrace[n]);
    }

  }

  /**
   * Each line printed after the first line containing "getStackTrace" becomes one element,
   * without any leading "at " keyword, so the frames of this method's own callers come first.
   * If no line matches, the result is empty.
   */
  private static String[] getStackTrace(){

    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    PrintStream ps = new PrintStream(baos);

    (new Throwable()).printStackTrace(ps);

    // Using both characters as delimiters drops empty tokens, so Windows and Unix line endings
    // give the same lines.
    StringTokenizer st = new StringTokenizer(baos.toString(), "\r\n");
    ps.close();

    Vector v = new Vector();
    int n = 0;
    while(st.hasMoreElements()){
      // n acts as a flag: the header and the frame naming this method are discarded, and every
      // later line is kept.
      if(n == 0){
        // skip header
        if(((String)st.nextElement()).indexOf("getStackTrace") != -1){
          n = 1;
        }
      } else {
        String line = ((String)st.nextElement()).trim();
        if(line.startsWith("at ")){
          line = line.substring(3).trim();
        }
        v.addElement(line);
      }
    }

    String[] s = new String[v.size()];
    for(int m=0; m<v.size(); m++){
      s[m] = (String)v.elementAt(m);
    }
    
    return s;

  }

  public static void trace(String msg){
      traceOutputStream.print((new Date()).getTime());
      traceOutputStream.print(": ");
      traceOutputStream.println(msg);
      // Together with println this leaves a blank line between entries.
      traceOutputStream.print("\r\n");
      traceOutputStream.flush();
  }

  public static void trace(StringBuffer msg){
    Trace.trace(msg.toString());
  }

  /**
   * Holds the Throwable class, which is looked up lazily on the first trace(Throwable) call and
   * then reused.
   */
  static Class throwableClass;

  public static void trace(Throwable t){
    
    traceOutputStream.print((new Date()).getTime());
    traceOutputStream.print(": ");

    t.printStackTrace(traceOutputStream);

    traceOutputStream.flush();

    if(Trace.throwableClass == null){
      Trace.throwableClass = Trace.classForName("java.lang.Throwable");
    }

    // getMethods returns public inherited methods too, so standard getters such as getCause are
    // examined.
    Method m[] = t.getClass().getMethods();

    for(int n=0; n<m.length; n++){
      if(Modifier.isPublic(m[n].getModifiers()) &&
         m[n].getName().startsWith("get") &&
         Trace.throwableClass.isAssignableFrom(m[n].getReturnType()) &&
         m[n].getParameterTypes().length == 0){
        try{
          Throwable th = (Throwable)m[n].invoke(t,(Object[])null);
          // Skipping a getter that returns the same object prevents direct self-recursion.
          if(th != null && th != t){
            traceOutputStream.println("Nested Exception:");
            // The nested throwable is printed with its own timestamp, and its getters are searched
            // in turn. Failures inside a getter are ignored.
            Trace.trace(th);
          }
        } catch (IllegalAccessException iae){
          // do nothing
        } catch (InvocationTargetException ite){
          // do nothing
        }
      }
    }
    
  }

  static Class classForName(String className){
    try{
      return Class.forName(className);
    } catch(ClassNotFoundException cnfe){
      // Rethrowing as an Error frees callers from handling a checked exception.
      throw new NoClassDefFoundError(cnfe.getMessage());
    }
  }

}
