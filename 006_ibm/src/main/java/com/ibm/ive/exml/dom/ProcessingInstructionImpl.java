package com.ibm.ive.exml.dom;

import org.w3c.dom.ProcessingInstruction;

/**
 * Implementation of the DOM org.w3c.dom.ProcessingInstruction interface
 * 
 */
public class ProcessingInstructionImpl extends CharacterDataImpl implements ProcessingInstruction {

  /** Target */
  protected String target;

	public ProcessingInstructionImpl(DocumentImpl ownerDocument, String target, String data) {
		super(ownerDocument, data);
		// The target is fixed at construction; data follows CharacterDataImpl rules.
		this.target = target;
	}
	
	/*
	* Implementation of additional methods unique to the processing instruction
	*/
	public String getTarget() {
		return target;
	}

	// Overrides to NodeImpl
	public short getNodeType() {
		return PROCESSING_INSTRUCTION_NODE;
	}
	
	public String getNodeName() {
		// Overridden because the inherited qualified name is null for this node.
		return target;
	}
}
