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
 * Generates check mappings, check options, and check descriptions for ABAPLint checks.
 */
public class ABAPLintUpdater {

	private static final Logger LOGGER = LogManager.getLogger();
	private static final String PACKAGE_DIRECTORY = "server/com.melnevo.index/";
	private static final String CLASS_RESOURCE_DIRECTORY =
			PACKAGE_DIRECTORY + "src/main/resources/com/melnevo/index/configuration/tools/";
	private static final Path CHECK_MAPPINGS_TSV =
			Path.of(CLASS_RESOURCE_DIRECTORY, "abaplint/check-mappings.tsv");
	private static final Path CHECK_OPTIONS_TSV =
			Path.of(CLASS_RESOURCE_DIRECTORY, "abaplint/check-options.tsv");
	private static final String CHECKS_OPTIONS_DEFAULT_VALUES = "abaplint/check-options-default-values.tsv";
	private static final String CHECK_DESCRIPTIONS_DIRECTORY = "check-descriptions/abaplint/";
	private static final String ABAP_LINT_INSTALL_DIRECTORY = "tools/abaplint/";
	public static final String ABAP_LINT_SCHEMA_URL = "https://schema.abaplint.org/schema.json";
	/**
	 * This map is static and filled as a side effect of extractNewCheckMappings.
	 * generateCheckOptions and the description generation read it, so generateCheckMappings must
	 * run first. Entries stay between calls in the same JVM.
	 */
	private static final Map<String, String> CHECK_ID_BY_SCHEMA_REFERENCE = new HashMap<>();

	public static void main(String... arguments) throws IOException, JsonSerializationException {
		JsonNode schema = UpdaterUtils.downloadJsonSchemaFromUrl(ABAP_LINT_SCHEMA_URL, false);
		CheckMappingAndCheckOptionTSVUtils.writeCheckMappingsToFile(CHECK_MAPPINGS_TSV,
				generateCheckMappings(schema));
		CheckMappingAndCheckOptionTSVUtils.writeCheckOptionsToFile(CHECK_OPTIONS_TSV,
				generateCheckOptions(schema));

		// Uses the check ids collected while the mappings were generated above.
		ABAPLintRuleDescriptionGenerator.generateDescriptions(CHECK_ID_BY_SCHEMA_REFERENCE.keySet(),
				prefixWithPackageDirectoryIfNeeded(CHECK_DESCRIPTIONS_DIRECTORY), true);
	}

	/**
	 * Generates the {@link CheckMapping} list based on a downloaded schema definitions file and the existing
	 * check-mappings file. Checks that already existed are kept if still present in the current schema, with their
	 * readable name, category, group and default enablement taken from the existing file.
	 */
	@VisibleForTesting
	public static List<CheckMapping> generateCheckMappings(JsonNode schema) {
		LOGGER.info("Generating check mappings");

		Resource checkMappingsFile = Resource.of(ABAPLintConfiguration.class,
				"abaplint/check-mappings.tsv");

		// checks from previous ABAPLint versions
		Map<String, CheckMapping> oldVersionChecksById = new TreeMap<>(
				CheckMappingAndCheckOptionTSVUtils.readCheckMappingsFromTsv(checkMappingsFile, true, true));
		// checks from the current schema
		Map<String, CheckMapping> newVersionChecksById = extractNewCheckMappings(schema);

		List<CheckMapping> checkMappings = new ArrayList<>();

		// keep existing mappings of the checks that are still part of the current version
		for (Entry<String, CheckMapping> entry : oldVersionChecksById.entrySet()) {
			String check = entry.getKey();
			CheckMapping existingCheckMapping = entry.getValue();

			// Old checks missing from the current schema are dropped. Kept checks take their
			// technical data from the schema and their curated metadata from the existing file.
			if (newVersionChecksById.containsKey(check)) {
				checkMappings.add(new CheckMapping(newVersionChecksById.get(check), existingCheckMapping.getReadableCheckName(),
						existingCheckMapping.category, existingCheckMapping.group,
						existingCheckMapping.getEffectiveDefaultEnablement()));
			}
		}

		// add new checks from the current version
		for (String check : newVersionChecksById.keySet()) {
			if (!oldVersionChecksById.containsKey(check)) {
				checkMappings.add(newVersionChecksById.get(check));
			}
		}

		return checkMappings;
	}

	/**
	 * Parses the {@link CheckMapping}s based on a downloaded schema definitions file and records the schema
	 * reference of each check. Placeholders are used for the values that the schema does not provide; the
	 * description is taken from the first and last line of the check's description text.
	 */
	private static Map<String, CheckMapping> extractNewCheckMappings(JsonNode schema) {
		Map<String, CheckMapping> checkMappings = new TreeMap<>();

		// This path contains the rule definitions.
		JsonNode checks = schema.get("definitions").get("IConfig").get("properties").get("rules").get("properties");

		Iterator<Entry<String, JsonNode>> iterator = checks.fields();
		iterator.forEachRemaining(check -> {
			String name = check.getKey();
			// The first "$ref" found anywhere under "anyOf" is taken as the check's definition.
			// The schema must contain one, or textValue throws.
			String schemaReference = check.getValue().get("anyOf")
					.findValue("$ref").textValue();
			String descriptionNodeText = check.getValue().get("description").asText();
			checkMappings.put(name, new CheckMapping(name,
					"TODO",
					"TODO",
					"TODO",
					null,
					descriptionNodeText.substring(0, descriptionNodeText.indexOf("\n")),
					descriptionNodeText.substring(descriptionNodeText.lastIndexOf("\n") + 1), false));

			CHECK_ID_BY_SCHEMA_REFERENCE.put(name,
					schemaReference.substring(schemaReference.lastIndexOf("/") + 1));
		});

		return checkMappings;
	}

	/**
	 * Generates the {@link ToolCheckOption}s based on a downloaded schema definitions file.
	 * The check options are prefixed with the corresponding check id to create a globally unique option id.
	 */
	@VisibleForTesting
	public static List<ToolCheckOption> generateCheckOptions(JsonNode schema) throws IOException {
		LOGGER.info("Generating check options");
		List<ToolCheckOption> options = new ArrayList<>();

		for (Entry<String, String> checkIdAndSchemaReference : CHECK_ID_BY_SCHEMA_REFERENCE.entrySet()) {
			Iterator<Entry<String, JsonNode>> optionsIterator =
					schema.get("definitions").get(checkIdAndSchemaReference.getValue()).get("properties").fields();
			optionsIterator.forEachRemaining(optionNode -> {
				// These options are inherited and are not specific to a check.
				if (!optionNode.getKey().equals("exclude") && !optionNode.getKey().equals("severity")) {
					options.add(extractCheckOptionWithoutDefaultValue(optionNode, checkIdAndSchemaReference.getKey()));
				}
			});
		}

		setCheckOptionsDefaultValues(options);
		return options;
	}

	/**
	 * Parses the {@link ToolCheckOption} based on a downloaded schema definitions file.
	 * The check option is prefixed with the corresponding check id, in order to generate its option id.
	 */
	private static ToolCheckOption extractCheckOptionWithoutDefaultValue(Entry<String, JsonNode> option, String checkId) {
		String description = "";
		EToolCheckOptionType type = EToolCheckOptionType.STRING;
		JsonNode descriptionNode = option.getValue().get("description");
		JsonNode typeNode = option.getValue().get("type");

		if (descriptionNode != null) {
			description = descriptionNode.asText().replace("\n", " ");
		}

		// Maps the JSON schema type to the check option type.
		if (typeNode != null) {
			if (typeNode.asText().equalsIgnoreCase("number")) {
				type = EToolCheckOptionType.INTEGER;
			} else if (typeNode.asText().equalsIgnoreCase("array")) {
				JsonNode optionTypeNode = option.getValue().get("items").get("type");

				// Arrays of objects or of referenced definitions are treated as JSON.
				if (optionTypeNode != null && "object".equals(optionTypeNode.textValue())
						|| option.getValue().get("items").get("$ref") != null) {
					type = EToolCheckOptionType.JSON;
				} else {
					type = EToolCheckOptionType.STRING_LIST;
				}
			} else {
				// Any other schema type must match an EToolCheckOptionType constant by upper-case
				// name, or valueOf throws IllegalArgumentException.
				type = EToolCheckOptionType.valueOf(typeNode.asText().toUpperCase());
			}
		}
		String optionId = ABAPLintConfigurationFileUtils.prefixCheckOptionId(checkId, option.getKey());
		return new ToolCheckOption(checkId, optionId, optionId, description, type, null);
	}

	/**
	 * Reads the predefined default values per check id and option from the resource file.
	 */
	private static Map<String, Map<String, Object>> getCheckOptionsDefaultValuesFromFile() throws IOException {
		Map<String, Map<String, Object>> result = new HashMap<>();
		Resource resource = Resource.of(ABAPLintConfiguration.class,
				CHECKS_OPTIONS_DEFAULT_VALUES);

		List<String> lines = resource.getLines();
		// The file must have a header line; an empty file makes remove(0) throw.
		lines.remove(0); // ignore the header
		for (String line : lines) {
			if (line.trim().isEmpty()) {
				continue;
			}
			String[] parts = line.split("\t");
			CCSMAssert.isTrue(parts.length == 3,
					"Each line must indicate the check id, its option and a default value.");
			String checkId = parts[0].trim();
			// A repeated check id and option keeps the last value read.
			if (!result.containsKey(checkId)) {
				result.put(checkId, new HashMap<>());
			}
			result.get(checkId).put(parts[1].trim(), parts[2].trim());
		}
		return result;
	}

	/**
	 * Sets the default values for the {@link ToolCheckOption}s.
	 * The default values are generated by installing ABAPLint (pnpm install) and calling pnpm default-config, which
	 * generates a default configuration containing all checks with their default values. Therefore, the downloaded
	 * JSON schema definition file is only used for the structure of the check-options list.
	 */
	private static void setCheckOptionsDefaultValues(List<ToolCheckOption> optionsWithoutDefaultValues) throws IOException {
		try {
			File installDirectory = prefixWithPackageDirectoryIfNeeded(ABAP_LINT_INSTALL_DIRECTORY).toFile();
			ProcessUtils.executeInDirectory(new String[] {"pnpm", "install"},
					installDirectory);
			ExecutionResult defaultConfigResult =
					ProcessUtils.executeInDirectory(new String[] {"pnpm", "default-config"},
							installDirectory);

			String defaultValuesTrimmed =
					defaultConfigResult.getStdout().substring(defaultConfigResult.getStdout().indexOf("{"));
			ABAPLintConfigurationFileUtils.setDefaultValuesForCheckOptions(
					defaultValuesTrimmed, optionsWithoutDefaultValues, getCheckOptionsDefaultValuesFromFile());
		} catch (IOException | JsonSerializationException e) {
			throw new IOException("Error during generation or deserialization of ABAPLint check options default values.",
					e);
		}
	}

	private static Path prefixWithPackageDirectoryIfNeeded(String pathString) {
		// Resource paths are relative to the module directory, so the prefix is added only when
		// the process was started from elsewhere, such as the repository root.
		if (System.getProperty("user.dir").endsWith("com.melnevo.index")) {
			return Path.of(pathString);
		}
		return Path.of(PACKAGE_DIRECTORY, pathString);
	}
}
