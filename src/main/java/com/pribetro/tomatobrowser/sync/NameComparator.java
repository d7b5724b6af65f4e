/*
 * Sorts NoteDraft objects in ascending order of getOrder(). Both arguments are cast, so any other
 * type throws ClassCastException.
 */
package com.pribetro.tomatobrowser.sync;

import com.pribetro.tomatobrowser.model.item.NoteDraft;

import java.util.Comparator;

public class NameComparator implements Comparator {

	/**
	 * Compares two items by their order value.
	 * 
	 */
	@Override
	public int compare(Object o1, Object o2) {
		NoteDraft i1 = (NoteDraft) o1;
		NoteDraft i2 = (NoteDraft) o2;
		return compareByOrder(i1, i2);
	}

	public int compareByOrder(NoteDraft i1, NoteDraft i2) {
		return i1.getOrder().compareTo(i2.getOrder());
	}
}
