package com.melnevo.index.findings.swiftlint;

import com.melnevo.index.findings.YamlLinterConfigurationFileGenerator;

import java.util.List;
import java.util.ListIterator;

/** Generates a SwiftLint YAML configuration. */
public class SwiftLintConfigurationFileGenerator {

	private final YamlLinterConfigurationFileGenerator yamlGenerator;

	/**
	 * Creates a generator for the given configuration.
	 *
	 * @param selectedChecks ids of the selected checks.
	 * @param selectedOptions ids of the selected check options in the format {@literal <checkId>.<optionId>}.
	 * @param checkOptionValues string representations of the active values for each provided option ID.
	 * @param checkOptionTypes string representations of the types for each provided option ID.
	 */
	public SwiftLintConfigurationFileGenerator(List<String> selectedChecks, List<String> selectedOptions,
			List<String> checkOptionValues, List<String> checkOptionTypes) {
		// The nesting check ID has a swift- prefix, but SwiftLint expects the original ID, so we revert that here:
		fixCheckIDs(selectedChecks, selectedOptions);
		// The lists are modified in place before they are handed over, so callers see the
		// un-prefixed IDs afterwards.
		yamlGenerator = new YamlLinterConfigurationFileGenerator("only_rules", selectedChecks, selectedOptions,
				checkOptionValues, checkOptionTypes);
	}

	/**
	 * Generates a configuration.
	 *
	 * @return the configuration as a String.
	 */
	public String generateConfiguration() {
		return yamlGenerator.generateConfiguration();
	}

	private static void fixCheckIDs(List<String> selectedChecks, List<String> selectedOptions) {
		ListIterator<String> iterator = selectedChecks.listIterator();
		while (iterator.hasNext()) {
			String next = iterator.next();
			if ("swift-nesting".equals(next)) {
				iterator.set("nesting");
			}
		}
		iterator = selectedOptions.listIterator();
		while (iterator.hasNext()) {
			String next = iterator.next();
			// Matches by prefix, so option IDs such as "swift-nesting.<option>" are rewritten too.
			if (next.startsWith("swift-nesting")) {
				String fixedEntry = next.replace("swift-nesting", "nesting");
				iterator.set(fixedEntry);
			}
		}
	}
}
