/*
 * XML action that, when an element starts, has the held Context create a Wrapper and pushes it
 * onto the SAX object stack, then pops it at cleanup, so the actions for nested elements work on
 * that wrapper.
 */
package com.ibm.osg.webcontainer.startup;

import java.util.Stack;

import org.apache.catalina.Context;
import org.apache.catalina.Wrapper;
import org.apache.catalina.util.xml.SaxContext;
import org.apache.catalina.util.xml.XmlAction;

final class WrapperCreate extends XmlAction {
    private Context context = null;

    public WrapperCreate(Context context) {
	this.context = context;
    }

    public void start(SaxContext context) {
	Stack object_stack = context.getObjectStack();
	Wrapper wrapper = this.context.createWrapper();
	object_stack.push(wrapper);
	if (context.getDebug() > 0) {
	    context.log("new " + wrapper.getClass().getName());
	}
    }

    public void cleanup(SaxContext context) {
	Wrapper wrapper = (Wrapper) context.getObjectStack().pop();
	if (context.getDebug() > 0) {
	    context.log("pop " + wrapper.getClass().getName());
	}
    }
}
