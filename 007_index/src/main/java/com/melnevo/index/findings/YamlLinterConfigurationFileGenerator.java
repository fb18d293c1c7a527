package com.melnevo.index.findings;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/** Generates a configuration file for linters as YAML file */
public class YamlLinterConfigurationFileGenerator {

	/** {@link Logger} instance to output messages to the command line. */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * selectedOptions, checkOptionValues and checkOptionTypes are parallel lists that must have
	 * equal length. Entry i of each describes one option.
	 */
	private final List<String> selectedChecks;
	private final List<String> selectedOptions;
	private final List<String> checkOptionValues;
	private final List<String> checkOptionTypes;
	private Yaml yaml;
	/**
	 * Name of section on top of the yaml structure of the linter config. Dots can
	 * be used to indicate nested structures (max two levels allowed).
	 */
	private final String checkSectionName;
	/**
	 * LinkedHashMap keeps insertion order, so the YAML lists sections in the order they are added.
	 */
	private final Map<String, Object> yamlRoot = new LinkedHashMap<>();
	/** Option ID to indicate that arbitrary YAML-configurations can be attached. */
	public static final String YAML_CONFIG_OPTION_ID = "yaml_config";

	/**
	 * Constructor for {@link YamlLinterConfigurationFileGenerator}.
	 */
	public YamlLinterConfigurationFileGenerator(String checkSectionName, List<String> selectedChecks, List<String> selectedOptions,
			List<String> checkOptionValues, List<String> checkOptionTypes) {
		this.checkSectionName = checkSectionName;
		this.selectedChecks = selectedChecks;
		this.selectedOptions = selectedOptions;
		this.checkOptionValues = checkOptionValues;
		this.checkOptionTypes = checkOptionTypes;
	}

	/** Creates the YAML-configuration file based on the input of the constructor. */
	public String generateConfiguration() {
		List<String> sections = StringUtils.splitToList(checkSectionName, "\\.");
		// For example, "jshint.jshint" gives two levels. Three levels fail the assertion.
		CCSMAssert.isTrue(sections.size() <= 2, "Section nesting of more than two levels isn't supported");

		/*
		 * Checks are directly added, if no separate section beside "options:" exists
		 * (e.g. "ESLint").
		 */
		if (sections.size() == 1) {
			// The key is the whole name here, and it maps to the list of checks.
			yamlRoot.put(checkSectionName, selectedChecks);
		}
		/* Nested checks section e.g. "jshint: ["jshint": ..] */
		else {
			Map<String, Object> innerSection = new HashMap<>();
			innerSection.put(sections.get(1), selectedChecks);
			yamlRoot.put(sections.get(0), innerSection);
		}

		// This is created before options are added because addCheckYamlEntry does not use it. Only
		// the final dump needs it.
		yaml = initializeYaml();

		for (int optionIndex = 0; optionIndex < selectedOptions.size(); optionIndex++) {
			addCheckYamlEntry(optionIndex);
		}
		return yaml.dump(yamlRoot);
	}

	/** Initializes yaml as needed for writing the yaml file. */
	private static Yaml initializeYaml() {
		DumperOptions options = new DumperOptions();
		options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		options.setIndentWithIndicator(true);
		options.setIndicatorIndent(2);
		return new Yaml(options);
	}

	/** Adds check entry to the yaml-representation. */
	private void addCheckYamlEntry(int optionIndex) {
		// An option id such as "rule.max.count" splits into a check id, then option path keys. At
		// least two parts are required, or get(1) throws.
		List<String> separatedOptionId = getSeparatedOptionId(optionIndex);
		String checkId = separatedOptionId.get(0);
		String optionId = separatedOptionId.get(1);
		Map<String, Object> checkOptionsByOptionId = getCheckRootEntry(checkId);
		// The first level is created empty so nested lookups below find a map.
		checkOptionsByOptionId.putIfAbsent(optionId, new LinkedHashMap<>());
		Map<String, Object> currentEntry = checkOptionsByOptionId;
		String lastKey = optionId;

		for (int idIndex = 1; idIndex < separatedOptionId.size(); idIndex++) {
			String key = separatedOptionId.get(idIndex);

			if (idIndex > 1) {
				// From the third part on, the map is looked up only under lastKey in the check's
				// root. Paths deeper than three parts therefore don't nest further. When the key
				// is missing, a fresh map is used that is never attached.
				currentEntry = uncheckedCast(checkOptionsByOptionId.getOrDefault(lastKey, new LinkedHashMap<>()));
			}
			// insert value key of the leaf node
			if (idIndex == separatedOptionId.size() - 1) {
				// The value is written only at the last key of the path.
				insertValue(checkId, currentEntry, key, checkOptionValues.get(optionIndex), checkOptionTypes.get(optionIndex));
			}

			lastKey = key;
		}

		// top-level entry can't be empty
		if (!checkOptionsByOptionId.isEmpty()) {
			yamlRoot.put(checkId, checkOptionsByOptionId);
		}
	}

	private Map<String, Object> getCheckRootEntry(String checkId) {
		return uncheckedCast(yamlRoot.getOrDefault(checkId, new LinkedHashMap<>()));
	}

	/** Casts the object into a map-entry and throws an assertion error if it fails */
	private static Map<String, Object> uncheckedCast(Object object) {
		if (object instanceof Map) {
			return (Map<String, Object>) object;
		}
		// CCSMAssert.fail throws, so this return never yields a value.
		return CCSMAssert.fail("YAML configuration file could not be created.");
	}

	/**
	 * Adds option to the yaml-representation. When special key
	 * {@link #YAML_CONFIG_OPTION_ID} is encountered, every other key is overwritten
	 * with the given configuration (deep-merging is not used here because this
	 * option is supposed to "override" every other option).
	 */
	private void insertValue(String checkId, Map<String, Object> currentEntry, String optionId, String value,
			String valueType) {

		if (YAML_CONFIG_OPTION_ID.equals(optionId)) {
			/*
			 * YAML config is separated by tabs because line breaks aren't possible in regex
			 * fields
			 */
			String originalValue = value.replace("\t", "\n");
			// SafeConstructor limits parsing to standard YAML types, so tags cannot construct
			// arbitrary Java objects.
			Object parsedValue = new Yaml(new SafeConstructor(new LoaderOptions())).load(originalValue);

			if (parsedValue != null) {
				Map<String, Object> parsedCheckOptionRoot = uncheckedCast(parsedValue);
				// The parsed YAML must have the check id at its top level. A missing key makes
				// uncheckedCast fail.
				Map<String, Object> parsedCheckOption = uncheckedCast(parsedCheckOptionRoot.get(checkId));
				// This is a shallow merge. Top-level keys from the parsed config replace existing
				// option values.
				currentEntry.putAll(parsedCheckOption);
			}
			// The placeholder key itself must not appear in the output.
			currentEntry.remove(optionId);
			return;
		}
		switch (valueType) {
			case "List":
				// The trailing false is passed through to CollectionUtils' multi-value parsing
				// unchanged.
				List<String> values = CollectionUtils.parseMultiValueStringToList(value, false);
				currentEntry.put(optionId, values);
				break;
			case "Integer":
				addIntegerEntry(currentEntry, optionId, value);
				break;
			case "Boolean":
				// Boolean.valueOf yields true only for "true", case-insensitive. Anything else
				// becomes false.
				currentEntry.put(optionId, Boolean.valueOf(value));
				break;
			case "String":
				currentEntry.put(optionId, value);
				break;
			default:
				// An unknown type leaves the option without a value but does not abort generation.
				LOGGER.error("Unknown type " + valueType + " for check option " + optionId);
				break;
		}
	}

	/**
	 * Adds integer entry to the yaml-representation. In contrast to strings or
	 * boolean option an empty value is allowed, e.g.for 'exemptLiterals' in
	 * eslint's 'no-magic-number' rule
	 */
	private static void addIntegerEntry(Map<String, Object> currentEntry, String optionId, String value) {
		if (StringUtils.isInteger(value)) {
			currentEntry.put(optionId, Integer.valueOf(value));
		} else {
			// A non-integer value, including empty, removes the key, so the linter uses its
			// default.
			currentEntry.remove(optionId);
		}
	}

	/**
	 * Rule and corresponding option id are currently separated by a dot. Example:
	 * checkId.option.nestedOption
	 *
	 * @param optionIndex index to {@link #selectedOptions}
	 */
	private List<String> getSeparatedOptionId(int optionIndex) {
		String optionId = selectedOptions.get(optionIndex);
		return StringUtils.splitToList(optionId, "\\.");
	}
}
