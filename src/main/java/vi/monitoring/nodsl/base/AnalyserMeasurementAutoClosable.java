package vi.monitoring.nodsl.base;

/**
 * Laufende Messung mit ihrem Analyser, endet mit close()
 */
public interface AnalyserMeasurementAutoClosable extends IPmonAutoClosable {

	/**
	 * The analyser to measure with while this measurement is open. A nested call gets
	 * DummyAnalyser here instead.
	 */
	IAnalyser getAnalyser();
}
