/*
 * Runs a single-threaded loop that accepts one TCP connection at a time on the given port. For
 * each connection it skips the HTTP headers up to Content-Length, reads exactly that many body
 * bytes, parses them into a Node, and passes the Node to the subclass's handleMessage. The socket
 * field holds the current connection while handleMessage runs, so sendMessage writes its reply
 * there; the socket is then closed. stop sets done and opens a loopback connection to wake the
 * blocked accept, so the loop can end.
 */
package com.ibm.osg.smf.ide;

import com.ibm.pvc.picoxml.XmlException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * This provides a general class for accepting XML connections over
 * HTTP on the given port.
 */
public abstract class HttpServer implements Runnable {
  protected int port;
  /**
   * Checked both before and after accept, so the wake-up connection from stop ends the loop
   * without being handled.
   */
  protected boolean done = false;
  protected ServerSocket serverSocket;
  /**
   * Only meaningful during handleMessage, which is when sendMessage uses it.
   */
  protected Socket socket;
    
  public HttpServer(int port) {
    this.port = port;
  }

  public int getPort() {
    return port;
  }

  public void run() {
    try {
      serverSocket = new ServerSocket(port);
      for (;;) {
	try {
	  if (done) break;
	  socket = serverSocket.accept();
	  if (done) break;
	  // Turns off Nagle's algorithm so small replies go out at once.
	  socket.setTcpNoDelay(true);
	  if (socket != null) {
	    try {
	      Node reply = getMessage(socket.getInputStream());
	      handleMessage(reply);
	    } catch (MessageException e) {
	      // Error occurred getting message
	      e.printStackTrace();
	    } catch (Exception e) {
              e.printStackTrace();
            } finally {
              try {
                socket.close();
              } catch (IOException e) {
              }
            }
          }
        } catch (BindException e) {
	}
      } 
      // Closes the last connection left in the field, such as the wake-up connection that broke
      // the loop.
      if (socket != null) {
	try {
	  socket.close();
	} catch (IOException e) {
	}
      }
      serverSocket.close();
    } catch (IOException e) {
      // Error occurred creating socket
      e.printStackTrace();
      try {
	if (serverSocket != null) serverSocket.close();
      } catch (IOException ex) {}
    }
  }

  /**
   * Read a Node from the socket
   * @exception MessageException Error reading or parsing the Node
   */
  protected Node getMessage(InputStream is) throws MessageException {
    if (is == null) throw new MessageException("Error getting message: Null Input Stream");
    try {
      return Node.parseInputString(getDataFromStream(is));
    } catch (XmlException e) {
      throw new MessageException("Error parsing message: " +e.getMessage());
    } catch (IOException e) {
      throw new MessageException("Error getting message: " +e.getMessage());
    }
  }

  /**
   * Takes input stream data (HTTP POST data) and returns string data of the content
   * of the stream.
   */
   protected String getDataFromStream(InputStream is) throws IOException {
     String line = readLine(is);
     // The match ignores case, but it needs exactly one space after the colon. Lines before the
     // Content-Length header are thrown away.
     while (!line.toUpperCase().startsWith("CONTENT-LENGTH: ")) {
       line = readLine(is);
     }
     // 16 is the length of "CONTENT-LENGTH: ", so "Content-Length: 42" gives 42.
     int length = Integer.parseInt(line.substring(16));
     if (length < 0) {
       throw new IOException("Invalid content length: " + length);
     }
     // Skips the rest of the headers up to the blank line. readLine trims the line, so a bare CRLF
     // becomes an empty string.
     while (!line.equals("")) {
       line = readLine(is);
     }
     ByteArrayOutputStream content = new ByteArrayOutputStream();
     byte[] chunk = new byte[2048];
     int numread = 0;
     while (numread < length) {
       // Never asks for more than the bytes still owed. For example, a length of 5000 is read as
       // 2048, 2048 and 904 bytes when each read fills its request.
       int nread = is.read(chunk, 0, Math.min(chunk.length, length-numread));
       if (nread == -1) {
         throw new IOException("End of stream reached before content was done");
       }
       content.write(chunk, 0, nread);
       numread+=nread;
    }
    // Decodes the body with the platform default charset.
    return new String(content.toByteArray());
  }

  protected abstract void handleMessage(Node response) throws IOException;

  protected void sendMessage(String message) throws IOException {
    StringBuffer sb = new StringBuffer();
    sb.append("HTTP/1.0 200 OK\r\n");
    sb.append("Content-type: text/xml\r\n");
    // The length counts only the message bytes, using the same default-charset encoding that is
    // written below.
    sb.append("Content-Length: " + message.getBytes().length + "\r\n");
    sb.append("\r\n");
    sb.append(message);
    sb.append("\r\n");
    socket.getOutputStream().write(sb.toString().getBytes());
    socket.getOutputStream().flush();
  }

  public void stop(boolean wait) {
    done = true;
    try {
      // getByName(null) gives the loopback address. This throwaway connection unblocks accept so
      // run can see done.
      Socket s = new Socket(InetAddress.getByName(null), serverSocket.getLocalPort());
      s.close();
    } catch (IOException e) {}
    // Only when wait is true is the listening socket closed here as well. Otherwise run closes it
    // after its loop ends.
    if (wait)
    try {
      serverSocket.close();
    } catch (IOException ex) {}

  }

  /**
    Reads a line from the InputStream.
    Gets input until NewLine or EOF is reached.
  */
  public String readLine(InputStream ins) throws IOException
  {
    int i;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    int nread = 0;
    while((i=ins.read())!=-1) {
      buf.write(i);
      nread++;
      if (i=='\n') break;
    }

    // Returns null only at end of stream when nothing was read. A last line without a newline is
    // still returned.
    if (i==-1 && nread == 0) return null;
    // Trimming removes the trailing CR and LF, along with any leading or trailing spaces.
    return new String(buf.toByteArray()).trim();
  }
}
