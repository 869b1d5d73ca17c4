/*
 * Stand-in for the maker's library com.itiv.generalStore (not served by any registry):
 * a filter for FilteredCollection.
 */
package com.itiv.generalStore.utilities;

public interface ICollectionFilter {

	boolean passes(Object object);

	void detachModelReferences();
}
