/*
 * Renders the global sampling point values of AnalyserData as a text table. createTable picks
 * fixed keys into three column groups (Type). Table writes a group header row, a column header row
 * and one content row, with dashed lines around them. Each cell starts with "; " and each row ends
 * with ";". Widths are counted in tab stops of TAB_WIDTH characters, and padding tabs fill each
 * cell to its column's width. Columns without content are skipped, and so are groups left with no
 * content.
 */
package vi.monitoring.nodsl.base.impl.format;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import vi.monitoring.nodsl.base.AnalyserData;
import vi.monitoring.nodsl.base.format.IAnalyserFormatter;

/**
 * Serialize AnalyserData as a table with ";" separators and tab padding.
 */
public class AnalyserTableFormatter implements IAnalyserFormatter {

	/**
	 * SimpleDateFormat is not thread safe, so each thread gets its own instance; "kk" prints hours
	 * 1 to 24.
	 */
	private static final ThreadLocal<DateFormat> SIMPLE_DATE_FORMAT = new ThreadLocal<DateFormat>() {
		@Override
		protected DateFormat initialValue() {
			return new SimpleDateFormat("yy/MM/dd kk:mm:ss");
		}
	};

	private static final int TAB_WIDTH = 8;

	/**
	 * The value is read as epoch milliseconds. A null or non-numeric value gives null, which the
	 * Column turns into empty content that is then hidden.
	 */
	private static String getStartTime(Object value) {
		if (value == null) {
			return null;
		}
		// Test to verify value is a Long
		try {
			Long millis = Long.valueOf(value.toString());
			return SIMPLE_DATE_FORMAT.get().format(new Date(millis));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private Table createTable(AnalyserData data) {
		Map<String, Serializable> values = data.getGlobalSamplingPoint().getValues();
		Type general = new Type("General Values");
		// This column never counts as empty: missing keys concatenate to "null->null", so it is
		// always shown.
		general.addColumn(new Column("Model", values.get("from") + "->" + values.get("to")));
		general.addColumn(new Column("Size [b]", values.get("deltaSize")));

		Type server = new Type("Server Times");
		server.addColumn(new Column("Start", getStartTime(values.get("durationStart"))));
		server.addColumn(new Column("Duration [ms]", values.get("facadeTime")));
		server.addColumn(new Column("Blocked [ms]", values.get("queueTime")));
		server.addColumn(new Column("Execution [ms]", values.get("executionTime")));
		server.addColumn(new Column("Database [ms]", values.get("updateTimeInDb")));
		server.addColumn(new Column("Convert [ms]", values.get("createDelta")));

		Type client = new Type("Client Times");
		client.addColumn(new Column("Duration [ms]", values.get("clientDuration")));
		client.addColumn(new Column("Update [ms]", values.get("updateClient")));
		client.addColumn(new Column("Remote Call [ms]", values.get("remoteCall")));
		client.addColumn(new Column("Merge [ms]", values.get("updateClientMergeDelta")));
		client.addColumn(new Column("Files [ms]", values.get("modelToFileSystem")));
		client.addColumn(new Column("SVN [ms]", values.get("createWorkingCopy")));

		// Hides empty columns, pads cells with tabs and draws dashed lines.
		Table table = new Table(true, true, true);
		table.addType(general);
		table.addType(server);
		table.addType(client);
		return table;
	}

	@Override
	public String format(AnalyserData data) {
		StringBuilder sb = new StringBuilder();
		buildAnalysisResult(data, sb);
		return sb.toString();
	}

	private void buildAnalysisResult(AnalyserData data, StringBuilder builder) {
		Table table = createTable(data);
		table.render(builder);
	}

	public static class Table {

		private static final String SEPARATOR = ";";

		private List<Type> _types = new ArrayList<AnalyserTableFormatter.Type>();
		private boolean _ignoreEmptyColumns;
		private boolean _appendTabs;
		private boolean _dashedLine;

		public Table(boolean ignoreEmptyColumns, boolean appendTabs, boolean dashedLine) {
			_ignoreEmptyColumns = ignoreEmptyColumns;
			_appendTabs = appendTabs;
			_dashedLine = dashedLine;
		}

		public void addType(Type type) {
			_types.add(type);
		}

		public void render(StringBuilder builder) {
			renderTypeHeader(builder);
			renderColumnHeader(builder);
			renderColumnContent(builder);
		}

		private void renderTypeHeader(StringBuilder builder) {
			appendDashedLine(builder);
			for (Type type : _types) {
				// Counts only the columns that have content, so this is 0 when all of the group's
				// columns are empty.
				int width = type.getWidth();
				// A type without columns to show is left out like its columns.
				if (_ignoreEmptyColumns && width == 0) {
					continue;
				}
				String name = type.getName();
				builder.append("; ");
				builder.append(name);
				appendMissingTabs(builder, name, width);
			}
			// Closes the row, so n shown cells give n+1 separators.
			builder.append(SEPARATOR);
			appendDashedLine(builder);
		}

		public void renderColumnHeader(StringBuilder builder) {
			for (Type type : _types) {
				List<Column> columns = type.getColumns();
				for (Column column : columns) {
					if (_ignoreEmptyColumns && !column.hasContent()) {
						continue;
					}
					String header = column.getHeader();
					int columnWidth = column.getWidth();
					builder.append("; ");
					builder.append(header);
					appendMissingTabs(builder, header, columnWidth);
				}
			}
			builder.append(SEPARATOR);
			appendDashedLine(builder);
		}

		public void renderColumnContent(StringBuilder builder) {
			for (Type type : _types) {
				List<Column> columns = type.getColumns();
				for (Column column : columns) {
					if (_ignoreEmptyColumns && !column.hasContent()) {
						continue;
					}
					String content = column.getContent();
					int columnWidth = column.getWidth();
					builder.append("; ");
					builder.append(content);
					appendMissingTabs(builder, content, columnWidth);
				}
			}
			builder.append(SEPARATOR);
			appendDashedLine(builder);
		}

		private void appendDashedLine(StringBuilder builder) {
			if (!_dashedLine) {
				return;
			}
			// Length is the sum of the group widths times TAB_WIDTH, plus one. For example, groups
			// of 3 and 2 tabs give 41 dashes. The line is wrapped in newlines, so the output
			// starts with a newline.
			String dashLine = "";
			for (Type type : _types) {
				int width = type.getWidth();
				for (int i = 0; i < width * TAB_WIDTH; i++) {
					dashLine += "-";
				}
			}
			dashLine += "-";
			builder.append("\n");
			builder.append(dashLine);
			builder.append("\n");
		}

		private void appendMissingTabs(StringBuilder builder, String string, int width) {
			if (!_appendTabs) {
				return;
			}
			// The +2 covers the "; " prefix. For example, a "Start" column with 17-character
			// content has width 3. Its header "Start" (7 with prefix, 7/8 = 0) gets 3 tabs, and
			// its content (19, 19/8 = 2) gets 1 tab. Text whose length plus prefix is an exact
			// multiple of 8 fills its width and gets no tab.
			int length = string.length() + 2;
			int missingTabs = width - length / TAB_WIDTH;
			for (int i = 0; i < missingTabs; i++) {
				builder.append('\t');
			}
		}
	}

	public static class Type {

		private String _name;
		private List<Column> _columns = new ArrayList<Column>();

		public Type(String name) {
			_name = name;
		}

		public String getName() {
			return _name;
		}

		public void addColumn(Column column) {
			_columns.add(column);
		}

		public List<Column> getColumns() {
			return _columns;
		}

		public int getWidth() {
			int width = 0;
			for (Column column : _columns) {
				if (column.hasContent()) {
					width += column.getWidth();
				}
			}
			return width;
		}
	}

	public static class Column {

		private String _content;
		private String _header;

		public Column(String header, Object value) {
			_header = header;
			// A null value becomes "", so hasContent is false and the column can be hidden.
			_content = value != null ? value.toString() : "";
		}

		public String getContent() {
			return _content;
		}

		public String getHeader() {
			return _header;
		}

		public boolean hasContent() {
			if (_content == null || _content.isEmpty()) {
				return false;
			}
			return true;
		}

		public int getWidth() {
			// Width in whole tab stops: the longer of header and content, plus 2 for "; ", rounded
			// up. For example, max 17 + 2 = 19 gives ceil(19/8) = 3.
			int width = Math.max(_content.length(), _header.length()) + 2;
			return (int) Math.ceil(width / (double) TAB_WIDTH);
		}
	}
}
