package com.ibm.ive.osMemory;

/**
 * Stand-in for the J9 VM's OS memory block (com.ibm.ive.osMemory.OSMemory). Without the VM there
 * is no OS memory to point at, so the block keeps its bytes in a Java array.
 */
public class OSMemory {
	protected byte[] bytes;

	/**
	 * A block at a native address: none can be read without the VM, so it stays empty.
	 */
	public OSMemory(long pointer, long size) {
		this.bytes = new byte[0];
	}

	public OSMemory(byte[] bytes) {
		this.bytes = bytes;
	}

	public long getSize() {
		return bytes.length;
	}

	/**
	 * Copies length bytes starting at offset of this block into buffer at index.
	 */
	public void getByteArray(long offset, byte[] buffer, int index, int length) {
		System.arraycopy(bytes, (int) offset, buffer, index, length);
	}
}
