/*
 * Declares three Swift options that control how conditional compilation blocks are interpreted: an
 * on/off switch, platform condition definitions and enabled custom compilation flags. Each option
 * is code-scope aware, with defaults false, an empty string and an empty set. Nothing is added to
 * the project itself. The work happens in registerQualityIndicators, which exposes the fields for
 * the template's code scope and registers all three as global options only for Swift projects. Two
 * nested validators check the text of the last two options and throw ProjectConfigurationException
 * on bad input.
 */
package com.melnevo.index.configuration;

import com.melnevo.core.analysis.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.model.AnalysisConfigurationBase;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;

import eu.galriro.check.framework.preprocessor.swift.platformconditions.SwiftPlatformConditions;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Collections;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.string.StringUtils;

public class SwiftLanguageAdjustmentConfiguration extends AnalysisConfigurationBase {

	/**
	 * These public names serve both as the option names and as the dependentOptions entries of the
	 * switch, so they must stay identical.
	 */
	public static final String CONDITIONAL_COMPILATION_PROCESSING_OPTION_NAME =
			"Swift: Enable Conditional Compilation Block Interpretation";
	public static final String PLATFORM_CONDITIONS_DEFINITION_OPTION_NAME = "Swift: Platform Conditions Definitions";
	public static final String CUSTOM_COMPILATION_FLAGS_OPTION_NAME = "Swift: Enabled Custom Compilation Flags";

	private static final String DESCRIPTION_ENABLE_PROCESSING_OPTION =
			"Enable the interpretation of conditional compilation blocks (#if-blocks).";
	private static final String DESCRIPTION_PLATFORM_CONDITIONS_OPTION =
			"Newline-separated list of platform condition definitions.\n" +
					"<p></p>\n" +
					"**Example**:<br>\n" +
					"`os := macOS`<br>\n" +
					"`swift := 5.9`<br>\n" +
					"`canImport := MyModule, 5.8`<br>\n" +
					"Specifies to assume `macOS` as value for `os`, version `5.9` as value for `swift`, " +
					"and module `MyModule` in version `5.8` can be imported.\n" +
					"<p></p>\n" +
					"Platform conditions influence the interpretation of conditional compilation blocks,\n" +
					"since they are used in said blocks to check if the target platform satisfies a set of " +
					"conditions.\n" +
					"If a platform condition is *not defined* here, this check *always* yields `false`, " +
					"i.e., the condition is not satisfied.";
	private static final String DESCRIPTION_CUSTOM_FLAGS_OPTION =
			"Comma- or newline-separated list of enabled custom compilation flags, e.g,\n" +
					"`VERBOSE, DEBUG` to enable the flags `VERBOSE` and `DEBUG`.\n" +
					"<p></p>\n" +
					"Custom compilation flags are user-provided boolean flags that influence the interpretation of " +
					"conditional compilation blocks,\n" +
					"since they can be referenced in the conditions of said blocks.\n" +
					"A custom compilation flag is *enabled* (has value `true`) if and only if it is *explicitly " +
					"specified* as enabled;\n" +
					"otherwise, it is *disabled* (has value `false`).";

	/**
	 * dependentOptions links the platform conditions option and the custom flags option to this
	 * switch.
	 */
	@ConfigExposed(name = CONDITIONAL_COMPILATION_PROCESSING_OPTION_NAME,
			description = DESCRIPTION_ENABLE_PROCESSING_OPTION,
			dependentOptions = { PLATFORM_CONDITIONS_DEFINITION_OPTION_NAME,
					CUSTOM_COMPILATION_FLAGS_OPTION_NAME })
	private CodeScopeAware<Boolean> enableConditionalCompilationProcessing =
			CodeScopeAware.defaultCodeScopeWithValue(false);

	@ConfigExposed(name = PLATFORM_CONDITIONS_DEFINITION_OPTION_NAME,
			description = DESCRIPTION_PLATFORM_CONDITIONS_OPTION,
			multilineText = true, validator = SwiftPlatformConfigValidator.class)
	private CodeScopeAware<String> definedPlatformConditions =
			CodeScopeAware.defaultCodeScopeWithValue("");

	@ConfigExposed(name = CUSTOM_COMPILATION_FLAGS_OPTION_NAME,
			description = DESCRIPTION_CUSTOM_FLAGS_OPTION,
			multilineText = true, validator = SwiftCustomFlagsValidator.class)
	private CodeScopeAware<Set<String>> enabledCustomCompilationFlags =
			CodeScopeAware.defaultCodeScopeWithValue(Collections.emptySet());

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// No action required
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
										  Set<EAnalysisTool> tools) throws ProjectConfigurationException {
		// autoExpose runs on every call, using the template's code scope; the getOptionForField
		// lookups below use the same scope. The configuration is registered for any language set,
		// and only the global options depend on Swift being present.
		autoExpose(template.getCodeScope());
		template.registerConfiguration(this);
		if (languages.contains(ELanguage.SWIFT)) {
			// Each option is looked up by its field name as a string, so a renamed field must be
			// renamed here too.
			template.registerGlobalOptionCodeScopeAware(
					getOptionForField("enableConditionalCompilationProcessing", template.getCodeScope()));
			template.registerGlobalOptionCodeScopeAware(
					getOptionForField("definedPlatformConditions", template.getCodeScope()));
			template.registerGlobalOptionCodeScopeAware(
					getOptionForField("enabledCustomCompilationFlags", template.getCodeScope()));
		}
	}

	public static class SwiftPlatformConfigValidator implements ConfigExposed.IOptionValueValidator {
		@Override
		public void validate(String value) throws ProjectConfigurationException {
			// An empty value is accepted without parsing.
			if (StringUtils.isEmpty(value)) {
				return;
			}

			try {
				// The parse result is discarded; only whether parsing throws matters. Any
				// exception is wrapped, with the option name and the parser's message in the text.
				SwiftPlatformConditions.parseConfig(value);
			} catch (Exception ex) {
				throw new ProjectConfigurationException(
						"Swift: Invalid configuration for '" + PLATFORM_CONDITIONS_DEFINITION_OPTION_NAME + "' - "
								+ ex.getMessage(), ex);
			}
		}
	}

	public static class SwiftCustomFlagsValidator implements ConfigExposed.IOptionValueValidator {
		/**
		 * asPredicate matches if any single character anywhere in an entry is a non-word
		 * character. With UNICODE_CHARACTER_CLASS, Unicode letters and digits count as word
		 * characters, as well as ASCII ones.
		 */
		private static final Predicate<String> CONTAINS_NON_WORD_CHARS =
				Pattern.compile("\\W", Pattern.UNICODE_CHARACTER_CLASS).asPredicate();

		@Override
		public void validate(String value) throws ProjectConfigurationException {
			if (StringUtils.isEmpty(value)) {
				return;
			}

			// The value is split at each comma or newline, and every entry that contains a
			// non-word character is collected. For example, "DEBUG,MY-FLAG" yields "MY-FLAG",
			// because of the hyphen.
			String invalidValues = StringUtils.splitToList(value, "[,\n]")
					.stream()
					.filter(CONTAINS_NON_WORD_CHARS)
					.collect(Collectors.joining(", "));

			// All offending entries are reported together in a single exception, instead of
			// failing on the first one.
			if (!StringUtils.isEmpty(invalidValues)) {
				throw new ProjectConfigurationException(
						"Swift: Invalid values in '" + CUSTOM_COMPILATION_FLAGS_OPTION_NAME
								+ "' - Non-word characters in: " + invalidValues);
			}
		}
	}
}
