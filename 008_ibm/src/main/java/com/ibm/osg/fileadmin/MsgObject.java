package com.ibm.osg.fileadmin;

/**
 * 'Dummy' class that serves so we can use 'class' with the static formatter
 */

class MsgObject {
}
