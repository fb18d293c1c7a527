package com.melnevo.index.migration.v123_compile_commands;

import java.util.List;

/**
 * Stored form of a spec item (a requirement of a requirements management tool) at storage version 123.
 */
public class V123SpecItem extends V123MelnevoIssue {

	private static final long serialVersionUID = 1L;

	/** Assignees besides the main assignee. */
	private List<String> additionalAssignees;

	/** Parents besides the main parent. */
	private List<V123MelnevoIssueId> additionalParents;

	/** The roles of the links, aligned with {@link #linkedSpecItems}. */
	private List<String> linkRoles;

	/** The linked spec items per link role. */
	private List<List<V123MelnevoIssueId>> linkedSpecItems;

	/** The type of the spec item. */
	private V123MelnevoIssueTypeInfo typeInfo;
}
