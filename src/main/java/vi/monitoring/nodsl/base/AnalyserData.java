/*
 * Serializable holder for one analysis: named global values, a list of per-point measurements, an
 * error flag with its text, and an id. Point data enters through addSamplingPointData, which is
 * synchronized on this object, while getSamplingPointData returns the live list itself.
 */
package vi.monitoring.nodsl.base;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Gesammelte Daten einer Analyse: globale Werte und PMON-Messpunkte
 */
public class AnalyserData implements Serializable {

	private static final long serialVersionUID = 1L;

	private GlobalAnalyserSamplingPoint _globalSamplingPoint = new GlobalAnalyserSamplingPoint();

	private List<AnalyserSamplingPointData> _samplingPointData = new ArrayList<AnalyserSamplingPointData>();

	private boolean _error;

	private String _errorLog;

	private String _id;

	public GlobalAnalyserSamplingPoint getGlobalSamplingPoint() {
		return _globalSamplingPoint;
	}

	public List<AnalyserSamplingPointData> getSamplingPointData() {
		return _samplingPointData;
	}

	/**
	 * Synchronisiert auf die Daten, unter dieser Sperre werden die Messpunkte kopiert
	 */
	public synchronized void addSamplingPointData(AnalyserSamplingPointData samplingPointData) {
		// Appends without any duplicate check, so the same data object added twice appears twice.
		_samplingPointData.add(samplingPointData);
	}

	public boolean isError() {
		return _error;
	}

	public void setError(boolean error) {
		_error = error;
	}

	public void setErrorLog(String errorLog) {
		_errorLog = errorLog;
	}

	public String getId() {
		return _id;
	}

	public void setId(String id) {
		_id = id;
	}
}
