/*
 * No-op analyser singleton: both measure overloads hand out NULL_CLOSABLE, setters ignore their
 * input, getId and getData return null, and isError always returns false.
 */
package vi.monitoring.nodsl.base;

import vi.monitoring.nodsl.base.pmon.PmonConstants;

/**
 * Analyser, der nichts tut
 */
public enum DummyAnalyser implements IAnalyser {
	INSTANCE;

	/**
	 * One object shared by every user of INSTANCE, so values set on it stay visible to later
	 * callers.
	 */
	GlobalAnalyserSamplingPoint _globalAnalyserSamplingPoint = new GlobalAnalyserSamplingPoint();

	@Override
	public GlobalAnalyserSamplingPoint getGlobalSamplingPoint() {
		return _globalAnalyserSamplingPoint;
	}

	public AnalyserSamplingPointAutoClosable measure(String key) {
		return AnalyserSamplingPointAutoClosable.NULL_CLOSABLE;
	}

	public AnalyserSamplingPointAutoClosable measure(PmonConstants.SamplingPoint key) {
		return AnalyserSamplingPointAutoClosable.NULL_CLOSABLE;
	}

	@Override
	public boolean isError() {
		return false;
	}

	public void setError(String errorString) {
	}

	public String getId() {
		return null;
	}

	@Override
	public void setId(String guid) {
	}

	@Override
	public AnalyserData getData() {
		return null;
	}

	public void addValues(AnalyserData analyserData) {
	}
}
