package com.ibm.osg.vmadmin;

import java.util.Arrays;
import java.util.Comparator;

import javax.servlet.http.HttpServletRequest;

/**
 * Threads, sorting and text helpers of the pages.
 */
public class TestTools {

	private TestTools() {
	}

	/**
	 * Returns the live thread of that name, or null.
	 */
	static Thread getThread(String name) {
		Thread[] threads = getAllThreads();
		for (int i = 0; i < threads.length; i++) {
			if (threads[i].getName().equals(name))
				return threads[i];
		}
		return null;
	}

	static ThreadGroup getRootThreadGroup() {
		ThreadGroup group = Thread.currentThread().getThreadGroup();
		while (group.getParent() != null)
			group = group.getParent();
		return group;
	}

	static Thread[] getAllThreads() {
		ThreadGroup root = getRootThreadGroup();
		Thread[] threads = new Thread[root.activeCount() + 10];
		int n = root.enumerate(threads, true);
		Thread[] result = new Thread[n];
		System.arraycopy(threads, 0, result, 0, n);
		return result;
	}

	static ThreadGroup[] getAllThreadGroups() {
		ThreadGroup root = getRootThreadGroup();
		ThreadGroup[] groups = new ThreadGroup[root.activeGroupCount() + 10];
		int n = root.enumerate(groups, true);
		ThreadGroup[] result = new ThreadGroup[n + 1];
		result[0] = root;
		System.arraycopy(groups, 0, result, 1, n);
		return result;
	}

	/**
	 * Sorts by name: classes, threads and thread groups by their names, the rest by toString.
	 */
	static void sort(Object[] array) {
		Arrays.sort(array, new Comparator() {
			public int compare(Object a, Object b) {
				return name(a).compareTo(name(b));
			}
		});
	}

	static String name(Object o) {
		if (o instanceof Class)
			return ((Class) o).getName();
		if (o instanceof Thread)
			return ((Thread) o).getName();
		if (o instanceof ThreadGroup)
			return ((ThreadGroup) o).getName();
		return String.valueOf(o);
	}

	/**
	 * Describes the object: its class name, unless its toString holds it, and its toString. An
	 * array also shows its first elements: up to 64 chars, 16 ints or longs, 2 objects, and "..."
	 * when there are more.
	 */
	static String toString(Object o) {
		StringBuffer sb = new StringBuffer(160);
		String className = o.getClass().getName();
		String text = String.valueOf(o);
		if (text.indexOf(className) == -1)
			sb.append(className).append(": ");
		sb.append(text);
		int length = 0;
		int max = 0;
		if (o instanceof char[]) {
			char[] array = (char[]) o;
			sb.append(": ");
			length = array.length;
			max = Math.min(length, 64);
			for (int i = 0; i < max && array[i] != 0; i++)
				sb.append(array[i]);
		} else if (o instanceof int[]) {
			int[] array = (int[]) o;
			sb.append(": ");
			length = array.length;
			max = Math.min(length, 16);
			for (int i = 0; i < max; i++)
				sb.append(array[i]).append(", ");
		} else if (o instanceof long[]) {
			long[] array = (long[]) o;
			sb.append(": ");
			length = array.length;
			max = Math.min(length, 16);
			for (int i = 0; i < max; i++)
				sb.append(array[i]).append(", ");
		} else if (o instanceof Object[]) {
			Object[] array = (Object[]) o;
			sb.append(": ");
			length = array.length;
			max = Math.min(length, 2);
			for (int i = 0; i < max; i++)
				sb.append(array[i]).append(", ");
		}
		if (length > max)
			sb.append("...");
		return sb.toString();
	}

	/**
	 * The object's text, right aligned in a field of the given width.
	 */
	static String toString(Object o, int width) {
		return toString(String.valueOf(o), width, ' ', true);
	}

	/**
	 * The text padded to the given width, on the left when rightAlign is true.
	 */
	static String toString(String s, int width, char pad, boolean rightAlign) {
		StringBuffer sb = new StringBuffer(width);
		if (!rightAlign)
			sb.append(s);
		for (int i = s.length(); i < width; i++)
			sb.append(pad);
		if (rightAlign)
			sb.append(s);
		return sb.toString();
	}

	/**
	 * The name of the object's class without its package.
	 */
	static String simpleClassName(Object o) {
		String name = o.getClass().getName();
		return name.substring(name.lastIndexOf('.') + 1);
	}

	/**
	 * The state of the thread in the language of the request.
	 */
	static String threadState(HttpServletRequest request, Thread thread) {
		MsgUtil msgUtil = new MsgUtil(request);
		StringBuffer sb = new StringBuffer(msgUtil.getString(thread.isAlive() ? "TestTools.alive" : "TestTools.dead"));
		if (thread.isDaemon())
			sb.append(", ").append(msgUtil.getString("TestTools.daemon"));
		if (thread.isInterrupted())
			sb.append(", ").append(msgUtil.getString("TestTools.interrupted"));
		return sb.toString();
	}

	/**
	 * Collects garbage twice, runs the finalizers and waits a little, so that little garbage
	 * stays.
	 */
	static void thoroughGc() {
		System.gc();
		System.gc();
		System.runFinalization();
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
		}
	}
}
