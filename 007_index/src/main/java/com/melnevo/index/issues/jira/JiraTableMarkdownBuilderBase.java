package com.melnevo.index.issues.jira;

import java.util.Objects;

/**
 * Markdown string builder with jira table specific options
 */
public abstract class JiraTableMarkdownBuilderBase {
	protected StringBuilder jiraTableMarkdown;

	protected JiraTableMarkdownBuilderBase() {
		jiraTableMarkdown = new StringBuilder();
	}

	public abstract JiraTableMarkdownBuilderBase copy();

	/**
	 * Prepends input string to jiraTableMarkdown field with additional '|' character.
	 *
	 * @param headerContent Content string to be added at start of row.
	 * @return This class - allows for chained calls
	 */
	public abstract JiraTableMarkdownBuilderBase withPrependedHeaderCell(String headerContent);

	/**
	 * Appends input string to jiraTableMarkdown field with additional '|' character.
	 *
	 * @param content Content string to be added.
	 * @return This class - allows for chained calls
	 */
	public JiraTableMarkdownBuilderBase withNonHeaderCell(String content) {
		jiraTableMarkdown.append("|");
		jiraTableMarkdown.append(content);

		return this;
	}

	/**
	 * Adds new line in the markdown.
	 *
	 * @return This class - allows for chained calls
	 */
	public JiraTableMarkdownBuilderBase withNewRow() {
		jiraTableMarkdown.append("\n");
		return this;
	}

	/**
	 * Prepends new line to jiraTableMarkdown field.
	 *
	 * @return This class - allows for chained calls
	 */
	public JiraTableMarkdownBuilderBase withPrependedNewRow() {
		// Inserting at position 0 shifts the whole buffer, so the cost grows with the content
		// already built.
		jiraTableMarkdown.insert(0, "\n");
		return this;
	}

	/**
	 * Adds "|" followed by whitespace to jiraTableMarkdown field.
	 *
	 * @return This class - allows for chained calls
	 */
	public JiraTableMarkdownBuilderBase withEmptyNonHeaderCell() {
		jiraTableMarkdown.append("|");
		// The space keeps the cell non-empty, so two separators never stand directly next to each
		// other for an empty cell.
		jiraTableMarkdown.append(" ");
		return this;
	}

	/**
	 * Adds additional '|' character to jiraTableMarkdown field.
	 *
	 * @return This class - allows for chained calls
	 */
	public JiraTableMarkdownBuilderBase withAdditionalCellSeparator() {
		// Ends a row with a closing separator, e.g. cells "a" and "b" become "|a|b|".
		jiraTableMarkdown.append("|");
		return this;
	}

	/**
	 * Retrieves jiraTableMarkdown field as a string.
	 *
	 * @return Markdown string content
	 */
	public String build() {
		return jiraTableMarkdown.toString();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// Comparing exact classes keeps subclasses with equal text from being equal, so equals
		// stays symmetric across builder types.
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		JiraTableMarkdownBuilderBase that = (JiraTableMarkdownBuilderBase) o;
		// Equality and hashCode both depend only on the current text, so a builder changed after
		// being put in a hash set or map can no longer be found there.
		return jiraTableMarkdown.toString().equals(that.jiraTableMarkdown.toString());
	}

	@Override
	public int hashCode() {
		return Objects.hash(jiraTableMarkdown.toString());
	}
}
