package com.melnevo.index.issues;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.wia.MelnevoIssue;

import org.jspecify.annotations.NullMarked;

/**
 * Creates new issues in the issue tracker represented by this connector.
 */
@NullMarked
public interface IIssueTrackerIssueCreator {

	/**
	 * Creates an issue in the issue tracker associated with this connector with the given content and returns its ID.
	 *
	 * @param issueContent The content to create the issue with.
	 * @return The new issue's ID.
	 */
	String createIssue(MelnevoIssue issueContent,
					   ConnectorConfiguration connectorConfiguration) throws
			BugTrackerException;
}
