package com.melnevo.index.report.parser;

import com.fasterxml.jackson.annotation.JsonMerge;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlText;
import com.melnevo.index.configuration.tools.JQAssistantConfiguration;

import jakarta.xml.bind.annotation.XmlElement;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.markup.MarkupUtils;

/**
 * A jQAssistant report containing constraints and concepts violated in the
 * underlying graph database.
 */
@JacksonXmlRootElement(localName = "jqassistant-report")
public class JQAssistantReport {

	// tag names
	private static final String GROUP_ELEMENT = "group";
	private static final String CONSTRAINT_ELEMENT = "constraint";
	private static final String CONCEPT_ELEMENT = "concept";
	private static final String COLUMN_ELEMENT = "column";
	private static final String COLUMNS_ELEMENT = "columns";
	private static final String DESCRIPTION_ELEMENT = "description";
	private static final String RESULT_ELEMENT = "result";
	private static final String ROW_ELEMENT = "row";
	private static final String ROWS_ELEMENT = "rows";
	private static final String SOURCE_ELEMENT = "source";
	private static final String STATUS_ELEMENT = "status";
	private static final String VALUE_ELEMENT = "value";

	// attribute names
	private static final String ID_ATTRIBUTE = "id";
	private static final String PRIMARY_ATTRIBUTE = "primary";
	private static final String NAME_ATTRIBUTE = "name";
	private static final String FILE_NAME_ATTRIBUTE = "fileName";
	private static final String START_LINE_ATTRIBUTE = "startLine";
	private static final String END_LINE_ATTRIBUTE = "endLine";

	// relevant status element values
	private static final String FAILURE = "failure";
	private static final String WARNING = "warning";

	@JacksonXmlElementWrapper(useWrapping = false)
	@XmlElement(name = GROUP_ELEMENT)
	private Set<Group> groups;

	/** Retrieves all "relevant" constraints and concepts from the Jqassistant report. */
	public Set<JQAssistantReport.Element> getElements(JQAssistantConfiguration.JQAssistantOptions jqAssistantOptions) {
		// The set is created here and threaded through the recursion, so every level adds into the
		// same instance and duplicates collapse by Element identity, since Element defines no
		// equals.
		return collectElements(this.groups, new HashSet<>(), jqAssistantOptions);
	}

	/** Recursively iterates over the group-hierarchy to collect all relevant {@link Element}s. */
	private static Set<Element> collectElements(Set<Group> groups, Set<Element> elements, JQAssistantConfiguration.JQAssistantOptions jqAssistantOptions) {
		if (groups == null) {
			return elements;
		}
		for (Group group : groups) {
			if (group == null) {
				continue;
			}
			elements.addAll(group.getRelevantElements(jqAssistantOptions));
			// The recursive call returns the same set it was given, so this addAll adds the set to
			// itself and only the recursive call's side effects matter.
			elements.addAll(collectElements(group.getGroups(), elements, jqAssistantOptions));
		}
		return elements;
	}

	/**
	 * A Group defines a logical unit of containment for constraints and\or concepts incl. sub-groups. There are no
	 * additional attributes like an ID or a name allowed.
	 */
	private static class Group {

		@JacksonXmlElementWrapper(useWrapping = false)
		@JsonMerge
		@XmlElement(name = GROUP_ELEMENT)
		private Set<Group> groups;

		@JacksonXmlElementWrapper(useWrapping = false)
		@JsonMerge
		@XmlElement(name = CONSTRAINT_ELEMENT)
		private Set<Element> constraints;

		@JacksonXmlElementWrapper(useWrapping = false)
		@JsonMerge
		@XmlElement(name = CONCEPT_ELEMENT)
		private Set<Element> concepts;

		/**
		 * Constraints and concepts are filtered with their own option pairs, so one of them can be
		 * turned off independently of the other.
		 */
		private Set<Element> getRelevantElements(JQAssistantConfiguration.JQAssistantOptions jqAssistantOptions) {
			Set<Element> elements = new HashSet<>();

			if (constraints != null) {
				elements.addAll(constraints.stream()
						.filter(element -> isRelevantForFindingCreation(element,
								jqAssistantOptions.warningsEnabledForConstraints(),
								jqAssistantOptions.failuresEnabledForConstraints()))
						.collect(Collectors.toSet()));
			}

			if (concepts != null) {
				elements.addAll(concepts.stream()
						.filter(element -> isRelevantForFindingCreation(element,
								jqAssistantOptions.warningsEnabledForConcepts(),
								jqAssistantOptions.failuresEnabledForConcepts()))
						.collect(Collectors.toSet()));
			}

			return elements;
		}

		private static boolean isRelevantForFindingCreation(Element element, boolean warningsEnabled, boolean failuresEnabled) {
			// An element counts only if its status is enabled for its kind and it has a result;
			// concepts and constraints use separate switches.
			if (element.isWarning() && warningsEnabled || element.isFailure() && failuresEnabled) {
				return element.getResult() != null;
			}
			return false;
		}

		private Set<Group> getGroups() {
			return groups;
		}
	}

	/**
	 * Represents either a constraint or a concept. Important to know is that this class represents both concepts and
	 * constraints.
	 */
	public static class Element {

		@JacksonXmlProperty(localName = JQAssistantReport.ID_ATTRIBUTE, isAttribute = true)
		private String id;

		@JacksonXmlProperty(localName = JQAssistantReport.DESCRIPTION_ELEMENT)
		private Description description;
		@JacksonXmlProperty(localName = RESULT_ELEMENT)
		private Result result;
		@JacksonXmlProperty(localName = JQAssistantReport.STATUS_ELEMENT)
		private Status status;

		public String getId() {
			return id;
		}

		public String getDescription() {
			// Throws if the element has no description element.
			return description.getText();
		}

		public Result getResult() {
			return result;
		}

		public boolean isWarning() {
			return status != null && WARNING.equals(status.getText());
		}

		public boolean isFailure() {
			return status != null && FAILURE.equals(status.getText());
		}

	}

	private static class Description {

		@JacksonXmlText
		private String text;

		public String getText() {
			return normalizeString(text);
		}
	}

	private static class Status {

		@JacksonXmlText
		private String text;

		public String getText() {
			return text;
		}
	}

	/** A structure holding the result of a check. */
	public static class Result {

		@JacksonXmlProperty(localName = COLUMNS_ELEMENT)
		private Columns columns;

		@JacksonXmlProperty(localName = ROWS_ELEMENT)
		private Rows rows;

		public Set<Row> getRows() {
			int primaryColumnIndex = getPrimaryColumnIndex();
			// Minus one means the result has no columns element, and such results yield no
			// findings.
			if (primaryColumnIndex == -1) {
				// The primary column of the result is unset, so we return an empty set of rows
				return new HashSet<>();
			}
			Set<Row> resultRows = new HashSet<>();
			// Assumes rows is present whenever columns is; a result with columns but no rows
			// element fails here.
			for (Row row : rows.getRows()) {
				if (row == null || row.getColumns() == null) {
					continue;
				}

				// List.get throws if a row has fewer columns than the primary index, so rows are
				// expected to carry every declared column.
				RowColumn column = row.getColumns().get(primaryColumnIndex);
				if(column == null) {
					continue;
				}
				resultRows.add(row);
			}
			return resultRows;
		}

		/**
		 * jQAssistant can output multiple "Rows" per issue, e.g. get the source for an issue(className#member) or get
		 * the number of children of an issue(className#member). In most cases we're interested in the source for the
		 * issue, but if you want to use the other values(e.g. in conjunction with the issue ID), you might want to make
		 * {@link #getRows} return all rows instead.
		 *
		 * @return The index of the column that is marked as primary column. If no column is marked, the index of the
		 * first column is returned. If {@link #columns} is unset, this returns -1.
		 */
		public int getPrimaryColumnIndex() {
			if (columns == null) {
				return -1;
			}
			return columns.getPrimaryColumnIndex();
		}

	}

	private static class Columns {

		@JacksonXmlElementWrapper(useWrapping = false)
		@XmlElement(name = COLUMN_ELEMENT)
		private List<Column> columns;

		@JacksonXmlProperty(localName = PRIMARY_ATTRIBUTE, isAttribute = true)
		private @Nullable String primaryColumnName;

		/**
		 * @see #getPrimaryColumnIndex
		 */
		public int getPrimaryColumnIndex() {
			if (columns == null) {
				// We cannot read the primary column when the columns are unset
				return -1;
			}
			if (primaryColumnName == null) {
				// If the primary column is not defined, the intended behavior is that you always take the first column
				return 0;
			}
			// Matches against the normalized column text, so the primary attribute must equal the
			// header after whitespace collapsing and markdown escaping.
			for (int i = 0; i < columns.size(); i++) {
				Column column = columns.get(i);
				if (primaryColumnName.equals(column.getText())) {
					return i;
				}
			}
			// An unknown primary name falls back to the first column rather than dropping the
			// result, like the unset case.
			return 0;
		}
	}

	private static class Column {

		@JacksonXmlProperty(localName = PRIMARY_ATTRIBUTE, isAttribute = true)
		private String primary;

		@JacksonXmlText
		private @Nullable String text;

		public @Nullable String getText() {
			return normalizeString(text);
		}
	}

	private static class Rows {

		@JacksonXmlElementWrapper(useWrapping = false)
		@XmlElement(name = ROW_ELEMENT)
		private List<Row> rows;

		public List<Row> getRows() {
			return rows;
		}

	}

	/** A row contains a set of columns and values. */
	public static class Row {

		@JacksonXmlElementWrapper(useWrapping = false)
		@XmlElement(name = COLUMN_ELEMENT)
		private List<RowColumn> columns;

		public List<RowColumn> getColumns() {
			return columns;
		}

		public @Nullable Source getSource(int primaryColumnIndex) {
			if (columns == null) {
				return null;
			}
			// Returns the source of the primary column, which may itself be null and then leads to
			// a global finding.
			return columns.get(primaryColumnIndex).getSource();
		}

		public String getValue(int columnIndex) {
			return columns.get(columnIndex).getValue();
		}

		public Map<String, String> getProperties() {
			Map<String, String> properties = new HashMap<>();
			// Duplicate column names keep the value of the last column, since later puts overwrite
			// earlier ones.
			for (RowColumn rowColumn : getColumns()) {
				properties.put(rowColumn.getColumnName(), rowColumn.getValue());
			}
			return properties;
		}

	}

	/** A column inside a row. */
	private static class RowColumn {

		@JacksonXmlProperty(localName = JQAssistantReport.NAME_ATTRIBUTE, isAttribute = true)
		private String columnName;

		@JacksonXmlProperty(localName = SOURCE_ELEMENT)
		private Source source;

		@JacksonXmlProperty(localName = VALUE_ELEMENT)
		private String value;

		public String getColumnName() {
			return normalizeString(columnName);
		}

		public Source getSource() {
			return source;
		}

		public String getValue() {
			return normalizeString(value);
		}

	}

	/** Points to the source of a rows value. */
	public static class Source {

		@JacksonXmlProperty(localName = JQAssistantReport.FILE_NAME_ATTRIBUTE, isAttribute = true)
		private String fileName;

		@JacksonXmlProperty(localName = JQAssistantReport.START_LINE_ATTRIBUTE, isAttribute = true)
		private String startLine;

		@JacksonXmlProperty(localName = JQAssistantReport.END_LINE_ATTRIBUTE, isAttribute = true)
		private String endLine;

		public String getFileName() {
			return normalizeString(fileName);
		}

		public String getStartLine() {
			return normalizeString(startLine);
		}

		public String getEndLine() {
			return normalizeString(endLine);
		}

	}

	/**
	 * Removes all multiple whitespaces, tabulators, linebreaks inside an element value and returns it as a single line
	 * string. Furthermore, markdown-relevant symbols are escaped to avoid breaking of the display in Melnevo.
	 */
	private static @Nullable String normalizeString(String text) {
		if (text == null) {
			return null;
		}
		// Example: "a\n\t  b" becomes "a b" before escaping; null passes through as null.
		return MarkupUtils.escapeMarkdownRelevantSymbols(text.replaceAll("\\s+", " "));
	}
}
