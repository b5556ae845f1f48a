/*
 * Produces the HTML fragments that a remote VM admin servlet uses to inspect and change
 * MemorySpace objects, and wraps creating and removing spaces. The HTML methods take the request
 * only to build a MsgUtil for localized text, and they write straight to the given PrintWriter.
 * printMemoryInfo lists each space with its segment sizes and links to the class, object and
 * reference views, which the list methods here then render. The reference views start from the
 * objects of one space and look up each object's referrers; with a depth above one they recurse
 * through the Object overload, which carries a Vector of already-seen objects. Apart from the
 * MAX_LISTING constant, the class keeps no state of its own.
 */
package com.ibm.osg.vmadmin;

import com.ibm.oti.vm.MemorySpace;
import com.ibm.oti.vm.MemorySpaceException;

import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

public class MemorySpaceTools {
	/**
	 * Caps how many objects printMemorySpaceObjects prints. For example, a space holding 250
	 * objects shows the first 100, followed by a truncation notice.
	 */
	private static final int MAX_LISTING = 100;

	/**
	 * The parameters arrive as limit then initial size but are passed to
	 * MemorySpace.createMemorySpace as initial then limit. A MemorySpaceException is swallowed and
	 * the method returns null.
	 */
	static MemorySpace createMemorySpace(String spaceName, int limitSize, int initSize) {
		MemorySpace toReturn = null;
		try {
			toReturn = MemorySpace.createMemorySpace(spaceName, initSize,
					limitSize);
		} catch (MemorySpaceException e) {
			// memory spaces not supported or creation failed: return null
		}
		return toReturn;
	}

	/**
	 * Builds a POST form with Action=movethread and the thread name in a hidden field. The name is
	 * escaped because it sits inside a quoted attribute value. The drop-down offers every space
	 * except one named "Quarantine".
	 */
	static void generateThreadMoveForm(HttpServletRequest req, PrintWriter x, String threadName) {
		MsgUtil msg = new MsgUtil(req);
		x.println("<H4>"
				+ msg.getString("RemoteVmAdmin.<H4>Set_the_MemorySpace_for_the_given_Thread_</H4>_150")
				+ ":</H4>");
		x.println("<FORM action=\"/RemoteVmAdmin\" method=post>");
		x.println("<INPUT type=hidden name=Action value=movethread>");
		x.println("<INPUT type=hidden name=threadname value=\"" + escapeHtml(threadName)
				+ "\">");
		x.println(msg.getString("RemoteVmAdmin.Name_of_memory_space_to_which_to_move_thread__&nbsp;_156")
			+ "&nbsp;");
		x.println("<SELECT name=spacename size=1>");
		MemorySpace[] mems = MemorySpace.getMemorySpaces();
		for (int i = 0; i < mems.length; i++) {
			if (! mems[i].getName().equals("Quarantine"))
				x.println("<OPTION>" + mems[i].getName() + "</OPTION>");
		}
		x.println("</SELECT><br>");
		x.println("<br>");
		x.println("<INPUT type=submit value=Submit>");
		x.println("</FORM>");
	}

	/**
	 * A null target name passes null as the destination space. Any NullPointerException or
	 * MemorySpaceException from the lookups or the removal yields false; reaching the end yields
	 * true.
	 */
	static boolean removeMemorySpace(String spacename,
			String memorySpaceToMoveTo) {
		try {
			MemorySpace msToMoveTo = ((memorySpaceToMoveTo == null) ? null
					: MemorySpace.getMemorySpace(memorySpaceToMoveTo));
			MemorySpace.removeMemorySpace(MemorySpace
					.getMemorySpace(spacename), msToMoveTo);
			return true;
		} catch (NullPointerException e) {
			return false; // don't print the stack trace... just move along
		} catch (MemorySpaceException e) {
			return false; // don't print the stack trace... just move along
		}
	}

	// set = <Class, Integer> counts by class.
	static Hashtable getClassesIn(MemorySpace mem) {
		Object[] o = mem.getObjects();
		Hashtable set = new Hashtable();
		for (int i = 0; i < o.length; i++) {
			Class c = o[i].getClass();
			// Integer is immutable, so each hit stores a fresh Integer. For example, three Strings
			// and one Long give {String=3, Long=1}.
			Integer count = (Integer) set.get(c);
			if (count == null)
				count = new Integer(1);
			else
				count = new Integer(count.intValue() + 1);
			set.put(c, count);
		}
		return set;
	}

	static String getCurrentMemorySpaceNameFor(Thread t) {
		return MemorySpace.getCurrentMemorySpaceFor(t).getName();
	}

	static MemorySpace getMemorySpace(String name) {
		return MemorySpace.getMemorySpace(name);
	}

	/**
	 * Names come back in the order getMemorySpaces returns them; with no spaces the result is an
	 * empty array.
	 */
	static String[] getMemorySpaceNames() {
		String[] toReturn = null;
		MemorySpace[] mems = MemorySpace.getMemorySpaces();
		toReturn = new String[mems.length];
		for (int i = 0; i < mems.length; i++)
			toReturn[i] = mems[i].getName();
		return toReturn;
	}

	/**
	 * An unknown name prints a localized notice with the name escaped; otherwise the listing is
	 * delegated to listClassesIn.
	 */
	static void listClassesInMemorySpace(HttpServletRequest req, PrintWriter x, String name) {
		MemorySpace mem = MemorySpace.getMemorySpace(name);
		if (mem == null) {
			MsgUtil msg = new MsgUtil(req);
			x.println(msg.getString("RemoteVmAdmin.Memory_space___225", escapeHtml(name))
					+ "<p>");
		} else
			listClassesIn(req, x, mem);
	}

	static void listClassesIn(HttpServletRequest req, PrintWriter x, MemorySpace mem) {
		// Runs a collection before the snapshot, so the counts are taken from the objects that
		// survive it.
		TestTools.thoroughGc();
		Hashtable set = getClassesIn(mem);
		int size = set.size();
		MsgUtil msg = new MsgUtil(req);
		// A single class selects the singular message key. Both keys receive the class count, the
		// number of objects in the space and the space name.
		x.println("\n" + 
				  ((size == 1) ? 
					  msg.getString("RemoteVmAdmin.classes_1", new String[] { String.valueOf(size), String.valueOf(mem.getObjects().length), mem.getName() })
					  :
					  msg.getString("RemoteVmAdmin.classes_2", new String[] { String.valueOf(size), String.valueOf(mem.getObjects().length), mem.getName() }))
				  + ":<br>" );
		// The key enumeration yields exactly size entries, so the array fills completely before it
		// is sorted.
		Class[] classes = new Class[size];
		Enumeration e = set.keys();
		for (int i = 0; i < classes.length; i++)
			classes[i] = (Class) e.nextElement();

		TestTools.sort(classes);
		for (int i = 0; i < classes.length; i++) {
			x.println("&nbsp;&nbsp; - " + classes[i].getName() + " ("
					+ set.get(classes[i]) + ")<br>");
		}
	}

	// list references from other memory spaces to objects in the given memory
	// space.
	static void listReferencesFrom(HttpServletRequest req, PrintWriter x, MemorySpace mem) {
		// Visits every space other than mem. For each object in such a space it asks for that
		// object's referrers and prints each referrer that lives in mem, followed by the
		// referenced object on an indented line.
		MemorySpace[] tmp = MemorySpace.getMemorySpaces();
		for (int i = 0; i < tmp.length; i++) {
			if (mem != tmp[i]) { // doing object from mem X refs from other Y
				MsgUtil msg = new MsgUtil(req);
				x.println("<br>" + msg.getString("MemorySpaceTools.References_from__1", mem, tmp[i]) + "<br>");
				Object[] objs = tmp[i].getObjects();
				for (int j = 0; j < objs.length; j++) {
					Object[] refs = MemorySpace.getReferencesTo(objs[j]);
					for (int k = 0; k < refs.length; k++) {
						// Skips the objs array itself, since it holds a reference to every object
						// being examined.
						if (refs[k] != objs && mem == MemorySpace.getMemorySpaceFor(refs[k])) {
							// reference from object outside mem to object in
							// mem
							x.println("-&nbsp;<samp>"
									+ TestTools.toString(refs[k])
									+ "</samp><br>");
							x.println("<nobr>&nbsp;&nbsp;&nbsp;&gt;&nbsp;<samp>"
											+ TestTools.toString(objs[j])
											+ "</samp></nobr><br>");
						}
					}
				}
			}
		}
	}

	/**
	 * A depth of 1 prints only direct referrers and never recurses.
	 */
	static void listReferencesTo(HttpServletRequest req, PrintWriter x, MemorySpace mem) {
		listReferencesTo(req, x, mem, 1);
	}

	static void listReferencesTo(HttpServletRequest req, PrintWriter x, MemorySpace mem, int l) {
		// The history starts with the o array, so the recursive walk never reports the array that
		// was just fetched.
		Object[] o = mem.getObjects();
		MsgUtil msg = new MsgUtil(req);
		x.println(msg.getString("MemorySpaceTools._objects_in__8", String.valueOf(o.length) ,String.valueOf(mem)) + "<br>");
		Vector history = new Vector(); // record of who we've seen, to avoid
		// loops in the get references
		// methods.
		history.addElement(o);
		for (int i = 0; i < o.length; i++) {
			if (MemorySpace.getMemorySpaceFor(o[i]) != mem)
				x.println(msg.getString("MemorySpaceTools._lives_in__10", o[i], MemorySpace.getMemorySpaceFor(o[i])));
			else {
				Object[] refs = MemorySpace.getReferencesTo(o[i]);
				// Starts from all referrers and subtracts each one that is non-null and is either
				// the o array or lives in mem; null referrers therefore count as outside. For
				// example, refs = [o, a in mem, b elsewhere, null] gives 4 - 2 = 2.
				int numOutsideRefs = refs.length;
				for (int k = 0; k < refs.length; k++)
					if (refs[k] != null
							&& (refs[k] == o || mem == MemorySpace
									.getMemorySpaceFor(refs[k])))
						--numOutsideRefs;
				if (numOutsideRefs > 0) {
					x.println("- " + 
							(numOutsideRefs == 1 ? 
								msg.getString("MemorySpaceTools.outsideReference_1", String.valueOf(numOutsideRefs), 
											  new StringBuffer().append("<samp>").append(TestTools.toString(o[i])).append("</samp><br>").toString())
								:
								msg.getString("MemorySpaceTools.outsideReference_2", String.valueOf(numOutsideRefs), new StringBuffer().append("<samp>").append(TestTools.toString(o[i])).append("</samp><br>").toString())));
					// Prints null referrers and referrers outside mem at indent level 1. When the
					// requested depth l is above 1, non-Class referrers are expanded from level 2.
					for (int k = 0; k < refs.length; k++) {
						if (refs[k] == null) {
							x.println(
									"&nbsp;&lt;&nbsp;"
											+ msg.getString("MemorySpaceTools.NULL_reference")
											+ "<br>");
						} else if (refs[k] != o && mem != MemorySpace.getMemorySpaceFor(refs[k])) {
							printReferenceObject(req, x, refs[k], 1);
							if (!(refs[k] instanceof Class) && l > 1)
								listReferencesTo(req, x, refs[k], 2, l, history);
						}
					}
				}
			}
		}
	}

	/**
	 * Prints each referrer of obj that is not already in v, then recurses until endlevel; Class
	 * referrers are never expanded. Each child receives a copy of v extended with obj and its
	 * referrer array, so the path back to the start is not revisited and sibling branches do not
	 * share history.
	 */
	static void listReferencesTo(HttpServletRequest req, PrintWriter x,
			Object obj, int currentLevel, int endlevel, Vector v) {
		Object[] refs = MemorySpace.getReferencesTo(obj);
		Vector next = (Vector) v.clone();
		next.addElement(obj);
		next.addElement(refs);
		for (int k = 0; k < refs.length; k++) {
			if (refs[k] == null) {
				// Each level adds two non-breaking spaces; level 3 gives six. The constructor
				// argument only sets the initial capacity.
				StringBuffer sb = new StringBuffer(currentLevel);
				for (int i = 0; i < currentLevel; i++)
					sb.append("&nbsp;&nbsp;");
				MsgUtil msg = new MsgUtil(req);
				x.println(sb + "&lt;&nbsp;" +
				msg.getString("MemorySpaceTools.Null_reference"));
			} else if (!v.contains(refs[k])) {
				printReferenceObject(req, x, refs[k], currentLevel);
				if (!(refs[k] instanceof Class) && currentLevel < endlevel)
					listReferencesTo(req, x, refs[k], currentLevel + 1,
							endlevel, next);
			}
		}
	}

	/**
	 * Each Runtime query is guarded separately. If a query throws, the value printed stays 0 and
	 * the simple name of the exception follows in parentheses.
	 */
	static void printMemoryInfo(PrintWriter x) {
		long total = 0;
		String extra = "";
		try {
			total = Runtime.getRuntime().totalMemory();
		} catch (Throwable e) {
			extra = " (" + TestTools.simpleClassName(e) + ")";
		}
		x.println("Runtime.totalMemory:"
				+ TestTools.toString(new Long(total), 9) + extra + "<br>");

		long free = 0;
		extra = "";
		try {
			free = Runtime.getRuntime().freeMemory();
		} catch (Throwable e) {
			extra = " (" + TestTools.simpleClassName(e) + ")";
		}
		x.println("Runtime.freeMemory:" + TestTools.toString(new Long(free), 10)
				+ extra + "<br>");
	
	}

	/**
	 * An empty space list is reported as memory spaces being unsupported. Otherwise the spaces are
	 * sorted; invalid ones get a notice and are skipped, and the current space is marked as active
	 * for the calling thread. Each valid space gets a table of its old and new segments showing
	 * size, used (size minus free) and free.
	 */
	static void printMemoryInfo(HttpServletRequest req, int radix, PrintWriter x) {
		MemorySpace[] mem = MemorySpace.getMemorySpaces();
		MsgUtil msg = new MsgUtil(req);
		if (mem.length == 0)
			x.println(msg.getString("RemoteVmAdmin.Memory_spaces_are_not_supported.<br>_247") + "<br>");
		else {
			MemorySpace current = MemorySpace.getCurrentMemorySpace();
			TestTools.sort(mem);
			for (int i = 0; i < mem.length; i++) {
				MemorySpace m = mem[i];
				if (! m.isValid()) {
					x.println(msg.getString("RemoteVmAdmin._is_invalid<br>_248", m) + "<br>");
					x.println("<br>");
					continue;
				}
				x.print("<b>" + m.toString() + "</b>");

				if (m == current) {
					x.println("&nbsp;"
							+ msg.getString("RemoteVmAdmin.active_for_thread__252", (Thread.currentThread().getName())));
				}
				x.println("&nbsp;<a href=\"/RemoteVmAdmin?Action=msclasses&spacename="
                                                + m.getName() + "\">(classes)</a>");
				x.println("&nbsp;<a href=\"/RemoteVmAdmin?Action=msobjects&spacename="
                                                + m.getName()
                                                + "\">(objects)</a>");
				x.println("&nbsp;<a href=\"/RemoteVmAdmin?Action=msrefs&spacename="
                                                + m.getName() + "\">(refs in)</a>");
				x.println("<table BORDER COLS=8 WIDTH=\"100%\" >\n");
				x.println("<thead align=center><tr><th>" + msg.getString("RemoteVmAdmin.segement_1") 
						+ "</th><th>" + msg.getString("RemoteVmAdmin.size_1")
						+ "</th><th>" + msg.getString("RemoteVmAdmin.used_1")
						+ "</th><th>" + msg.getString("RemoteVmAdmin.free_1") + "</th></tr></thead>");
				x.print("<tr align=right><th align=left>" + msg.getString("RemoteVmAdmin.tenure_1")
						+ "</th>");
				int oldsize = m.getOldSpaceSize();
				int oldfree = m.getOldSpaceFreeSize();
				int oldused = oldsize - oldfree;
				// A radix of 16 prints hexadecimal; any other radix prints decimal. For example,
				// an old space of 4096 with 1024 free prints 1000, c00 and 400 in hex.
				if (radix == 16) {
					x.print("<td>"
							+ TestTools.toString(Long.toHexString(oldsize), 10,
									' ', true) + "</td>");
					x.print("<td>"
							+ TestTools.toString(Long.toHexString(oldused), 10,
									' ', true) + "</td>");
					x.println("<td>"
							+ TestTools.toString(Long.toHexString(oldfree), 10,
									' ', true) + "</td>");
				} else {
					x.print("<td>"
							+ TestTools.toString(Long.toString(oldsize), 10,
									' ', true) + "</td>");
					x.print("<td>"
							+ TestTools.toString(Long.toString(oldused), 10,
									' ', true) + "</td>");
					x.println("<td>"
							+ TestTools.toString(Long.toString(oldfree), 10,
									' ', true) + "</td>");
				}
				x.println("</tr>");

				x.print("<tr align=right><th align=left>" + msg.getString("RemoteVmAdmin.Allocate_279")
						+ "</th>");
				int newsize = m.getNewSpaceSize();
				int newfree = m.getNewSpaceFreeSize();
				int newused = newsize - newfree;
				if (radix == 16) {
					x.print("<td>"
							+ TestTools.toString(Long.toHexString(newsize), 10,
									' ', true) + "</td>");
					x.print("<td>"
							+ TestTools.toString(Long.toHexString(newused), 10,
									' ', true) + "</td>");
					x.println("<td>"
							+ TestTools.toString(Long.toHexString(newfree), 10,
									' ', true) + "</td>");
				} else {
					x.print("<td>"
							+ TestTools.toString(Long.toString(newsize), 10,
									' ', true) + "</td>");
					x.print("<td>"
							+ TestTools.toString(Long.toString(newused), 10,
									' ', true) + "</td>");
					x.println("<td>"
							+ TestTools.toString(Long.toString(newfree), 10,
									' ', true) + "</td>");
				}
				x.println("</tr></table>");
				x.println("<br>");
			}
		}
		// Runtime totals are printed in every case, including when no spaces exist.
		printMemoryInfo(x);
	}

	static void printMemorySpaceObjects(HttpServletRequest req, PrintWriter x) {
		// The space is looked up from the spacename request parameter. An unknown name skips the
		// listing, and only the navigation links are printed.
		MemorySpace mem = getMemorySpace(req.getParameter("spacename"));
		MsgUtil msg = new MsgUtil(req);
		if (mem != null) {
			Object[] objs = mem.getObjects();
			x.println(msg.getString("RemoteVmAdmin.Memory_space_contains_64", mem.getName(), String.valueOf(objs.length))
					+ "<br>");
			// end limits the loop to MAX_LISTING entries; the same length test later adds the
			// truncation marker.
			int end = objs.length;
			if (objs.length > MAX_LISTING) {
				x.println(msg.getString("RemoteVmAdmin.Listing_first__67", MAX_LISTING));
				end = MAX_LISTING;
			}
			for (int i = 0; i < end; i++)
				x.println("&gt;&gt;&gt;<nobr><samp>"
									+ TestTools.toString(objs[i])
									+ "</samp></nobr><br>");
			if (objs.length > MAX_LISTING){
				x.println("<<------------ "  + msg.getString("RemoteVmAdmin.Output_truncated_due_to_length_71") + " -------->>");
			}
	    }
		x.println("<p><a href=\"/RemoteVmAdmin?Action=memspace\"><b><big>" + msg.getString("RemoteVmAdmin.Memory_Spaces_25") +
                    "</big></b></a><br>");
		x.println("<p><a href=\"/RemoteVmAdmin\"><b><big>" + msg.getString("RemoteVmAdmin.Main_Menu_40") + "</big></b></a><br>");
	}

	static void printReferenceObject(HttpServletRequest req, PrintWriter x, Object o, int level) {
		// Indents two non-breaking spaces per level. The message receives the object's text and
		// its owning space, each wrapped in samp markup.
		StringBuffer sb = new StringBuffer(level);
		int i = level;
		while (i-- > 0)
			sb.append("&nbsp;&nbsp;");
		MsgUtil msg = new MsgUtil(req);
		x.println(sb + msg.getString("MemorySpaceTools.printReferenceObject_1", 
									 new StringBuffer().append("<nobr>&lt;&nbsp;<samp>").append(TestTools.toString(o)).append("</samp>&nbsp;").toString(),
									 new StringBuffer().append("&nbsp;<samp>").append(MemorySpace.getMemorySpaceFor(o)).append("</samp></nobr><br>").toString()));
	}

	static void setCurrentMemorySpaceFor(MemorySpace mem, Thread t) {
		mem.setAsCurrentMemorySpaceFor(t);
	}

	/**
	 * Replaces the five HTML-significant characters with entities and returns null for null input.
	 * For example, a"b<c becomes a&quot;b&lt;c.
	 */
	private static String escapeHtml(String s) {
		if (s == null)
			return null;
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
