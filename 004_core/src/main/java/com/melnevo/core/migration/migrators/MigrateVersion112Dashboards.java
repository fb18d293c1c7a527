/*
 * Renames the widget attribute "Stored Test Queries" to "Paths" in dashboard descriptor JSON. It
 * hands migratePathsParameter to SafeJsonWidgetMigrator, which applies it to widgets and returns
 * the rewritten JSON string.
 */
package com.melnevo.core.migration.migrators;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.store.EStorageSystemVersion;

import org.solmerio.lib.commons.test.ThreadSafe;

@ThreadSafe
public class MigrateVersion112Dashboards extends DashboardMigratorBase {

	@Override
	public String migrateDescriptorJSON(String descriptorJSON) throws MigrationException {
		return new SafeJsonWidgetMigrator(MigrateVersion112Dashboards::migratePathsParameter).migrate(descriptorJSON);
	}

	private static ObjectNode migratePathsParameter(ObjectNode widget) {
		renameAttribute(widget, "Stored Test Queries", "Paths");
		return widget;
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V112;
	}
}
