/*
 * Server-side management of transaction analysers: execWithRegisteredAnalyser opens a scope,
 * optionally with an output, and runTransactionWithAnalyser starts a named transaction in it, both
 * returning closables. The registered-analyser getters read the open scope; getAnalyser looks one
 * up by id.
 */
package vi.monitoring.nodsl.base;

/**
 * Verwaltet die Analysen der Servertransaktionen
 */
public interface ITransactionAnalyseManager {

	IPmonAutoClosable runTransactionWithAnalyser(String transactionName, String transactionID, String domainName,
			String accountName);

	ITransactionAnalyser getAnalyser(String id);

	IPmonAutoClosable execWithRegisteredAnalyser(String key);

	IPmonAutoClosable execWithRegisteredAnalyser();

	IPmonAutoClosable execWithRegisteredAnalyser(ITransactionAnalyseOutput output);

	IPmonAutoClosable execWithRegisteredAnalyser(String key, ITransactionAnalyseOutput output);

	ITransactionAnalyser getRegisteredAnalyser();

	boolean isEnabled();

	ITransactionAnalyser createDummyAnalyser();

	AnalyserData getDataFromRegisteredAnalyser();
}
