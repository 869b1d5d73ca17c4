/*
 * Stand-in for the maker's utility library aquintos.utilities (not served by any registry):
 * a value triple with only the members this plug-in calls.
 */
package aquintos.utilities.collections;

public class Triple<A, B, C> {

	private final A _value1;
	private final B _value2;
	private final C _value3;

	public Triple(A value1, B value2, C value3) {
		_value1 = value1;
		_value2 = value2;
		_value3 = value3;
	}

	public A getValue1() {
		return _value1;
	}
}
