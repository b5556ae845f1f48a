/*
 * Gives Msg a class from this package to hand to its MessageFormat.
 */
package com.ibm.osg.smf.smfbd;

class MsgObject {
}
