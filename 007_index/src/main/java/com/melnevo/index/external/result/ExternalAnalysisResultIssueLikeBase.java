package com.melnevo.index.external.result;

import com.melnevo.wia.MelnevoIssue;

import java.util.List;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Base class for different issue types (such as {@link MelnevoIssue}).
 */
@IndexValueClass(containedInBackup = true)
public abstract class ExternalAnalysisResultIssueLikeBase<T extends MelnevoIssue>
		extends ExternalAnalysisResult<List<T>> {

	private static final long serialVersionUID = 1L;

	/**
	 * Stored as given, so a null id is kept as null.
	 */
	private final String connectorId;

	/**
	 * Constructor.
	 * 
	 * @param connectorId
	 *            The connector id of the connector instance that imported the issues.
	 */
	ExternalAnalysisResultIssueLikeBase(String connectorId) {
		this.connectorId = connectorId;
	}

	/** Returns the connector ID. */
	public String getConnectorId() {
		return connectorId;
	}
}
