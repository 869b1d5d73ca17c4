package vi.monitoring.nodsl.base.format;

import vi.monitoring.nodsl.base.AnalyserData;

/**
 * Wandelt Analysedaten in lesbaren Text um
 */
public interface IAnalyserFormatter {

	/**
	 * @param data Analysedaten
	 * @return formatierter Text, leer wenn nichts auszugeben ist
	 */
	String format(AnalyserData data);
}
