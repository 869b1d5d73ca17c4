package vi.monitoring.nodsl.base;

/**
 * Messung, die nichts tut (für verschachtelte Aufrufe)
 */
public enum DummyAnalyserMeasurementAutoClosable implements AnalyserMeasurementAutoClosable {
	INSTANCE;

	/**
	 * Closing does nothing, so an inner close cannot end the outer measurement.
	 */
	public void close() {
	}

	@Override
	public IAnalyser getAnalyser() {
		return DummyAnalyser.INSTANCE;
	}
}
