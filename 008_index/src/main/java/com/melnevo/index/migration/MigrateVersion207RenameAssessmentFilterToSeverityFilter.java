/*
 * Renames the "Assessment filter" parameter to "Severity filter" in dashboard widget descriptors
 * for storage version 207. It passes renameAssessmentFilter to SafeJsonWidgetMigrator as the edit
 * for each ObjectNode.
 */
package com.melnevo.index.migration;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.migrators.DashboardMigratorBase;
import com.melnevo.core.migration.store.EStorageSystemVersion;

import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Rename the "Assessment filter" parameter of widgets to "Severity filter".
 */
@ThreadSafe
public class MigrateVersion207RenameAssessmentFilterToSeverityFilter extends DashboardMigratorBase {

	private static final String OLD_PARAMETER_NAME = "Assessment filter";
	private static final String NEW_PARAMETER_NAME = "Severity filter";

	@Override
	public String migrateDescriptorJSON(String descriptorJSON) throws MigrationException {
		return new SafeJsonWidgetMigrator(MigrateVersion207RenameAssessmentFilterToSeverityFilter::renameAssessmentFilter)
				.migrate(descriptorJSON);
	}

	private static ObjectNode renameAssessmentFilter(ObjectNode widget) {
		// Any widget type with the old parameter is renamed, because there is no check on widget
		// id.
		if (!widget.has(OLD_PARAMETER_NAME)) {
			return widget;
		}
		JsonNode value = widget.get(OLD_PARAMETER_NAME);
		// The value is set under the new name before the old key is removed; an existing "Severity
		// filter" value is overwritten.
		widget.set(NEW_PARAMETER_NAME, value);
		widget.remove(OLD_PARAMETER_NAME);
		return widget;
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V207;
	}
}
