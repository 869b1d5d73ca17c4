/*
 * Sink for finished analysers and for sampling points written on their own.
 */
package vi.monitoring.nodsl.base;

/**
 * Ausgabe analysierter Transaktionen
 */
public interface ITransactionAnalyseOutput {

	void write(ITransactionAnalyser analyser);

	void write(AnalyserSamplingPointData samplingPoint);
}
