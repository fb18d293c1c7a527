/*
 * Removes the zooming and action-menu parameters from trend-type dashboard widgets for storage
 * version 206. migrateDescriptorJSON hands the descriptor JSON to SafeJsonWidgetMigrator together
 * with removeZoomAndActionMenuParameters. That callback edits the ObjectNode widget it receives in
 * place and returns it.
 */
package com.melnevo.index.migration;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.migrators.DashboardMigratorBase;
import com.melnevo.core.migration.store.EStorageSystemVersion;

import java.util.Set;

import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Removes the Zoom and Action menu parameters from all trend widgets.
 */
@ThreadSafe
public class MigrateVersion206TrendWidgetZoomActionMenu extends DashboardMigratorBase {

	private static final String ZOOMING_FIELD_NAME = "Zooming";
	private static final String ACTION_MENU_FIELD_NAME = "Action menu";
	/**
	 * This is the older spelling without the space, and both spellings are removed.
	 */
	private static final String ACTION_MENU_FIELD_NAME_LEGACY = "Actionmenu";

	private static final Set<String> TREND_WIDGET_IDS = Set.of("metrics-trend-chart", "assessment-trend-chart",
			"tga-trend", "single-trend-chart", "commit-chart");

	@Override
	public String migrateDescriptorJSON(String descriptorJSON) throws MigrationException {
		return new SafeJsonWidgetMigrator(MigrateVersion206TrendWidgetZoomActionMenu::removeZoomAndActionMenuParameters)
				.migrate(descriptorJSON);
	}

	private static ObjectNode removeZoomAndActionMenuParameters(ObjectNode widget) {
		// Nodes without a "widget-id" cannot be matched against TREND_WIDGET_IDS, so they are
		// returned unchanged.
		if (!widget.has("widget-id")) {
			return widget;
		}
		String widgetId = widget.get("widget-id").asText();
		if (TREND_WIDGET_IDS.contains(widgetId)) {
			// Removing an absent field does nothing, so widgets that have only some of the three
			// parameters are handled too.
			widget.remove(ZOOMING_FIELD_NAME);
			widget.remove(ACTION_MENU_FIELD_NAME);
			widget.remove(ACTION_MENU_FIELD_NAME_LEGACY);
		}
		return widget;
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V206;
	}
}
