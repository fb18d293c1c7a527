package com.melnevo.core.analysis.configuration.model.connectors;

/**
 * A base class for all connectors which can create issues in an issue tracker system.
 */
public interface IIssueCreatingIssueTrackerConnectorDescriptor {

	/** Returns true if issue creation is enabled. */
	boolean isIssueCreationEnabled();
}
