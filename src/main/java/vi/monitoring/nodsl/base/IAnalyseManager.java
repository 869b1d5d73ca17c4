/*
 * Client-side access to analysis: execWithRegisteredAnalyser opens a measurement whose closable
 * carries the analyser, optionally with a timer key and a formatter; user and domain are set
 * separately.
 */
package vi.monitoring.nodsl.base;

import vi.monitoring.nodsl.base.format.IAnalyserFormatter;

/**
 * Verwaltet globale Analysezugriffe (Client)
 */
public interface IAnalyseManager {

	AnalyserMeasurementAutoClosable execWithRegisteredAnalyser();

	AnalyserMeasurementAutoClosable execWithRegisteredAnalyser(String key);

	AnalyserMeasurementAutoClosable execWithRegisteredAnalyser(IAnalyserFormatter formatter, String key);

	IAnalyser getAnalyser();

	boolean isEnabled();

	boolean hasAnalyser();

	void setCurrentUser(String user);

	void setCurrentDomain(String domain);
}
