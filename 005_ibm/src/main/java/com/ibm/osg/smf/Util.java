package com.ibm.osg.smf;

/**
 * Sorting and formatting helpers.
 */
public class Util {

    private Util() {
    }

    /**
     * Sorts the array. Comparable elements of one class are compared with compareTo, all others
     * by their toString. Nulls go last.
     */
    public static void sort(Object[] array) {
	sort(array, 0, array.length);
    }

    /**
     * Sorts the elements from index start (inclusive) to end (exclusive), as sort(Object[]) does.
     */
    public static void sort(Object[] array, int start, int end) {
	// insertion sort: the arrays are short
	for (int i = start + 1; i < end; i++) {
	    Object o = array[i];
	    int j = i - 1;
	    for (; j >= start && compare(array[j], o) > 0; j--)
		array[j + 1] = array[j];
	    array[j + 1] = o;
	}
    }

    protected static int compare(Object a, Object b) {
	if (a == null)
	    return (b == null) ? 0 : 1;
	if (b == null)
	    return -1;
	if (a instanceof Comparable && a.getClass() == b.getClass())
	    return ((Comparable) a).compareTo(b);
	return a.toString().compareTo(b.toString());
    }

    /**
     * Returns the string of the object, right aligned in a field of the given width.
     */
    public static String toString(Object o, int width) {
	String s = String.valueOf(o);
	StringBuffer sb = new StringBuffer(width);
	for (int i = s.length(); i < width; i++)
	    sb.append(' ');
	return sb.append(s).toString();
    }
}
