/*
 * Migrates the old multi-value "Ignored operands" string option. It parses the option into its
 * entries and splits them into literal-looking operands and the rest. It then removes the old
 * option and writes the two groups as separate escaped multi-value options, "Allowed literals" and
 * "Allowed variables".
 */
package com.melnevo.index.migration;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melnevo.index.migration.finding.ConfigurationOptionMigrationBase;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Splits the string option to a list option in two list options.
 *
 * @see ConfigurationOptionMigrationBase#doMigrateJson(ObjectNode)
 */
public class AnalysisProfileVersion184MagicNumberUsageOptions extends ConfigurationOptionMigrationBase {

	/**
	 * An operand counts as a literal when it starts with a digit, backtick, single quote or
	 * vertical bar, e.g. "42" and "'a'" are literals while "MAX" is not.
	 */
	private static final Pattern LITERAL_START = Pattern.compile("^[0-9`'|]");

	public AnalysisProfileVersion184MagicNumberUsageOptions() {
		super("Ignored operands", "Bad Practice");
	}

	@Override
	protected void doMigrateJson(ObjectNode analysisProfile) {
		String ignoredOperands = options.get(oldOptionName).asText();
		// partitioningBy always yields both the true and false keys, even for empty input, so the
		// get(true) and get(false) calls below never return null.
		Map<Boolean, List<String>> ignoredLiteralsAndChars = CollectionUtils
				.parseMultiValueStringToList(ignoredOperands, true).stream()
				.collect(Collectors.partitioningBy(AnalysisProfileVersion184MagicNumberUsageOptions::isLiteral));

		// The old value has already been read above, so it can be removed before the new options
		// are written.
		removeOption(oldOptionName);

		JsonNodeFactory jsonNodeFactory = JsonNodeFactory.instance;
		options.set("Allowed literals", jsonNodeFactory.textNode(StringUtils.concatWithEscapeCharacter(
				ignoredLiteralsAndChars.get(true), CollectionUtils.MULTI_VALUE_DELIMITER)));
		options.set("Allowed variables", jsonNodeFactory.textNode(StringUtils.concatWithEscapeCharacter(
				ignoredLiteralsAndChars.get(false), CollectionUtils.MULTI_VALUE_DELIMITER)));
	}

	private static boolean isLiteral(String operand) {
		return LITERAL_START.matcher(operand).find();
	}
}
