/*
 * Lists the project configuration file versions 28 to 47 and gives each constant a migrate routine
 * for the serialized configuration text. Every constant except the first overrides migrate with a
 * call to the static migrate of a dedicated migration class. It converts that class's checked
 * failures into MigrationException, the only checked exception migrate declares. Declaration order
 * carries meaning: ordinals rise with the version number, and CURRENT_VERSION is taken from the
 * end of values(), so the newest constant has to stay last. The enum itself keeps no state between
 * calls.
 */
package com.melnevo.index.configuration.service;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.index.migration.ProjectVersion29AzureDevOpsMoreWorkItemLinksMigration;
import com.melnevo.index.migration.ProjectVersion30GranularityToStartDateMigration;
import com.melnevo.index.migration.ProjectVersion31BitbucketServerVotingOption;
import com.melnevo.index.migration.ProjectVersion32PolarionConnectorStartTimestampMigration;
import com.melnevo.index.migration.ProjectVersion33IstanbulReportMappingMigration;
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

import org.solmerio.engine.commons.util.JsonSerializationException;

/** ProjectConfiguration file versions and their migrations to the next version. */
public enum EProjectConfigurationVersion implements IJsonFileVersion<ProjectConfiguration> {
	/**
	 * The oldest listed version has no migration body. Calling migrate on it always throws
	 * UnsupportedOperationException, which is unchecked and not wrapped in MigrationException, so
	 * a caller catching only MigrationException will not catch it.
	 */
	PROJECT_CONFIGURATION_VERSION_28(){
		// Each constant body is an anonymous subclass of the enum, which is how migrate can differ
		// per constant while all constants share the one IJsonFileVersion type.
		@Override
		public String migrate(String xmlOrJson) throws MigrationException {
			throw new UnsupportedOperationException();
		}
	},

	PROJECT_CONFIGURATION_VERSION_29(){
		@Override
		public String migrate(String xmlOrJson) throws MigrationException {
			try {
				// The migration class does the actual rewriting of the configuration text. The
				// constant only selects that class and adapts its exceptions, so changing what the
				// version 29 step does means editing that class, not this enum.
				return ProjectVersion29AzureDevOpsMoreWorkItemLinksMigration.migrate(xmlOrJson);
			} catch (JsonSerializationException e) {
				// JsonSerializationException is checked and not declared by migrate, so it has to
				// be converted here. Passing e to the MigrationException constructor keeps the
				// underlying failure attached for whoever handles the migration error.
				throw new MigrationException(e);
			}
		}
	},

	PROJECT_CONFIGURATION_VERSION_30(){
		@Override
		public String migrate(String xmlOrJson) throws MigrationException {
			try {
				return ProjectVersion30GranularityToStartDateMigration.migrate(xmlOrJson);
			} catch (JsonSerializationException e) {
				throw new MigrationException(e);
			}
		}
	},

	PROJECT_CONFIGURATION_VERSION_31(){
		@Override
		public String migrate(String xmlOrJson) throws MigrationException {
			try {
				return ProjectVersion31BitbucketServerVotingOption.migrate(xmlOrJson);
			} catch (JsonSerializationException e) {
				throw new MigrationException(e);
			}
		}
	},

	PROJECT_CONFIGURATION_VERSION_32(){
		@Override
		public String migrate(String xmlOrJson) throws MigrationException {
			try {
				return ProjectVersion32PolarionConnectorStartTimestampMigration.migrate(xmlOrJson);
			} catch (JsonSerializationException e) {
				throw new MigrationException(e);
			}
		}
	},

	PROJECT_CONFIGURATION_VERSION_33(){
		@Override
		public String migrate(String xmlOrJson) throws MigrationException {
			// Version 33 is the only step whose migration can also raise
			// ProjectConfigurationException, so its multi-catch converts both types in the same
			// way. A new migration that throws another checked exception needs the same treatment,
			// or the enum will not compile.
			try {
				return ProjectVersion33IstanbulReportMappingMigration.migrate(xmlOrJson);
			} catch (JsonSerializationException | ProjectConfigurationException e) {
				throw new MigrationException(e);
			}
		}
	},

	PROJECT_CONFIGURATION_VERSION_34(){
		@Override
		public String migrate(String xmlOrJson) throws MigrationException {
			try {
				return ProjectVersion34PolarionConnectorIgnoreUpdatesWithoutChangedFieldsMigration
						.migrate(xmlOrJson);
			} catch (JsonSerializationException e) {
				throw new MigrationException(e);
			}
		}
	},

	PROJECT_CONFIGURATION_VERSION_35(){
		@Override
		public String migrate(String xmlOrJson) throws MigrationException {
			try {
				return ProjectVersion35BitbucketServerMergeRequestAnnotationMechanism.migrate(xmlOrJson);
			} catch (JsonSerializationException e) {
				throw new MigrationException(e);
			}
		}
	},

	PROJECT_CONFIGURATION_VERSION_36(){
		@Override
		public String migrate(String xmlOrJson) throws MigrationException {
			try {
				return ProjectVersion36GerritConnectorCookiesOptionMigration.migrate(xmlOrJson);
			} catch (JsonSerializationException e) {
				throw new MigrationException(e);
			}
		}
	},

	PROJECT_CONFIGURATION_VERSION_37(){
		@Override
		public String migrate(String xmlOrJson) throws MigrationException {
			try {
				return ProjectVersion37NonBranchedModeMigration.migrate(xmlOrJson);
			} catch (JsonSerializationException e) {
				throw new MigrationException(e);
			}
		}
	},

	PROJECT_CONFIGURATION_VERSION_38(){
		@Override
		public String migrate(String xmlOrJson) throws MigrationException {
			try {
				return ProjectVersion38SkipVotingOptionMigration.migrate(xmlOrJson);
			} catch (JsonSerializationException e) {
				throw new MigrationException(e);
			}
		}
	},

	PROJECT_CONFIGURATION_VERSION_39(){
		@Override
		public String migrate(String xmlOrJson) throws MigrationException {
			try {
				return ProjectVersion39IssueDefaultValue.migrate(xmlOrJson);
			} catch (JsonSerializationException e) {
				throw new MigrationException(e);
			}
		}
	},

	PROJECT_CONFIGURATION_VERSION_40(){
		@Override
		public String migrate(String xmlOrJson) throws MigrationException {
			try {
				return ProjectVersion38SkipVotingOptionMigration.migrate(xmlOrJson);
			} catch (JsonSerializationException e) {
				throw new MigrationException(e);
			}
		}
	},

	PROJECT_CONFIGURATION_VERSION_41(){
		@Override
		public String migrate(String xmlOrJson) throws MigrationException {
			try {
				return ProjectVersion39IssueDefaultValue.migrate(xmlOrJson);
			} catch (JsonSerializationException e) {
				throw new MigrationException(e);
			}
		}
	},

	PROJECT_CONFIGURATION_VERSION_42(){
		@Override
		public String migrate(String xmlOrJson) throws MigrationException {
			try {
				return ProjectVersion42TestGapIntegrationOptionsMigration.migrate(xmlOrJson);
			} catch (JsonSerializationException e) {
				throw new MigrationException(e);
			}
		}
	},

	PROJECT_CONFIGURATION_VERSION_43(){
		@Override
		public String migrate(String xmlOrJson) throws MigrationException {
			try {
				return ProjectVersion43IssueTrackerStartTimestampMigration.migrate(xmlOrJson);
			} catch (JsonSerializationException e) {
				throw new MigrationException(e);
			}
		}
	},

	PROJECT_CONFIGURATION_VERSION_44(){
		@Override
		public String migrate(String xmlOrJson) throws MigrationException {
			try {
				return ProjectVersion44CodeScopeMigration.migrate(xmlOrJson);
			} catch (JsonSerializationException e) {
				throw new MigrationException(e);
			}
		}
	},

	PROJECT_CONFIGURATION_VERSION_45(){
		@Override
		public String migrate(String xmlOrJson) throws MigrationException {
			try {
				return ProjectVersion45RepositoryConnectorsAddTestingIntegrationOption.migrate(xmlOrJson);
			} catch (JsonSerializationException e) {
				throw new MigrationException(e);
			}
		}
	},

	PROJECT_CONFIGURATION_VERSION_46(){
		@Override
		public String migrate(String xmlOrJson) throws MigrationException {
			try {
				return ProjectVersion46ABAPDefaultPartitionPatternMigration.migrate(xmlOrJson);
			} catch (JsonSerializationException e) {
				throw new MigrationException(e);
			}
		}
	},

	/**
	 * Being declared last makes this constant CURRENT_VERSION. Appending a version 48 constant
	 * after it is what moves CURRENT_VERSION forward; inserting one anywhere else leaves
	 * CURRENT_VERSION at 47 and breaks the ascending ordinal order.
	 */
	PROJECT_CONFIGURATION_VERSION_47(){
		@Override
		public String migrate(String xmlOrJson) throws MigrationException {
			try {
				// With 20 constants declared, values().length - 1 is 19, which is the ordinal of
				// this constant.
				return ProjectVersion47NormalizeRepositoryName.migrate(xmlOrJson);
			} catch (JsonSerializationException e) {
				throw new MigrationException(e);
			}
		}
	};

	/** The current version. */
	public static final EProjectConfigurationVersion CURRENT_VERSION = values()[values().length - 1];

}
