/*
 * Regenerates the golangci-lint check-mapping TSV, check-option TSV and per-check Markdown
 * descriptions. It runs the golangci-lint linters listing and parses each linter line into a
 * mapping. Those mappings are merged with the mappings packaged as a resource. The merged list
 * feeds two later steps: the option pass, which walks the linters-settings section of a bundled
 * JSON schema, and the description pass. The option and description passes both depend on the
 * merged mapping list, so mappings must be produced first.
 */
package com.melnevo.index.findings.golangcilint;

import com.fasterxml.jackson.databind.JsonNode;
import com.melnevo.index.configuration.tools.GoLangCILintConfiguration;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.option.CheckMappingAndCheckOptionTSVUtils;
import eu.galriro.check.framework.core.option.EToolCheckOptionType;
import eu.galriro.check.framework.core.option.ToolCheckOption;
import eu.galriro.check.framework.core.registry.CheckMapping;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Updater that generates check-mappings.tsv, check-options.tsv and the check descriptions of the golangci-lint plugin.
 * It requires the golangci-lint CLI to run.
 */
public class GoLangCILintUpdater {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Classpath location of the JSON schema, resolved relative to the GoLangCILintConfiguration
	 * class, whose linters-settings section supplies every option, type and default.
	 */
	public static final String LINTERS_SETTINGS_JSON_SCHEMA_FILE = "golangci-lint/golangci.v1.60.jsonschema.json";

	/**
	 * Relative paths, resolved against the process working directory, so the updater only writes
	 * into the intended source tree when started from the directory that contains "server/".
	 */
	private static final String GOLANGCI_LINT_TOOLS_FOLDER = "server/com.melnevo.index/src/main/resources/com/melnevo/index/configuration/tools/";

	private static final String PLUGIN_LINTER_MAPPINGS_TSV = GOLANGCI_LINT_TOOLS_FOLDER + "golangci-lint/check-mappings.tsv";
	private static final String PLUGIN_LINTER_OPTIONS_TSV = GOLANGCI_LINT_TOOLS_FOLDER + "golangci-lint/check-options.tsv";
	private static final String PLUGIN_LINTER_DESCRIPTIONS_DIRECTORY = "server/com.melnevo.index/check-descriptions/golangci-lint/";
	/**
	 * Evaluates to "golang.custom-golangci-lint", which differs from the schema key "custom"; the
	 * option pass and the manually added mapping both use this constant so the two TSV files
	 * agree.
	 */
	private static final String CUSTOM_CHECK_ID = GoLangCILintUtils.createUniqueCheckId("custom-golangci-lint");
	/**
	 * Evaluates to "golang.custom-golangci-lint.option", the single JSON option emitted for the
	 * custom pseudo linter.
	 */
	private static final String CUSTOM_CHECK_OPTION_ID = GoLangCILintUtils.createUniqueOptionId(CUSTOM_CHECK_ID, "option");

	private static final String JSON_PROPERTIES_KEY = "properties";
	private static final String JSON_DEFAULT_KEY = "default";
	private static final String JSON_TYPE_KEY = "type";
	private static final String JSON_ITEMS_KEY = "items";
	private static final String JSON_OBJECT_KEY = "object";

	public static void main(String[] args)
			throws IOException, JsonSerializationException, GoLangCILintException {

		// Mappings come first because the option pass filters schema entries by mapping check IDs
		// and the description pass iterates the same list.
		List<PluginLinterMapping> pluginLinterMappings = GoLangCILintUpdater.writePluginLinterMappings(
				new File(PLUGIN_LINTER_MAPPINGS_TSV)
		);
		GoLangCILintUpdater.writePluginLinterOptions(
				pluginLinterMappings,
				new File(PLUGIN_LINTER_OPTIONS_TSV)
		);
		GoLangCILintUpdater.writeDescriptions(pluginLinterMappings);
	}


	/**
	 * Writes one Markdown file per fast linter, using the mapping comment as content. Existing
	 * files are skipped, so edited descriptions are never overwritten, and a null comment yields
	 * an empty file.
	 */
	private static void writeDescriptions(List<PluginLinterMapping> pluginLinterMappings) throws IOException {

		for (GoLangCILintUpdater.PluginLinterMapping pluginLinter : pluginLinterMappings) {
			Path descriptionPath = Path.of(PLUGIN_LINTER_DESCRIPTIONS_DIRECTORY, pluginLinter.checkMapping.checkId + ".md");
			if (descriptionPath.toFile().exists()) {
				continue;
			}

			String comments = "";
			if (pluginLinter.checkMapping.comments != null) {
				comments = pluginLinter.checkMapping.comments;
			}
			if (pluginLinter.isPluginFast) {
				// CREATE_NEW makes the write fail with an exception instead of truncating if the
				// file appears after the existence check.
				Files.writeString(descriptionPath, comments, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
			}
		}
	}


	/**
	 * Creates or updates the file that contains all check options of the golangci-lint.
	 */
	public static void writePluginLinterOptions(
			List<PluginLinterMapping> pluginLinterMappings,
			File pluginLinterOptionsFile
	) throws IOException, JsonSerializationException {

		Resource resource = Resource.of(GoLangCILintConfiguration.class, LINTERS_SETTINGS_JSON_SCHEMA_FILE);
		JsonNode schema = JsonUtils.deserializeFromJson(resource.getContent());

		// Walks properties → linters-settings → properties; if any of these keys is missing, get
		// returns null and the chain throws a NullPointerException.
		JsonNode checksNodes = schema.get(JSON_PROPERTIES_KEY).get("linters-settings").get(JSON_PROPERTIES_KEY);

		// Check IDs in their prefixed form, e.g. "golang.errcheck", so they can be compared with
		// the prefixed schema keys below.
		Set<String> newCheckIds =
				pluginLinterMappings.stream().map(c -> c.checkMapping.checkId).collect(Collectors.toSet());

		List<ToolCheckOption> checkOptions = new ArrayList<>();

		Iterator<Entry<String, JsonNode>> itCheckNode = checksNodes.fields();
		while (itCheckNode.hasNext()) {
			Entry<String, JsonNode> checkNode = itCheckNode.next();

			String checkIdFromJsonSchema = checkNode.getKey();
			String uniqueCheckId = GoLangCILintUtils.createUniqueCheckId(checkIdFromJsonSchema);
			// "custom" is let through even without a mapping because its unique ID is
			// CUSTOM_CHECK_ID, not "golang.custom".
			if (!newCheckIds.contains(uniqueCheckId) && !"custom".equals(checkIdFromJsonSchema)) {
				LOGGER.warn("Check with ID: {} has options but no mapping.", checkIdFromJsonSchema);
				continue;
			}

			JsonNode checkOptionsNode = checkNode.getValue();
			// An entry without its own properties yields no options, except the custom entry,
			// which gets one free-form JSON option with no default.
			if (!checkOptionsNode.has(JSON_PROPERTIES_KEY)) {
				if ("custom".equals(checkIdFromJsonSchema)) {
					checkOptions.add(new ToolCheckOption(
							CUSTOM_CHECK_ID,
							CUSTOM_CHECK_OPTION_ID,
							"Custom check option",
							"Custom check option",
							EToolCheckOptionType.JSON,
							null
					));
				}
				continue;
			}

			Iterator<Entry<String, JsonNode>> itCheckOption = checkNode.getValue().get(JSON_PROPERTIES_KEY).fields();
			while (itCheckOption.hasNext()) {
				// Filtered options come back empty and are dropped, so the option list only holds
				// options that will be written.
				createCheckOption(uniqueCheckId, itCheckOption.next()).ifPresent(checkOptions::add);
			}
		}

		CheckMappingAndCheckOptionTSVUtils.writeCheckOptionsToFile(pluginLinterOptionsFile, checkOptions);
	}

	/** Creates a new check option for the given option node, returns empty if the option should be filtered */
	private static Optional<ToolCheckOption> createCheckOption(
			String checkId,
			Entry<String, JsonNode> optionsNodeEntry
	) {
		String optionId = optionsNodeEntry.getKey();
		JsonNode optionNode = optionsNodeEntry.getValue();

		String description = "";
		if (optionNode.has("description")) {
			// Newlines become spaces so the description stays on one TSV line; the flattened text
			// is also what isFiltered checks for the deprecation marker.
			description = optionNode.get("description").asText().replace("\n", " ").trim();
		}
		// Filtering happens before any ID, type or default is computed, so deprecated options and
		// every "severity" option never reach the TSV.
		if (isFiltered(checkId, optionId, description)) {
			return Optional.empty();
		}

		String uniqueOptionId = GoLangCILintUtils.createUniqueOptionId(checkId, optionId);
		EToolCheckOptionType type = getOptionsType(checkId, optionId, optionNode);
		String defaultValue = getDefaultValue(checkId, optionId, optionNode);

		return Optional.of(new ToolCheckOption(
				checkId,
				uniqueOptionId,
				uniqueOptionId,
				description,
				type,
				defaultValue
		));
	}

	/** Retrieves the default value of the given option, or null if there is none */
	private static String getDefaultValue(String checkId, String optionId, JsonNode optionNode) {
		if ("revive".equals(checkId) && "max-open-files".equals(optionId)) {
			return String.valueOf(Integer.MAX_VALUE);
		}
		if ("misspell".equals(checkId)) {
			if ("locale".equals(optionId)) {
				return "US";
			}
			if ("mode".equals(optionId)) {
				return "";
			}
		}
		// The default is serialized as pretty JSON, then quotes become spaces and the result is
		// trimmed; e.g. the default "foo" becomes "\"foo\"", then " foo ", then "foo".
		if (optionNode.has(JSON_DEFAULT_KEY)) {
			String result = optionNode.get(JSON_DEFAULT_KEY).toPrettyString();
			// Collapses the doubled brackets that pretty printing gives nested arrays, so "[ ["
			// and "] ]" each become one bracket.
			result = result.replace("[ [", "[").replace("] ]", "]");
			result = result.replace('"', ' ');
			return result.trim();
		}
		// Array options may declare their default on the items schema instead; it is normalized
		// the same way.
		JsonNode itemsNode = optionNode.get(JSON_ITEMS_KEY);
		if (itemsNode != null && itemsNode.has(JSON_DEFAULT_KEY)) {
			String result = itemsNode.get(JSON_DEFAULT_KEY).toPrettyString();
			result = result.replace("[ [", "[").replace("] ]", "]");
			result = result.replace('"', ' ');
			return result.trim();
		}

		return null;
	}

	/** Is the check or option filtered by design? */
	private static boolean isFiltered(String checkId, String optionId, String description) {
		// An option is dropped if it is named "severity", if its description starts with
		// "DEPRECATED:", or if it matches the promlinter/strict pair.
		return "severity".equals(optionId) ||
				description.startsWith("DEPRECATED:") ||
				("promlinter".equals(checkId) && "strict".equals(optionId));
	}

	/** Retrieves the type of the option based on the option node of the JSON schema */
	private static EToolCheckOptionType getOptionsType(String checkId, String optionId, JsonNode optionsNode) {
		// For some options, there is no implicit type information, so their types are hardcoded.
		Optional<EToolCheckOptionType> optionType = provideTypeForOptionWithoutTypeInfos(checkId, optionId);
		if (optionType.isPresent()) {
			return optionType.get();
		}

		// A schema node without a type is treated as a plain string.
		if (!optionsNode.has(JSON_TYPE_KEY)) {
			return EToolCheckOptionType.STRING;
		}

		return switch (optionsNode.get(JSON_TYPE_KEY).asText()) {
			case "boolean" -> EToolCheckOptionType.BOOLEAN;
			// JSON "number" is also mapped to INTEGER, so fractional numbers share the integer
			// option type.
			case "integer", "number" -> EToolCheckOptionType.INTEGER;
			case "object" -> EToolCheckOptionType.JSON;
			case "array" -> getArrayType(optionsNode);
			default -> EToolCheckOptionType.STRING;
		};
	}

	/**
	 * For some options, there is no implicit type information. To be consistent we hardcode the types.
	 */
	private static Optional<EToolCheckOptionType> provideTypeForOptionWithoutTypeInfos(String checkId, String optionId) {
		if ("godot".equals(checkId) && "scope".equals(optionId)) {
			return Optional.of(EToolCheckOptionType.STRING);
		}
		if ("misspell".equals(checkId) && Set.of("locale", "mode").contains(optionId)) {
			return Optional.of(EToolCheckOptionType.STRING);
		}
		if ("sloglint".equals(checkId) && Set.of("no-global", "context", "key-naming-case").contains(optionId)) {
			return Optional.of(EToolCheckOptionType.STRING);
		}
		return Optional.empty();
	}

	/** Retrieves the type of an array option */
	private static EToolCheckOptionType getArrayType(JsonNode optionsNode) {
		JsonNode itemsNode = optionsNode.get(JSON_ITEMS_KEY);
		if (itemsNode != null) {
			JsonNode typeNode = itemsNode.get(JSON_TYPE_KEY);
			if (typeNode != null && JSON_OBJECT_KEY.equals(typeNode.asText())) {
				return EToolCheckOptionType.JSON;
			}
		}
		return EToolCheckOptionType.STRING_LIST;
	}


	/**
	 * Creates or updates the file that contains all check mappings of the golangci-lint.
	 */
	public static List<PluginLinterMapping> writePluginLinterMappings(File pluginLinterMappingsFile)
			throws IOException, GoLangCILintException {

		GoLangCILintRunner.ExecutionResult response = GoLangCILintRunner.getLintersListCommandLineOutput();
		// A failed CLI run aborts the whole update before any file is written.
		if (!response.succeeded()) {
			throw new GoLangCILintException(
					"Could not run GoLangCI-Lint to get list of plugin linters: " + response.errorsAndWarnings());
		}
		List<PluginLinterMapping> newPluginLinterMappings = createNewPluginLinterMappings(response.output());

		// The check mapping of the custom pseudo linter is defined manually
		newPluginLinterMappings.add(new PluginLinterMapping(
				new CheckMapping(
						CUSTOM_CHECK_ID,
						"Custom linter",
						"Comprehensibility",
						"Bad Practice",
						EFindingEnablement.OFF,
						"The custom section can be used to define linter plugins to be loaded at runtime. See README of golangci-lint for more information.\\nEach custom linter should have a unique name.",
						"https://golangci-lint.run/usage/linters#custom",
						false
				),
				false
		));

		List<PluginLinterMapping> updatedPluginLinterMappings = new ArrayList<>();
		// Previous mappings are read from the packaged classpath resource, not from the target
		// file, so the merge starts from whatever copy is on the classpath.
		Resource resource = Resource.of(GoLangCILintConfiguration.class, "golangci-lint/check-mappings.tsv");
		Map<String, CheckMapping> oldCheckMappings =
				CheckMappingAndCheckOptionTSVUtils.readCheckMappingsFromTsv(resource, true, true);
		for (PluginLinterMapping pluginLinterMapping : newPluginLinterMappings) {
			PluginLinterMapping newPluginLinterMapping = pluginLinterMapping;
			// For linters already persisted, every CheckMapping field comes from the old entry and
			// only isPluginFast comes from the fresh CLI output. Persisted linters that the CLI no
			// longer lists are dropped from the rewritten file.
			if (oldCheckMappings.containsKey(pluginLinterMapping.checkMapping.checkId)) {
				// If we already persisted the mapping, then only overwrite parts of the new mapping with the old
				CheckMapping existingMapping = oldCheckMappings.get(pluginLinterMapping.checkMapping.checkId);

				newPluginLinterMapping = new PluginLinterMapping(
						new CheckMapping(
								existingMapping.checkId,
								existingMapping.getReadableCheckName(),
								existingMapping.category,
								existingMapping.group,
								existingMapping.defaultEnablement,
								existingMapping.comments,
								existingMapping.upstreamURL,
								existingMapping.autoAllowed
						),
						newPluginLinterMapping.isPluginFast
				);
			}
			updatedPluginLinterMappings.add(newPluginLinterMapping);
		}

		CheckMappingAndCheckOptionTSVUtils.writeCheckMappingsToFile(pluginLinterMappingsFile,
				updatedPluginLinterMappings.stream().map(t -> t.checkMapping).collect(Collectors.toList())
		);
		return updatedPluginLinterMappings;
	}


	private static List<PluginLinterMapping> createNewPluginLinterMappings(String commandLineOutput) {
		List<String> linterLines = StringUtils.splitLinesAsList(commandLineOutput);

		List<PluginLinterMapping> pluginLinterMappings = new ArrayList<>();
		for (String linterLine : linterLines) {
			// Only lines ending in "]" describe a linter; headers and blank lines do not, and
			// deprecated linters are skipped entirely.
			if (linterLine.contains("[deprecated]") || !linterLine.endsWith("]")) {
				continue;
			}
			pluginLinterMappings.add(createNewPluginLinterMappingFromLine(linterLine));
		}
		return pluginLinterMappings;
	}


	/**
	 * Each line of the golangci-lint command output contains both a check mapping and information about whether it's a
	 * plugin fast linter or not.
	 */
	private static PluginLinterMapping createNewPluginLinterMappingFromLine(String linterLine) {
		// The last "[" separates the "id: description" part from the bracketed settings. The check
		// ID is the text before the first colon, so a kept line without a colon before that
		// bracket makes substring throw.
		int indexOfLastOpeningSquareBracket = linterLine.lastIndexOf("[");
		String linterWithoutSettings = linterLine.substring(0, indexOfLastOpeningSquareBracket);
		int indexOfFirstColon = linterWithoutSettings.indexOf(":");

		String checkId = linterWithoutSettings.substring(0, indexOfFirstColon);
		checkId = GoLangCILintUtils.createUniqueCheckId(checkId);
		String comment = linterWithoutSettings.substring(indexOfFirstColon + 1).trim();
		// The anchor uses the prefixed check ID, e.g. "golang.errcheck".
		String upstreamUrl = "https://golangci-lint.run/usage/linters/#" + checkId;

		// Takes the settings after the last "[", keeps the part before the first comma, then the
		// part before the colon; the linter counts as fast only if that final piece equals "true".
		String linterSettings = linterLine.substring(indexOfLastOpeningSquareBracket + 1);
		String fastKeyAndValue = StringUtils.getFirstPart(linterSettings, ",");
		String fastValue = StringUtils.getFirstPart(fastKeyAndValue, ":").trim();
		boolean isPluginLinterFast = "true".equals(fastValue);

		return new PluginLinterMapping(
				new CheckMapping(
						checkId,
						"TODO",
						"TODO",
						"TODO",
						null,
						comment,
						upstreamUrl,
						false
				), isPluginLinterFast
		);
	}

	/**
	 * Pairs a check mapping with the fast flag parsed from the CLI output; the flag decides
	 * whether a description file is written.
	 */
	public record PluginLinterMapping(CheckMapping checkMapping, boolean isPluginFast) {
	}

}
