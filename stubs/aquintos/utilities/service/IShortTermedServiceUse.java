/*
 * Stand-in for the maker's utility library aquintos.utilities (not served by any registry):
 * a service held for the span of a try-with-resources block.
 */
package aquintos.utilities.service;

public interface IShortTermedServiceUse<T> extends AutoCloseable {

	T getService();

	@Override
	void close();
}
