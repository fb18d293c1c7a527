/*
 * Builds Jira Cloud table markup in the StringBuilder inherited from the base class. copy()
 * returns a builder over a separate copy of that text, and prepending a header cell changes this
 * builder in place.
 */
package com.melnevo.index.issues.jira;

/**
 * Jira Cloud specific markdown table builder.
 */
public class JiraCloudTableMarkdownBuilder extends JiraTableMarkdownBuilderBase {

	public JiraCloudTableMarkdownBuilder() {
		super();
	}

	private JiraCloudTableMarkdownBuilder(StringBuilder initialTableMarkdown) {
		super();
		this.jiraTableMarkdown = new StringBuilder(initialTableMarkdown);
	}

	@Override
	public JiraCloudTableMarkdownBuilder copy() {
		return new JiraCloudTableMarkdownBuilder(jiraTableMarkdown);
	}

	@Override
	public JiraCloudTableMarkdownBuilder withPrependedHeaderCell(String header) {
		// The four inserts at index 0 run in reverse order, so existing "||*A*" becomes
		// "||*B*||*A*" for header B.
		jiraTableMarkdown.insert(0, "*");
		jiraTableMarkdown.insert(0, header);
		jiraTableMarkdown.insert(0, "*");
		jiraTableMarkdown.insert(0, "||");
		return this;
	}
}
