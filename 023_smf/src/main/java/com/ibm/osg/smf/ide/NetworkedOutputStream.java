package com.ibm.osg.smf.ide;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A NetworkedOutputStream object can be used to write characters to
 * an output message server stream. Everything written is hex encoded
 * and sent through the message server as a console event.
 */
public class NetworkedOutputStream extends OutputStream {
	
	private MessageServer server;			// The server used to transmit the data
	private String typeString;	// The 'type' string that has been built up
	

	/**
	 * This constructs a NetworkedOutputStream object and takes as a parameter
	 * a MessageServer object which is used to notify of data that arrives. The type
	 * of the stream is also supplied.
	 */
	public NetworkedOutputStream(MessageServer server,String type) {
		super();
		// A null server is rejected here rather than failing later on the first write.
		if(server==null) throw new NullPointerException();
		this.server = server; // Store stuff away
		// The type element is built once and then prefixed to every console event.
		typeString = (new StringBuffer()).append("<Type>").append(type).append("</Type>").toString();
	}
	

	/**
	 * Writes single character bytes to the underlying message server. This is an
	 * inefficient method of writing to the channel, so larger writes are preferred
	 * to individual ones if possible.
	 */
	public void write(int c) throws IOException {
		StringBuffer text = new StringBuffer();
		
		// Write out the type string so that the recipient knows how to process the message
		text.append(typeString);
		
		// Create the element that holds the text portion of the message.
		text.append("<Text>");
		// Only the low 8 bits of c are sent, as two hex digits. For example, 0x141 sends "41" and
		// -1 sends "FF".
		text.append(lookup[(c&0xff)/16]);
		text.append(lookup[(c&0xff)%16]);
		text.append("</Text>");
		
		// Each single-byte write fires its own event.
		server.fireAction("ConsoleEvent",text.toString());
	}
	
	/**
	 * This is the most efficient write method, and passes on the provided buffer to
	 * the underlying message server, thus only ONE action will be fired.
	 */
	public void write(byte buf[],int offset,int length) throws IOException {
		// A null buffer is ignored silently. An offset or length outside the array throws from
		// hexify.
		if(buf==null) return; // Ignore if we have a null object!
		
		// Otherwise we need to fire a console event with
		// this message
		String s = hexify(buf,offset,length);
		server.fireAction("ConsoleEvent",s);
	}

	/**
	 * Constructs the hexify representation of a byte array.
	 */
	private String hexify(byte buf[],int offset,int length) {
		StringBuffer data = new StringBuffer();
		
		// Write out the type string so that the recipient knows how to process the message
		data.append(typeString);
		
		// Create the element that holds the text portion of the message.
		
		data.append("<Text>");
		
		// Go through each element in the buffer and generate the hexified string for
		// each.
		
		// Loop counter
		int z;
		
		// Each byte becomes two uppercase hex digits, so byte -2 (0xFE) gives "FE". A length of 0
		// yields an empty Text element.
		for(z=0;z<length;z++) {
			data.append(lookup[(buf[z+offset]&0xff)/16]);
			data.append(lookup[(buf[z+offset]&0xff)%16]);
		}
		data.append("</Text>");
		
		
		return data.toString();
	}
		
	/**
	 * Indexed by a nibble from 0 to 15.
	 */
	private static final char lookup[] = new char[] {
		'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'
	};
}
