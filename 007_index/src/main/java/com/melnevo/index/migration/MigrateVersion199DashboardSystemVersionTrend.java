/*
 * Rewrites dashboard descriptor JSON so that any widget parameter under one of the four
 * trend-related names whose "type" is SYSTEM_VERSION gets type BASELINE instead.
 * migrateDescriptorJSON hands each widget to migrateTrendParameters through
 * SafeJsonWidgetMigrator, which edits the widget node in place.
 */
package com.melnevo.index.migration;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.migrators.DashboardMigratorBase;
import com.melnevo.core.migration.store.EStorageSystemVersion;

import java.util.Set;

import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Migrates dashboard trend base line parameters to make use of new BASELINE type of parameter
 */
@ThreadSafe
public class MigrateVersion199DashboardSystemVersionTrend extends DashboardMigratorBase {

	private static final Set<String> TREND_PARAMETER_NAMES = Set.of("Trend",
			"Baseline",
			"End date",
			"Findings since");

	@Override
	public String migrateDescriptorJSON(String descriptorJSON) throws MigrationException {
		return new SafeJsonWidgetMigrator(MigrateVersion199DashboardSystemVersionTrend::migrateTrendParameters)
				.migrate(descriptorJSON);
	}

	private static ObjectNode migrateTrendParameters(ObjectNode widget) {
		for (String baselineProperty : TREND_PARAMETER_NAMES) {
			// All three checks must hold; e.g. {"Baseline": {"type": "SYSTEM_VERSION"}} is
			// rewritten, while a missing parameter, one without a type, or any other type value is
			// left alone.
			if (widget.has(baselineProperty) && widget.get(baselineProperty).has("type") && "SYSTEM_VERSION".equals(widget.get(baselineProperty).get("type").asText())) {
				ObjectNode baselineNode = (ObjectNode) widget.get(baselineProperty);
				// put replaces only the type, so the parameter node's other keys stay as they
				// were.
				baselineNode.put("type", "BASELINE");
			}
		}
		return widget;
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V199;
	}
}
