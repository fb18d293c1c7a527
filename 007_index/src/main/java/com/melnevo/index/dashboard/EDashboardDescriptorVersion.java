package com.melnevo.index.dashboard;

import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.migrators.MigrateVersion112Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion115Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion124IssueIdTestGapTreemapWidget;
import com.melnevo.core.migration.migrators.MigrateVersion169ShowActionsMetricsTableWidget;
import com.melnevo.core.migration.migrators.MigrateVersion179ThresholdConfigurationProjectOption;
import com.melnevo.index.migration.MigrateVersion168IssueWidgetSummaryOptions;

/** File versions of the dashboard descriptor index. */
public enum EDashboardDescriptorVersion implements IJsonFileVersion<DashboardDescriptor> {

	/** Oldest version, migration from it is not supported. */
	DASHBOARD_DESCRIPTOR_VERSION_25 {
		// Version 25 has no migrator, so data in that format cannot be upgraded.
		@Override
		public String migrate(String json) throws MigrationException {
			throw new UnsupportedOperationException();
		}
	},

	/** Migrated with {@link MigrateVersion112Dashboards}. */
	DASHBOARD_DESCRIPTOR_VERSION_26 {
		@Override
		public String migrate(String json) throws MigrationException {
			// Each constant converts JSON from its own version to the next; the declaration order
			// is the upgrade order.
			return new MigrateVersion112Dashboards().migrateDescriptorJSON(json);
		}
	},

	/** Migrated with {@link MigrateVersion115Dashboards}. */
	DASHBOARD_DESCRIPTOR_VERSION_27 {
		@Override
		public String migrate(String json) throws MigrationException {
			return new MigrateVersion115Dashboards().migrateDescriptorJSON(json);
		}
	},

	/** Migrates the issue ID test gap treemap widget. */
	DASHBOARD_DESCRIPTOR_VERSION_28 {
		@Override
		public String migrate(String json) throws MigrationException {
			return new MigrateVersion124IssueIdTestGapTreemapWidget().migrateDescriptorJSON(json);
		}
	},

	/** Adds actions column to metrics table widget. */
	DASHBOARD_DESCRIPTOR_VERSION_29 {
		@Override
		public String migrate(String json) throws MigrationException {
			return new MigrateVersion169ShowActionsMetricsTableWidget().migrateDescriptorJSON(json);
		}
	},

	/**
	 * Applies two migrations in sequence: the output of the first is the input of the second.
	 */
	DASHBOARD_DESCRIPTOR_VERSION_30 {
		@Override
		public String migrate(String json) throws MigrationException {
			// Migrate issue widget summary options
			json = new MigrateVersion168IssueWidgetSummaryOptions().migrateDescriptorJSON(json);
			// Migrate number of days in future option of the metrics table widget
			json = new MigrateVersion179ThresholdConfigurationProjectOption.MigrateNumberOfDaysInFutureMetricsTableWidget()
					.migrateDescriptorJSON(json);
			return json;
		}
	};

	/** Current version. */
	public static final EDashboardDescriptorVersion CURRENT_VERSION = values()[values().length - 1];
}
