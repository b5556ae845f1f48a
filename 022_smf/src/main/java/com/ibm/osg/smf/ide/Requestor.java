package com.ibm.osg.smf.ide;

import com.ibm.pvc.picoxml.XmlException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Vector;

/**
 * This class provides the API for requesting actions on the MessageServer. It
 * has methods for listening to transaction events and for
 * sending requests and getting replies.
 * @see TransactionListener
 */


public class Requestor {
  String host;
  int port;
  URL url;
  MessageServer server;
  boolean busy = false;
  Vector listeners;
  int current;
  boolean isListening = false;

  public MessageServer getMessageServer() {
    return server;
  }

  class EndTransactionAction implements Action {
    public ActionReply execute(Node node) {
      Node action = node.firstOccurrenceOf("EndTransaction");
      if (action == null) return new ActionReply(101,"Invalid Request","");
      Node n = action.firstOccurrenceOf("Id");
      if (n == null) return new ActionReply(101,"Invalid Request","");
      String s = n.getText();
      Integer value;
      try {
        value = new Integer(s);
      } catch (NumberFormatException e) {
        return new ActionReply(101,"Invalid Request","");
      }
      busy = false;
      if (listeners == null) return ActionReply.OK;
      final TransactionListener[] list = new TransactionListener[listeners.size()];
      listeners.toArray(list);
      (new Thread( new Runnable() {
        public void run() {
 	  for (int i=0;i<list.length;i++) {
            list[i].transactionEnded(value);
          }
        }
      })).start();
      return ActionReply.OK;
    }
  }

  class StartTransactionAction implements Action {
    public ActionReply execute(Node node) {
      Node action = node.firstOccurrenceOf("StartTransaction");
      if (action == null) return new ActionReply(101,"Invalid Request","");
      Node n = action.firstOccurrenceOf("Id");
      if (n == null) return new ActionReply(101,"Invalid Request","");
      String s = n.getText();
      Integer value = null;
      try {
        value = new Integer(s);
      } catch (NumberFormatException e) {
          return new ActionReply(101,"Invalid Request","");
      }
      busy = true;
      current = value.intValue();
      n = action.firstOccurrenceOf("Name");
      String name = (n == null) ? "" : n.getText();
      n = action.firstOccurrenceOf("Description");
      String description = (n == null) ? "" : n.getText();
      if (listeners == null) return ActionReply.OK;
      TransactionListener[] list = new TransactionListener[listeners.size()];
      listeners.toArray(list);
      for (int i=0;i<list.length;i++) {
	  list[i].transactionStarted(value, name, description);
      }
      return ActionReply.OK;
    }
  }

  /**
   * Creates a new instance of a Requestor.
   * @param host The host to connect to for sending requests
   * @param port The port on the host to send requests to.
   */
  public Requestor(String host, int port)
  {
    this.host = host;
    this.port = port;
     try {
      url = new URL("http://" + host + ":" + port + "/");
    } catch (MalformedURLException e) {
      e.printStackTrace();
    }
  }

  /**
   * Create a new instance of a requestor.
   * @param url The URL to connect to for sending requests
   */
  public Requestor(URL url) {
    this.url = url;
    host = url.getHost();
    port = url.getPort();
  }
  /**
   * Starts listening for asynchronous messages from the server. This must be
   * called befor adding any Listeners
   * @exception MessageException An error occurred setting up to receive asynchronous messages
   */
  public void startListening() throws MessageException {
    if (server == null) {
      server = new MessageServer(getFreePort());
      (new Thread(server)).start();
      server.registerAction("EndTransaction",new EndTransactionAction(), false);
      server.registerAction("StartTransaction",new StartTransactionAction(), false);
    }
    if (!isListening) {
      String host;
      try {
        if (getHost().equals("localhost")) host = "localhost";
        else host = InetAddress.getLocalHost().getHostAddress();
        try {
          sendRequest("AddListener", "<Host>" + host + "</Host>" +
            "<Port>" + server.getPort() + "</Port>");
        } catch (RemoteException e) {
        }
        isListening = true;
      } catch (UnknownHostException e) {
        throw new RuntimeException("Could not get address for localhost");
      }
    }
  }

  /**
   * Stops listening for asynchronous messages from the server. This should be
   * called when you are done receiving asynchronous messages
   * @exception MessageException Error removing ListenerS from the server or freeings MessageServer resources
   */
  public void stopListening() throws MessageException {
    if (isListening) {
      try {
        String host;
        if (getHost().equals("localhost")) host = "localhost";
        else host = InetAddress.getLocalHost().getHostAddress();
        try {
          sendRequest("RemoveListener", "<Host>" + host + "</Host>" +
            "<Port>" + server.getPort() + "</Port>");
        } catch (RemoteException e) {
        }
        server.stop();
        server = null;
        isListening = false;
      } catch (UnknownHostException e) {
        throw new RuntimeException("Could not get address for localhost");
      }
    }
  }

  /**
   * Indicate if the requestor is currently listening for asynchronous messages
   */
  public boolean isListening() {
    return isListening;
  }

  /**
   * Add a listener for transaction events
   * @param listener The TransactionListener to add
   */
  public void addTransactionListener(TransactionListener listener) {
    if (listeners == null) listeners = new Vector();
    listeners.addElement(listener);
    // If a transaction is currently in progress, notify new listener
    if (busy) listener.transactionStarted(current, "", "");
  }

  /**
   * Removes a Transaction Listener
   * @param listener The TransactionListener to remove
   */
  public void removeTransactionListener(TransactionListener listener) {
    if (listeners == null) return;
    listeners.removeElement(listener);
  }

  private int getFreePort() {
    int port;
    try {
      ServerSocket socket = new ServerSocket(0);
      port = socket.getLocalPort();
      socket.close();
      return port;
    } catch (IOException e) {
	throw new RuntimeException(e.getMessage());
    }
  }

  public String getHost() { return host; }

  public int getPort() { return port; }

  /**
   * Make a Request. The reply from the server will be returned as a Node. The reply will be
   * of the form <Reply Status=xxx/>
   * @param action The action to be requested.
   * @param data The action data for the action taken in the form   of &lt;Param1&gt;data&lt;/Param1&gt;...&lt;ParamN&gt;data&lt;/ParamN&gt;
   * @return reply with the action reply
   * @exception MessageException Invalid message
   * @exception RemoteException Remote exception occurred at the Agent
   */
  public Node sendRequest(String action, String data) throws MessageException, RemoteException {
    InputStream is = getRequestStream(action,data);
    Node node = null;
    try {
      try {
        node = Node.parseInputStream(is);
      } finally {
        is.close();
      }
    } catch (XmlException e) {
      throw new MessageException("Error parsing message: " +e.getMessage());
    } catch (IOException e) {
      throw new MessageException("Error getting message: " +e.getMessage());
    }
    Node reply = node.firstOccurrenceOf("Reply");
    if (reply == null) throw new MessageException("Invalid Reply");
    String statusAttr = reply.getAttributeValue("Status");
    if (statusAttr == null) throw new MessageException("Invalid Reply");
    int status = 0;
    try {
      status = Integer.parseInt(statusAttr);
    } catch (NumberFormatException e) {
      throw new MessageException("Invalid Reply");
    }
    if (status > 100) {
      if (status == 103) {
	node = reply.firstOccurrenceOf("MessageDetails");
	String message = node.getText();
	node = reply.firstOccurrenceOf("Trace");
	String trace = node.getText();
        throw new RemoteException(message,trace);
      }
      String s = reply.getAttributeValue("Reason");
      if (s == null) throw new MessageException("Invalid Reply");
      throw new MessageException(s);
    }
    return node;
  }

  /**
   * Make a Request. The raw reply from the server will be returned as a stream.
   * @param action The action to be requested.
   * @param data The action data for the action taken in the form   of <Param1>data</Param1>...<ParamN>data</ParamN>
   * @return an inputstream containing the raw xml of the server's reply
   * @exception MessageException Invalid message
   */
  public synchronized InputStream getRequestStream(String action, String data) throws MessageException {
    final byte[] messagebytes = 
      (new StringBuffer())
        .append("<Message Version=\"1.0\">")
        .append("<Request Action=\"")
        .append(action)
        .append("\">")
        .append(data)
        .append("</Request>")
        .append("</Message>\r\n").toString().getBytes();
     
   try {
      return (InputStream) AccessController.doPrivileged(
        new PrivilegedExceptionAction() {
          public Object run() throws IOException {
            HttpURLConnection connection = 
              (HttpURLConnection)url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-type", "text/plain");
            connection.setDoOutput(true);
            connection.setDoInput(true);

            OutputStream os = connection.getOutputStream();
            os.write(messagebytes);
            os.flush();
            return connection.getInputStream();
          }
        });
    } catch (PrivilegedActionException e) {
      throw new MessageException("Could not send request: " +e.getMessage());
    }

  }
}
