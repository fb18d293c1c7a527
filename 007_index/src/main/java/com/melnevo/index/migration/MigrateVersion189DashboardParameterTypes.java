package com.melnevo.index.migration;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.migrators.DashboardMigratorBase;
import com.melnevo.core.migration.store.EStorageSystemVersion;

import java.util.Set;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Converts the JSON format of selected dashboard parameters to the new internal
 * types. Since those parameters are saved as JSON-Blob, they don't need to be
 * migrated - we just need to convert the old JSON-format to the new format.
 */
@ThreadSafe
public class MigrateVersion189DashboardParameterTypes extends DashboardMigratorBase {

	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Splits only on comma followed by a space; a bare comma stays inside a category name.
	 */
	private static final Pattern CATEGORY_SEPARATOR = Pattern.compile(", ");
	private static final Set<String> SINGLE_COLOR_PARAMETER_NAMES = Set.of(
			"Ownership color",
			"Coverage Sources 1 Color",
			"Coverage Sources 2 Color",
			"Overlap Color",
			"Text color",
			"Filtered methods color",
			"Minimum reference count color",
			"Maximum reference count color",
			"Minimum findings count color",
			"Maximum findings count color",
			"Uncovered Color",
			"Fully Covered Color",
			"Default Marker Color",
			"Color",
			"Outline color");

	@Override
	public String migrateDescriptorJSON(String descriptorJSON) throws MigrationException {
		return new SafeJsonWidgetMigrator(MigrateVersion189DashboardParameterTypes::migrateParameterTypes)
				.migrate(descriptorJSON);
	}

	/** Migrate the widget's types. */
	public static ObjectNode migrateParameterTypes(ObjectNode widget) {
		// Order matters: the coverage merge runs before removeUnusedParameters and the others,
		// which expect fields in their already migrated shape.
		mergeCrossAnnotationWithPartitionSelection(widget);
		removeIsArchitectureField(widget);
		migrateTypeFilterParameterValues(widget);
		migrateAssessmentFilterParameterValues(widget);
		migrateColorParameter(widget);
		migrateFindingCategories(widget);
		removeUnusedParameters(widget);
		return widget;
	}

	/**
	 * Removes the 'isArchitecture' field from all object-valued parameters of the
	 * widget.
	 */
	private static void removeIsArchitectureField(ObjectNode widget) {
		widget.valueStream().forEach(value -> {
			if (value instanceof ObjectNode object) {
				object.remove("isArchitecture");
			}
		});
	}

	/**
	 * Moves the selected coverage sources to 'partitions' and merges the
	 * 'Cross-annotate execution' setting into the 'Coverage Sources' parameter.
	 * 'Coverage Sources 1' and 'Coverage Sources 2' only get their coverage
	 * sources migrated.
	 */
	private static void mergeCrossAnnotationWithPartitionSelection(ObjectNode widget) {
		// The presence of "partitions" marks an already migrated parameter, which keeps the step
		// idempotent.
		if (widget.has("Coverage Sources 1") && !widget.get("Coverage Sources 1").has("partitions")) {
			// Casting assumes the stored parameter is a JSON object; any other node type throws
			// here.
			ObjectNode coverageSources = (ObjectNode) widget.get("Coverage Sources 1");
			migrateCoverageSources(coverageSources);
		}
		if (widget.has("Coverage Sources 2") && !widget.get("Coverage Sources 2").has("partitions")) {
			ObjectNode coverageSources = (ObjectNode) widget.get("Coverage Sources 2");
			migrateCoverageSources(coverageSources);
		}
		if (widget.has("Coverage Sources") && !widget.get("Coverage Sources").has("partitions")) {
			ObjectNode coverageSources = (ObjectNode) widget.get("Coverage Sources");
			migrateCoverageSources(coverageSources);
			if (widget.has("Cross-annotate execution")) {
				ArrayNode crossAnnotateExecution = (ArrayNode) widget.get("Cross-annotate execution");
				// Overwrites the empty array that migrateCoverageSources just set.
				coverageSources.set("crossAnnotationProjects", crossAnnotateExecution);
				widget.remove("Cross-annotate execution");
			}
		}
	}

	private static void migrateCoverageSources(ObjectNode coverageSources) {
		// If "selectedCoverageSources" is absent, "partitions" is set to a null node, so the
		// idempotency check still sees it next time.
		coverageSources.set("partitions", coverageSources.get("selectedCoverageSources"));
		coverageSources.remove("selectedCoverageSources");
		coverageSources.set("crossAnnotationProjects",
				JsonUtils.getObjectMapper().createArrayNode());
	}

	/**
	 * Migrates type filter values from human-readable to internal constants
	 * (partially just tweaked).
	 */
	private static void migrateTypeFilterParameterValues(ObjectNode widget) {
		if (!widget.has("Type filter")) {
			return;
		}
		String oldValue = widget.get("Type filter").asText();

		String newValue = switch (oldValue) {
			case "Hide false positives and tolerations" -> "EXCLUDED";
			case "Show all" -> "ALL";
			case "Show tolerations" -> "ONLY_TOLERATED";
			case "Show false positives" -> "ONLY_FALSE_POSITIVES";
			case "Show false positives and tolerations" -> "ONLY_BLACKLISTED";
			case "Hide false positives" -> "HIDE_FALSE_POSITIVES";
			case "Hide tolerations" -> "HIDE_TOLERATED";
			// Unknown values, including ones already in the new form, pass through unchanged so
			// reruns are harmless.
			default -> oldValue;
		};
		widget.put("Type filter", newValue);
	}

	/**
	 * Migrates assessment filter values from human-readable to internal constants
	 * (partially just tweaked).
	 */
	private static void migrateAssessmentFilterParameterValues(ObjectNode widget) {
		if (!widget.has("Assessment filter")) {
			return;
		}
		String oldValue = widget.get("Assessment filter").asText();
		String newValue = switch (oldValue) {
			case "Show all" -> "none";
			case "Show only red findings" -> "red";
			case "Show only yellow findings" -> "yellow";
			default -> oldValue;
		};
		widget.put("Assessment filter", newValue);
	}

	/**
	 * Converts the old single color values represented as list with one color to
	 * the new single textfield color.
	 */
	private static void migrateColorParameter(ObjectNode widget) {
		SINGLE_COLOR_PARAMETER_NAMES.forEach(parameterName -> {
			if (widget.has(parameterName)) {
				JsonNode parameterValue = widget.get(parameterName);

				// A list with several colors keeps only the first one, after the warning.
				if (parameterValue.isArray()) {
					if (parameterValue.size() != 1) {
						LOGGER.warn("Expected exactly one color value for parameter '{}', but found: {}", parameterName,
								parameterValue.size());
					}
					// An empty list falls through and is stored as the array's text value, an
					// empty string.
					if (!parameterValue.isEmpty()) {
						widget.put(parameterName, parameterValue.get(0).asText());
						return;
					}
				}

				widget.put(parameterName, parameterValue.asText());
			}
		});
	}

	/** The old format for finding categories was a single "," separated list */
	private static void migrateFindingCategories(ObjectNode widget) {
		// An array value means the parameter is already migrated.
		if (!widget.has("Selected categories") || widget.get("Selected categories").isArray()) {
			// already in correct format
			return;
		}
		String parameterValue = widget.get("Selected categories").asText();
		ArrayNode arrayNode = JsonUtils.getObjectMapper().createArrayNode();
		for (String category : CATEGORY_SEPARATOR.split(parameterValue)) {
			// Drops empty entries, so an empty string becomes an empty array.
			if (!category.isEmpty()) {
				arrayNode.add(category);
			}
		}
		widget.set("Selected categories", arrayNode);
	}

	/** Removes deprecated/unused parameters that are no longer part of the widget definition. */
	private static void removeUnusedParameters(ObjectNode widget) {
		if (!widget.has("widget-id")) {
			return;
		}
		String widgetId = widget.get("widget-id").asText();
		if ("commit-chart".equals(widgetId)) {
			widget.remove("Upper Y axis value");
			widget.remove("Colors");
		} else if ("tga-trend".equals(widgetId)) {
			widget.remove("Colors");
		}
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V189;
	}
}
