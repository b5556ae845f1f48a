/*
 * Empty package-private class whose Class object is passed to the message formatter.
 */
package com.ibm.osg.smf.resman.console;

class MsgObject {
}
