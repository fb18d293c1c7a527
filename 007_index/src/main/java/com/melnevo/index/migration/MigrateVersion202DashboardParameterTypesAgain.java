/*
 * Rewrites dashboard descriptor JSON widget by widget. Each widget first gets
 * MigrateVersion189DashboardParameterTypes' parameter-type migration applied again. Then, if its
 * widget-id is metrics-table, it loses its "Show actions" parameter.
 */
package com.melnevo.index.migration;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.migrators.DashboardMigratorBase;
import com.melnevo.core.migration.store.EStorageSystemVersion;

import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Migrates the dashboard parameter types again and removes the "Show actions" parameter from metrics tables.
 */
@ThreadSafe
public class MigrateVersion202DashboardParameterTypesAgain extends DashboardMigratorBase {

	private static final String SHOW_ACTIONS_FIELD_NAME = "Show actions";

	@Override
	public String migrateDescriptorJSON(String descriptorJSON) throws MigrationException {
		return new SafeJsonWidgetMigrator(MigrateVersion202DashboardParameterTypesAgain::migrateParameterTypes)
				.migrate(descriptorJSON);
	}

	private static ObjectNode migrateParameterTypes(ObjectNode widget) {
		// The return value is ignored, so this relies on the call changing the widget in place; it
		// runs before the removal step.
		MigrateVersion189DashboardParameterTypes.migrateParameterTypes(widget);
		migrateShowActionsParameter(widget);
		return widget;
	}

	/**
	 * Removes the "Show actions" parameter from metrics table widgets.
	 */
	private static void migrateShowActionsParameter(ObjectNode widget) {
		// Without a widget-id the widget cannot be matched as a metrics table and is left
		// unchanged.
		if (!widget.has("widget-id")) {
			return;
		}
		String widgetId = widget.get("widget-id").asText();

		if ("metrics-table".equals(widgetId)) {
			// Jackson's remove does nothing when the key is absent, so running this step twice
			// gives the same widget.
			widget.remove(SHOW_ACTIONS_FIELD_NAME);
		}
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V202;
	}
}
