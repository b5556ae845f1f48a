package com.ibm.osg.smf.ide;

/**
 * This interface contains all of the constants that are required for communication
 * between a debugger and an instrumented device.<p>
 *
 * In order for the VCM to be able to communicate with the platform, it must be able to understand
 * the same protocol. This interface defines unchanging constants within the protocol, to allow
 * for limited user error (eg spelling mistakes) to be reduced. The VCM project can use this
 * file without inheriting any of the other project structures, and so this file contains all of
 * the information required for the VCM to be developed.<p>
 *
 * Note that this works because this file should not require any changing between projects -
 * it simply contains constants.
 */
public interface MessageConstants {
	
	/////////////////////////////////////////////////////////////////////
	// Some simple constant values to make the code easier to understand.
	/////////////////////////////////////////////////////////////////////
	public static final int NO_ERROR = 0;
	/**
	 * Values 0 to 2 stay well below the first error code 0x65 (101), so they can never be read as
	 * errors.
	 */
	public static final int TRANSACTION_START = 1;
	public static final int TRANSACTION_END = 2;
	
	//////////////////////////////////////////////////////////////////////////////
	// These constants define the errors that can occur between any two parties
	// during communication.
	//////////////////////////////////////////////////////////////////////////////
	
	/** A request has been attempted that is not understandable by the remote end. */
	public static final int ERROR_INVALID_REQUEST = 0x65;
	
	/** A request was received that was not expected by the remote end */
	public static final int ERROR_UNHANDLED_REQUEST = 0x66;
	
	/** Something happened on the remote end that caused a throwable to be generated */
	public static final int ERROR_EXCEPTION_OCCURRED = 0x67;
	
	/////////////////////////////////////////////////////////////////
	// These constants store the textual explanations of the errors
	// defined above.
	/////////////////////////////////////////////////////////////////
	
	public static final String NO_ERROR_TEXT = "";
	/**
	 * Each text pairs with the int code of the same name. ActionReply(Throwable), for example,
	 * sends 0x67 with "Exception Occurred". NO_ERROR_TEXT is empty, so a success reply has an
	 * empty reason.
	 */
	public static final String ERROR_INVALID_REQUEST_TEXT = "Invalid Request";
	public static final String ERROR_UNHANDLED_REQUEST_TEXT = "Unhandled Request";
	public static final String ERROR_EXCEPTION_OCCURRED_TEXT = "Exception Occurred";
	/**
	 * No int status is defined for these two, so they exist only as text.
	 */
	public static final String ERROR_INVALID_REPLY_MESSAGE = "Invalid Reply";
	public static final String ERROR_ACTION_FAILED = "Action Failed";
	
	/////////////////////////////////////////////////////////////
	// Various constants defining elements that can be present
	// in a message's contents.
	/////////////////////////////////////////////////////////////
	
	/** Defines the name of the Reply element */
	public static final String ELEMENT_REPLY = "Reply";
	
	/** Defines the name of the Message element */
	public static final String ELEMENT_MESSAGE = "Message";
	
	/** Defines the name of the request element */
	public static final String ELEMENT_REQUEST = "Request";
	
	/** Defines the name of the id element */
	public static final String ELEMENT_ID = "Id";
	
	/** Defines the name of the name element */
	public static final String ELEMENT_NAME = "Name";
	
	/** Defines the name of the description element */
	public static final String ELEMENT_DESCRIPTION = "Description";
	
	/** Defines the name of the Start Transaction element */
	public static final String ELEMENT_TRANSACTION_START = "StartTransaction";
	
	/** Defines the name of the End Transaction element */
	public static final String ELEMENT_TRANSACTION_END = "EndTransaction";
	
	/**
	 * Defines the name of the Status attribute element
	 */
	public static final String ATTRIBUTE_STATUS = "Status";
	
	/**
	 * Defines the name of the Reason attribute element
	 */
	public static final String ATTRIBUTE_REASON = "Reason";
	
	/////////////////////////////////////////////////////////////
	// Various constants defining actions that be taken
	/////////////////////////////////////////////////////////////
	public static final String ACTION_END_TRANSACTION = "EndTransaction";
	/**
	 * Both action names equal the element names ELEMENT_TRANSACTION_START and
	 * ELEMENT_TRANSACTION_END. A change to one pair needs the same change to the other.
	 */
	public static final String ACTION_START_TRANSACTION = "StartTransaction";
	/////////////////////////////////////////////////////////////
	
	public static final String NO_CONTENTS = "";
	
}
