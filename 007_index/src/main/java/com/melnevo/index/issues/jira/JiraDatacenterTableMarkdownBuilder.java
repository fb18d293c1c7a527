/*
 * Jira Datacenter form of the table markdown builder. copy builds a new instance from the current
 * markdown, and a header cell is prepended in place with "||" before it.
 */
package com.melnevo.index.issues.jira;

/** Extension of {@link JiraTableMarkdownBuilderBase} for Jira Datacenter */
public class JiraDatacenterTableMarkdownBuilder extends JiraTableMarkdownBuilderBase {

	/** Constructor */
	public JiraDatacenterTableMarkdownBuilder() {
		super();
	}

	private JiraDatacenterTableMarkdownBuilder(StringBuilder initialTableMarkdown) {
		super();
		jiraTableMarkdown = new StringBuilder(initialTableMarkdown);
	}

	/** {@inheritDoc} */
	@Override
	public JiraDatacenterTableMarkdownBuilder copy() {
		return new JiraDatacenterTableMarkdownBuilder(jiraTableMarkdown);
	}

	/** {@inheritDoc} */
	@Override
	public JiraDatacenterTableMarkdownBuilder withPrependedHeaderCell(String header) {
		// The header goes in first and "||" second, so the separator ends up in front; e.g. "X" on
		// "||A" gives "||X||A".
		jiraTableMarkdown.insert(0, header);
		jiraTableMarkdown.insert(0, "||");

		return this;
	}
}
