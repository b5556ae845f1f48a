package com.ibm.osg.wab;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * ExecCommand utility class wraps the java.lang.Runtime.exec() method.  
 * This class directs the stdout and stderr of the exec'd process to an OutputStream
 */
public class ExecCommand
{
	private	Process proc;
	private	Thread stdoutSink;	// stdout sink thread
	private	Thread stderrSink;	// stderr sink thread
	
	/**
	 * Stdout and stderr are both drained into the same stream on their own threads, so the child
	 * never stalls on a full pipe.
	 */
	public ExecCommand(String[] cmd, OutputStream out) throws IOException
	{
		// exec the process
		proc = Runtime.getRuntime().exec(cmd);
		
		// start a thread to sink the stdout from the process 
		stdoutSink = new StreamPipe(this, proc.getInputStream(), out);
		
		// start a thread to sink the stderr from the process 
		stderrSink = new StreamPipe(this, proc.getErrorStream(), out);
		
		stdoutSink.start();
		stderrSink.start();
	}
		
	/**
	 * Joining the sink threads first ensures that all of the process output has been copied before
	 * the exit code is returned.
	 */
	public int waitFor() throws InterruptedException
	{
		// wait for stdout and stderr threads to finish
		stdoutSink.join();
		stderrSink.join();
		
		// get the exit code
		return proc.waitFor();
	}
	
	/**
	 * StreamPipe thread impl
	 */
	static class StreamPipe extends Thread
	{
		InputStream in;
		OutputStream out;
	
		private final ExecCommand owner;
	  
		StreamPipe(ExecCommand owner, InputStream in, OutputStream out)
		{
			this.owner = owner;
			this.in = in;
			this.out = out;
		}
	
		public void run()
		{
			try
			{
				// read inputstream and write to outputstream
				FileUtil.streamCopy(in, out);
			}
			catch (IOException e)
			{
				// A copy failure only ends this sink thread; waitFor still joins it and returns
				// the exit code.
				e.printStackTrace();
			}
		}
	}

}
