package com.ibm.osg.smfadmin;

import java.util.Vector;

/**
 * This class maintains a sorted vector of String objects.
 * elements are added or deleted from the vector so that
 * the initially empty (or set) vector is always sorted
 * as elements are added or deleted.
 */
public class Sorter {

	/**
	 *  Store the sorted vector that is maintained by
	 *  this class.
	 */
	private Vector items;

	/**
	 * Constructor.
	 *
	 * It stores the Vector that is to be maintained in a sorted order.
	 * Note, the Vector may start empty or already have some
	 * elements.
	 *
	 */
	public Sorter(Vector items) {
		// The vector is kept, not copied: callers read the sorted result straight from it. It must
		// already be sorted for add to keep the order.
		this.items = items;
	}

	/**
	 * Add an element to the vector maintaining it in a sorted sequence.
	 */
	public void add(String element) {
		int size = items.size();
		String curr;

		// if its empty
		if (size == 0) {
			items.add(element);
			return;
		}

		// compare with the middle element
		int mid = size / 2;
		// An element equal to the middle one goes right after it, so duplicates are kept. For a
		// smaller element the scan always stops by mid, because the middle element is greater.
		curr = (String) items.get(mid);
		int compare = element.compareTo(curr);
		if (compare == 0) {
			items.add(mid + 1, element);
		} else if (compare < 0) {
			// go to beginning
			for (int i = 0; i <= mid; i++) {
				curr = (String) items.get(i);
				compare = element.compareTo(curr);
				if (compare < 0) {
					// add it before
					items.add(i, element);
					return;
				}
			}
		} else {
			// go towards end
			for (int i = mid + 1; i < size; i++) {
				curr = (String) items.get(i);
				compare = element.compareTo(curr);
				if (compare < 0) {
					// add it before
					items.add(i, element);
					return;
				}
			}
			// Larger than everything after mid, so it belongs at the end.
			items.add(element);
		}
	}

	/**
	 * Remove an existing element from the sorted vector.
	 */
	public void remove(String element) {
		items.remove(element);
	}

}
