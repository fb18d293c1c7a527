/*
 * Immutable holder for four Gerrit feature flags that the upload trigger reads from the connector
 * and passes on to the uploader.
 */
package com.melnevo.index.repository.git.gerrit;

/**
 * Configuration parameters used in Gerrit integration
 */
public class GerritConfigurationParameters {

	/**
	 * Package-private, so classes in this package read the flags directly without getters.
	 */
	final boolean isIgnoreYellowFindingsForVotesEnabled;
	final boolean isIgnoreYellowFindingsForCommentsEnabled;
	final boolean isDetailedLineCommentsEnabled;
	final boolean isVotingEnabled;

	/**
	 * Constructor
	 */
	public GerritConfigurationParameters(boolean isIgnoreYellowFindingsForVotesEnabled, boolean isIgnoreYellowFindingsForCommentsEnabled, boolean isDetailedLineCommentsEnabled, boolean isVotingEnabled) {
		// All four parameters are booleans, so callers must keep this positional order; swapping
		// two of them still compiles.
		this.isIgnoreYellowFindingsForVotesEnabled = isIgnoreYellowFindingsForVotesEnabled;
		this.isIgnoreYellowFindingsForCommentsEnabled = isIgnoreYellowFindingsForCommentsEnabled;
		this.isDetailedLineCommentsEnabled = isDetailedLineCommentsEnabled;
		this.isVotingEnabled = isVotingEnabled;
	}

}
