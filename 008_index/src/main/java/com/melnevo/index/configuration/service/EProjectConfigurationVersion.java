/*
 * Maps each stored project-configuration format version to the step that upgrades a JSON document
 * for it, with one enum constant per version from 28 to 67 declared in ascending order. Most
 * constants call a static migrate function on the incoming string right away and wrap the finished
 * text in a JsonMigratorWithKnownResult, turning serialization or Jackson processing failures into
 * MigrationException. A few constants instead return a migrator object (ReportFormatDeletion with
 * a format name, or the branching-configuration migration) and ignore the string they receive.
 * Declaration order carries meaning: CURRENT_VERSION is simply the last constant, so new versions
 * are appended at the end.
 */
package com.melnevo.index.configuration.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.IJsonMigrator;
import com.melnevo.core.migration.JsonMigratorWithKnownResult;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.index.migration.ProjectVersion29AzureDevOpsMoreWorkItemLinksMigration;
import com.melnevo.index.migration.ProjectVersion30GranularityToStartDateMigration;
import com.melnevo.index.migration.ProjectVersion31BitbucketServerVotingOption;
import com.melnevo.index.migration.ProjectVersion32PolarionConnectorStartTimestampMigration;
import com.melnevo.index.migration.ProjectVersion34PolarionConnectorIgnoreUpdatesWithoutChangedFieldsMigration;
import com.melnevo.index.migration.ProjectVersion35BitbucketServerMergeRequestAnnotationMechanism;
import com.melnevo.index.migration.ProjectVersion36GerritConnectorCookiesOptionMigration;
import com.melnevo.index.migration.ProjectVersion37NonBranchedModeMigration;
import com.melnevo.index.migration.ProjectVersion38SkipVotingOptionMigration;
import com.melnevo.index.migration.ProjectVersion39IssueDefaultValue;
import com.melnevo.index.migration.ProjectVersion42TestGapIntegrationOptionsMigration;
import com.melnevo.index.migration.ProjectVersion43IssueTrackerStartTimestampMigration;
import com.melnevo.index.migration.ProjectVersion44CodeScopeMigration;
import com.melnevo.index.migration.ProjectVersion45RepositoryConnectorsAddTestingIntegrationOption;
import com.melnevo.index.migration.ProjectVersion46ABAPDefaultPartitionPatternMigration;
import com.melnevo.index.migration.ProjectVersion47NormalizeRepositoryName;
import com.melnevo.index.migration.ProjectVersion48RenameBitbucketServerCommentMechanismOptions;
import com.melnevo.index.migration.ProjectVersion49RenameBitbucketServerToDataCenter;
import com.melnevo.index.migration.ProjectVersion50RemoveExternalStorageConnectors;
import com.melnevo.index.migration.ProjectVersion51RemoveUnsupportedConnectorOptions;
import com.melnevo.index.migration.ProjectVersion52AddTgaBranchConfig;
import com.melnevo.index.migration.ProjectVersion54AddProperties;
import com.melnevo.index.migration.ProjectVersion55AddBranchingConfigurationMigration;
import com.melnevo.index.migration.ProjectVersion56RenameRepositoryIdentifierAndConnectorOptions;
import com.melnevo.index.migration.ProjectVersion57MigratePrependConnectorIdentifierBool;
import com.melnevo.index.migration.ProjectVersion58MergeRequestPollingIntervalMigration;
import com.melnevo.index.migration.ProjectVersion59FullPathArtifactStoreIncludePatternsMigration;
import com.melnevo.index.migration.ProjectVersion60DisableCoverageBadgeForExistingProjects;
import com.melnevo.index.migration.ProjectVersion61AddAiReviewPromptMigration;
import com.melnevo.index.migration.ProjectVersion62IncrementalArtifactoryScanMigration;
import com.melnevo.index.migration.ProjectVersion63RemoveRadarComponentFiltersMigration;
import com.melnevo.index.migration.ProjectVersion64EnableBadgeTogglesForExistingConnectors;
import com.melnevo.index.migration.ProjectVersion65CanonicalizeDurationOptionsMigration;
import com.melnevo.index.migration.ProjectVersion66PollingIntervalRenameMigration;
import com.melnevo.index.migration.ProjectVersion67RemoveMetricBadgeConfigFromUnsupportedConnectors;
import com.melnevo.index.migration.ReportFormatDeletion;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.intellij.lang.annotations.Language;
import org.jspecify.annotations.NonNull;

/**
 * The Void type argument means the second getMigrator parameter can only ever be null, so no
 * constant reads it; callers pass null.
 */
@IndexValueClass
public enum EProjectConfigurationVersion implements IJsonFileVersion<Void>, MetaIndex.IMetaIndexEntry {

	/**
	 * Oldest version in the table. It has no migrator, so any caller that asks this constant for
	 * one gets an UnsupportedOperationException rather than a pass-through migrator.
	 */
	PROJECT_CONFIGURATION_VERSION_28 {
		@Override
		public @NonNull IJsonMigrator getMigrator(String json, Void arg) {
			throw new UnsupportedOperationException();
		}
	},

	/**
	 * Typical shape for most constants below: the static migrate call is evaluated before the
	 * wrapper is constructed, so its cost and any failure occur when the migrator is requested.
	 */
	PROJECT_CONFIGURATION_VERSION_29 {
		@Override
		public @NonNull IJsonMigrator getMigrator(String json, Void arg) throws MigrationException {
			try {
				// The constructor receives the already-migrated text returned by the static call,
				// not the original input.
				return new JsonMigratorWithKnownResult(
						ProjectVersion29AzureDevOpsMoreWorkItemLinksMigration.migrate(json)
				);
			} catch (JsonSerializationException e) {
				// Rewrapping keeps the declared contract of getMigrator, so callers handle a
				// single MigrationException type whichever migration step failed.
				throw new MigrationException(e);
			}
		}
	},

	/**
	 * A new JSON-only version can follow this block exactly, changing only the migration class it
	 * calls.
	 */
	PROJECT_CONFIGURATION_VERSION_30 {
		@Override
		public @NonNull IJsonMigrator getMigrator(String json, Void arg) throws MigrationException {
			try {
				return new JsonMigratorWithKnownResult(
						ProjectVersion30GranularityToStartDateMigration.migrate(json)
				);
			} catch (JsonSerializationException e) {
				throw new MigrationException(e);
			}
		}
	},

	PROJECT_CONFIGURATION_VERSION_31 {
		@Override
		public @NonNull IJsonMigrator getMigrator(String json, Void arg) throws MigrationException {
			try {
				return new JsonMigratorWithKnownResult(
						ProjectVersion31BitbucketServerVotingOption.migrate(json)
				);
			} catch (JsonSerializationException e) {
				throw new MigrationException(e);
			}
		}
	},

	PROJECT_CONFIGURATION_VERSION_32 {
		@Override
		public @NonNull IJsonMigrator getMigrator(String json, Void arg) throws MigrationException {
			try {
				return new JsonMigratorWithKnownResult(
						ProjectVersion32PolarionConnectorStartTimestampMigration.migrate(json));
			} catch (JsonSerializationException e) {
				throw new MigrationException(e);
			}
		}
	},

	/**
	 * Returns a ReportFormatDeletion configured with a format name instead of a precomputed
	 * result, so the json argument is unused and nothing is parsed in this method, which also
	 * declares no checked exception.
	 */
	PROJECT_CONFIGURATION_VERSION_33 {
		@Override
		public @NonNull IJsonMigrator getMigrator(String json, Void arg) {
			// The string argument selects the report format the deletion targets; version 53 uses
			// the same class with a different name.
			return new ReportFormatDeletion("ISTANBUL");
		}
	},

	/**
	 * The parameter name differs from neighbouring constants, but the value is passed straight to
	 * the migration exactly as in the constants that call it json.
	 */
	PROJECT_CONFIGURATION_VERSION_34 {
		@Override
		public @NonNull IJsonMigrator getMigrator(String xmlOrJson, Void arg) throws MigrationException {
			try {
				return new JsonMigratorWithKnownResult(
						ProjectVersion34PolarionConnectorIgnoreUpdatesWithoutChangedFieldsMigration.migrate(xmlOrJson)
				);
			} catch (JsonSerializationException e) {
				throw new MigrationException(e);
			}
		}
	},

	PROJECT_CONFIGURATION_VERSION_35 {
		@Override
		public @NonNull IJsonMigrator getMigrator(String json, Void arg) throws MigrationException {
			try {
				return new JsonMigratorWithKnownResult(
						ProjectVersion35BitbucketServerMergeRequestAnnotationMechanism.migrate(json)
				);
			} catch (JsonSerializationException e) {
				throw new MigrationException(e);
			}
		}
	},

	PROJECT_CONFIGURATION_VERSION_36 {
		@Override
		public @NonNull IJsonMigrator getMigrator(String xmlOrJson, Void arg) throws MigrationException {
			try {
				return new JsonMigratorWithKnownResult(
						ProjectVersion36GerritConnectorCookiesOptionMigration.migrate(xmlOrJson));
			} catch (JsonSerializationException e) {
				throw new MigrationException(e);
			}
		}
	},

	PROJECT_CONFIGURATION_VERSION_37 {
		@Override
		public @NonNull IJsonMigrator getMigrator(String xmlOrJson, Void arg) throws MigrationException {
			try {
				return new JsonMigratorWithKnownResult(
						ProjectVersion37NonBranchedModeMigration.migrate(xmlOrJson));
			} catch (JsonSerializationException e) {
				throw new MigrationException(e);
			}
		}
	},

	/**
	 * This migration class is also called by version 40 below.
	 */
	PROJECT_CONFIGURATION_VERSION_38 {
		@Override
		public @NonNull IJsonMigrator getMigrator(String xmlOrJson, Void arg) throws MigrationException {
			try {
				return new JsonMigratorWithKnownResult(
						ProjectVersion38SkipVotingOptionMigration.migrate(xmlOrJson));
			} catch (JsonSerializationException e) {
				throw new MigrationException(e);
			}
		}
	},

	/**
	 * This migration class is also called by version 41 below.
	 */
	PROJECT_CONFIGURATION_VERSION_39 {
		@Override
		public @NonNull IJsonMigrator getMigrator(String json, Void arg) throws MigrationException {
			try {
				return new JsonMigratorWithKnownResult(
						ProjectVersion39IssueDefaultValue.migrate(json)
				);
			} catch (JsonSerializationException e) {
				throw new MigrationException(e);
			}
		}
	},

	/**
	 * Same structure as version 38 and calls the migration class of version 38 on this version's
	 * input.
	 */
	PROJECT_CONFIGURATION_VERSION_40 {
		@Override
		public @NonNull IJsonMigrator getMigrator(String json, Void arg) throws MigrationException {
			try {
				return new JsonMigratorWithKnownResult(
						ProjectVersion38SkipVotingOptionMigration.migrate(json)
				);
			} catch (JsonSerializationException e) {
				throw new MigrationException(e);
			}
		}
	},

	/**
	 * Same structure as version 39 and calls the migration class of version 39 on this version's
	 * input.
	 */
	PROJECT_CONFIGURATION_VERSION_41 {
		@Override
		public @NonNull IJsonMigrator getMigrator(String json, Void arg) throws MigrationException {
			try {
				return new JsonMigratorWithKnownResult(
						ProjectVersion39IssueDefaultValue.migrate(json)
				);
			} catch (JsonSerializationException e) {
				throw new MigrationException(e);
			}
		}
	},

	PROJECT_CONFIGURATION_VERSION_42 {
		@Override
		public @NonNull IJsonMigrator getMigrator(String xmlOrJson, Void arg) throws MigrationException {
			try {
				return new JsonMigratorWithKnownResult(
						ProjectVersion42TestGapIntegrationOptionsMigration.migrate(xmlOrJson));
			} catch (JsonSerializationException e) {
				throw new MigrationException(e);
			}
		}
	},

	PROJECT_CONFIGURATION_VERSION_43 {
		@Override
		public @NonNull IJsonMigrator getMigrator(String xmlOrJson, Void arg) throws MigrationException {
			try {
				return new JsonMigratorWithKnownResult(
						ProjectVersion43IssueTrackerStartTimestampMigration.migrate(xmlOrJson));
			} catch (JsonSerializationException e) {
				throw new MigrationException(e);
			}
		}
	},

	PROJECT_CONFIGURATION_VERSION_44 {
		@Override
		public @NonNull IJsonMigrator getMigrator(String json, Void arg) throws MigrationException {
			try {
				return new JsonMigratorWithKnownResult(
						ProjectVersion44CodeScopeMigration.migrate(json)
				);
			} catch (JsonSerializationException e) {
				throw new MigrationException(e);
			}
		}
	},

	PROJECT_CONFIGURATION_VERSION_45 {
		@Override
		public @NonNull IJsonMigrator getMigrator(String json, Void arg) throws MigrationException {
			try {
				return new JsonMigratorWithKnownResult(
						ProjectVersion45RepositoryConnectorsAddTestingIntegrationOption.migrate(json)
				);
			} catch (JsonSerializationException e) {
				throw new MigrationException(e);
			}
		}
	},

	PROJECT_CONFIGURATION_VERSION_46 {
		@Override
		public @NonNull IJsonMigrator getMigrator(String xmlOrJson, Void arg) throws MigrationException {
			try {
				return new JsonMigratorWithKnownResult(
						ProjectVersion46ABAPDefaultPartitionPatternMigration.migrate(xmlOrJson));
			} catch (JsonSerializationException e) {
				throw new MigrationException(e);
			}
		}
	},

	PROJECT_CONFIGURATION_VERSION_47 {
		@Override
		public @NonNull IJsonMigrator getMigrator(String json, Void arg) throws MigrationException {
			try {
				return new JsonMigratorWithKnownResult(
						ProjectVersion47NormalizeRepositoryName.migrate(json)
				);
			} catch (JsonSerializationException e) {
				throw new MigrationException(e);
			}
		}
	},

	PROJECT_CONFIGURATION_VERSION_48 {
		@Override
		public @NonNull IJsonMigrator getMigrator(String json, Void arg) throws MigrationException {
			try {
				return new JsonMigratorWithKnownResult(
						ProjectVersion48RenameBitbucketServerCommentMechanismOptions.migrate(json)
				);
			} catch (JsonSerializationException e) {
				throw new MigrationException(e);
			}
		}
	},

	PROJECT_CONFIGURATION_VERSION_49 {
		@Override
		public @NonNull IJsonMigrator getMigrator(String json, Void arg) throws MigrationException {
			try {
				return new JsonMigratorWithKnownResult(
						ProjectVersion49RenameBitbucketServerToDataCenter.migrate(json)
				);
			} catch (JsonSerializationException e) {
				throw new MigrationException(e);
			}
		}
	},

	PROJECT_CONFIGURATION_VERSION_50 {
		@Override
		public @NonNull IJsonMigrator getMigrator(String json, Void arg) throws MigrationException {
			try {
				return new JsonMigratorWithKnownResult(
						ProjectVersion50RemoveExternalStorageConnectors.migrate(json)
				);
			} catch (JsonSerializationException e) {
				throw new MigrationException(e);
			}
		}
	},

	PROJECT_CONFIGURATION_VERSION_51 {
		@Override
		public @NonNull IJsonMigrator getMigrator(String json, Void arg) throws MigrationException {
			try {
				return new JsonMigratorWithKnownResult(
						ProjectVersion51RemoveUnsupportedConnectorOptions.migrate(json)
				);
			} catch (JsonSerializationException e) {
				throw new MigrationException(e);
			}
		}
	},

	PROJECT_CONFIGURATION_VERSION_52 {
		@Override
		public @NonNull IJsonMigrator getMigrator(String json, Void arg) throws MigrationException {
			try {
				return new JsonMigratorWithKnownResult(
						ProjectVersion52AddTgaBranchConfig.migrate(json)
				);
			} catch (JsonSerializationException | JsonProcessingException e) {
				throw new MigrationException(e);
			}
		}
	},

	/**
	 * Second ReportFormatDeletion step; like version 33 it ignores the json argument and cannot
	 * fail inside getMigrator.
	 */
	PROJECT_CONFIGURATION_VERSION_53 {
		@Override
		public @NonNull IJsonMigrator getMigrator(String json, Void arg) {
			return new ReportFormatDeletion("SPCOP");
		}
	},

	PROJECT_CONFIGURATION_VERSION_54 {
		@Override
		public @NonNull IJsonMigrator getMigrator(String json, Void arg) throws MigrationException {
			try {
				return new JsonMigratorWithKnownResult(
						ProjectVersion54AddProperties.migrate(json));
			} catch (JsonSerializationException e) {
				throw new MigrationException(e);
			}
		}
	},

	/**
	 * A new migrator instance is built on each call and the input string is not handed to it, so
	 * no migration work happens inside getMigrator for this version.
	 */
	PROJECT_CONFIGURATION_VERSION_55 {
		@Override
		public @NonNull IJsonMigrator getMigrator(String json, Void arg) {
			return new ProjectVersion55AddBranchingConfigurationMigration();
		}
	},

	PROJECT_CONFIGURATION_VERSION_56 {
		@Override
		public @NonNull IJsonMigrator getMigrator(String json, Void arg) throws MigrationException {
			try {
				return new JsonMigratorWithKnownResult(
						ProjectVersion56RenameRepositoryIdentifierAndConnectorOptions.migrate(json)
				);
			} catch (JsonSerializationException e) {
				throw new MigrationException(e);
			}
		}
	},

	PROJECT_CONFIGURATION_VERSION_57 {
		@Override
		public @NonNull IJsonMigrator getMigrator(String json, Void arg) throws MigrationException {
			try {
				return new JsonMigratorWithKnownResult(
						ProjectVersion57MigratePrependConnectorIdentifierBool.migrate(json)
				);
			} catch (JsonSerializationException | JsonProcessingException e) {
				throw new MigrationException(e);
			}
		}
	},

	PROJECT_CONFIGURATION_VERSION_58 {
		@Override
		public @NonNull IJsonMigrator getMigrator(String json, Void arg) throws MigrationException {
			try {
				return new JsonMigratorWithKnownResult(
						ProjectVersion58MergeRequestPollingIntervalMigration.migrate(json)
				);
			} catch (JsonSerializationException e) {
				throw new MigrationException(e);
			}
		}
	},

	PROJECT_CONFIGURATION_VERSION_59 {
		@Override
		public @NonNull IJsonMigrator getMigrator(@Language("JSON") String json, Void arg) throws MigrationException {
			try {
				return new JsonMigratorWithKnownResult(
						ProjectVersion59FullPathArtifactStoreIncludePatternsMigration.migrate(json)
				);
			} catch (JsonSerializationException e) {
				throw new MigrationException(e);
			}
		}
	},

	PROJECT_CONFIGURATION_VERSION_60 {
		@Override
		public @NonNull IJsonMigrator getMigrator(String json, Void arg) throws MigrationException {
			try {
				return new JsonMigratorWithKnownResult(
						ProjectVersion60DisableCoverageBadgeForExistingProjects.migrate(json)
				);
			} catch (JsonSerializationException e) {
				throw new MigrationException(e);
			}
		}
	},

	PROJECT_CONFIGURATION_VERSION_61 {
		@Override
		public @NonNull IJsonMigrator getMigrator(@Language("JSON") String json, Void arg) throws MigrationException {
			// Unlike its neighbours, this constant does not catch JsonSerializationException, so
			// any exception the migrate call raises reaches the caller without being rewrapped in
			// MigrationException.
			return new JsonMigratorWithKnownResult(
					ProjectVersion61AddAiReviewPromptMigration.migrate(json)
			);
		}
	},

	PROJECT_CONFIGURATION_VERSION_62 {
		@Override
		public @NonNull IJsonMigrator getMigrator(@Language("JSON") String json, Void arg) throws MigrationException {
			try {
				return new JsonMigratorWithKnownResult(
						ProjectVersion62IncrementalArtifactoryScanMigration.migrate(json)
				);
			} catch (JsonSerializationException e) {
				throw new MigrationException(e);
			}
		}
	},

	PROJECT_CONFIGURATION_VERSION_63 {
		@Override
		public @NonNull IJsonMigrator getMigrator(@Language("JSON") String json, Void arg) throws MigrationException {
			try {
				return new JsonMigratorWithKnownResult(
						ProjectVersion63RemoveRadarComponentFiltersMigration.migrate(json)
				);
			} catch (JsonSerializationException e) {
				throw new MigrationException(e);
			}
		}
	},

	PROJECT_CONFIGURATION_VERSION_64 {
		@Override
		public @NonNull IJsonMigrator getMigrator(@Language("JSON") String json, Void arg) throws MigrationException {
			try {
				return new JsonMigratorWithKnownResult(
						ProjectVersion64EnableBadgeTogglesForExistingConnectors.migrate(json)
				);
			} catch (JsonSerializationException e) {
				throw new MigrationException(e);
			}
		}
	},

	PROJECT_CONFIGURATION_VERSION_65 {
		@Override
		public @NonNull IJsonMigrator getMigrator(@Language("JSON") String json, Void arg) throws MigrationException {
			try {
				return new JsonMigratorWithKnownResult(
						ProjectVersion65CanonicalizeDurationOptionsMigration.migrate(json)
				);
			} catch (JsonSerializationException e) {
				throw new MigrationException(e);
			}
		}
	},

	PROJECT_CONFIGURATION_VERSION_66 {
		@Override
		public @NonNull IJsonMigrator getMigrator(@Language("JSON") String json, Void arg) throws MigrationException {
			try {
				return new JsonMigratorWithKnownResult(
						ProjectVersion66PollingIntervalRenameMigration.migrate(json)
				);
			} catch (JsonSerializationException e) {
				throw new MigrationException(e);
			}
		}
	},

	/**
	 * Newest version and therefore the value of CURRENT_VERSION. The semicolon after this constant
	 * ends the constant list, so a new version is added after it by turning that semicolon into a
	 * comma.
	 */
	PROJECT_CONFIGURATION_VERSION_67 {
		@Override
		public @NonNull IJsonMigrator getMigrator(@Language("JSON") String json, Void arg) throws MigrationException {
			try {
				return new JsonMigratorWithKnownResult(
						ProjectVersion67RemoveMetricBadgeConfigFromUnsupportedConnectors.migrate(json)
				);
			} catch (JsonSerializationException e) {
				throw new MigrationException(e);
			}
		}
	};

	/**
	 * Computed once during class initialisation from declaration order: values() returns constants
	 * by ordinal, so with 40 constants the index is 40 - 1 = 39, which is
	 * PROJECT_CONFIGURATION_VERSION_67. Inserting a constant anywhere but the end would make this
	 * point at the wrong version.
	 */
	public static final EProjectConfigurationVersion CURRENT_VERSION = values()[values().length - 1];
}
