/*
 * Updates dashboard descriptors for storage version 169 by deleting the Show actions parameter
 * from widget JSON. The base class's SafeJsonWidgetMigrator parses the descriptor, applies
 * migrateShowActionsParameter to widget nodes and returns the resulting JSON.
 */
package com.melnevo.core.migration.migrators;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.store.EStorageSystemVersion;

import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Migration step for Storage Version 169.
 */
@ThreadSafe
public class MigrateVersion169ShowActionsMetricsTableWidget extends DashboardMigratorBase {

	private static final String SHOW_ACTIONS_FIELD_NAME = "Show actions";

	@Override
	public String migrateDescriptorJSON(String descriptorJSON) throws MigrationException {
		return new DashboardMigratorBase.SafeJsonWidgetMigrator(
				MigrateVersion169ShowActionsMetricsTableWidget::migrateShowActionsParameter)
				.migrate(descriptorJSON);
	}

	private static ObjectNode migrateShowActionsParameter(ObjectNode widget) {
		// Removing an absent key leaves the node unchanged, so widgets without the parameter pass
		// through as they are.
		widget.remove(SHOW_ACTIONS_FIELD_NAME);
		return widget;
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V169;
	}
}
