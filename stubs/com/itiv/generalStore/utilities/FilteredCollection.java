/*
 * Stand-in for the maker's library com.itiv.generalStore (not served by any registry):
 * a read-only collection of those elements of a source collection that are of the given
 * element class and pass the filter.
 */
package com.itiv.generalStore.utilities;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class FilteredCollection<T> extends AbstractCollection<T> {

	private final List<T> _elements = new ArrayList<T>();

	public FilteredCollection(Class<T> type, Class<?> elementType, Collection<?> source, ICollectionFilter filter) {
		for (Object element : source) {
			if (elementType.isInstance(element) && filter.passes(element)) {
				_elements.add(type.cast(element));
			}
		}
	}

	@Override
	public Iterator<T> iterator() {
		return Collections.unmodifiableList(_elements).iterator();
	}

	@Override
	public int size() {
		return _elements.size();
	}
}
