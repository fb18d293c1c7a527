package com.melnevo.index.findings.abaplint;

import com.fasterxml.jackson.databind.JsonNode;
import com.melnevo.index.configuration.tools.ABAPLintConfiguration;
import com.melnevo.index.findings.UpdaterUtils;

import eu.galriro.check.framework.core.option.CheckMappingAndCheckOptionTSVUtils;
import eu.galriro.check.framework.core.option.EToolCheckOptionType;
import eu.galriro.check.framework.core.option.ToolCheckOption;
import eu.galriro.check.framework.core.registry.CheckMapping;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.io.ProcessUtils;
import org.solmerio.lib.commons.io.ProcessUtils.ExecutionResult;
import org.solmerio.lib.commons.resources.Resource;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Generates a set of ABAP Lint check options to be stored in the file {@value CHECK_OPTIONS_TSV}. Requires tools
 * "node" and "pnpm".
 */
public class ABAPLintUpdater {

	private static final Logger LOGGER = LogManager.getLogger();

	private static final String PACKAGE_DIRECTORY = "server/com.melnevo.index/";

	private static final String CLASS_RESOURCE_DIRECTORY = "server/com.melnevo.index/src/main/resources/com/melnevo/index/configuration/tools/";

	private static final File CHECK_MAPPINGS_TSV = new File(CLASS_RESOURCE_DIRECTORY + "abaplint/check-mappings.tsv");
	private static final File CHECK_OPTIONS_TSV = new File(CLASS_RESOURCE_DIRECTORY + "abaplint/check-options.tsv");
	private static final String CHECKS_OPTIONS_DEFAULT_VALUES = "abaplint/check-options-default-values.tsv";

	private static final String CHECK_DESCRIPTIONS_DIRECTORY = "check-descriptions/abaplint/";
	private static final String ABAP_LINT_INSTALL_DIRECTORY = "tools/abaplint/";

	public static final String ABAP_LINT_SCHEMA_URL = "https://schema.abaplint.org/schema.json";
	/**
	 * Filled as a side effect of extractNewCheckMappings; maps the check name to the last segment
	 * of its schema "$ref", e.g. "#/definitions/FooConf" gives "FooConf".
	 */
	private static final Map<String, String> CHECK_ID_BY_SCHEMA_REFERENCE = new HashMap<>();

	/**
	 * The order matters: generateCheckMappings fills CHECK_ID_BY_SCHEMA_REFERENCE, which
	 * generateCheckOptions and the description generator read, so mappings must be generated
	 * first.
	 */
	public static void main(String... arguments) throws IOException, JsonSerializationException {
		JsonNode schema = UpdaterUtils.downloadJsonSchemaFromUrl(ABAP_LINT_SCHEMA_URL, false);

		CheckMappingAndCheckOptionTSVUtils.writeCheckMappingsToFile(CHECK_MAPPINGS_TSV, generateCheckMappings(schema));
		CheckMappingAndCheckOptionTSVUtils.writeCheckOptionsToFile(CHECK_OPTIONS_TSV, generateCheckOptions(schema));
		ABAPLintRuleDescriptionGenerator.generateDescriptions(
				CHECK_ID_BY_SCHEMA_REFERENCE.keySet(),
				prefixWithPackageDirectoryIfNeeded(CHECK_DESCRIPTIONS_DIRECTORY),
				true
		);
	}

	/**
	 * Generates a list of {@link CheckMapping} constructed from the provided schema and {@value CHECK_MAPPINGS_TSV}.
	 * The data in the TSV file has to be manually edited first, especially if ABAPLint updated their rules. If new
	 * checks are present in the provided schema, filler data will be created so that it is possible to check the
	 * newly generated file for errors.
	 *
	 * @param schema - the contents of ABAPLint's configuration schema from the {@value ABAP_LINT_SCHEMA_URL}
	 * @return configurable checks generated from the data in {@value CHECK_MAPPINGS_TSV}
	 */
	@VisibleForTesting
	public static List<CheckMapping> generateCheckMappings(JsonNode schema) {
		LOGGER.info("Generating check mappings");

		Resource checkMappingsFile = Resource.of(ABAPLintConfiguration.class, "abaplint/check-mappings.tsv");
		// A TreeMap so the retained checks are written in check-id order.
		Map<String, CheckMapping> oldVersionChecksById = new TreeMap<>(CheckMappingAndCheckOptionTSVUtils.readCheckMappingsFromTsv(
				checkMappingsFile,
				true,
				true
		));
		Map<String, CheckMapping> newVersionChecksById = extractNewCheckMappings(schema);

		List<CheckMapping> checkMappings = new ArrayList<>();
		for (Entry<String, CheckMapping> entry : oldVersionChecksById.entrySet()) {
			String check = entry.getKey();
			CheckMapping existingCheckMapping = entry.getValue();

			// Schema-derived data (title, recommendation) is taken from the new version, while the
			// manually edited name, category, group and enablement are kept.
			if (newVersionChecksById.containsKey(check)) {
				// Check still exists already and existing data for the check can be reused.
				checkMappings.add(new CheckMapping(
						newVersionChecksById.get(check),
						existingCheckMapping.getReadableCheckName(),
						existingCheckMapping.category,
						existingCheckMapping.group,
						existingCheckMapping.defaultEnablement
				));
			} else {
				// Check no longer exists and can be discarded.
			}
		}

		// Add the checks that are new.
		for (String check : newVersionChecksById.keySet()) {
			if (!oldVersionChecksById.containsKey(check)) {
				// Entirely new check. Must be filled in manually later.
				checkMappings.add(newVersionChecksById.get(check));
			}
		}

		return checkMappings;
	}

	private static Map<String, CheckMapping> extractNewCheckMappings(JsonNode schema) {
		Map<String, CheckMapping> checkMappings = new TreeMap<>();

		JsonNode checks =
				/*.definitions.IConfig.*/schema.get("definitions").get("IConfig").get("properties").get("rules").get("properties");

		Iterator<Entry<String, JsonNode>> iterator = checks.fields();
		iterator.forEachRemaining(check -> {
			String name = check.getKey();
			// Takes the first "$ref" found under "anyOf"; a rule entry without one fails here with
			// a NullPointerException.
			String schemaReference = /*.definitions.IConfig.properties.rules.properties.[check].$ref*/check.getValue().get("anyOf").findValue("$ref").textValue();

			String descriptionNodeText = check.getValue().get("description").asText();
			checkMappings.put(name, new CheckMapping(
					name,
					"TODO",
					"TODO",
					"TODO",
					null,
					descriptionNodeText.substring(0, descriptionNodeText.indexOf("\n")), // check title
					descriptionNodeText.substring(descriptionNodeText.lastIndexOf("\n") + 1), // recommendation from the ABAPLint developers
					false // TODO; should probably be set based on certainty value
			));

			CHECK_ID_BY_SCHEMA_REFERENCE.put(name, schemaReference.substring(schemaReference.lastIndexOf("/") + 1));
		});

		return checkMappings;
	}

	/**
	 * Generates a list of {@link ToolCheckOption} constructed from the provided schema. The schema structure is
	 * contained in ABAPLint's configuration schema which can be obtained from {@value ABAP_LINT_SCHEMA_URL} .
	 *
	 * @param schema - the contents of ABAPLint's configuration schema from the {@value ABAP_LINT_SCHEMA_URL}
	 * @return configurable checks generated from the provided schema
	 * @throws IOException May be thrown if the default values cannot be generated or the default values in
	 *                     {@value CHECKS_OPTIONS_DEFAULT_VALUES} are not present or not correctly formatted.
	 */
	@VisibleForTesting
	public static List<ToolCheckOption> generateCheckOptions(JsonNode schema) throws IOException {
		LOGGER.info("Generating check options");

		List<ToolCheckOption> options = new ArrayList<>();

		// Empty unless generateCheckMappings ran before, in which case no options are produced.
		for (Entry<String, String> checkId_id : CHECK_ID_BY_SCHEMA_REFERENCE.entrySet()) {
			Iterator<Entry<String, JsonNode>> optionsIterator = /*.definitions.[ruleSchemaReference].properties.*/schema.get(
					"definitions").get(checkId_id.getValue()).get("properties").fields();
			optionsIterator.forEachRemaining(optionNode -> {
				// "exclude" and "severity" are skipped and never become check options.
				if (optionNode.getKey().equals("exclude") || optionNode.getKey().equals("severity")) {/*skip*/} else {
					options.add(extractCheckOptionWithoutDefaultValue(optionNode, checkId_id.getKey()));
				}
			});
		}

		setCheckOptionsDefaultValues(options);

		return options;
	}

	private static ToolCheckOption extractCheckOptionWithoutDefaultValue(Entry<String, JsonNode> option, String checkId) {
		String description = "";
		EToolCheckOptionType type = EToolCheckOptionType.STRING;

		JsonNode descriptionNode = option.getValue().get("description");
		JsonNode typeNode = option.getValue().get("type");
		if (descriptionNode != null) {
			description = /*.definitions.[ruleSchemaReference].properties.[optionKey].description*/descriptionNode.asText()
					.replace("\n", " ");
		}
		if (typeNode != null) {
			if (typeNode.asText().equalsIgnoreCase("number")) {
				/*.definitions.[ruleSchemaReference].properties.[optionKey].type*/
				type = EToolCheckOptionType.INTEGER;
			} else if (typeNode.asText().equalsIgnoreCase("array")) {
				JsonNode optionTypeNode = /*.definitions.[ruleSchemaReference].properties.[optionKey].items.type*/option.getValue()
						.get("items")
						.get("type");
				// The && binds tighter than ||, so this is JSON when the items are of type
				// "object" or when the items are a "$ref". Otherwise it is a list of plain
				// strings.
				if (optionTypeNode != null && "object".equals(optionTypeNode.textValue()) || /*.definitions.[ruleSchemaReference].properties.[optionKey].items.$ref*/option.getValue()
						.get("items")
						.get("$ref") != null) {
					type = EToolCheckOptionType.JSON;
				} else {
					type = EToolCheckOptionType.STRING_LIST;
				}
			} else {
				// Any other schema type must match an EToolCheckOptionType constant by upper-cased
				// name, or valueOf throws IllegalArgumentException.
				type = EToolCheckOptionType.valueOf(typeNode.asText().toUpperCase());
			}
		}

		String optionId = ABAPLintConfigurationFileUtils.prefixCheckOptionId(checkId, option.getKey());
		return new ToolCheckOption(checkId, optionId, optionId, description, type, null);
	}

	private static Map<String, Map<String, Object>> getCheckOptionsDefaultValuesFromFile() throws IOException {
		Map<String, Map<String, Object>> result = new HashMap<>();

		Resource resource = Resource.of(
				ABAPLintConfiguration.class,
				CHECKS_OPTIONS_DEFAULT_VALUES
		);

		// Expects tab-separated lines of check id, option and default value after a single header
		// line; blank lines are skipped.
		List<String> lines = resource.getLines();
		// Removes lines that contain column names.
		lines.remove(0);

		for (String line : lines) {
			if (line.trim().isEmpty()) {
				continue;
			}

			String[] parts = line.split("\t");

			CCSMAssert.isTrue(
					parts.length == 3,
					"Each line must indicate the check id, its option and a default value."
			);

			String checkId = parts[0].trim();

			if (!result.containsKey(checkId)) {
				result.put(checkId, new HashMap<>());
			}
			// A duplicate check id and option pair keeps the later value.
			result.get(checkId).put(parts[1].trim(), parts[2].trim());
		}

		return result;
	}

	private static void setCheckOptionsDefaultValues(List<ToolCheckOption> optionsWithoutDefaultValues) throws IOException {
		try {
			File installDirectory = prefixWithPackageDirectoryIfNeeded(ABAP_LINT_INSTALL_DIRECTORY).toFile();
			// Installs the dependencies before "default-config" runs, so the tool is present in
			// the install directory.
			ProcessUtils.executeInDirectory(new String[]{"pnpm", "install"}, installDirectory);
			ExecutionResult defaultConfigResult = ProcessUtils
					.executeInDirectory(new String[]{"pnpm", "default-config"}, installDirectory);
			// Drops any output printed before the JSON. With no "{" in stdout, indexOf is -1 and
			// substring throws.
			String defaultValuesTrimmed = defaultConfigResult.getStdout()
					.substring(defaultConfigResult.getStdout().indexOf("{"));

			ABAPLintConfigurationFileUtils.setDefaultValuesForCheckOptions(
					defaultValuesTrimmed,
					optionsWithoutDefaultValues,
					getCheckOptionsDefaultValuesFromFile()
			);
		} catch (IOException | JsonSerializationException e) {
			throw new IOException("Error during generation or deserialization of ABAPLint check options default values.", e);
		}
	}

	/**
	 * Prefixes the path with the package directory unless the working directory already is the package directory.
	 */
	private static Path prefixWithPackageDirectoryIfNeeded(String path) {
		// Lets the updater run from either the repository root or the package directory itself.
		if (System.getProperty("user.dir").endsWith("com.melnevo.index")) {
			return Path.of(path);
		}
		return Path.of(PACKAGE_DIRECTORY, path);
	}

}
