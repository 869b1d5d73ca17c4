/*
 * An analyser for one transaction: it labels its global sampling point with account, transaction
 * and domain values, hands out closables for measuring, and passes results to the output given at
 * construction. init should run before measures are opened, because each closable copies the
 * "User" and "Model" extras when it is created. isInitialized lets callers run init only once.
 * writeToOutput writes the whole analyser, while measureVolatile writes only one closable's data
 * when that closable closes.
 */
package vi.monitoring.nodsl.base.impl;

import vi.monitoring.nodsl.base.AnalyserData;
import vi.monitoring.nodsl.base.AnalyserSamplingPointAutoClosable;
import vi.monitoring.nodsl.base.ITransactionAnalyseOutput;
import vi.monitoring.nodsl.base.ITransactionAnalyser;
import vi.monitoring.nodsl.base.pmon.PmonConstants;

/**
 * Implementation of {@link ITransactionAnalyser}.
 */
public class TransactionAnalyser extends Analyser implements ITransactionAnalyser {

	private boolean _initialized;
	private ITransactionAnalyseOutput _output;

	public TransactionAnalyser(ITransactionAnalyseOutput output) {
		_output = output;
	}
	
	@Override
	public void init(String transactionName, String transactionType, String domainName, String accountName) {
		getGlobalSamplingPoint().setValue("accountName", accountName);
		getGlobalSamplingPoint().setValue("transactionName", transactionName);
		getGlobalSamplingPoint().setValue("transactionType", transactionType);
		getGlobalSamplingPoint().setValue("domainName", domainName);
		// Set last, after all four values are stored, so isInitialized only reports true once the
		// labels are in place.
		_initialized = true;
	}

	public AnalyserSamplingPointAutoClosable measureVolatile(final PmonConstants.SamplingPoint key) {
		return new PmonSamplingPointAutoClosableServer(key, _data) {
			@Override
			public void close() {
				// dismiss is called before the inherited close.
				dismiss();
				super.close();
				// Writes the measured data directly to the output. As in writeToOutput, a null output
				// writes nothing.
				if (TransactionAnalyser.this.getOutput() != null) {
					// The closable's own data is passed here, not the analyser, so the output
					// receives a single sampling point.
					TransactionAnalyser.this.getOutput().write(getData());
				}
			}
		};
	}

	@Override
	public AnalyserSamplingPointAutoClosable measure(String key) {
		return new GlobalSamplingPointAutoClosableServer(key);
	}

	@Override
	public AnalyserSamplingPointAutoClosable measure(PmonConstants.SamplingPoint key) {
		return new PmonSamplingPointAutoClosableServer(key, _data);
	}

	@Override
	public boolean isInitialized() {
		return _initialized;
	}

	public ITransactionAnalyseOutput getOutput() {
		return _output;
	}
	
	@Override
	public void writeToOutput() {
		if (getOutput() != null) {
			getOutput().write(this);
		}
	}

	/**
	 * The extras are read once, in the constructor, so a later init does not change them for an
	 * already open closable.
	 */
	private class PmonSamplingPointAutoClosableServer extends PmonSamplingPointAutoClosable {
		public PmonSamplingPointAutoClosableServer(PmonConstants.SamplingPoint key, AnalyserData data) {
			super(key, data);
			setExtraValue("User", TransactionAnalyser.this.getGlobalSamplingPoint().getValue("accountName"));
			setExtraValue("Model", TransactionAnalyser.this.getGlobalSamplingPoint().getValue("domainName"));
		}
	}

	/**
	 * Same extras as the Pmon variant, but without an AnalyserData, because measure(String) times
	 * a key on the global sampling point.
	 */
	private class GlobalSamplingPointAutoClosableServer extends GlobalSamplingPointAutoClosable {
		public GlobalSamplingPointAutoClosableServer(String key) {
			super(key);
			setExtraValue("User", TransactionAnalyser.this.getGlobalSamplingPoint().getValue("accountName"));
			setExtraValue("Model", TransactionAnalyser.this.getGlobalSamplingPoint().getValue("domainName"));
		}
	}


}
