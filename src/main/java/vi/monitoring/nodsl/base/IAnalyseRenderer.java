/*
 * Renders overview rows of analysed transactions: a header and one entry per analyser, with the
 * inherited filter choosing analysers.
 */
package vi.monitoring.nodsl.base;

import com.itiv.generalStore.utilities.ICollectionFilter;

/**
 * Renderer für Analysedaten (Logs/Overview)
 */
public interface IAnalyseRenderer extends ICollectionFilter {

	String renderOverviewHeader();

	String renderOverviewEntry(ITransactionAnalyser analyser);
}
