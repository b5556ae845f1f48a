/*
 * Gives each VM memory space exactly one wrapper object, kept in a static table keyed by the
 * space, so callers can hold, compare and query spaces through MemorySpaceReference, even through
 * a wrapper that holds no space. The static initializer registers every space the VM reports at
 * class load and caches the base space and its wrapper. The static methods look up or create
 * wrappers, create and remove spaces, and switch the current space of a thread, optionally writing
 * trace lines through Trace. Every trace message is built in one shared buffer under its lock.
 * While tracing a switch, the calling thread first moves into the base space so that the trace
 * objects are allocated there.
 */
package com.ibm.osg.smf.resman.impl;

import com.ibm.oti.vm.MemorySpace;
import com.ibm.oti.vm.MemorySpaceException;
import com.ibm.pvc.resman.MemorySpaceReference;

import java.util.Hashtable;
import java.util.Vector;

/**
 * MemorySpaceWrapper is used to represent MemorySpace objects in a common way
 * regardless if the MemorySpace functionality is provided or not.
 * 
 */

public class MemorySpaceWrapper implements MemorySpaceReference {
	
	/**
	 * The wrapped space stays null for a wrapper made by the no-argument constructor, which makes
	 * isValid false and makes the size getters return -1.
	 */
	private MemorySpace memorySpace;
	/**
	 * The constructor fills this table and removeMemorySpace empties it; getMemorySpaceWrapper
	 * reads it, so repeated lookups of one space return the same wrapper.
	 */
	private static Hashtable memorySpaces = new Hashtable();
	private static final MemorySpace baseMS;
	private static final MemorySpaceWrapper baseMemorySpace;

	/**
	 * Every user locks this buffer, clears it with setLength(0) and then appends, so messages from
	 * different threads do not interleave.
	 */
	private final static StringBuffer traceBuffer = new StringBuffer(2000);

	static {
		// Each constructor call registers itself in memorySpaces, so the base-space lookup below
		// finds an existing wrapper instead of making a new one.
		MemorySpace ms[] = MemorySpace.getMemorySpaces();
		for (int i = 0; i < ms.length; i++) {
			new MemorySpaceWrapper(ms[i]);
		}
		baseMS = MemorySpace.getBaseMemorySpace();
		baseMemorySpace = getMemorySpaceWrapper(baseMS);
	}
	
	/**
	 * Creates a new MemorySpaceWrapper which refers to no MemorySpace. 
	 */
	MemorySpaceWrapper() {
	}

	/**
	 * Registers this wrapper as the one for ms, replacing any earlier entry for the same space.
	 */
	public MemorySpaceWrapper(MemorySpace ms) {
		memorySpace = ms;
		memorySpaces.put(ms, this);
	}
	
	/**
	 * The VM space is created first; if that throws, no wrapper is made or registered.
	 */
	public static MemorySpaceWrapper createMemorySpace(String amsName, int newSpaceSize, int oldSpaceSize) throws MemorySpaceException {
		MemorySpaceWrapper msw = new MemorySpaceWrapper(MemorySpace.createMemorySpace(amsName, newSpaceSize, oldSpaceSize));
		if(Trace.traceMemorySpaceCreation){
			synchronized (traceBuffer) {
				traceBuffer.setLength(0);
				traceBuffer.append(Thread.currentThread()).append(" created ").append(msw);
				Trace.appendStackTrace(traceBuffer, 2, 1);
				Trace.trace(traceBuffer);
			}
		}
		return msw;
	}

	public static MemorySpaceWrapper getBaseMemorySpace() {
		return baseMemorySpace;
	}

	public static MemorySpaceWrapper getCurrentMemorySpace() {
		return getMemorySpaceWrapper(MemorySpace.getCurrentMemorySpace());
	}

	public static MemorySpaceWrapper getCurrentMemorySpaceFor(Thread t) {
		return getMemorySpaceWrapper(MemorySpace.getCurrentMemorySpaceFor(t));
	}

	public static MemorySpaceWrapper getMemorySpace(String amsName) {
		return getMemorySpaceWrapper(MemorySpace.getMemorySpace(amsName));
	}

	public static MemorySpaceWrapper getMemorySpaceFor(Object o) {
		return getMemorySpaceWrapper(MemorySpace.getMemorySpaceFor(o));
	}

	/**
	 * A null space yields a fresh wrapper that is unregistered and not valid, so callers never get
	 * null back. A space not yet in the table, such as one created outside this class, gets a
	 * wrapper that is made and registered on its first lookup.
	 */
	protected static MemorySpaceWrapper getMemorySpaceWrapper(MemorySpace ms) {
		if (ms == null) {
			return new MemorySpaceWrapper();
		}
		MemorySpaceWrapper msw = (MemorySpaceWrapper) memorySpaces.get(ms);
		if (msw == null) {
			msw = new MemorySpaceWrapper(ms);
		}
		return msw;
	}

	/**
	 * Does nothing when ams is null or no longer valid; a null amsToRemove is passed on as a null
	 * space. The table entry is dropped only after the VM call returns, so if that call throws,
	 * the wrapper stays registered.
	 */
	public static void removeMemorySpace(MemorySpaceWrapper ams, MemorySpaceWrapper amsToRemove) throws MemorySpaceException {
		if (ams != null && ams.isValid()) {
			MemorySpace toRemove = amsToRemove == null ? null : amsToRemove.memorySpace;
			MemorySpace.removeMemorySpace(ams.memorySpace, toRemove);
			memorySpaces.remove(ams.memorySpace);
			if(Trace.traceMemorySpaceRemoval){
				synchronized (traceBuffer) {
					traceBuffer.setLength(0);
					traceBuffer.append(Thread.currentThread())
					.append(" removed ").append(ams.memorySpace)
					.append(" with ").append(toRemove);
					Trace.appendStackTrace(traceBuffer, 2, 1);
					Trace.trace(traceBuffer);
				}
			}
		}
	}

	/**
	 * Makes the space that owns o current and returns the wrapper of the space that was current
	 * before, which a caller can later pass to setCurrentMemorySpace to switch back.
	 */
	public static MemorySpaceWrapper selectMemorySpaceOf(Object o) {
		MemorySpace ams = MemorySpace.getCurrentMemorySpace();
		MemorySpaceWrapper msw = getMemorySpaceWrapper(ams);
		ams = MemorySpace.getMemorySpaceFor(o);
		if(Trace.traceMemorySpaceSwitching && ams != MemorySpace.getCurrentMemorySpace()){
			//protect ourselves by staying in base memory space while tracing otherwise we may end up different memory space
			MemorySpace.setCurrentMemorySpace(baseMS);
			synchronized (traceBuffer) {
				traceBuffer.setLength(0);
				traceBuffer.append(Thread.currentThread())
				.append(" selected ")
				.append(ams)
				.append(" of ")
				.append(o);
				Trace.appendStackTrace(traceBuffer, 2, 3);
				Trace.trace(traceBuffer);
			}
		}
		// Compares against the space current now, which is the base space if tracing ran, so the
		// switch to ams still happens after tracing.
		if (ams != MemorySpace.getCurrentMemorySpace()) {
			MemorySpace.setCurrentMemorySpace(ams);
		}
		return msw;
	}

	/**
	 * ams must be a MemorySpaceWrapper or the cast fails. An invalid wrapper, or one naming the
	 * space already current, makes this a no-op without tracing.
	 */
	public static void setCurrentMemorySpace(MemorySpaceReference ams) {
		MemorySpace toSet = null;
		if (((MemorySpaceWrapper)ams).isValid()) {
			toSet = ((MemorySpaceWrapper)ams).memorySpace;
		}
		if (toSet == null || toSet == MemorySpace.getCurrentMemorySpace()) {
			return;
		}
		if(Trace.traceMemorySpaceSwitching){
			//protect ourselves by staying in base memory space while tracing otherwise we may end up different memory space
			MemorySpace.setCurrentMemorySpace(baseMS);
			synchronized (traceBuffer) {
				traceBuffer.setLength(0);
				traceBuffer.append(Thread.currentThread())
				.append(" switching to ")
				.append(ams);
				Trace.appendStackTrace(traceBuffer, 2, 3);
				Trace.trace(traceBuffer);
			}
		}
		// Runs after tracing, so the thread ends up in toSet even though tracing moved it into the
		// base space.
		MemorySpace.setCurrentMemorySpace(toSet);
	}

	public static void setCurrentMemorySpaceFor(MemorySpaceReference ams, Thread t) {
		MemorySpace toSet = null;
		if (((MemorySpaceWrapper)ams).isValid()) {
			toSet = ((MemorySpaceWrapper)ams).memorySpace;
		}
		if (toSet == null || toSet == MemorySpace.getCurrentMemorySpaceFor(t)) {
			return;
		}
		if(Trace.traceMemorySpaceSwitching){
			//protect ourselves by staying in base memory space while tracing otherwise we may end up different memory space
			MemorySpace callerMS = MemorySpace.getCurrentMemorySpace();
			MemorySpace.setCurrentMemorySpace(baseMS);
			synchronized (traceBuffer) {
				traceBuffer.setLength(0);
				traceBuffer.append(t)
				.append(" switching to ")
				.append(ams);
				Trace.appendStackTrace(traceBuffer, 2, 3);
				Trace.trace(traceBuffer);
			}
			MemorySpace.setCurrentMemorySpace(callerMS);
		}
		MemorySpace.setCurrentMemorySpaceFor(toSet, t);
	}

	/**
	 * Like the other size getters, returns -1 for a wrapper with no valid space.
	 */
	public int getNewSpaceSize() {
		return isValid() ? memorySpace.getNewSpaceSize() : -1;
	}

	public int getNewSpaceFreeSize() {
		return isValid() ? memorySpace.getNewSpaceFreeSize() : -1;
	}

	public int getOldSpaceSize() {
		return isValid() ? memorySpace.getOldSpaceSize() : -1;
	}

	public int getOldSpaceFreeSize() {
		return isValid() ? memorySpace.getOldSpaceFreeSize() : -1;
	}

	/**
	 * Returns null, not an empty array, when the wrapper is not valid.
	 */
	public Object[] getObjects() {
		return isValid() ? memorySpace.getObjects() : null;
	}

	public boolean isValid() {
		return memorySpace != null && memorySpace.isValid();		
	}
	
	/**
	 * Traces each object of this space that has references from outside it, listing those
	 * referrers and their referrers up to depth levels; listed objects that live in another space
	 * are reported with their owner instead. Reads memorySpace directly, so the wrapper must hold
	 * a space.
	 */
	public void listReferences(int depth) {

		Object objs[] = memorySpace.getObjects();
		synchronized (traceBuffer) {
			traceBuffer.setLength(0);
			traceBuffer.append(objs.length).append(" objects in ").append(memorySpace);
			Trace.trace(traceBuffer);
		}
		
		Vector objsTo = new Vector();
		// The object array itself starts the chain of visited objects, so the recursive walk never
		// reports it as a referrer.
		objsTo.addElement(objs);

		for (int i = 0; i < objs.length; i++) {
			if (MemorySpace.getMemorySpaceFor(objs[i]) == memorySpace) {

				// objects in ams

				Object[] refs = MemorySpace.getReferencesTo(objs[i]);
				// Starts from all referrers and subtracts the internal ones; null entries are not
				// subtracted. For example, 3 referrers, one being objs and one inside this space,
				// leave 1 external reference.
				int externalRefs = refs.length;
				// references from the object list itself or from inside this memory space are not external
				for (int j = 0; j < refs.length; j++) {
					if (refs[j] != null && (refs[j] == objs ||
							memorySpace == MemorySpace.getMemorySpaceFor(refs[j]))) {
						externalRefs--;
					}
				}
				if (externalRefs > 0) {
					synchronized (traceBuffer) {
						traceBuffer.setLength(0);
						traceBuffer.append("- ")
						.append(externalRefs).append(" reference").append(externalRefs == 1 ? "" : "s").append(" to ")
						.append(toString(objs[i]));
						Trace.trace(traceBuffer);
					}
					for (int j = 0; j < refs.length; j++) {
						if (refs[j] == null) {
							Trace.trace(" < NULL reference!!!!!!!!!!!!!!!!!!");
						} else if (refs[j] != objs && memorySpace != MemorySpace.getMemorySpaceFor(refs[j])) {
							printReferenceObject(refs[j], 1);
							// Class objects are printed but not followed; with depth 1, only
							// direct referrers are listed.
							if (!(refs[j] instanceof Class) && depth > 1) {
							listReferencesTo(refs[j], 2, depth, objsTo);
							}
						}
					}
				}
			} else {
				synchronized (traceBuffer) {
					traceBuffer.setLength(0);
					traceBuffer.append(toString(objs[i]))
						.append(" lives in ").append(MemorySpace.getMemorySpaceFor(objs[i]));
					Trace.trace(traceBuffer);
				}
			}
		}
	}
	
	/**
	 * Prints each referrer indented by level spaces and recurses while level < depth. A referrer
	 * already in objsTo, the chain leading here, is skipped, which stops cycles. The object and
	 * its referrer array are added to a copy that is passed down, so deeper levels skip them too
	 * without affecting sibling branches.
	 */
	protected void listReferencesTo(Object object, int level, int depth, Vector objsTo) {
		Object[] refs = MemorySpace.getReferencesTo(object);
		Vector path = (Vector)objsTo.clone();
		path.addElement(object);
		path.addElement(refs);
		for (int i = 0; i < refs.length; i++) {
			if (refs[i] == null) {
				StringBuffer buf = new StringBuffer(level);
				for (int j = 0; j < level; j++) {
					buf.append(' ');
				}
				Trace.trace(buf + "< Null reference!!!!!!!!!!!");
			} else {
				if (!objsTo.contains(refs[i])) {
					printReferenceObject(refs[i], level);
					if (!(refs[i] instanceof Class) && level < depth) {
						listReferencesTo(refs[i], level + 1, depth, path);
					}
				}
			}
		}
	}

	protected void printReferenceObject(Object object, int level) {
		synchronized (traceBuffer) {
			traceBuffer.setLength(0);
			while (level-- > 0) {
				traceBuffer.append(' ');
			}
			traceBuffer.append("< ").append(MemorySpace.getMemorySpaceFor(object)).append(": ").append(toString(object));
			Trace.trace(traceBuffer);
		}
	}

	/**
	 * Prefixes the class name only when the object's own toString lacks it, then previews arrays:
	 * up to 64 chars (stopping at the first zero char), 16 ints or longs, or 2 objects, followed
	 * by "..." if more remain. For example, a 20-element int array shows 16 values, each followed
	 * by ", ", then "...".
	 */
	protected String toString(Object object) {
		StringBuffer buf = new StringBuffer(160);
		String name = object.getClass().getName();
		if (object.toString().indexOf(name) == -1) {
			buf.append(name);
			buf.append(": ");
		}
		buf.append(object);
		// The default array toString contains the class name, which begins with '[', so no prefix
		// is added and the buffer starts with the array's type code.
		if (buf.toString().startsWith("[")) {
			int size = 0, max = 0;
			buf.append(": ");
			if (buf.toString().startsWith("[C")) {
				char[] value = (char[])object;
				size = value.length;
				max = Math.min(size, 64);
				for (int i = 0; i < max && value[i] != 0; i++) {
					buf.append(value[i]);
				}
			} else if (buf.toString().startsWith("[I")) {
				size = ((int[])object).length;
				max = Math.min(size, 16);
				for (int i = 0; i < max; i++) {
					buf.append(((int[])object)[i]);
					buf.append(", ");
				}
			} else if (buf.toString().startsWith("[J")) {
				size = ((long[])object).length;
				max = Math.min(size, 16);
				for (int i = 0; i < max; i++) {
					buf.append(((long[])object)[i]);
					buf.append(", ");
				}
			} else if (buf.toString().startsWith("[L")) {
				size = ((Object[])object).length;
				max = Math.min(size, 2);
				for (int i = 0; i < max; i++) {
					buf.append(((Object[])object)[i]);
					buf.append(", ");
				}
			}
			if (size > max) {
				buf.append("...");
			}
		}
		return buf.toString();
	}

    public String toString() {
    	// Prints "null" for a wrapper that holds no space.
    	return memorySpace == null ? "null" : memorySpace.toString();

    }
}
