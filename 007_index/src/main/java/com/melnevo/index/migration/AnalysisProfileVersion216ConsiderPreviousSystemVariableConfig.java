/*
 * Rewrites an analysis profile's system-variable check options into the newer system-method
 * options. doMigrateJson reads four old multi-value options from the inherited options node and
 * turns each into an uppercase set. It passes the field set and context-method set of each check
 * to mappedConfig. The resulting sorted lists are joined with the multi-value delimiter and stored
 * as two new text options.
 */
package com.melnevo.index.migration;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melnevo.index.migration.finding.ConfigurationOptionMigrationBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Migrates the system variable usage check configurations to the new system method options.
 */
public class AnalysisProfileVersion216ConsiderPreviousSystemVariableConfig extends ConfigurationOptionMigrationBase {

	/** Map old option values to new values representing the same behavior. */
	private static final Map<String, String> CONFIG_MAPPING = Map.of(
			"MANDT", "GET_CLIENT",
			"HOST", "GET_HOST_NAME",
			"SYSID", "GET_INSTANCE_NAME",
			"UNAME", "GET_USER_NAME"
	);

	public AnalysisProfileVersion216ConsiderPreviousSystemVariableConfig() {
		super(
				"Usage of system variables - relevant system variables",
				"Usage of System Fields"
		);
	}

	@Override
	protected void doMigrateJson(ObjectNode analysisProfile) {
		// Uppercasing makes the later matches against the mapping keys and method names
		// case-insensitive.
		Set<String> prevUsageSystemFieldConfig = asUppercaseSet(options
				.get("Usage of system variables - relevant system variables"));

		Set<String> prevUsageContextMethodConfig = asUppercaseSet(options
				.get("Usage of system variables - relevant context info methods"));

		List<String> newUsageSystemMethodConfig = mappedConfig(prevUsageSystemFieldConfig,
				prevUsageContextMethodConfig);

		Set<String> prevControlSystemFieldConfig = asUppercaseSet(options.get(
				"Control flow depending on system variables - relevant system variables"));

		Set<String> prevControlContextMethodConfig = asUppercaseSet(options.get(
				"Control flow depending on system variables - relevant context info methods"));

		List<String> newControlSystemMethodConfig = mappedConfig(prevControlSystemFieldConfig,
				prevControlContextMethodConfig);

		JsonNodeFactory factory = JsonNodeFactory.instance;
		// Both new options are written on each run, even when the mapped list is empty.
		options.set("Usage of system variables - relevant system methods", factory
				.textNode(StringUtils.concatWithEscapeCharacter(newUsageSystemMethodConfig,
						CollectionUtils.MULTI_VALUE_DELIMITER)));
		options.set("Control flow depending on system variables - relevant system methods", factory
				.textNode(StringUtils.concatWithEscapeCharacter(newControlSystemMethodConfig,
						CollectionUtils.MULTI_VALUE_DELIMITER)));
	}

	/**
	 * A missing option node returns early, before asText could be called on it.
	 */
	private static Set<String> asUppercaseSet(JsonNode configNode) {
		if (configNode == null) {
			return Set.of("");
		}
		String config = configNode.asText();

		// Collecting into a set drops entries that differ only in case.
		return CollectionUtils.parseMultiValueStringToList(config, true).stream().map(String::toUpperCase)
				.collect(Collectors.toSet());
	}

	private static List<String> mappedConfig(Set<String> prevSystemFieldConfig, Set<String> prevContextMethodConfig) {
		// Only old fields that have a mapping entry are carried over; any other selected field is
		// dropped here.
		List<String> newConfig = CONFIG_MAPPING.keySet().stream().filter(prevSystemFieldConfig::contains)
				.map(CONFIG_MAPPING::get).collect(Collectors.toCollection(ArrayList::new));

		// Map the old method name to its new name.
		if (prevContextMethodConfig.contains("GET_USER_ALIAS")) {
			newConfig.add("GET_ALIAS_USER");
		}

		// The HOST system field also requires the instance name method.
		if (prevSystemFieldConfig.contains("HOST")) {
			newConfig.add("GET_INSTANCE_NAME");
		}
		// Any selected GET_USER_ method, including GET_USER_ALIAS, also adds GET_USER_NAME.
		if (prevContextMethodConfig.stream().anyMatch(s -> s.startsWith("GET_USER_"))) {
			// One of the more specific methods was selected -> "GET_USER" is needed
			newConfig.add("GET_USER_NAME");
		}

		// Sorting fixes the order, which Map.of iteration leaves unspecified. Example: fields
		// {HOST, UNAME} with methods {GET_USER_ALIAS} give [GET_ALIAS_USER, GET_HOST_NAME,
		// GET_INSTANCE_NAME, GET_USER_NAME], where GET_USER_NAME is added twice but kept once.
		return newConfig.stream().distinct().sorted().toList();
	}
}
