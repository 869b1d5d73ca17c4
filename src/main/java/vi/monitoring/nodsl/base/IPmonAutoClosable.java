package vi.monitoring.nodsl.base;

/**
 * Messung, die mit try-with-resources beendet wird
 */
public interface IPmonAutoClosable extends AutoCloseable {

	/**
	 * Declared without throws Exception, so try-with-resources needs no catch.
	 */
	@Override
	void close();
}
