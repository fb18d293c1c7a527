/*
 * Strips the "Issue id" property from dashboard widget JSON by handing a per-widget edit to
 * SafeJsonWidgetMigrator, which takes the descriptor JSON string and returns the migrated string.
 */
package com.melnevo.core.migration.migrators;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.store.EStorageSystemVersion;

import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Removes the "Issue id" parameter from dashboard widgets.
 */
@ThreadSafe
public class MigrateVersion124IssueIdTestGapTreemapWidget extends DashboardMigratorBase {

	private static final String ISSUE_ID_FIELD_NAME = "Issue id";

	@Override
	public String migrateDescriptorJSON(String descriptorJSON) throws MigrationException {
		return new SafeJsonWidgetMigrator(MigrateVersion124IssueIdTestGapTreemapWidget::migratePathsParameter)
				.migrate(descriptorJSON);
	}

	private static ObjectNode migratePathsParameter(ObjectNode widget) {
		// Jackson's ObjectNode.remove returns null for an absent property, so widgets without it
		// pass through unchanged; the node is edited in place and returned.
		widget.remove(ISSUE_ID_FIELD_NAME);
		return widget;
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V124;
	}

}
