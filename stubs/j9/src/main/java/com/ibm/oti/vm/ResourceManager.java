package com.ibm.oti.vm;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Stand-in for the J9 VM's com.ibm.oti.vm.ResourceManager: the checks the VM asks of the
 * resource manager set with VM.setResourceManager before it creates a memory space, a thread or a
 * socket, moves a thread or writes to a file or a socket. A check refuses by throwing.
 */
public interface ResourceManager {

	public void checkMemorySpaceAccess(MemorySpace ms);

	public void checkMemorySpaceAssigment(MemorySpace ms, Thread thread);

	public void checkMemorySpaceCreation(String name, int newSpaceSize, int oldSpaceSize);

	public void checkMemorySpaceRemoval(MemorySpace ms, MemorySpace heir);

	public void checkRead(InetAddress address, int port, byte[] data, int index, int length) throws IOException;

	public void checkReceive(DatagramPacket packet) throws IOException;

	/**
	 * Asked of the manager in place before another one replaces it.
	 */
	public void checkReplacementWith(ResourceManager rm);

	public void checkSend(DatagramPacket packet) throws IOException;

	public void checkSocketCreation(Socket socket, String host, int port) throws IOException;

	public void checkThreadCreation(Thread thread, ThreadGroup group);

	public void checkWrite(File file, long size) throws IOException;

	public void checkWrite(InetAddress address, int port, byte[] data, int index, int length) throws IOException;
}
