package vi.monitoring.nodsl.base.impl;

import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import vi.monitoring.nodsl.base.AnalyserSamplingPointData;
import vi.monitoring.nodsl.base.ITransactionAnalyseOutput;
import vi.monitoring.nodsl.base.ITransactionAnalyser;

/**
 * 
 * Verteilt die Daten auf die verschiedenen Analyse-Zugriffe
 * 
 */
public class MultiOutput implements ITransactionAnalyseOutput {

	private List<TransactionAnalyseOutputDelegate> _delegates;
	
	/**
	 * Konstruktor, Delegates eintragen
	 * 
	 * @param delegates
	 */
	public MultiOutput(TransactionAnalyseOutputDelegate... delegates) {
		// Fixed-size view of the varargs array: delegates cannot be added or removed afterwards.
		_delegates = Arrays.asList(delegates);
	}
	
	@Override
	public void write(ITransactionAnalyser analyser) {
		// Each delegate applies its own filter, so an analyser may reach some outputs and not
		// others.
		for (TransactionAnalyseOutputDelegate delegate : _delegates) {
			delegate.write(analyser);
		}
	}
	
	/**
	 * 
	 * Delegates
	 * 
	 */
	public static class TransactionAnalyseOutputDelegate {

		/**
		 * Filter-Prädikat (Job muss bei der Durchführung passen)
		 */
		private final Predicate<? super ITransactionAnalyser> _filter;
		
		/**
		 * Delegater
		 */
		private final ITransactionAnalyseOutput _delegate;

		/**
		 * Konstruktor, Filtereigenschaften
		 * 
		 * @param filter Filter-Prädikat
		 * @param delegate Delegation des Writes
		 */
		public TransactionAnalyseOutputDelegate(Predicate<? super ITransactionAnalyser> filter,
				ITransactionAnalyseOutput delegate) {
			_filter = filter;
			_delegate = delegate;
		}

		/**
		 * Analyser entsprechend reinreichen
		 * 
		 * @param analyser
		 */
		public void write(ITransactionAnalyser analyser) {
			// The filter must not be null; it is only applied to whole analysers.
			if (_filter.test(analyser)) {
				_delegate.write(analyser);
			}
		}

		/**
		 * SamplingPoint ungefiltert weiterreichen
		 * 
		 * @param data
		 */
		public void write(AnalyserSamplingPointData data) {
			// Sampling points bypass the filter and go to every delegate.
			_delegate.write(data);
		}
	}

	@Override
	public void write(AnalyserSamplingPointData samplingPoint) {
		for (TransactionAnalyseOutputDelegate delegate : _delegates) {
			delegate.write(samplingPoint);
		}
	}
}
