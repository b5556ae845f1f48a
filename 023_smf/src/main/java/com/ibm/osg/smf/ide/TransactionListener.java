package com.ibm.osg.smf.ide;

/**
 * A listener of this interface is notified when transactions are started &
 * ended. This may be used to update animation charts or graphics to show the
 * user that some form of activity is occurring within the framework. This is
 * usually used to generate some form of 'flashing arrow' or something that
 * shows messages travelling to and from the client.
 */
public interface TransactionListener {
	
	/**
	 * When this method is called, a new transaction is started on the platform
	 * and this is a sign that a request has been received from the user interface
	 * and is being processed. This could be used as an 'arrow goes from the user
	 * to the framework' type of animation.
	 */
	public void transactionStarted(int id,String name,String description);
	
	/**
	 * Once the transaction has ended, the platform has sent its data back to the
	 * user interface. This could be used as an 'arrow goes from the framework
	 * to the user' type of animation.
	 */
	public void transactionEnded(int id);
}
