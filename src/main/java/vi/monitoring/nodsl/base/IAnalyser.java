package vi.monitoring.nodsl.base;

import vi.monitoring.nodsl.base.pmon.PmonConstants;

/**
 * Sammelt die Messwerte eines Aufrufs
 */
public interface IAnalyser {

	GlobalAnalyserSamplingPoint getGlobalSamplingPoint();

	/**
	 * Misst einen Timer auf dem globalen Messpunkt
	 */
	AnalyserSamplingPointAutoClosable measure(String key);

	/**
	 * Misst einen eigenen PMON-Messpunkt
	 */
	AnalyserSamplingPointAutoClosable measure(PmonConstants.SamplingPoint key);

	boolean isError();

	void setError(String errorString);

	String getId();

	void setId(String guid);

	/**
	 * May return null, as DummyAnalyser does.
	 */
	AnalyserData getData();

	/**
	 * Übernimmt die Werte anderer Analysedaten
	 */
	void addValues(AnalyserData analyserData);
}
