package com.melnevo.index.findings.abaplint;

import eu.galriro.check.framework.core.option.EToolCheckOptionType;
import eu.galriro.check.framework.core.option.ToolCheckOption;

import java.util.List;
import java.util.Map;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Utilities for modifying and creating {@link ABAPLintConfigurationFile}s. */
public final class ABAPLintConfigurationFileUtils {

	/**
	 * Reads the ABAPLint configuration file provided as a JSON and sets its values as the {@link ToolCheckOption}.
	 * Any nested objects in an option are set as serialized JSON in the field ToolCheckOption#defaultValue.
	 *
	 * @param abapLintConfigurationJson The content of the ABAPLint configuration file .abaplint.jsonc
	 * @param checkOptions              The {@link ToolCheckOption}s that will be modified
	 */
	public static void setDefaultValuesForCheckOptions(String abapLintConfigurationJson,
			List<ToolCheckOption> checkOptions,
			Map<String, Map<String, Object>> checkOptionsDefaultValuesFromFile) throws JsonSerializationException {

		// The string may be the content of a .jsonc file; a parse failure surfaces as
		// JsonSerializationException and no option is modified.
		ABAPLintConfigurationFile configurationFile = JsonUtils.deserializeFromJson(abapLintConfigurationJson,
				ABAPLintConfigurationFile.class);

		for (ToolCheckOption checkOption : checkOptions) {
			// Values from the given configuration take precedence; the per-check map from
			// checkOptionsDefaultValuesFromFile is only a fallback when the configuration has no
			// rule for this check.
			Map<String, Object> checkDefaultValues = configurationFile.getRules().get(checkOption.checkId);

			if (checkDefaultValues == null) {
				checkDefaultValues = checkOptionsDefaultValuesFromFile.get(checkOption.checkId);
			}

			CCSMAssert.isTrue(checkDefaultValues != null,
					"No default configuration found for check %s.".formatted(checkOption.checkId));

			String checkOptionId = extractOptionIdFromPrefixedCheckOption(checkOption.optionId);
			Object defaultOptionValue = checkDefaultValues.get(checkOptionId);

			// A rule present in the configuration may still omit this option, so the fallback map
			// is consulted per option as well, not only per check.
			if (defaultOptionValue == null) {
				checkDefaultValues = checkOptionsDefaultValuesFromFile.get(checkOption.checkId);
				if (checkDefaultValues != null) {
					defaultOptionValue = checkDefaultValues.get(checkOptionId);
				}
			}

			CCSMAssert.isTrue(defaultOptionValue != null,
					"No default value found for option %s of check %s.".formatted(checkOptionId, checkOption.checkId));

			// JSON-typed options keep nested objects and lists as serialized JSON; every other
			// type uses toString, so a number or boolean becomes its plain textual form.
			if (checkOption.type == EToolCheckOptionType.JSON) {
				checkOption.setDefaultValue(JsonUtils.serializeToJSON(defaultOptionValue));
			} else {
				checkOption.setDefaultValue(defaultOptionValue.toString());
			}
		}
	}

	/** Prefixes the ABAPLint check option id with the check id */
	public static String prefixCheckOptionId(String checkId, String optionId) {
		return checkId + "." + optionId;
	}

	/**
	 * Returns the check id of {@link ToolCheckOption#optionId}, i.e. the prefix of {@link ToolCheckOption#optionId},
	 * see {@link ABAPLintConfigurationFileUtils#prefixCheckOptionId(String, String)}
	 */
	public static String extractCheckIdFromPrefixedCheckOption(String prefixedCheckOptionId) {
		// Splits at the first '.', so a check id must not contain a dot; without any dot, indexOf
		// returns -1 and substring throws.
		return prefixedCheckOptionId.substring(0, prefixedCheckOptionId.indexOf("."));
	}

	/** Returns the option id of {@link ToolCheckOption#optionId} by removing the check id prefix */
	public static String extractOptionIdFromPrefixedCheckOption(String prefixedCheckOptionId) {
		// Everything after the first '.' is the option id, so "rule.a.b" yields "a.b"; without a
		// dot, indexOf is -1 and the whole string is returned.
		return prefixedCheckOptionId.substring(prefixedCheckOptionId.indexOf(".") + 1);
	}

	private ABAPLintConfigurationFileUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
