/*
 * Stand-in for the maker's logging library aquintos.log (not served by any registry):
 * only the members this plug-in calls, handing on to java.util.logging and standard output.
 */
package aquintos.log;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class Log {

	private static final Logger LOGGER = Logger.getLogger("aquintos.log"); //$NON-NLS-1$

	private Log() {
	}

	public static void logException(String text, Throwable throwable) {
		LOGGER.log(Level.SEVERE, text, throwable);
	}

	public static void logInfoText(String text) {
		LOGGER.info(text);
	}

	public static void printInfoText(String text) {
		System.out.println(text);
	}
}
