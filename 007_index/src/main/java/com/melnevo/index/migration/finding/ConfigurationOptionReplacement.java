package com.melnevo.index.migration.finding;

import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Migration that replaces a configuration option in the analysis profile by a new option in the (maybe same) analysis
 * group.
 */
public class ConfigurationOptionReplacement extends ConfigurationOptionMigrationBase {

	public final boolean removeOldOption;

	/**
	 * Constructor. Renames an option within the same analysis group.
	 */
	public ConfigurationOptionReplacement(String oldOptionName, String newOptionName, String analysisGroup) {
		// The old option is removed before the new one is inserted; within one group this still
		// works because the value was read in init.
		this(oldOptionName, analysisGroup, newOptionName, analysisGroup);
	}

	public ConfigurationOptionReplacement(String oldOptionName, String oldAnalysisGroup, String newOptionName,
			String newAnalysisGroup) {
		this(oldOptionName, oldAnalysisGroup, newOptionName, newAnalysisGroup, true);
	}

	/** Constructor. */
	public ConfigurationOptionReplacement(String oldOptionName, String oldAnalysisGroup, String newOptionName,
			String newAnalysisGroup, boolean removeOldOption) {
		super(oldOptionName, oldAnalysisGroup, newOptionName, newAnalysisGroup);
		this.removeOldOption = removeOldOption;
	}

	/** Constructor. */
	public ConfigurationOptionReplacement(String oldOptionName, String oldAnalysisGroup, String newOptionName,
			String newAnalysisGroup, EConflictResolutionStrategy conflictResolutionStrategy) {
		// Callers that choose a conflict strategy always get the old option removed.
		super(oldOptionName, oldAnalysisGroup, newOptionName, newAnalysisGroup, conflictResolutionStrategy);
		removeOldOption = true;
	}

	/** Migrate JSON tree. */
	@Override
	protected void doMigrateJson(ObjectNode analysisProfile) {
		// Removal happens first, which may delete the old group when it became empty; the new
		// group is then looked up or recreated afterwards.
		if (removeOldOption) {
			removeOption(oldOptionName);
		}
		createNewOptionWithEnablement(analysisProfile);
	}
}
