/*
 * Console command provider for inspecting and managing VM memory spaces: creating, selecting and
 * destroying them, summarizing their sizes, and listing their classes, objects and cross-space
 * references. The constructor registers the instance as a CommandProvider service. Each _-prefixed
 * method reads its arguments from the CommandInterpreter one at a time with nextArgument and
 * writes its results with println. All text comes from Msg.formatter keys, and the help text is
 * built once at class initialization. The reference listings share toString and
 * printReferenceObject for formatting, and the depth-limited listing recurses through a helper
 * that carries a visited list to cut cycles.
 */
package com.ibm.osg.smf.resman.console;

import com.ibm.osg.smf.SMF;
import com.ibm.osg.smf.Util;
import com.ibm.osg.smf.console.CommandInterpreter;
import com.ibm.osg.smf.console.CommandProvider;
import com.ibm.oti.vm.MemorySpace;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Support CommandInterpreter.
 */

public class ResmanCommandProvider implements CommandProvider {
	/**
	 * These are constant strings, so they are already set when the HELPTEXT initializer below
	 * calls the append helpers.
	 */
	private final static String tab = "\t";
	private final static String newline = "\r\n";
	/**
	 * Built once at class initialization, which also forces Msg to initialize, since every entry
	 * is looked up through Msg.formatter.
	 */
	static final String HELPTEXT = createHelpText();
	/**
	 * Class objects resolved on first use through classForName and then cached; classMemorySpace
	 * also serves as the lock for the reference listings.
	 */
	static Class classCommandProvider;
	static Class classMemorySpace;

	/**
	 * Assembles the help as a leading newline, one header, and one tab-indented line per command
	 * in the form 'a <args> - description'; the command words match the _-prefixed handler methods
	 * of this class.
	 */
	static private String createHelpText() {
		final StringBuffer sb = new StringBuffer(512);

		// Begin the buffer with an extra newline
		sb.append(newline);

		addHeader("Memory_Space_related_commands_2", sb);
		addCommand("memory", "display_memory_status_10", sb);
		addCommand("a", "allocate_memory_arguments", "allocate_memory_space", sb);
		addCommand("c", "memory_space_argument", "set_the_memory_space_as_current_4", sb);
		addCommand("d", "destroy_memory_space_arguments", "destroy_memory_space", sb);
		addCommand("lc", "optional_memory_space_argument", "display_classes_with_instances_in_memory_space_6", sb);
		addCommand("lo", "optional_memory_space_argument", "display_objects_in_memory_space_7", sb);
		addCommand("lp", "optional_memory_space_argument",
				"display_references_(pointers)_from_a_memory_space_to_others_8", sb);
		addCommand("lr", "display_references_to_a_memory_space_arguments",
				"display_references_to_a_memory_space_(n_levels_deep)_9", sb);

		return sb.toString();
	}

	/*
	 * Append to sb the given headerMsgKey (used as key to Msg properties
	 * file).
	 */
	private static void addHeader(final String headerMsgKey, final StringBuffer sb) {
		sb.append("---");
		sb.append(Msg.formatter.getString(headerMsgKey));
		sb.append("---");
		sb.append(newline);
	}

	/*
	 * Append to sb the given command and the message looked up using key
	 */
	private static void addCommand(final String command, final String descMsgKey, final StringBuffer sb) {
		sb.append(tab);
		sb.append(command);
		sb.append(" - ");
		sb.append(Msg.formatter.getString(descMsgKey));
		sb.append(newline);
	}

	/*
	 * Append to sb the given command and the messages looked up using keys
	 */
	private static void addCommand(final String command, final String argsMsgKey, final String descMsgKey,
			final StringBuffer sb) {
		sb.append(tab);
		sb.append(command);
		sb.append(" ");
		sb.append(Msg.formatter.getString(argsMsgKey));
		sb.append(" - ");
		sb.append(Msg.formatter.getString(descMsgKey));
		sb.append(newline);
	}

	/**
	 * Registers this instance under the CommandProvider interface name with ranking
	 * Integer.MAX_VALUE - 1, so it outranks providers with any lower ranking; the instance is
	 * published before the constructor returns.
	 */
	public ResmanCommandProvider(SMF smf) {
		final Hashtable props = new Hashtable(7);
		props.put("service.ranking", new Integer(Integer.MAX_VALUE - 1));

		// Resolves the interface class once and caches it in the static field; later constructions
		// reuse it.
		final String name = (classCommandProvider == null ? (classCommandProvider = classForName("com.ibm.osg.smf.console.CommandProvider"))
				: classCommandProvider).getName();
		smf.getBundleContext().registerService(name, this, props);
	}

	/**
	 * Handles 'a name [newSize [oldSize]]'. Both sizes default to 200000, and a missing old size
	 * copies the new one, so 'a x 300000' requests 300000 for both.
	 */
	public void _a(final CommandInterpreter ci) throws Exception {
		final String name = ci.nextArgument();

		int newspace = 200000;
		int oldspace = newspace;

		if (name == null) {
			ci.println(Msg.formatter.getString("No_MemorySpace_name_provided_11"));
			return;
		}
		String sizeo = ci.nextArgument();
		try {
			if (sizeo != null)
				newspace = new Integer(sizeo).intValue();

			sizeo = ci.nextArgument();
			if (sizeo != null)
				oldspace = new Integer(sizeo).intValue();
			else
				oldspace = newspace;
		}
		catch (final NumberFormatException e) {
			// sizeo holds whichever argument failed to parse, because it is reassigned before the
			// second parse; for example, 'a x 1000 zz' reports zz.
			ci.println(Msg.formatter.getString("Illegal_MemorySpace_size_argument", sizeo));
			return;
		}

		ci.println(Msg.formatter.getString("Creating_MemorySpace", name + " (" + newspace + ", " + oldspace + ")"));
		final MemorySpace ms = MemorySpace.createMemorySpace(name, newspace, oldspace);
		ci.println(Msg.formatter.getString("Created", ms));
		// The created space may differ from the request; each size the VM set differently is
		// reported as actual versus requested.
		if (ms.isValid()) {
			final boolean b = ms.getOldSpaceSize() != oldspace;
			if (b)
				ci.println(Msg.formatter.getString("Size_of_OldSpace__18", String.valueOf(ms.getOldSpaceSize()), String
						.valueOf(oldspace)));

			if (ms.getNewSpaceSize() != newspace)
				ci.println(Msg.formatter.getString("Size_of_NewSpace__21", String.valueOf(ms.getNewSpaceSize()), String
						.valueOf(newspace)));

		}
	}

	public void _c(final CommandInterpreter ci) throws Exception {
		// A missing argument yields null, which prints the 'no memory space' message instead of
		// changing the current space.
		final MemorySpace ms = getMemorySpace(ci.nextArgument());

		if (ms == null)
			ci.println(Msg.formatter.getString("No_MemorySpace_specified_24"));
		else
			MemorySpace.setCurrentMemorySpace(ms);

	}

	public void _d(final CommandInterpreter ci) throws Exception {
		final MemorySpace ms_dead = getMemorySpace(ci.nextArgument());

		if (ms_dead == null)
			ci.println(Msg.formatter.getString("No_MemorySpace_specified_24"));
		else {
			// The second argument is optional; when it is absent, the heir passed to
			// removeMemorySpace is null.
			final MemorySpace ms_heir = getMemorySpace(ci.nextArgument());

			MemorySpace.removeMemorySpace(ms_dead, ms_heir);
		}
	}

	public void _lc(final CommandInterpreter ci) throws Exception {
		// Collecting twice, running finalization and then pausing briefly lets objects that are
		// only awaiting collection or finalization drop out before the listing.
		System.gc();
		System.gc();
		System.runFinalization();
		try {
			Thread.sleep(100);
		}
		catch (final InterruptedException e) {
		}

		MemorySpace[] list = getMemorySpaces(ci.nextArgument());
		Util.sort(list);
		for (int i = 0; i < list.length; i++)
			listClassesIn(list[i], ci);
	}

	/**
	 * Runs the same collection pass as _lc, then lists every object instead of per-class counts.
	 */
	public void _lo(final CommandInterpreter ci) throws Exception {
		System.gc();
		System.gc();
		System.runFinalization();
		try {
			Thread.sleep(100);
		}
		catch (final InterruptedException e) {
		}

		MemorySpace[] list = getMemorySpaces(ci.nextArgument());
		Util.sort(list);
		for (int i = 0; i < list.length; i++)
			listObjectsIn(list[i], ci);
	}

	public void _lp(final CommandInterpreter ci) throws Exception {
		final MemorySpace[] list = getMemorySpaces(ci.nextArgument());
		Util.sort(list);
		for (int i = 0; i < list.length; i++)
			listReferencesFrom(list[i], ci);
	}

	/**
	 * Handles 'lr id [depth]'. Depth defaults to 1, which uses the flat two-argument listing; any
	 * other value uses the recursive one, so 'lr s 3' follows referrers three levels.
	 */
	public void _lr(final CommandInterpreter ci) throws Exception {
		final String msName = ci.nextArgument();

		if (msName == null) {
			ci.println(Msg.formatter.getString("No_MemorySpace_id_provided_26"));
			return;
		}
		int depth = 1;
		final String s_depth = ci.nextArgument();

		if (s_depth != null)
			depth = new Integer(s_depth).intValue();

		final MemorySpace ms = getMemorySpace(msName);
		// An unknown or invalid space prints nothing at all.
		if (ms != null && ms.isValid()) {
			if (depth == 1)
				listReferencesTo(ms, ci);
			else
				listReferencesTo(ms, depth, ci);
		}
	}

	/**
	 * Short alias that runs the same report as memory.
	 */
	public void _m(final CommandInterpreter ci) throws Exception {
		_memory(ci);
	}

	/**
	 * Prints each space's new and old space sizes with used and free amounts, marks the caller's
	 * current space, then prints the totals and the Java runtime's total and free memory.
	 */
	public void _memory(final CommandInterpreter ci) throws Exception {
		MemorySpace[] list = MemorySpace.getMemorySpaces();

		// With no spaces the message is printed, but the totals below still follow, with all space
		// sums at zero.
		if (list.length == 0)
			ci.println(Msg.formatter.getString("Memory_spaces_are_not_supported._27"));

		final StringBuffer sb = new StringBuffer(80);
		final MemorySpace current = MemorySpace.getCurrentMemorySpace();
		Util.sort(list);

		int i;
		long l_newspaceAllocated = 0;
		final Hashtable info = new Hashtable();
		long l_oldspace = 0;

		ci.println(Msg.formatter.getString("Memory_spaces__28"));
		for (i = 0; i < list.length; i++) {
			final MemorySpace ms = list[i];
			if (!ms.isValid()) {
				ci.println(Msg.formatter.getString("_is_invalid_29", ms));
				ci.println();
			}
			else {
				ci.print(ms.toString());

				// This is an identity comparison, so only the space current for the thread running
				// this command is marked.
				if (ms == current) {
					ci.print("(");
					ci.print(Msg.formatter.getString("active_for_thread", Thread.currentThread().getName()));
					ci.print(")");
				}
				ci.println();

				// Print the newspace and oldspace information
				sb.setLength(0);
				final int l = ms.getNewSpaceSize();
				l_newspaceAllocated += l;
				// Sizes are keyed by value, so equal new space sizes count only once in the
				// survivor total below.
				info.put(new Long(l), new Long(l));
				final int free = ms.getNewSpaceFreeSize();
				sb.append(Msg.formatter.getString("NewSpace_size___32", new String[] { String.valueOf(l),
						String.valueOf(l - free), String.valueOf(free) }));
				ci.println(sb.toString());
				sb.setLength(0);
				final int space = ms.getOldSpaceSize();
				l_oldspace += space;
				final int freeSpace = ms.getOldSpaceFreeSize();
				sb.append(Msg.formatter.getString("OldSpace_size___35", new String[] { String.valueOf(space),
						String.valueOf(space - freeSpace), String.valueOf(freeSpace) }));
				ci.println(sb.toString());
				ci.println();
			}
		}

		sb.setLength(0);
		sb.append(Msg.formatter.getString("Total_NewSpace_size__38", Util.toString(new Long(l_newspaceAllocated), 9)));
		ci.println(sb.toString());

		// The survivor total sums distinct new space sizes only: spaces of 200000, 200000 and
		// 100000 give a new space total of 500000 but a survivor total of 300000.
		long l_survivor = 0;
		Enumeration keys = info.keys();
		while (keys.hasMoreElements()) {
			final Long key = (Long) keys.nextElement();
			l_survivor += key.longValue();
		}
		sb.setLength(0);
		sb.append(Msg.formatter.getString("Total_SurvivorSpace__39", Util.toString(new Long(l_survivor), 9)));
		ci.println(sb.toString());

		sb.setLength(0);
		sb.append(Msg.formatter.getString("Total_OldSpace_size__40", Util.toString(new Long(l_oldspace), 9)));
		ci.println(sb.toString());

		long l = Runtime.getRuntime().totalMemory();
		sb.setLength(0);
		sb.append(Msg.formatter.getString("Runtime.totalMemory__41", Util.toString(new Long(l), 9)));
		ci.println(sb.toString());

		l = Runtime.getRuntime().freeMemory();
		sb.setLength(0);
		sb.append(Msg.formatter.getString("Runtime.freeMemory__42", Util.toString(new Long(l), 10)));
		ci.println(sb.toString());
	}

	/**
	 * Return help
	 */
	public String getHelp() {
		return HELPTEXT;
	}

	/**
	 * Return a MemorySpace with the given name. Returns null if name is null.
	 * 
	 * @param name the name of the MemorySpace to find
	 */
	protected MemorySpace getMemorySpace(final String name) {
		return (name == null) ? null : MemorySpace.getMemorySpace(name);
	}

	/**
	 * Return the MemorySpace with the given name, or all MemorySpaces if the
	 * name is null or empty.
	 * 
	 * @param name the name (may be null) of the MemorySpace to find.
	 */
	protected MemorySpace[] getMemorySpaces(final String name) {
		MemorySpace[] list;

		// An empty or null name selects every space. A named space that is unknown or not valid gives an
		// empty array, so callers print nothing for it.
		if (name == null || name.length() == 0) {
			list = MemorySpace.getMemorySpaces();
		}
		else {
			final MemorySpace ms = getMemorySpace(name);
			if (ms != null && ms.isValid()) {
				list = new MemorySpace[1];
				list[0] = ms;
			}
			else {
				list = new MemorySpace[0];
			}
		}
		return list;
	}

	/**
	 * List all of the classes that have instances in a single MemorySpace.
	 * 
	 * @param ms the MemorySpace to use
	 */
	public void listClassesIn(final MemorySpace ms, final CommandInterpreter ci) {
		// Instances are counted per Class in a Hashtable; total is the number of distinct classes,
		// not objects.
		final Object[] objects = ms.getObjects();
		final Hashtable counts = new Hashtable();

		// Count the instances of each class
		for (int i = 0; i < objects.length; i++) {
			final Class clazz = objects[i].getClass();
			final Integer count = (Integer) counts.get(clazz);
			Integer count2;
			if (count == null)
				count2 = new Integer(1);
			else
				count2 = new Integer(count.intValue() + 1);
			counts.put(clazz, count2);
		}

		final int total = counts.size();

		final StringBuffer sb = new StringBuffer(80);
		sb.append("\n");
		// summary_1 covers exactly one class and takes only the object count and space; otherwise
		// summary_2 also receives the class count.
		sb.append((total == 1) ? Msg.formatter.getString("summary_1", String.valueOf(objects.length), ms.toString())
				: Msg.formatter.getString("summary_2", new String[] { String.valueOf(total),
						String.valueOf(objects.length), ms.toString() }));

		ci.println(sb.toString());

		// Get the keys (Classes) and sort them
		final Class[] classes = new Class[total];
		final Enumeration e = counts.keys();
		for (int i = 0; i < classes.length; i++)
			classes[i] = (Class) e.nextElement();
		Util.sort(classes);

		// Display the sorted list
		for (int i = 0; i < classes.length; i++) {
			final Class clazz = classes[i];
			sb.setLength(0);
			sb.append(" - ");
			sb.append(clazz.getName());
			sb.append(" (");
			sb.append(counts.get(clazz));
			sb.append(")");
			ci.println(sb.toString());
		}
	}

	/**
	 * List the objects in a single MemorySpace.
	 * 
	 * @param ms the MemorySpace to use
	 */
	public void listObjectsIn(final MemorySpace ms, final CommandInterpreter ci) {
		// Objects are sorted with Util.sort, and any object whose own space differs from ms is
		// shown with the space it actually lives in.
		final Object[] objects = ms.getObjects();
		final StringBuffer sb = new StringBuffer(80);
		sb.append("\r\n");
		sb.append(Msg.formatter.getString("_objects_in__53", String.valueOf(objects.length), ms));
		ci.println(sb.toString());

		Util.sort(objects);
		for (int i = 0; i < objects.length; i++) {
			sb.setLength(0);
			sb.append(" - ");

			final MemorySpace ms2 = MemorySpace.getMemorySpaceFor(objects[i]);
			if (ms2 != ms)
				sb.append(Msg.formatter.getString("_lives_in__55", toString(objects[i]), ms2));
			else
				sb.append(toString(objects[i]));
			ci.println(sb.toString());
		}
	}

	/**
	 * List the references from objects in a single MemorySpace to objects in
	 * other MemorySpaces.
	 * 
	 * @param from the MemorySpace to use
	 */
	public void listReferencesFrom(final MemorySpace from, final CommandInterpreter ci) {
		// Locks on the MemorySpace class object, resolved once and cached, so the other reference
		// listing that uses the same lock cannot interleave with this one.
		synchronized ((classMemorySpace == null) ? (classMemorySpace = classForName("com.ibm.oti.vm.MemorySpace"))
				: classMemorySpace) {
			StringBuffer sb;
			final MemorySpace[] list = MemorySpace.getMemorySpaces();

			// Walks every other space and finds objects there whose referrers live in from; the
			// output is grouped by target space.
			for (int i = 0; i < list.length; i++) {
				if (from == list[i])
					continue;

				sb = new StringBuffer(80);
				sb.append(Msg.formatter.getString("References_from__56", from, list[i]));
				ci.println(sb.toString());
				final Object[] objects = list[i].getObjects();
				for (int j = 0; j < objects.length; j++) {
					final Object[] refs = MemorySpace.getReferencesTo(objects[j]);
					for (int k = 0; k < refs.length; k++) {
						// The array returned by getObjects refers to each object, and it would
						// otherwise be reported as a referrer.
						if (refs[k] == objects)
							continue;
						if (from != MemorySpace.getMemorySpaceFor(refs[k]))
							continue;

						// Each hit is printed as two lines: '- referrer' followed by ' >
						// referenced object'.
						sb.setLength(0);
						sb.append("- ");
						sb.append(toString(refs[k]));
						sb.append("\r\n");
						sb.append(" > ");
						sb.append(toString(objects[j]));
						ci.println(sb.toString());
					}
				}
			}
		}
	}

	/**
	 * List the objects in a single MemorySpace that are referenced from
	 * other MemorySpaces.
	 * 
	 * @param to the MemorySpace to use
	 */
	public void listReferencesTo(final MemorySpace to, final CommandInterpreter ci) {
		// Takes the same lock as listReferencesFrom.
		synchronized ((classMemorySpace == null) ? (classMemorySpace = classForName("com.ibm.oti.vm.MemorySpace"))
				: classMemorySpace) {
			final Object[] objects = to.getObjects();
			final StringBuffer sb = new StringBuffer(80);
			sb.append(Msg.formatter.getString("_objects_in__60", String.valueOf(objects.length), to));
			ci.println(sb.toString());
			for (int i = 0; i < objects.length; i++) {
				final Object[] refs = MemorySpace.getReferencesTo(objects[i]);
				// local_ref starts at the number of referrers and subtracts the objects array and
				// any same-space referrers; for example, three referrers made up of the array, a
				// same-space object and one outside object leave 1, which selects _reference_1.
				int local_ref = refs.length;
				// Don't count the objects array itself or references from the same MemorySpace
				for (int j = 0; j < refs.length; j++) {
					if (refs[j] == objects || to == MemorySpace.getMemorySpaceFor(refs[j]))
						local_ref--;
				}

				if (local_ref > 0) {
					sb.setLength(0);
					sb.append("\r\n");
					sb.append("- ");
					sb.append((local_ref == 1) ? Msg.formatter.getString("_reference_1", String.valueOf(local_ref),
							toString(objects[i]))
							: Msg.formatter.getString("_reference_2", String.valueOf(local_ref),
									toString(objects[i])));
					ci.println(sb.toString());
					// Null referrers are printed as a NULL reference line; the others are printed
					// at indent 1 together with their space.
					for (int j = 0; j < refs.length; j++) {
						if (refs[j] == null) {
							ci.println(" < " + Msg.formatter.getString("_NULL_reference_73"));
							continue;
						}
						if (refs[j] == objects)
							continue;
						if (to == MemorySpace.getMemorySpaceFor(refs[j]))
							continue;

						printReferenceObject(refs[j], 1, ci);
					}
				}
			}
		}
	}

	/**
	 * List the objects in a single MemorySpace that are referenced from
	 * other MemorySpaces, following the references up to the given depth.
	 * 
	 * @param to the MemorySpace to use
	 * @param depth the depth to display
	 */
	public void listReferencesTo(final MemorySpace to, final int depth, final CommandInterpreter ci) {
		// Unlike the flat version, this takes no lock and first checks that each object lives in
		// to, printing where it lives otherwise.
		final Object[] objects = to.getObjects();
		StringBuffer sb = new StringBuffer(255);
		sb.append(Msg.formatter.getString("_objects_in__66", String.valueOf(objects.length), to));
		ci.println(sb.toString());
		// visited starts with the objects array so the recursion never reports it as a referrer.
		Vector visited = new Vector();
		visited.addElement(objects);
		for (int i = 0; i < objects.length; i++) {
			if (MemorySpace.getMemorySpaceFor(objects[i]) == to) {
				final Object[] refs = MemorySpace.getReferencesTo(objects[i]);
				int local_ref = refs.length;
				for (int j = 0; j < refs.length; j++) {
					// Null referrers are not subtracted, so they count toward local_ref and are
					// printed as NULL reference lines below.
					if (refs[j] != null && (refs[j] == objects || to == MemorySpace.getMemorySpaceFor(refs[j])))
						local_ref--;
				}

				if (local_ref > 0) {

					sb.setLength(0);
					sb.append("- ");
					sb.append((local_ref == 1) ? Msg.formatter.getString("_reference_1", String.valueOf(local_ref),
							toString(objects[i])) : Msg.formatter.getString("_reference_2",
							String.valueOf(local_ref), toString(objects[i])));
					ci.println(sb.toString());

					for (int j = 0; j < refs.length; j++) {
						if (refs[j] == null) {
							ci.println(" < " + Msg.formatter.getString("_NULL_reference_73"));
							continue;
						}
						if (refs[j] == objects)
							continue;
						if (to == MemorySpace.getMemorySpaceFor(refs[j]))
							continue;

						printReferenceObject(refs[j], 1, ci);
						// Class referrers are printed but not followed, and with depth 1 nothing
						// is followed; otherwise recursion starts at level 2 and stops at depth.
						if (refs[j] instanceof Class)
							continue;
						if (depth <= 1)
							continue;
						listReferencesTo(refs[j], 2, depth, visited, ci);
					}
					// A blank line separates one object's referrer tree from the next.
					ci.println();
				}

			}
			else {
				sb.setLength(0);
				sb.append(Msg.formatter.getString("_lives_in__67", toString(objects[i]),
						MemorySpace.getMemorySpaceFor(objects[i])));
				ci.println(sb.toString());
			}
		}
	}

	/**
	 * Service routine for listReferencesTo(MemorySpace,int).
	 */
	protected void listReferencesTo(final Object obj, final int depth, final int max, final Vector visited, final CommandInterpreter ci) {
		// Prints the referrers of obj indented by depth spaces and recurses one level deeper per
		// call until depth reaches max; with max 3, a call at level 2 recurses to level 3, which
		// prints but goes no further.
		final Object[] refs = MemorySpace.getReferencesTo(obj);

		// The copy adds obj and its refs array for deeper calls only, so a cycle along the current
		// path is cut while sibling branches may still show the same object.
		final Vector v = (Vector) visited.clone();
		v.addElement(obj);
		v.addElement(refs);

		for (int j = 0; j < refs.length; j++) {
			if (refs[j] == null) {
				final StringBuffer sb = new StringBuffer(depth);
				for (int i2 = 0; i2 < depth; i2++)
					sb.append(' ');
				ci.println(sb + "< " + Msg.formatter.getString("_NULL_reference_73"));
				continue;
			}
			// This checks the caller's list, not v, so a self-reference of obj is still printed
			// once and is then cut at the next level, where v contains obj.
			if (visited.contains(refs[j]))
				continue;

			printReferenceObject(refs[j], depth, ci);
			if (refs[j] instanceof Class)
				continue;
			if (depth >= max)
				continue;
			listReferencesTo(refs[j], depth + 1, max, v, ci);
		}
	}

	/**
	 * Print the next depth level for the listReferencesTo(Object,int,int)
	 * method.
	 */
	protected void printReferenceObject(Object obj, int depth, final CommandInterpreter ci) {
		// Indents by depth spaces, then prints '< space: object'; depth is a copy, so counting it
		// down affects only this call.
		final StringBuffer sb = new StringBuffer(160);
		while (depth-- > 0)
			sb.append(' ');
		sb.append("< ");
		sb.append(MemorySpace.getMemorySpaceFor(obj));
		sb.append(": ");
		sb.append(toString(obj));
		ci.println(sb.toString());
	}

	/**
	 * Convert the given Object into a String.
	 */
	protected String toString(final Object o) {
		// Prefixes the class name when the object's own toString lacks it; for arrays, the default
		// form such as '[I@...' already contains it, so the text starts with '[' and selects the
		// array branch.
		final StringBuffer sb = new StringBuffer(160);
		final Class clazz = o.getClass();
		final String clazzName = clazz.getName();

		if (o.toString().indexOf(clazzName) == -1) {
			sb.append(clazzName);
			sb.append(": ");
		}

		sb.append(o);

		if (sb.toString().startsWith("[")) {
			// These cap the elements shown: up to 64 chars, 16 int or long values, and 2 object
			// elements; longer arrays end with '...'.
			final int maxArraySize = 64;
			final int maxArrayLength = 16;
			final int maxStringLength = 2;
			int length = 0;
			int max = 0;
			sb.append(": ");
			if (sb.toString().startsWith("[C")) {
				final char[] str = (char[]) o;
				length = str.length;
				max = Math.min(length, maxArraySize);
				for (int i = 0; i < max; i++) {
					// Char output also stops at the first NUL; for example, a 10-char array with
					// NUL at index 4 shows 4 chars and no ellipsis.
					if (str[i] == '\0')
						break;
					sb.append(str[i]);
				}
			}
			else if (sb.toString().startsWith("[I")) {
				final int[] arr = (int[]) o;
				length = arr.length;
				max = Math.min(length, maxArrayLength);
				for (int i = 0; i < max; i++) {
					sb.append(arr[i]);
					sb.append(", ");
				}
			}
			else if (sb.toString().startsWith("[J")) {
				final long[] arr = (long[]) o;
				length = arr.length;
				max = Math.min(length, maxArrayLength);
				for (int i = 0; i < max; i++) {
					sb.append(arr[i]);
					sb.append(", ");
				}
			}
			else if (sb.toString().startsWith("[L")) {
				final Object[] arr = (Object[]) o;
				length = arr.length;
				max = Math.min(length, maxStringLength);
				for (int i = 0; i < max; i++) {
					sb.append(arr[i]);
					sb.append(", ");
				}
			}

			// Other primitive arrays such as byte[] keep length and max at 0 and show nothing
			// after the colon; an int[20] shows 16 values followed by '...'.
			if (length > max)
				sb.append("...");
		}

		return sb.toString();
	}

	/**
	 * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError, so the lazy
	 * class lookups inside the expressions above need no try block.
	 */
	static Class classForName(final String name) {
		try {
			return Class.forName(name);
		}
		catch (final ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

}
