package vi.monitoring.nodsl.base;

import vi.monitoring.nodsl.base.pmon.PmonConstants;

/**
 * Analyser einer Servertransaktion
 */
public interface ITransactionAnalyser extends IAnalyser {

	/**
	 * Misst einen Messpunkt, der beim Schließen gleich ausgegeben wird
	 */
	AnalyserSamplingPointAutoClosable measureVolatile(PmonConstants.SamplingPoint key);

	/**
	 * The account name appears as User and the domain name as Model in the PMON line.
	 */
	void init(String transactionName, String transactionId, String domainName, String accountName);

	boolean isInitialized();

	ITransactionAnalyseOutput getOutput();

	void writeToOutput();
}
