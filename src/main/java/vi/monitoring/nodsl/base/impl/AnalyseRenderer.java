/*
 * Renders analysis data as HTML table cells. The header gives one th per column, with the full
 * title as tooltip and the short title as text. Each entry gives one td per column, holding the
 * value read from the analyser's global sampling point under the column's constant. Columns are
 * fetched once from AnalyseRenderManager and reused, so header and entries share one order.
 */
package vi.monitoring.nodsl.base.impl;

import java.util.Collection;

import vi.monitoring.nodsl.base.IAnalyseRenderer;
import vi.monitoring.nodsl.base.ITransactionAnalyser;

/**
 * Renderer für Analysedaten (Logs/Overview)
 * 
 */
public class AnalyseRenderer implements IAnalyseRenderer {
	
	/**
	 * Time resolution used when measuring a transaction.
	 */
	public enum TimeResolution {
		seconds, milliseconds;
	}
	
	private Collection<AnalyseRenderManager.Column> _columns = null;

	public boolean passes(Object object) {
		return true;
	}
	
	@Override
	public String renderOverviewHeader() {
		StringBuilder stringBuilder = new StringBuilder();
		for (AnalyseRenderManager.Column column : getColumns()) {
			stringBuilder.append("<th title='").append(column.getTitle()) //$NON-NLS-1$
						.append("' style=\"text-align:").append(column.getAlign()).append("\">"); //$NON-NLS-1$ //$NON-NLS-2$
			stringBuilder.append(column.getTitleShort());
			stringBuilder.append("</th>"); //$NON-NLS-1$
		}
			
		return stringBuilder.toString();
	}
	
	@Override
	public String renderOverviewEntry(ITransactionAnalyser analyser) {
		StringBuilder stringBuilder = new StringBuilder();
		
		for (AnalyseRenderManager.Column column : getColumns()) {
			String border = "";
			// Columns flagged with a border get a right border appended to the alignment style.
			if (column.getBorder()) {
				border = ";border-right: 1px solid #B60032;"; //$NON-NLS-1$
			}
			
			stringBuilder.append("<td style=\"text-align:").append(column.getAlign()).append(border) //$NON-NLS-1$
											.append("\">"); //$NON-NLS-1$
			
			// A missing value leaves the cell empty; otherwise the column's formatter, if set,
			// replaces the plain toString text.
			Object value = analyser.getGlobalSamplingPoint().getValue(column.getConstant());
			if (value != null) {
				String text = value.toString();
				
				if (column.getFormatter() != null) {
					text = column.getFormatter().format(value);
				}
				
				stringBuilder.append(text);
			}
			
			stringBuilder.append("</td>"); //$NON-NLS-1$
		}
		
		return stringBuilder.toString();
	}


	public void detachModelReferences() {
	}
	
	private Collection<AnalyseRenderManager.Column> getColumns() {
		if (_columns == null) {
			_columns = AnalyseRenderManager.getColumns();
		}
		return _columns;
	}
}
