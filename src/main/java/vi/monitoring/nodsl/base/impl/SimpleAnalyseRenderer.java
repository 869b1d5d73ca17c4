/*
 * Renders analysis data as semicolon-separated lines. The header lists each column's short title,
 * and each entry lists the matching values from the analyser's global sampling point in the same
 * column order. AnalyseLogger uses it for its CSV files.
 */
package vi.monitoring.nodsl.base.impl;

import java.util.List;

import vi.monitoring.nodsl.base.IAnalyseRenderer;
import vi.monitoring.nodsl.base.ITransactionAnalyser;

/**
 * Renderer für Analysedaten (Logs/Overview)
 * 
 */
public class SimpleAnalyseRenderer implements IAnalyseRenderer {

	private List<AnalyseRenderManager.Column> _columns;

	public boolean passes(Object object) {
		return true;
	}


	public void detachModelReferences() {
	}

	@Override
	public String renderOverviewHeader() {
		StringBuilder stringBuilder = new StringBuilder();
		
		for (AnalyseRenderManager.Column column : getColumns()) {
			stringBuilder.append(column.getTitleShort());
			// Every field, the last one included, is followed by a semicolon, so header and entry
			// lines have the same field count; two columns give, for example, "A;B;".
			stringBuilder.append(";");
		}
		stringBuilder.append("\n");
		return stringBuilder.toString();
	}
	
	@Override
	public String renderOverviewEntry(ITransactionAnalyser analyser) {
		StringBuilder stringBuilder = new StringBuilder();
		
		for (AnalyseRenderManager.Column column : getColumns()) {
			Object value = analyser.getGlobalSamplingPoint().getValue(column.getConstant());
			// A missing value leaves an empty field between the separators.
			if (value != null) {
				String text = value.toString();
				
				if (column.getFormatter() != null) {
					text = column.getFormatter().format(value);
				}
				
				stringBuilder.append(text);
			}
			
			stringBuilder.append(";");
		}
		stringBuilder.append("\n");
		
		return stringBuilder.toString();
	}


	private List<AnalyseRenderManager.Column> getColumns() {
		if (_columns == null) {
			_columns = AnalyseRenderManager.getColumns();
		}
		return _columns;
	}
}
