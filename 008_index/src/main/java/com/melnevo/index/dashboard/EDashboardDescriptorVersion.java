/*
 * Each constant maps one version of the dashboard descriptor JSON to a migrator that its
 * getMigrator method builds from the raw JSON text. Every constant except the first runs one
 * migration class's migrateDescriptorJSON on the contents at once and wraps the finished JSON in a
 * JsonMigratorWithKnownResult, so a MigrationException is thrown by getMigrator itself. No
 * constant reads the Void migrationOptions argument. CURRENT_VERSION is picked by declaration
 * order, so a new version must be appended after the last constant, and reordering the constants
 * or removing the last one changes which version counts as current.
 */
package com.melnevo.index.dashboard;

import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.IJsonMigrator;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.core.migration.JsonMigratorWithKnownResult;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.migrators.MigrateVersion112Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion115Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion124IssueIdTestGapTreemapWidget;
import com.melnevo.core.migration.migrators.MigrateVersion169ShowActionsMetricsTableWidget;
import com.melnevo.index.migration.MigrateVersion168IssueWidgetSummaryOptions;
import com.melnevo.index.migration.MigrateVersion189DashboardParameterTypes;
import com.melnevo.index.migration.MigrateVersion199DashboardSystemVersionTrend;
import com.melnevo.index.migration.MigrateVersion202DashboardParameterTypesAgain;
import com.melnevo.index.migration.MigrateVersion206TrendWidgetZoomActionMenu;
import com.melnevo.index.migration.MigrateVersion207RenameAssessmentFilterToSeverityFilter;

import org.jspecify.annotations.NonNull;

/**
 * Evolution versions of the dashboard JSON structure, for migration handling.
 * Adding this value should be done together with a commit that modifies the dashboard JSON representation and a
 * migrator in which the outdated dashboard JSONs are migrated to fit into the updated structure
 *
 * @see JsonMigrator
 */
public enum EDashboardDescriptorVersion implements IJsonFileVersion<Void> {
	/**
	 * The oldest version has no migrator: calling getMigrator on it always throws
	 * UnsupportedOperationException instead of returning a migrator.
	 */
	DASHBOARD_DESCRIPTOR_VERSION_25 {
		@Override
		public @NonNull JsonMigrator getMigrator(String contents, Void migrationOptions) {
			throw new UnsupportedOperationException();
		}
	},
	/**
	 * From here on, each call creates a new migrator object, so two calls never share instance
	 * state.
	 */
	DASHBOARD_DESCRIPTOR_VERSION_26 {
		@Override
		public @NonNull IJsonMigrator getMigrator(String contents, Void migrationOptions) throws MigrationException {
			return new JsonMigratorWithKnownResult(new MigrateVersion112Dashboards().migrateDescriptorJSON(contents));
		}
	},
	DASHBOARD_DESCRIPTOR_VERSION_27 {
		@Override
		public @NonNull IJsonMigrator getMigrator(String contents, Void migrationOptions) throws MigrationException {
			return new JsonMigratorWithKnownResult(
					new MigrateVersion115Dashboards().migrateDescriptorJSON(contents));
		}
	},
	DASHBOARD_DESCRIPTOR_VERSION_28 {
		@Override
		public @NonNull IJsonMigrator getMigrator(String contents, Void migrationOptions) throws MigrationException {
			return new JsonMigratorWithKnownResult(
					new MigrateVersion124IssueIdTestGapTreemapWidget().migrateDescriptorJSON(contents));
		}
	},
	DASHBOARD_DESCRIPTOR_VERSION_29 {
		@Override
		public @NonNull IJsonMigrator getMigrator(String contents, Void migrationOptions) throws MigrationException {
			return new JsonMigratorWithKnownResult(
					new MigrateVersion169ShowActionsMetricsTableWidget().migrateDescriptorJSON(contents));
		}
	},
	/**
	 * The version order comes from the position of each constant in the enum, not from the numbers
	 * in the migrator class names; here a class numbered 168 follows one numbered 169.
	 */
	DASHBOARD_DESCRIPTOR_VERSION_30 {
		@Override
		public @NonNull IJsonMigrator getMigrator(String contents, Void migrationOptions) throws MigrationException {
			return new JsonMigratorWithKnownResult(
					new MigrateVersion168IssueWidgetSummaryOptions().migrateDescriptorJSON(contents));
		}
	},
	DASHBOARD_DESCRIPTOR_VERSION_31 {
		@Override
		public @NonNull IJsonMigrator getMigrator(String contents, Void migrationOptions) throws MigrationException {
			return new JsonMigratorWithKnownResult(
					new MigrateVersion189DashboardParameterTypes().migrateDescriptorJSON(contents));
		}
	},
	DASHBOARD_DESCRIPTOR_VERSION_32 {
		@Override
		public @NonNull IJsonMigrator getMigrator(String contents, Void migrationOptions) throws MigrationException {
			return new JsonMigratorWithKnownResult(
					new MigrateVersion199DashboardSystemVersionTrend().migrateDescriptorJSON(contents));
		}
	},
	DASHBOARD_DESCRIPTOR_VERSION_33 {
		@Override
		public @NonNull IJsonMigrator getMigrator(String contents, Void migrationOptions) throws MigrationException {
			return new JsonMigratorWithKnownResult(
					new MigrateVersion202DashboardParameterTypesAgain().migrateDescriptorJSON(contents));
		}
	},
	DASHBOARD_DESCRIPTOR_VERSION_34 {
		@Override
		public @NonNull IJsonMigrator getMigrator(String contents, Void migrationOptions) throws MigrationException {
			return new JsonMigratorWithKnownResult(
					new MigrateVersion206TrendWidgetZoomActionMenu().migrateDescriptorJSON(contents));
		}
	},
	/**
	 * As the last constant, this one is what CURRENT_VERSION resolves to; a newer version goes
	 * after it, and the closing semicolon moves to the new last constant.
	 */
	DASHBOARD_DESCRIPTOR_VERSION_35 {
		@Override
		public @NonNull IJsonMigrator getMigrator(String contents, Void migrationOptions) throws MigrationException {
			return new JsonMigratorWithKnownResult(
					new MigrateVersion207RenameAssessmentFilterToSeverityFilter().migrateDescriptorJSON(contents));
		}
	};

	/**
	 * Indicates the last version of the dashboard descriptor JSON format. This doesn't need to be updated when version
	 * is incremented.
	 */
	public static final EDashboardDescriptorVersion CURRENT_VERSION = values()[values().length - 1];
}
