package com.melnevo.core.analysis.configuration.model;

import com.melnevo.core.analysis.configuration.ConnectorValidationException;

import org.solmerio.engine.core.pattern.StringTransformation;

/**
 * Describes the commit tree and branch information of a connector.
 */
public interface ICommitTreeConnectorDescriptor {

	/**
	 * Returns the name of the commit tree.
	 */
	String getCommitTreeName();

	/**
	 * Returns the name of the default branch.
	 */
	String getDefaultBranchName();

	/**
	 * Returns the transformed default branch name. Returns {@link #getDefaultBranchName()} if no transformation is
	 * defined.
	 */
	String getTransformedDefaultBranchName();

	/**
	 * Returns the transformation (or a default transformation, which does not really transform).
	 */
	StringTransformation getBranchTransformation();

	/**
	 * Checks whether the connector has the given branch selected by the user in the UI.
	 */
	boolean hasPreselectedUIBranch(String otherBranchName) throws ConnectorValidationException;

	/**
	 * Returns whether branching is enabled for the connector.
	 */
	boolean isBranchingEnabled();

}
