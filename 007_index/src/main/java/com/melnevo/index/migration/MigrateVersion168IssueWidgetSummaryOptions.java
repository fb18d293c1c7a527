/*
 * Rewrites the options of issue treemap widgets in dashboard descriptors, replacing two display
 * flags with summary settings. migrateDescriptorJSON passes the descriptor text and
 * migrateSummaryParameters to SafeJsonWidgetMigrator and returns its result.
 */
package com.melnevo.index.migration;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.migrators.DashboardMigratorBase;
import com.melnevo.core.migration.store.EStorageSystemVersion;

import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Replaces the "Show weighted averages" and "Show assessment ratios" options of issue treemap widgets with the
 * summary options.
 */
@ThreadSafe
public class MigrateVersion168IssueWidgetSummaryOptions extends DashboardMigratorBase {

	@Override
	public String migrateDescriptorJSON(String descriptorJSON) throws MigrationException {
		return new SafeJsonWidgetMigrator(MigrateVersion168IssueWidgetSummaryOptions::migrateSummaryParameters)
				.migrate(descriptorJSON);
	}

	private static ObjectNode migrateSummaryParameters(ObjectNode widget) {
		// Widgets without a widget-id are migrated as well, just like issue treemaps.
		if (!widget.has("widget-id") || widget.get("widget-id").asText().equals("issue-treemap")) {
			// A missing option counts as true, so Show summary is false only if one of the old
			// options is set to false. For example, weighted averages true with ratios absent
			// gives true, and ratios false gives false.
			boolean showSummary = ((!widget.has("Show weighted averages") || widget.get("Show weighted averages").booleanValue())
					&& (!widget.has("Show assessment ratios") || widget.get("Show assessment ratios").booleanValue()));
			widget.remove("Show weighted averages");
			widget.remove("Show assessment ratios");
			// The summary type and violation threshold are set to the same fixed values for every
			// migrated widget, whatever the old flags held.
			widget.put("Show summary", showSummary);
			widget.put("Summary type", "AVERAGE_BASED");
			widget.put("Violation threshold", 1);
		}
		return widget;
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V168;
	}
}
