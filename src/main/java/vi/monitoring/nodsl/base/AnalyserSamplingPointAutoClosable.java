/*
 * Handle for one running sampling-point measurement that ends on close, so it fits
 * try-with-resources; setters record duration, size and extra values, and dismiss discards it.
 * NULL_CLOSABLE ignores every call, so code can measure without checking for an analyser.
 */
package vi.monitoring.nodsl.base;

import java.io.Serializable;
import java.util.Map;

/**
 * Messung eines Messpunkts, endet mit close()
 */
public interface AnalyserSamplingPointAutoClosable extends IPmonAutoClosable {

	/**
	 * Messung, die nichts tut
	 */
	AnalyserSamplingPointAutoClosable NULL_CLOSABLE = new AnalyserSamplingPointAutoClosable() {

		public void close() {
		}

		public void setDurationMillis(long duration) {
		}

		public void setSize(long size) {
		}

		public void setExtraValue(String extraKey, Serializable value) {
		}

		public void setAllExtraValues(Map<String, ? extends Serializable> values) {
		}

		public void dismiss() {
		}

		// Builds a new empty record on each call, with a null key and with duration and size at
		// -1.
		public AnalyserSamplingPointData getData() {
			return new AnalyserSamplingPointData();
		}
	};

	void setDurationMillis(long duration);

	void setSize(long size);

	void setExtraValue(String extraKey, Serializable value);

	void setAllExtraValues(Map<String, ? extends Serializable> values);

	/**
	 * Verwirft die Messung
	 */
	void dismiss();

	AnalyserSamplingPointData getData();
}
