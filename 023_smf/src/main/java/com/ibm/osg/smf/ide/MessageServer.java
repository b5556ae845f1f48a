/*
 * Serves the IDE message protocol over HTTP: each message the HttpServer base receives goes to
 * handleMessage, which finds the Request element, dispatches it and answers through sendReply.
 * Registered actions sit in the actions table with a notify flag. A notifying action is bracketed
 * by StartTransaction and EndTransaction requests, which fireAction posts to every host:port in
 * the listeners list. AddListener and RemoveListener are handled before the table is consulted, so
 * actions registered under those names are never reached.
 */
package com.ibm.osg.smf.ide;

import com.ibm.pvc.picoxml.XmlParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Answers requests, &lt;Message&gt;&lt;Request Action="name"&gt;parameters&lt;/Request&gt;&lt;/Message&gt;,
 * with the reply of the Action registered under the name:
 * &lt;Message&gt;&lt;Reply Status="n" Reason="text"&gt;data&lt;/Reply&gt;&lt;/Message&gt;.
 * The AddListener and RemoveListener requests (&lt;Host/&gt;&lt;Port/&gt;) keep the list of
 * listeners to which fireAction posts its requests.
 */
public class MessageServer extends HttpServer implements MessageConstants {
	private Hashtable actions = new Hashtable();	// name -> Object[] {Action, Boolean notify}
	private Vector listeners = new Vector();	// "host:port"
	/**
	 * Shared by all notifying actions and advanced only for them; the first transaction gets id 1.
	 */
	private int transactions = 0;

	public MessageServer(int port) {
		super(port);
	}

	/**
	 * Registers the action for requests of the given name. With notify, the listeners get a
	 * StartTransaction before the action runs and an EndTransaction once it has replied.
	 */
	public void registerAction(String name,Action action,boolean notify) {
		// Registering a name a second time replaces the earlier entry.
		actions.put(name,new Object[] {action,new Boolean(notify)});
	}

	public void stop() {
		stop(false);
	}

	protected void handleMessage(Node message) throws IOException {
		Node request = message.firstOccurrenceOf(ELEMENT_REQUEST);
		// A message with no Request element and a Request with no Action attribute both get the
		// invalid-request reply.
		String name = (request==null) ? null : request.getAttributeValue("Action");
		if(name==null) {
			sendReply(new ActionReply(ERROR_INVALID_REQUEST,ERROR_INVALID_REQUEST_TEXT,null));
			return;
		}
		if(name.equals("AddListener") || name.equals("RemoveListener")) {
			sendReply(changeListeners(name,request));
			return;
		}
		Object[] entry = (Object[])actions.get(name);
		if(entry==null) {
			sendReply(new ActionReply(ERROR_UNHANDLED_REQUEST,ERROR_UNHANDLED_REQUEST_TEXT,null));
			return;
		}
		boolean notify = ((Boolean)entry[1]).booleanValue();
		int id = 0;
		if(notify) {
			// For example, Echo with notify, then Store without, then Echo gives the two Echo
			// transactions ids 1 and 2.
			id = ++transactions;
			notifyListeners(ACTION_START_TRANSACTION,"<StartTransaction><Id>"+id+"</Id><Name>"+name
				+"</Name><Description>"+NO_CONTENTS+"</Description></StartTransaction>");
		}
		ActionReply reply;
		try {
			// The action receives the Request node itself and looks up its parameters with
			// firstOccurrenceOf.
			reply = ((Action)entry[0]).execute(request);
		} catch(RuntimeException e) {
			reply = new ActionReply(e);
		}
		// The reply goes out before EndTransaction, so the requester has its answer before
		// listeners hear the end. Failures to reach listeners are printed by notifyListeners and
		// never reach the requester.
		sendReply(reply);
		if(notify) notifyListeners(ACTION_END_TRANSACTION,"<EndTransaction><Id>"+id+"</Id></EndTransaction>");
	}

	private void notifyListeners(String name,String data) {
		try {
			fireAction(name,data);
		} catch(IOException e) {
			e.printStackTrace();
		}
	}

	private ActionReply changeListeners(String name,Node request) {
		Node host = request.firstOccurrenceOf("Host");
		Node port = request.firstOccurrenceOf("Port");
		if(host==null || port==null) return new ActionReply(ERROR_INVALID_REQUEST,ERROR_INVALID_REQUEST_TEXT,null);
		// Host and port are trimmed so that whitespace around them still matches. A repeated
		// AddListener is ignored, and removing an unknown listener changes nothing and still
		// answers OK.
		String listener = host.getText().trim()+":"+port.getText().trim();
		if(name.equals("RemoveListener")) listeners.removeElement(listener);
		else if(!listeners.contains(listener)) listeners.addElement(listener);
		return ActionReply.OK;
	}

	private void sendReply(ActionReply reply) throws IOException {
		StringBuffer sb = new StringBuffer();
		sb.append("<Message Version=\"1.0\"><Reply Status=\"").append(reply.getStatus()).append('"');
		// Only the reason is escaped; the data is inserted as it is, so actions must return
		// well-formed XML.
		if(reply.getReason()!=null) sb.append(" Reason=\"").append(XmlParser.stringToPcdata(reply.getReason())).append('"');
		sb.append('>');
		if(reply.getData()!=null) sb.append(reply.getData());
		sb.append("</Reply></Message>");
		sendMessage(sb.toString());
	}

	/**
	 * Posts the request &lt;Request Action="name"&gt;data&lt;/Request&gt; to every listener.
	 */
	public void fireAction(String name,String data) throws IOException {
		// Name and data go into the message unescaped and are encoded in the platform default
		// charset.
		byte[] message = ("<Message Version=\"1.0\"><Request Action=\""+name+"\">"+data+"</Request></Message>").getBytes();
		// The loop works on a copy of the listener list taken here.
		Object[] list = listeners.toArray();
		IOException failure = null;
		for(int i=0;i<list.length;i++) {
			try {
				HttpURLConnection connection = (HttpURLConnection)new URL("http://"+list[i]+"/").openConnection();
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-type","text/plain");
				connection.setDoOutput(true);
				OutputStream os = connection.getOutputStream();
				try {
					os.write(message);
				} finally {
					os.close();
				}
				InputStream is = connection.getInputStream();
				try {
					byte[] buf = new byte[512];
					while(is.read(buf)!=-1);
				} finally {
					is.close();
				}
			} catch(IOException e) {
				// Only the first failure is kept; the remaining listeners are still tried before
				// it is thrown.
				if(failure==null) failure = e;
			}
		}
		if(failure!=null) throw failure;
	}
}
