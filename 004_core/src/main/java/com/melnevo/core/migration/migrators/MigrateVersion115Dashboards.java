/*
 * Rewrites dashboard widget JSON by handing migratePathsParameter to SafeJsonWidgetMigrator.
 * Widgets without the old key pass through unchanged, and the others gain the new text field and
 * lose the old one.
 */
package com.melnevo.core.migration.migrators;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.store.EStorageSystemVersion;

import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Replaces the boolean widget parameter {@code Spec Item findings only} with the {@code Findings Type} parameter.
 */
@ThreadSafe
public class MigrateVersion115Dashboards extends DashboardMigratorBase {
	private static final String OLD_FIELD_NAME = "Spec Item findings only";
	private static final String NEW_FIELD_NAME = "Findings Type";

	@Override
	public String migrateDescriptorJSON(String descriptorJSON) throws MigrationException {
		return new SafeJsonWidgetMigrator(MigrateVersion115Dashboards::migratePathsParameter).migrate(descriptorJSON);
	}

	private static ObjectNode migratePathsParameter(ObjectNode widget) {
		if (!widget.has(OLD_FIELD_NAME)) {
			return widget;
		}

		// Jackson's booleanValue returns false for any non-boolean node, so only a JSON true
		// yields "Spec Item Findings". A false, a JSON null or the string "true" all yield "Code
		// Findings".
		boolean oldSpecItemFindingsOnlyValue = widget.get(OLD_FIELD_NAME).booleanValue();
		String newFindingsTypeValue = "Code Findings";

		if (oldSpecItemFindingsOnlyValue) {
			newFindingsTypeValue = "Spec Item Findings";
		}

		// The new value is set before the old key is removed, and the same node is returned, so
		// the widget is edited in place.
		widget.set(NEW_FIELD_NAME, JsonNodeFactory.instance.textNode(newFindingsTypeValue));
		widget.remove(OLD_FIELD_NAME);

		return widget;
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V115;
	}
}
