/*
 * Regenerates the golangci-lint check mapping TSV, check option TSV and check description files
 * from two sources: golangci-lint's own listing of linters and formatters, and a bundled JSON
 * schema of its settings. main runs three steps in order. The mapping list comes first because it
 * supplies the check IDs that option collection filters on and the entries for which descriptions
 * are written. Listed lines are parsed, deduplicated by check ID and extended with a custom linter
 * entry. Entries already in the bundled mappings TSV keep their stored fields, with only the
 * upstream URL refreshed. Options come from the linters and formatters settings sections of the
 * schema, with $ref pointers resolved and per-linter overrides applied for types, defaults and
 * dropped options.
 */
package com.melnevo.index.findings.golangcilint;

import com.fasterxml.jackson.databind.JsonNode;
import com.melnevo.index.configuration.tools.GoLangCILintConfiguration;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.option.CheckMappingAndCheckOptionTSVUtils;
import eu.galriro.check.framework.core.option.EToolCheckOptionType;
import eu.galriro.check.framework.core.option.ToolCheckOption;
import eu.galriro.check.framework.core.registry.CheckMapping;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.string.StringUtils;

/** Used to update documentation for all GoLangCI-Lint checks as well as Mappings and Options */
public class GoLangCILintUpdater {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Resource path of the JSON schema describing the GoLangCI-Lint settings. */
	public static final String LINTERS_SETTINGS_JSON_SCHEMA_FILE = "golangci-lint/golangci.v2.11.jsonschema.json";

	/**
	 * These output paths are relative, so Path.of resolves them against the process working
	 * directory; the tool must be started from the directory that contains the server folder.
	 */
	private static final String GOLANGCI_LINT_TOOLS_FOLDER = "server/com.melnevo.index/src/main/resources/com/melnevo/index/configuration/tools/";
	private static final String PLUGIN_LINTER_MAPPINGS_TSV = GOLANGCI_LINT_TOOLS_FOLDER + "golangci-lint/check-mappings.tsv";
	private static final String PLUGIN_LINTER_OPTIONS_TSV = GOLANGCI_LINT_TOOLS_FOLDER + "golangci-lint/check-options.tsv";
	private static final String PLUGIN_LINTER_DESCRIPTIONS_DIRECTORY = "server/com.melnevo.index/check-descriptions/golangci-lint/";

	/** Generates the check mappings, check options and check descriptions. */
	static void main() throws IOException, JsonSerializationException, GoLangCILintException {
		// Must run first: the returned list, not the file, feeds both later steps, so options and
		// descriptions follow the mappings produced in this same run.
		List<PluginLinterMapping> pluginLinterMappings = writePluginLinterMappings(Path.of(PLUGIN_LINTER_MAPPINGS_TSV));
		writePluginLinterOptions(pluginLinterMappings, Path.of(PLUGIN_LINTER_OPTIONS_TSV));
		writeDescriptions(pluginLinterMappings);
	}

	/**
	 * Writes a markdown file named after each check ID, but only for entries flagged fast and only
	 * when no file exists yet. Files.writeString does not create the directory, so a missing
	 * descriptions folder makes this throw.
	 */
	private static void writeDescriptions(List<PluginLinterMapping> pluginLinterMappings) throws IOException {
		for (PluginLinterMapping pluginLinter : pluginLinterMappings) {
			Path descriptionPath = Path.of(PLUGIN_LINTER_DESCRIPTIONS_DIRECTORY,
					pluginLinter.checkMapping.checkId + ".md");
			if (descriptionPath.toFile().exists()) {
				// Do not overwrite existing descriptions
				continue;
			}

			// A mapping without comments still gets a file, just an empty one.
			String comments = "";
			if (pluginLinter.checkMapping.comments != null) {
				comments = pluginLinter.checkMapping.comments;
			}

			// Entries not tagged fast, including the appended custom linter whose flag is false,
			// never get a description file. CREATE_NEW would also throw if the file appeared after
			// the existence check above.
			if (pluginLinter.isPluginFast) {
				Files.writeString(descriptionPath, comments, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
			}
		}

	}

	/** Reads the JSON Schema for Golang-CI-Lint options and writes them as TSV file. */
	private static void writePluginLinterOptions(List<PluginLinterMapping> pluginLinterMappings,
			Path pluginLinterOptionsFile) throws IOException, JsonSerializationException {
		// The schema is read from the classpath next to GoLangCILintConfiguration, not from the
		// source tree paths used for output.
		Resource resource = Resource.of(GoLangCILintConfiguration.class, LINTERS_SETTINGS_JSON_SCHEMA_FILE);
		JsonNode schema = JsonUtils.deserializeFromJson(resource.getContent());
		// Walks properties.linters.properties.settings.properties. JsonNode.get returns null for a
		// missing key, so a schema without this shape fails here with a NullPointerException.
		JsonNode linterSettingsNodes = schema.get(JSON_PROPERTIES_KEY)
				.get("linters").get(JSON_PROPERTIES_KEY)
				.get("settings").get(JSON_PROPERTIES_KEY);
		JsonNode formatterSettingsNodes = schema.get(JSON_PROPERTIES_KEY)
				.get("formatters").get(JSON_PROPERTIES_KEY)
				.get("settings").get(JSON_PROPERTIES_KEY);

		// Holds the unique IDs of every mapping written in this run, including the custom linter's
		// ID.
		Set<String> newCheckIds = pluginLinterMappings.stream().map(c -> c.checkMapping.checkId).collect(Collectors.toSet());

		List<ToolCheckOption> checkOptions = new ArrayList<>();
		// Both sections append to one list, so linter options precede formatter options in the
		// written file.
		collectCheckOptions(schema, linterSettingsNodes, newCheckIds, checkOptions);
		collectCheckOptions(schema, formatterSettingsNodes, newCheckIds, checkOptions);

		CheckMappingAndCheckOptionTSVUtils.writeCheckOptionsToFile(pluginLinterOptionsFile, checkOptions);
	}

	/**
	 * For each settings entry whose ID has a mapping, resolves its schema node and adds one option
	 * per property. The "custom" entry gets a single JSON option. Entries without a mapping are
	 * logged and skipped.
	 */
	private static void collectCheckOptions(JsonNode schemaRoot, JsonNode settingsNodes, Set<String> newCheckIds, List<ToolCheckOption> checkOptions) {
		Iterator<Map.Entry<String, JsonNode>> itCheckNode = settingsNodes.fields();

		while (itCheckNode.hasNext()) {
			Map.Entry<String, JsonNode> checkNode = itCheckNode.next();
			String checkIdFromJsonSchema = checkNode.getKey();
			// Schema keys are raw linter names; converting them makes them comparable with the
			// mapping IDs, which went through the same helper.
			String uniqueCheckId = GoLangCILintUtils.createUniqueCheckId(checkIdFromJsonSchema);
			// "custom" is let through even without a match, because its mapping uses the ID built
			// from "custom-golangci-lint", not from "custom".
			if (!newCheckIds.contains(uniqueCheckId) && !"custom".equals(checkIdFromJsonSchema)) {
				LOGGER.warn("Check with ID: {} has options but no mapping.", checkIdFromJsonSchema);
				continue;
			}

			// Settings are usually $ref pointers into the schema definitions, so they must be
			// resolved before their properties can be read.
			JsonNode checkOptionsNode = resolveRef(schemaRoot, checkNode.getValue());
			// A node without properties, including an unresolved $ref left as is, yields no
			// options; only "custom" is turned into one free-form JSON option.
			if (!checkOptionsNode.has(JSON_PROPERTIES_KEY)) {
				if ("custom".equals(checkIdFromJsonSchema)) {
					checkOptions.add(new ToolCheckOption(CUSTOM_CHECK_ID, CUSTOM_CHECK_OPTION_ID,
							"Custom check option", "Custom check option",
							EToolCheckOptionType.JSON, null));
				}
				continue;
			}

			Iterator<Map.Entry<String, JsonNode>> itCheckOption = checkOptionsNode.get(JSON_PROPERTIES_KEY).fields();
			while (itCheckOption.hasNext()) {
				createCheckOption(uniqueCheckId, itCheckOption.next()).ifPresent(checkOptions::add);
			}
		}
	}

	/**
	 * Resolves a JSON Schema {@code $ref} pointer (e.g. "#/$defs/ErrcheckSettings")
	 * to the referenced schema node. If the node has no {@code $ref}, it is
	 * returned as-is. If the ref cannot be resolved, the original node is
	 * returned and a warning is logged.
	 */
	private static JsonNode resolveRef(JsonNode schemaRoot, JsonNode node) {
		if (!node.has(JSON_REF_KEY)) {
			return node;
		}
		String ref = node.get(JSON_REF_KEY).asText();
		if (!ref.startsWith("#/")) {
			LOGGER.warn("Unsupported $ref format: {}", ref);
			return node;
		}
		JsonNode resolved = schemaRoot;
		// Trace for "#/$defs/ErrcheckSettings": substring(2) gives "$defs/ErrcheckSettings", then
		// get("$defs") and get("ErrcheckSettings") from the root. Segments are used as literal
		// field names.
		for (String segment : ref.substring(2).split("/")) {
			resolved = resolved.get(segment);
			if (resolved == null) {
				LOGGER.warn("Could not resolve $ref path: {}", ref);
				return node;
			}
		}
		return resolved;
	}

	/**
	 * Builds one option from a schema property, or nothing when isFiltered rejects it. Both the ID
	 * and the display name are the unique option ID.
	 */
	private static Optional<ToolCheckOption> createCheckOption(String checkId, Map.Entry<String, JsonNode> optionsNodeEntry) {
		String optionId = optionsNodeEntry.getKey();
		JsonNode optionNode = optionsNodeEntry.getValue();
		String description = "";
		if (optionNode.has("description")) {
			// Line breaks are replaced by spaces so the description stays on a single TSV row.
			description = optionNode.get("description").asText().replace("\n", " ").trim();
		}
		// Filtering runs before type and default lookup, so a dropped option is never
		// type-checked.
		if (isFiltered(checkId, optionId, description)) {
			return Optional.empty();
		}
		String uniqueOptionId = GoLangCILintUtils.createUniqueOptionId(checkId, optionId);
		EToolCheckOptionType type = getOptionsType(checkId, optionId, optionNode);
		String defaultValue = getDefaultValue(checkId, optionId, optionNode);
		return Optional.of(new ToolCheckOption(checkId, uniqueOptionId, uniqueOptionId, description, type, defaultValue));
	}

	private static final String JSON_PROPERTIES_KEY = "properties";
	private static final String JSON_DEFAULT_KEY = "default";
	private static final String JSON_TYPE_KEY = "type";
	private static final String JSON_ITEMS_KEY = "items";
	private static final String JSON_OBJECT_KEY = "object";
	private static final String JSON_REF_KEY = "$ref";

	/**
	 * Some linters have a wrong default value in the JSON schema. The schema
	 * values are ignored in these cases.
	 */
	private static String getDefaultValue(String checkId, String optionId, JsonNode optionNode) {
		// The max-open-files option of "revive" has an invalid value
		if ("revive".equals(checkId) && "max-open-files".equals(optionId)) {
			// The override yields "2147483647", whatever the schema says.
			return String.valueOf(Integer.MAX_VALUE);
		}

		// Some default values of misspell are not actual values, see
		// github.com/golangci/misspell.NewDefaultReplacer,
		// github.com/golangci/misspell.NewRuleReplacer, and
		// github.com/golangci/misspell.New for details
		if ("misspell".equals(checkId)) {
			if ("locale".equals(optionId)) {
				// "US" is returned without looking at the schema.
				return "US";
			}
			if ("mode".equals(optionId)) {
				// No default is provided, as the actual default depends on the
				// configuration of the linter
				return "";
			}
		}

		// The JSON default is pretty-printed and flattened. A string default "x" prints as "x" in
		// quotes; the quotes become spaces and trim leaves x. A nested array loses one level of
		// brackets through the two replace calls. Quotes inside arrays become spaces too, and trim
		// only removes the outer ones.
		if (optionNode.has(JSON_DEFAULT_KEY)) {
			String result = optionNode.get(JSON_DEFAULT_KEY).toPrettyString();
			result = result.replace("[ [", "[");
			result = result.replace("] ]", "]");
			result = result.replace('"', ' ');
			return result.trim();
		}

		// Array options may carry the default on their items schema instead, and it is flattened
		// the same way.
		JsonNode itemsNode = optionNode.get(JSON_ITEMS_KEY);
		if (itemsNode != null && itemsNode.has(JSON_DEFAULT_KEY)) {
			String result = itemsNode.get(JSON_DEFAULT_KEY).toPrettyString();
			result = result.replace("[ [", "[");
			result = result.replace("] ]", "]");
			result = result.replace('"', ' ');
			return result.trim();
		}

		// Null means the schema gives no default at all.
		return null;
	}

	private static boolean isFiltered(String checkId, String optionId, String description) {
		// Since && binds tighter than ||, the promlinter clause only drops the strict option of
		// promlinter. severity options and descriptions starting with "DEPRECATED:" are dropped
		// for every check.
		return "severity".equals(optionId) ||
				description.startsWith("DEPRECATED:") ||
				// Only available for lint
				// github.com/golangci/promlinter/cmd/promlinter
				"promlinter".equals(checkId) && "strict".equals(optionId);
	}

	private static EToolCheckOptionType getOptionsType(String checkId, String optionId, JsonNode optionsNode) {
		// First, check if the type information from the schema needs to be
		// overwritten. Some plugin-linters do not provide proper type
		// information for their linter options
		Optional<EToolCheckOptionType> optionType = provideTypeForOptionWithoutTypeInfos(checkId, optionId);
		if (optionType.isPresent()) {
			return optionType.get();
		}

		// A property without a type, for example one that is only a $ref, is treated as a string.
		if (!optionsNode.has(JSON_TYPE_KEY)) {
			return EToolCheckOptionType.STRING;
		}

		return switch (optionsNode.get(JSON_TYPE_KEY).asText()) {
			case JSON_OBJECT_KEY -> EToolCheckOptionType.JSON;
			case "array" -> getArrayType(optionsNode);
			case "boolean" -> EToolCheckOptionType.BOOLEAN;
			// "number" also maps to INTEGER, so fractional numeric options are typed as integers
			// too.
			case "integer", "number" -> EToolCheckOptionType.INTEGER;
			default -> EToolCheckOptionType.STRING;
		};
	}

	/**
	 * Some plugin-linters in the documentation do not provide proper type
	 * information for their linter options. However, we found the correct type
	 * information in the code of those linters. Far from perfect, but the best we
	 * currently can provide
	 */
	private static Optional<EToolCheckOptionType> provideTypeForOptionWithoutTypeInfos(String checkId, String optionId) {
		if ("godot".equals(checkId) && "scope".equals(optionId)) {
			return Optional.of(EToolCheckOptionType.STRING);
		}
		if (("misspell".equals(checkId) && Set.of("locale", "mode").contains(optionId))
				|| ("sloglint".equals(checkId) && Set.of("no-global", "context", "key-naming-case").contains(optionId))) {
			return Optional.of(EToolCheckOptionType.STRING);
		}

		return Optional.empty();
	}

	private static EToolCheckOptionType getArrayType(JsonNode optionsNode) {
		// Only items explicitly typed object make the list JSON. Missing items, items of another
		// type or items given as a $ref all yield STRING_LIST.
		JsonNode itemsNode = optionsNode.get(JSON_ITEMS_KEY);
		if (itemsNode != null) {
			JsonNode typeNode = itemsNode.get(JSON_TYPE_KEY);
			// Array of JSON objects
			if (typeNode != null && JSON_OBJECT_KEY.equals(typeNode.asText())) {
				return EToolCheckOptionType.JSON;
			}
		}

		// Array of strings
		return EToolCheckOptionType.STRING_LIST;
	}

	/**
	 * Static fields initialize in textual order, so the option ID line must stay after this one,
	 * which it depends on.
	 */
	private static final String CUSTOM_CHECK_ID = GoLangCILintUtils.createUniqueCheckId("custom-golangci-lint");
	private static final String CUSTOM_CHECK_OPTION_ID = GoLangCILintUtils.createUniqueOptionId(CUSTOM_CHECK_ID, "option");

	/** Output plugin linter names for the mapping file */
	private static List<PluginLinterMapping> writePluginLinterMappings(Path pluginLinterMappingsFile) throws IOException, GoLangCILintException {
		// Both command runs must succeed before anything is written; a failure aborts the whole
		// update with the tool's errors and warnings.
		GoLangCILintRunner.ExecutionResult lintersResponse = GoLangCILintRunner.getLintersListCommandLineOutput();
		if (!lintersResponse.succeeded()) {
			throw new GoLangCILintException("Could not run GoLangCI-Lint to get list of plugin linters: " + lintersResponse.errorsAndWarnings());
		}

		GoLangCILintRunner.ExecutionResult formattersResponse = GoLangCILintRunner.getFormattersListCommandLineOutput();
		if (!formattersResponse.succeeded()) {
			throw new GoLangCILintException("Could not run GoLangCI-Lint to get list of formatters: " + formattersResponse.errorsAndWarnings());
		}

		// Linters are inserted first, so when a formatter shares a check ID the linter entry is
		// kept.
		Map<String, PluginLinterMapping> deduplicatedMappings = deduplicateMappings(lintersResponse, formattersResponse);
		List<PluginLinterMapping> newPluginLinterMappings = getPluginLinterMappings(deduplicatedMappings);

		// Old mappings come from the bundled classpath copy, not from the output path written
		// below.
		Resource resource = Resource.of(GoLangCILintConfiguration.class, "golangci-lint/check-mappings.tsv");

		List<PluginLinterMapping> updatedPluginLinterMappings = getUpdatedPluginLinterMappings(resource, newPluginLinterMappings);
		CheckMappingAndCheckOptionTSVUtils.writeCheckMappingsToFile(pluginLinterMappingsFile,
				updatedPluginLinterMappings.stream().map(t -> t.checkMapping).collect(Collectors.toList()));
		return updatedPluginLinterMappings;
	}

	private static List<PluginLinterMapping> getPluginLinterMappings(Map<String, PluginLinterMapping> deduplicatedMappings) {
		List<PluginLinterMapping> newPluginLinterMappings = new ArrayList<>(deduplicatedMappings.values());

		// Add the custom linter, which is missing from the list of linter names
		// obtained from golangci-lint
		newPluginLinterMappings.add(new PluginLinterMapping(new CheckMapping(CUSTOM_CHECK_ID,
				"Custom linter", "Comprehensibility", "Bad Practice", EFindingEnablement.OFF,
				"The custom section can be used to define linter plugins to be loaded at runtime. " +
				"See README of golangci-lint for more information.\\n" +
				"Each custom linter should have a unique name.", "https://golangci-lint.run/docs/linters/configuration/#custom", false), false));
		return newPluginLinterMappings;
	}

	private static Map<String, PluginLinterMapping> deduplicateMappings(GoLangCILintRunner.ExecutionResult lintersResponse,
			GoLangCILintRunner.ExecutionResult formattersResponse) {
		// LinkedHashMap keeps the order in which the commands listed the entries, and the output
		// file follows it.
		Map<String, PluginLinterMapping> deduplicatedMappings = new LinkedHashMap<>();

		for (PluginLinterMapping mapping : createNewPluginLinterMappings(lintersResponse.output(), BASEURL_LINTER)) {
			deduplicatedMappings.putIfAbsent(mapping.checkMapping.checkId, mapping);
		}
		for (PluginLinterMapping mapping : createNewPluginLinterMappings(formattersResponse.output(), BASEURL_FORMATTER)) {
			deduplicatedMappings.putIfAbsent(mapping.checkMapping.checkId, mapping);
		}
		return deduplicatedMappings;
	}

	private static List<PluginLinterMapping> getUpdatedPluginLinterMappings(Resource resource,
			List<PluginLinterMapping> newPluginLinterMappings) {
		Map<String, CheckMapping> oldCheckMappings = CheckMappingAndCheckOptionTSVUtils
				.readCheckMappingsFromTsv(resource, true, true);

		List<PluginLinterMapping> updatedPluginLinterMappings = new ArrayList<>();
		for (PluginLinterMapping pluginLinterMapping : newPluginLinterMappings) {
			PluginLinterMapping newPluginLinterMapping = pluginLinterMapping;
			// A check already in the bundled TSV keeps all its stored fields; only the URL is
			// taken from this run. The fast flag always comes from the current listing. Old checks
			// no longer listed do not appear in the result.
			if (oldCheckMappings.containsKey(pluginLinterMapping.checkMapping.checkId)) {
				CheckMapping existingMapping = oldCheckMappings.get(pluginLinterMapping.checkMapping.checkId);
				newPluginLinterMapping = new PluginLinterMapping(
						existingMapping.withUpstreamURL(pluginLinterMapping.checkMapping.upstreamURL),
						newPluginLinterMapping.isPluginFast);
			}
			updatedPluginLinterMappings.add(newPluginLinterMapping);
		}
		return updatedPluginLinterMappings;
	}

	/**
	 * The unique check ID, not the raw linter name, is appended to these bases.
	 */
	private static final String BASEURL_LINTER = "https://golangci-lint.run/docs/linters/configuration/#";
	private static final String BASEURL_FORMATTER = "https://golangci-lint.run/docs/formatters/configuration/#";

	private static List<PluginLinterMapping> createNewPluginLinterMappings(String commandLineOutput,
			String upstreamUrlBase) {
		// Each listed line becomes a mapping unless it is deprecated, has no colon, or is a group
		// header.
		List<String> linterLines = StringUtils.splitLinesAsList(commandLineOutput);
		List<PluginLinterMapping> pluginLinterMappings = new ArrayList<>();
		for (String linterLine : linterLines) {
			if (linterLine.contains("[deprecated]")) {
				// Skip deprecated linters
				continue;
			}
			if (!linterLine.contains(":")) {
				// skip empty lines or no linters
				continue;
			}
			String nameBeforeColon = linterLine.substring(0, linterLine.indexOf(":")).trim();
			// A header such as "Enabled by default:" has a space before its colon, while linter
			// names do not, which is how headers are told apart.
			if (nameBeforeColon.contains(" ")) {
				// Not a linter, but a group header for Enabled by default,
				// Disabled by default, or Linters presets
				continue;
			}
			pluginLinterMappings.add(createNewPluginLinterMappingFromLine(linterLine, upstreamUrlBase));
		}
		return pluginLinterMappings;
	}

	private static PluginLinterMapping createNewPluginLinterMappingFromLine(String linterLine,
			String upstreamUrlBase) {
		// Only the last bracketed group at the line end is read as tags. For "foo: Checks things
		// [fast]", the tags are "fast", so the flag is true, the ID comes from "foo" and the
		// comment is "Checks things", with the space left before the bracket trimmed away.
		boolean hasTags = linterLine.endsWith("]") && linterLine.contains("[");
		String linterWithoutTags;
		boolean isPluginLinterFast = false;
		if (hasTags) {
			int indexOfLastOpeningSquareBracket = linterLine.lastIndexOf("[");
			linterWithoutTags = linterLine.substring(0, indexOfLastOpeningSquareBracket);
			String linterTags = linterLine.substring(indexOfLastOpeningSquareBracket + 1, linterLine.length() - 1);
			isPluginLinterFast = Stream.of(linterTags.split(",")).map(String::trim).anyMatch("fast"::equals);
		} else {
			linterWithoutTags = linterLine;
		}
		int indexOfFirstColon = linterWithoutTags.indexOf(":");
		String checkId = linterWithoutTags.substring(0, indexOfFirstColon).trim();
		checkId = GoLangCILintUtils.createUniqueCheckId(checkId);

		String comment = linterWithoutTags.substring(indexOfFirstColon + 1).trim();
		String upstreamUrl = upstreamUrlBase + checkId;
		return new PluginLinterMapping(
				new CheckMapping(checkId, "TODO", "TODO", "TODO", null, comment, upstreamUrl, false),
				isPluginLinterFast);
	}

	/**
	 * Pairs a mapping with whether golangci-lint tagged it fast; the flag only decides whether a
	 * description file is written.
	 */
	private record PluginLinterMapping(CheckMapping checkMapping, boolean isPluginFast) {
	}
}
