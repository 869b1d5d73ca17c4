/*
 * Turns analyser data into PMON-formatted text and writes it to the info log. A single sampling
 * point is wrapped in a fresh AnalyserData, so the same formatter handles both cases.
 */
package vi.monitoring.nodsl.base.impl;

import aquintos.log.Log;

import vi.monitoring.nodsl.base.AnalyserData;
import vi.monitoring.nodsl.base.AnalyserSamplingPointData;
import vi.monitoring.nodsl.base.ITransactionAnalyseOutput;
import vi.monitoring.nodsl.base.ITransactionAnalyser;
import vi.monitoring.nodsl.base.impl.format.PmonAnalyserFormatter;

/**
 * 
 * Log eines Analysers formatiert nach PMON-Regeln
 * 
 */
public class PmonAnalyserLogOutput implements ITransactionAnalyseOutput {

	private PmonAnalyserFormatter _formatter = new PmonAnalyserFormatter(false);
	
	@Override
	public void write(ITransactionAnalyser analyser) {
		write(_formatter.format(analyser.getData()));
	}

	@Override
	public void write(AnalyserSamplingPointData samplingPoint) {
		// The new AnalyserData holds only this point, so the output covers it alone.
		AnalyserData analyserData = new AnalyserData();
		analyserData.addSamplingPointData(samplingPoint);
		
		write(_formatter.format(analyserData));
	}

	/**
	 * Schreibt die Ausgabe ins Log, sofern sie nicht leer ist
	 * 
	 * @param out Inhalt-Ausgabe
	 */
	private void write(final String out) {
		// Null or empty formatter output writes no log line at all.
		if (out == null || out.isEmpty() ) {
			return;
		}
		
		Log.logInfoText(out);
	}
}
