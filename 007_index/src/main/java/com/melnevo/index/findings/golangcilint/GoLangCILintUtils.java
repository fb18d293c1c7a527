/*
 * Converts between plain golangci-lint names and prefixed check and option IDs, and builds a
 * configuration file from the user's selections. generateConfiguration starts from the
 * deserialized base configuration, enables each selected check after stripping its prefix, then
 * adds options. selectedOptions, checkOptionTypes and checkOptionValues are read by the same
 * index, so they must be parallel lists of equal length. IDs that fail to parse are logged and
 * skipped, not rethrown, so one malformed ID never aborts the whole configuration.
 */
package com.melnevo.index.findings.golangcilint;

import eu.galriro.check.framework.core.option.EToolCheckOptionType;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Utils class that provides static utility functions.
 */
public class GoLangCILintUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	private static final String CHECK_ID_PREFIX = "golang";

	/***
	 * Creates a configuration file based on the given list of uniqueCheckIds and uniqueCheckOptionsIds.
	 */
	public static GoLangCILintConfigurationFile generateConfiguration(
			List<String> selectedChecks,
			List<String> selectedOptions,
			List<String> checkOptionTypes,
			List<String> checkOptionValues
	) throws JsonSerializationException {

		GoLangCILintConfigurationFile configurationFile = JsonUtils.deserializeFromJson(
				GoLangCILintSynchronizer.getContentOfBaseConfigurationFile(),
				GoLangCILintConfigurationFile.class
		);

		List<String> checks = new ArrayList<>();
		for (String uniqueCheckId : selectedChecks) {
			try {
				checks.add(parseCheckId(uniqueCheckId));
			} catch (GoLangCILintException e) {
				LOGGER.error(e);
			}
		}
		configurationFile.addEnabledLinters(checks);

		for (int i = 0; i < selectedOptions.size(); i++) {
			String uniqueOption = selectedOptions.get(i);
			try {
				Pair<String, String> checkAndOption = parseCheckAndOptionIds(uniqueOption);
				String check = checkAndOption.getFirst();
				String option = checkAndOption.getSecond();
				// The configuration file decides whether the option is added; options it rejects
				// are silently skipped.
				if (configurationFile.shouldAddOption(check, option)) {
					configurationFile.addCheckOption(
							check,
							option,
							checkOptionTypes.get(i),
							checkOptionValues.get(i)
					);
				}
			} catch (GoLangCILintException e) {
				LOGGER.error("Could not add option {} to GoLangCI-Lint configuration file. {}", uniqueOption, e);
			}
		}
		return configurationFile;
	}

	/**
	 * Prefixes a linter name, e.g. "errcheck" becomes "golang.errcheck".
	 */
	public static String createUniqueCheckId(String checkId) {
		return CHECK_ID_PREFIX + "." + checkId;
	}

	/**
	 * Rejects IDs without the "golang." prefix, then keeps the text after the last dot as the
	 * linter name.
	 */
	private static String parseCheckId(String uniqueCheckId) throws GoLangCILintException {
		String checkPrefix = CHECK_ID_PREFIX + ".";
		if (!uniqueCheckId.startsWith(checkPrefix)) {
			throw new GoLangCILintException(
					"Check ID " + uniqueCheckId + " not well formatted. Must begin with '" + checkPrefix + "'"
			);
		}
		return StringUtils.getLastPart(uniqueCheckId, ".");
	}

	/**
	 * Called with an already prefixed check ID, so "golang.revive" and "rules" become
	 * "golang.revive.rules".
	 */
	public static String createUniqueOptionId(String checkId, String option) {
		return checkId + "." + option;
	}

	private static Pair<String, String> parseCheckAndOptionIds(String uniqueOptionId) throws GoLangCILintException {
		String checkPrefix = CHECK_ID_PREFIX + ".";
		if (!uniqueOptionId.startsWith(checkPrefix)) {
			throw new GoLangCILintException(
					"Option ID " + uniqueOptionId + " not well formatted. Must begin with '" + checkPrefix + "'"
			);
		}

		// Splits at the first dot after the prefix, e.g. "golang.revive.rules" becomes
		// "revive.rules", then ("revive", "rules"); everything after that dot, including further
		// dots, is the option.
		String checkAndOptionIds = uniqueOptionId.substring(checkPrefix.length());
		int indexOfDot = checkAndOptionIds.indexOf(".");
		if (indexOfDot == -1) {
			throw new GoLangCILintException(
					"Check and Option IDs " + checkAndOptionIds
							+ " not well formatted. Expected format as 'check-id.option-id' but no separator '.' found"
			);
		}
		String checkId = checkAndOptionIds.substring(0, indexOfDot);
		String option = checkAndOptionIds.substring(indexOfDot + 1);
		return Pair.createPair(checkId, option);
	}

	/**
	 * Parses the string value provided by CheckOption.getValue to the target object type CheckOption.getType() in
	 * order to provide it to the configuration file.
	 */
	public static Object parseToConfigurationValue(EToolCheckOptionType optionType, String optionValue) throws JsonSerializationException {
		// Boolean.parseBoolean yields false for null or unrecognized text, while Integer.parseInt
		// throws NumberFormatException on null or non-numeric input. Null strings become "".
		return switch (optionType) {
			case BOOLEAN -> Boolean.parseBoolean(optionValue);
			case INTEGER -> Integer.parseInt(optionValue);
			case STRING -> optionValue == null ? "" : optionValue;
			case STRING_LIST -> {
				// Empty or null list values give an empty array instead of being parsed.
				if (StringUtils.isEmpty(optionValue)) {
					yield new Object[0];
				}
				yield fromString(optionValue);
			}
			case JSON -> JsonUtils.deserializeFromJson(optionValue);
			default -> optionValue;
		};
	}


	/**
	 * Converts a string that looks like a list ([e,x,a,m,p,l,e,s]) into an array of strings.
	 * */
	private static Object[] fromString(String value) {
		// Strips the surrounding brackets and splits on commas, trimming each element, e.g. "[a,
		// b]" becomes {"a", "b"}; elements that contain commas cannot be represented.
		String newValue = StringUtils.stripPrefix(StringUtils.stripSuffix(value, "]"), "[").trim();
		if (newValue.isEmpty()) {
			return new Object[0];
		}
		String[] parts = newValue.split(",");
		Object[] result = new Object[parts.length];
		for (int i = 0; i < parts.length; i++) {
			result[i] = parts[i].trim();
		}
		return result;
	}

}
