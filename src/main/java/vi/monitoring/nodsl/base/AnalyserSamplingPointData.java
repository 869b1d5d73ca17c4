/*
 * Serializable record of one PMON sampling point: its key, start and stop times, a duration and
 * size that stay -1 until set, and extra values in insertion order. Plain setters fill it, and
 * getExtraValues returns the live map, not a copy.
 */
package vi.monitoring.nodsl.base;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import vi.monitoring.nodsl.base.pmon.PmonConstants;

/**
 * Messwerte eines PMON-Messpunkts
 */
public class AnalyserSamplingPointData implements Serializable {

	private static final long serialVersionUID = 1L;

	private PmonConstants.SamplingPoint _key;

	private long _startTime;

	private long _stopTime;

	/**
	 * Negativ, solange keine Dauer gesetzt ist
	 */
	private long _duration = -1;

	/**
	 * Negativ, solange keine Größe gesetzt ist
	 */
	private long _size = -1;

	/**
	 * Zusatzwerte in der Reihenfolge des Setzens
	 */
	private Map<String, Serializable> _extraValues = new LinkedHashMap<String, Serializable>();

	/**
	 * Leaves the key null, as in the empty record that NULL_CLOSABLE returns.
	 */
	public AnalyserSamplingPointData() {
	}

	public AnalyserSamplingPointData(PmonConstants.SamplingPoint key) {
		_key = key;
	}

	public PmonConstants.SamplingPoint getKey() {
		return _key;
	}

	public long getStartTime() {
		return _startTime;
	}

	public void setStartTime(long startTime) {
		_startTime = startTime;
	}

	public long getStopTime() {
		return _stopTime;
	}

	public void setStopTime(long stopTime) {
		_stopTime = stopTime;
	}

	public long getDuration() {
		return _duration;
	}

	public void setDuration(long duration) {
		_duration = duration;
	}

	public long getSize() {
		return _size;
	}

	public void setSize(long size) {
		_size = size;
	}

	/**
	 * Putting an existing key again replaces its value but keeps its first position in the
	 * LinkedHashMap.
	 */
	public void setValue(String key, Serializable value) {
		_extraValues.put(key, value);
	}

	/**
	 * Adds entries in the given map's iteration order; a null map makes putAll throw
	 * NullPointerException.
	 */
	public void setAllValues(Map<String, ? extends Serializable> values) {
		_extraValues.putAll(values);
	}

	public Map<String, Serializable> getExtraValues() {
		return _extraValues;
	}
}
