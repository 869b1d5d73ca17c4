/*
 * Collects measurements in one AnalyserData: named timers and values on its global sampling point,
 * plus separate PMON sampling points. Both measure overloads return auto-closables, so a
 * try-with-resources block marks the measured span. The String form times a key on the global
 * point. The PmonConstants form builds its own sampling point, which is stored in the data only
 * when closed without dismissal. addValues merges another analyser's data into this one.
 */
package vi.monitoring.nodsl.base.impl;

import java.io.Serializable;
import java.util.Map;

import vi.monitoring.nodsl.base.AnalyserData;
import vi.monitoring.nodsl.base.AnalyserSamplingPointAutoClosable;
import vi.monitoring.nodsl.base.AnalyserSamplingPointData;
import vi.monitoring.nodsl.base.GlobalAnalyserSamplingPoint;
import vi.monitoring.nodsl.base.IAnalyser;
import vi.monitoring.nodsl.base.pmon.PmonConstants;

/**
 * 
 * Grundimplementierung des Analysers
 * 
 * 
 */
public class Analyser implements IAnalyser {
	
	/**
	 * Handles collected values
	 */
	protected AnalyserData _data = new AnalyserData();
	
	
	@Override
	public GlobalAnalyserSamplingPoint getGlobalSamplingPoint() {
		return _data.getGlobalSamplingPoint();
	}
	
	/**
	 * Starts the timer at once; the matching stopTimer runs when the returned object is closed.
	 */
	public AnalyserSamplingPointAutoClosable measure(String key) {
		return new GlobalSamplingPointAutoClosable(key);
	}
	
	public AnalyserSamplingPointAutoClosable measure(PmonConstants.SamplingPoint key) {
		return new PmonSamplingPointAutoClosable(key, _data);
	}

	@Override
	public AnalyserData getData() {
		return _data;
	}

	public int getIntValue(String key) {
		// Reads the key as an Integer through getValueSafely, with 0 passed as the default value.
		return getGlobalSamplingPoint().getValueSafely(key, Integer.class, 0);
	}
	
	@Override
	public boolean isError() {
		return _data.isError();
	}
	
	/**
	 * Definiert zum Fehler gehörige Daten
	 * 
	 * @param errorString
	 */
	public void setError(String errorString) {
		_data.setError(true);
		_data.setErrorLog(errorString);
	}
	
	public String getId() {
		return _data.getId();
	}

	public void setId(String guid) {
		_data.setId(guid);
	}
	
	public void addValues(AnalyserData analyserData) {
		// A null argument adds nothing. Otherwise global values are set key by key on this
		// analyser's global point, and every sampling point is added to this data.
		if (analyserData == null) {
			return;
		}
		
		// Daten eintragen
		for (Map.Entry<String, Serializable> entry : analyserData.getGlobalSamplingPoint().getValues().entrySet()) {
			getGlobalSamplingPoint().setValue(entry.getKey(), entry.getValue());
		}
		
		for (AnalyserSamplingPointData samplingData : analyserData.getSamplingPointData()) {
			_data.addSamplingPointData(samplingData);
		}
	}
	
	/**
	 * Auto closeable Measurement for PMON
	 * 
	 */
	protected static class PmonSamplingPointAutoClosable implements AnalyserSamplingPointAutoClosable {
		
		/**
		 * Handles start and end time automatically
		 */
		private AnalyserSamplingPointData _samplingPoint;

		/**
		 * A dismissed measurement is not stored on close
		 */
		private boolean _dismiss = false;

		/** Handles collected values */
		private AnalyserData _analyserData;
		
		/**
		 * Konstruktor, startet die Abstoppuhr.
		 * 
		 * @param samplingPoint Name des SamplingPoints
		 * @param analyserData
		 */
		public PmonSamplingPointAutoClosable(PmonConstants.SamplingPoint samplingPoint, AnalyserData analyserData) {
			// The start time is taken at construction, so the span runs from measure() to close().
			// User and Model are copied only when the global point holds accountName or
			// domainName, which AnalyseManager sets from the current user and domain.
			_samplingPoint = new AnalyserSamplingPointData(samplingPoint);
			_analyserData = analyserData;

			_samplingPoint.setStartTime(System.currentTimeMillis());
			
			// Legt Benutzer und Modell ab
			if (_analyserData.getGlobalSamplingPoint().containsValue("accountName")) { //$NON-NLS-1$
				_samplingPoint.setValue("User", _analyserData.getGlobalSamplingPoint().getValue("accountName")); //$NON-NLS-1$ //$NON-NLS-2$
			}

			if (_analyserData.getGlobalSamplingPoint().containsValue("domainName")) { //$NON-NLS-1$
				_samplingPoint.setValue("Model", _analyserData.getGlobalSamplingPoint().getValue("domainName")); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}

		public void close() {
			// The stop time is always set, but the point joins the analyser's data only if dismiss
			// was not called before close.
			_samplingPoint.setStopTime(System.currentTimeMillis());
			
			// Dismiss auswerten
			if (!_dismiss) {
				_analyserData.addSamplingPointData(_samplingPoint);
			}
		}
		
		public void setDurationMillis(long duration) {
			_samplingPoint.setDuration(duration);
		}
		
		public void setSize(long size) {
			_samplingPoint.setSize(size);
		}
		
		public void setExtraValue(String extraKey, Serializable value) {
			_samplingPoint.setValue(extraKey, value);
		}
		
		public void setAllExtraValues(Map<String, ? extends Serializable> values) {
			_samplingPoint.setAllValues(values);
		}
		
		public void dismiss() {
			// Takes effect only when called before close, as close reads the flag there.
			_dismiss = true;
		}
		
		public AnalyserSamplingPointData getData() {
			return _samplingPoint;
		}
	}
	
	/**
	 * Option auf den globalen SamplingPoint zugreifen
	 * 
	 */
	protected class GlobalSamplingPointAutoClosable implements AnalyserSamplingPointAutoClosable {
		private String _key;
		
		public GlobalSamplingPointAutoClosable(String key) {
			_key = key;
			// As an inner class, it times and writes on the enclosing analyser's global sampling
			// point.
			getGlobalSamplingPoint().startTimer(key);
		}
		
		public void close() {
			getGlobalSamplingPoint().stopTimer(_key);
		}
		
		public void setDurationMillis(long duration) {
			// Duration and size land as the values PMONDuration and PMONSize on the global point,
			// not as a sampling point.
			getGlobalSamplingPoint().setValue("PMONDuration", duration); //$NON-NLS-1$
		}
		
		public void setSize(long size) {
			getGlobalSamplingPoint().setValue("PMONSize", size); //$NON-NLS-1$
		}
		
		public void setExtraValue(String extraKey, Serializable value) {
			getGlobalSamplingPoint().setValue(extraKey, value);
		}
		
		public void setAllExtraValues(Map<String, ? extends Serializable> values) {
			for (Map.Entry<String, ? extends Serializable> entry : values.entrySet()) {
				Analyser.this.getGlobalSamplingPoint().setValue(entry.getKey(), entry.getValue());
			}
		}

		public void dismiss() {
			// Nix tun...
		}

		public AnalyserSamplingPointData getData() {
			// Returns a new, empty object on each call, not tied to the analyser's data.
			return new AnalyserSamplingPointData();
		}
	}
}
