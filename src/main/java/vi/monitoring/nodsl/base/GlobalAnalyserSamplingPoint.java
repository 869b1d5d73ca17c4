package vi.monitoring.nodsl.base;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Benannte Werte einer Analyse, die für den ganzen Aufruf gelten
 */
public class GlobalAnalyserSamplingPoint implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * These are suffixes for the keys of startTimer and stopTimer, so one timer uses three keys:
	 * key, key + "Start" and key + "Stop".
	 */
	private static final String START = "Start"; //$NON-NLS-1$

	private static final String STOP = "Stop"; //$NON-NLS-1$

	/**
	 * Timer der Servertransaktion
	 */
	private static final String DURATION = "duration"; //$NON-NLS-1$

	/**
	 * Keys have no order. A key mapped to null counts as missing in containsValue.
	 */
	private Map<String, Serializable> _values = new HashMap<String, Serializable>();

	public void setValue(String key, Serializable value) {
		_values.put(key, value);
	}

	/**
	 * @return der Wert oder null, wenn er fehlt
	 */
	public Serializable getValue(String key) {
		return _values.get(key);
	}

	public Map<String, Serializable> getValues() {
		return _values;
	}

	/**
	 * A key mapped to null counts as absent, unlike Map.containsKey.
	 */
	public boolean containsValue(String key) {
		return _values.get(key) != null;
	}

	/**
	 * @return true, wenn überhaupt ein Wert gesetzt ist
	 */
	public boolean containsValues() {
		return !_values.isEmpty();
	}

	/**
	 * @return der Wert, wenn er vom gegebenen Typ ist, sonst der Defaultwert
	 */
	public <T> T getValueSafely(String key, Class<T> type, T defaultValue) {
		Serializable value = _values.get(key);
		// A null value fails isInstance, so a missing key also gives the default.
		return type.isInstance(value) ? type.cast(value) : defaultValue;
	}

	/**
	 * Legt die Startzeit unter key + "Start" ab.
	 */
	public void startTimer(String key) {
		// For example, startTimer("duration") stores the current time under "durationStart".
		setValue(key + START, System.currentTimeMillis());
	}

	/**
	 * Legt die Stoppzeit unter key + "Stop" und die Dauer seit dem Start unter key ab (Millisekunden).
	 */
	public void stopTimer(String key) {
		long stop = System.currentTimeMillis();
		setValue(key + STOP, stop);
		// The start must be a Long. Without a prior startTimer, only the stop time is stored and
		// key keeps its old value. Example: start 1000 and stop 1250 store 250 under key.
		Long start = getValueSafely(key + START, Long.class, null);
		if (start != null) {
			setValue(key, stop - start);
		}
	}

	/**
	 * @return Startzeit der Servertransaktion, 0 wenn nicht gemessen
	 */
	public long getStartTime() {
		// Reads the value that startTimer(DURATION) stores under "durationStart".
		return getValueSafely(DURATION + START, Long.class, 0L);
	}

	/**
	 * @return Dauer der Servertransaktion, 0 wenn nicht gemessen
	 */
	public long getDuration() {
		return getValueSafely(DURATION, Long.class, 0L);
	}
}
