/*
 * Drives a Requestor against a MessageServer that runs on its own thread as the agent, checking
 * replies, error reasons, transaction notifications and console forwarding over local HTTP.
 * waitBound is called after each server start so that no request goes out before a socket is
 * bound. The second test checks that listening can be stopped and started again.
 */
package com.ibm.osg.smf.ide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.pvc.picoxml.XmlParser;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class RequestorTest {

    /**
     * Polls every 10 ms for at most 500 rounds, about five seconds, and returns without error if
     * the socket is still unbound.
     */
    static void waitBound(HttpServer server) throws InterruptedException {
        for (int i = 0; i < 500 && server.serverSocket == null; i++)
            Thread.sleep(10);
    }

    static int freePort() throws Exception {
        // Port 0 lets the system choose an unused port; the socket is closed on return so the
        // caller can bind that port.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * An Action reached through a Requestor: its reply data, status and reason come back,
     * an exception comes back as a RemoteException, listeners hear of the transaction and
     * console output reaches the IDE as ConsoleEvents.
     */
    @Test
    public void requestsRepliesTransactionsAndConsoleEvents() throws Exception {
        MessageServer agent = new MessageServer(freePort());
        // Registered with notify true, so each Echo gives listeners a StartTransaction before it
        // runs and an EndTransaction after it replies.
        agent.registerAction("Echo", new Action() {
            public ActionReply execute(Node parameters) {
                // getText decodes the parameter and stringToPcdata encodes it again, so "a&lt;b"
                // travels back intact and reads as "a<b" at the requestor.
                return new ActionReply("<Echo>" + XmlParser.stringToPcdata(parameters.firstOccurrenceOf("X").getText()) + "</Echo>");
            }
        }, true);
        agent.registerAction("Fail", new Action() {
            public ActionReply execute(Node parameters) {
                // The message contains '<' to show that the exception text survives escaping in
                // the reply.
                return new ActionReply(new IllegalStateException("x<y"));
            }
        }, false);
        agent.registerAction("Store", new Action() {
            public ActionReply execute(Node parameters) {
                // A status and reason without data; the requestor reports the reason as a
                // MessageException.
                return new ActionReply(IAgentConstants.STATUS_SNAPSHOT_ALREADY_EXISTS, IAgentConstants.REASON_SNAPSHOT_ALREADY_EXISTS, null);
            }
        }, false);
        new Thread(agent).start();
        waitBound(agent);
        Requestor requestor = new Requestor("localhost", agent.getPort());
        try {
            Node root = requestor.sendRequest("Echo", "<X>a&lt;b</X>");
            assertEquals("0", root.firstOccurrenceOf("Reply").getAttributeValue("Status"));
            assertEquals("a<b", root.firstOccurrenceOf("Echo").getText());
            // the answered connection is closed
            for (int i = 0; i < 500 && !agent.socket.isClosed(); i++)
                Thread.sleep(10);
            assertTrue(agent.socket.isClosed());

            try {
                requestor.sendRequest("Fail", "");
                // Reached only if no exception was thrown.
                fail();
            } catch (RemoteException e) {
                assertEquals("x<y", e.getMessage());
                ByteArrayOutputStream trace = new ByteArrayOutputStream();
                e.printStackTrace(new PrintStream(trace, true));
                // The printed stack trace starts with the remote exception's class and message,
                // not the RemoteException's own.
                assertTrue(trace.toString(), trace.toString().startsWith("java.lang.IllegalStateException: x<y"));
            }
            assertReason(requestor, "Store", "", "Snapshot Already Exists");
            // "Nope" is not registered, so the MessageServer answers ERROR_UNHANDLED_REQUEST.
            assertReason(requestor, "Nope", "", "Unhandled Request");
            // Without a Host element, changeListeners refuses the AddListener as an invalid
            // request.
            assertReason(requestor, "AddListener", "<Port>1</Port>", "Invalid Request");

            // The Vector and the latch are shared with the listener callbacks; the latch lets the
            // test wait for transactionEnded.
            final Vector events = new Vector();
            final CountDownLatch ended = new CountDownLatch(1);
            requestor.startListening();
            waitBound(requestor.getMessageServer());
            requestor.addTransactionListener(new TransactionListener() {
                public void transactionStarted(int id, String name, String description) {
                    events.add("started " + id + " " + name);
                }

                public void transactionEnded(int id) {
                    events.add("ended " + id);
                    ended.countDown();
                }
            });
            requestor.sendRequest("Echo", "<X>1</X>");
            assertTrue(ended.await(10, TimeUnit.SECONDS));
            // The id is 2 because the Echo above already took transaction 1; Fail and Store were
            // registered without notify and do not advance the counter.
            assertEquals("[started 2 Echo, ended 2]", events.toString());

            final StringBuffer console = new StringBuffer();
            // ConsoleEvent requests that reach the requestor's own message server are recorded as
            // "Type:Text".
            requestor.getMessageServer().registerAction("ConsoleEvent", new Action() {
                public ActionReply execute(Node parameters) {
                    console.append(parameters.firstOccurrenceOf("Type").getText() + ":" + parameters.firstOccurrenceOf("Text").getText());
                    return ActionReply.OK;
                }
            }, false);
            // Output written through the agent's NetworkedOutputStream of type "out" should arrive
            // here as a ConsoleEvent once flushed.
            PrintStream out = new PrintStream(new NetworkedOutputStream(agent, "out"));
            out.print("Hi\n");
            out.flush();
            assertEquals("out:48690A", console.toString());
        } finally {
            // Both servers are stopped in finally so that their threads and ports do not outlive a
            // failed assertion.
            requestor.stopListening();
            agent.stop();
        }
    }

    /**
     * Listening stopped and started again hears the later transactions, also behind a listener
     * that went away without RemoveListener.
     */
    @Test
    public void listensAgainAfterStopListening() throws Exception {
        MessageServer agent = new MessageServer(freePort());
        agent.registerAction("Echo", new Action() {
            public ActionReply execute(Node parameters) {
                return ActionReply.OK;
            }
        }, true);
        new Thread(agent).start();
        waitBound(agent);
        Requestor requestor = new Requestor("localhost", agent.getPort());
        final Vector ended = new Vector();
        requestor.addTransactionListener(new TransactionListener() {
            public void transactionStarted(int id, String name, String description) {
            }

            public void transactionEnded(int id) {
                ended.add(Integer.valueOf(id));
            }
        });
        try {
            // Adds a listener on a port nobody serves. fireAction keeps posting to the remaining
            // listeners after that one fails and only throws afterwards, and notifyListeners
            // prints the failure, so the requestor's own listener is still told.
            requestor.sendRequest("AddListener", "<Host>localhost</Host><Port>" + freePort() + "</Port>");
            requestor.startListening();
            waitBound(requestor.getMessageServer());
            requestor.sendRequest("Echo", "");
            requestor.stopListening();
            requestor.startListening();
            waitBound(requestor.getMessageServer());
            requestor.sendRequest("Echo", "");
            // Notifications are posted after the reply is sent, so the test polls for up to about
            // five seconds.
            for (int i = 0; i < 500 && ended.size() < 2; i++)
                Thread.sleep(10);
            // One id for each Echo; the counter lives in the agent, so it keeps counting across
            // the requestor's stop and restart.
            assertEquals("[1, 2]", ended.toString());
        } finally {
            requestor.stopListening();
            agent.stop();
        }
    }

    /**
     * Expects the request to fail with a MessageException carrying exactly the given reason.
     */
    static void assertReason(Requestor requestor, String action, String data, String reason) throws Exception {
        try {
            requestor.sendRequest(action, data);
            fail();
        } catch (MessageException e) {
            assertEquals(reason, e.getMessage());
        }
    }
}
