package com.ibm.pvc.resman;

/**
 * Refers to a memory space, whether or not the VM offers several of them.
 */
public interface MemorySpaceReference {
}
