/*
 * Discards every byte written, so output can be drained unseen.
 */
package com.ibm.osg.wab;

import java.io.IOException;
import java.io.OutputStream;

public class NullOutputStream extends OutputStream
{
	public NullOutputStream()
	{
	}

	public void write(int b) throws IOException
	{
	}
}
