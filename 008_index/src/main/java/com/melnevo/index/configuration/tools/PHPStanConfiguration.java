/*
 * Sets up PHPStan analysis for a project. It exposes three per-code-scope options (level, ignored
 * errors and extra boolean parameters) and registers them with the template when PHPStan is among
 * the selected tools. During project configuration it creates one parallel, expensive trigger for
 * PHPStanFindingSynchronizer that carries the active rules and these options. Tool validation runs
 * `php` and `composer` and pulls version numbers from their stdout with the two patterns. The
 * results are compared against minimums of 7.2 and 2.2, but a Composer problem is only logged and
 * returned as false, never thrown.
 */
package com.melnevo.index.configuration.tools;

import com.melnevo.core.analysis.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.ToolConfigurationBase;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.analysis.trigger.configuration.ETriggerConcurrency;
import com.melnevo.core.analysis.trigger.configuration.ETriggerCost;
import com.melnevo.index.findings.phpstan.PHPStanFindingSynchronizer;

import eu.galriro.check.framework.scanner.ELanguage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.util.NativeLibUtil;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.error.FormatException;
import org.solmerio.lib.commons.io.ProcessUtils;
import org.solmerio.lib.commons.version.Version;

/** Creates analysis triggers for PHP projects with PHPStan findings */
public class PHPStanConfiguration extends ToolConfigurationBase {

	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Without MULTILINE, `^` anchors at the start of the whole output, so the banner must come
	 * first; "PHP 8.1.27 (cli) ..." yields group 1 = "8.1.27", and a two-part "7.4" also matches.
	 */
	private static final Pattern PHP_VERSION_PATTERN = Pattern.compile("^PHP (\\d+\\.\\d+(?:\\.\\d+)?)\\s*");
	/**
	 * The word "version " is optional, so both "Composer version 2.6.5 ..." and "Composer 2.2.0"
	 * match, giving the named group "2.6.5" and "2.2.0".
	 */
	private static final Pattern COMPOSER_VERSION_PATTERN =
			Pattern.compile("^Composer (version )?(?<version>\\d+\\.\\d+(?:\\.\\d+)?)\\s*");

	/** The minimum PHP version required for running PHPStan. */
	private static final Version MINIMUM_PHP_VERSION = new Version(7, 2);
	/** The minimum Composer version required for resolving dependencies. */
	private static final Version MINIMUM_COMPOSER_VERSION = new Version(2, 2);

	/** The Melnevo finding category for PHPStan. **/
	public static final String FINDING_CATEGORY = "PHPStan";

	/** The path to the classpath folder containing the category and rule definitions. */
	private static final String DESCRIPTIONS_PATH = "phpstan";

	/** The initial mapping for PHPStan rules. */
	private static final String MAPPINGS_TSV = DESCRIPTIONS_PATH + "/check-mappings.tsv";

	/**
	 * Every code scope defaults to -1, and the object is handed unchanged to the trigger as
	 * parameter "level".
	 */
	@ConfigExposed(name = "PHPStan: Level",
			description =
					"Custom rule level to pass to the \"level\" parameter of PHPStan.\nDefault is `-1` which translates to `max`.\n" +
							"\n" +
							"*Attention:*\n" +
							"Changing this value leads to PHPStan checks being disabled, even when they are enabled " +
							"in the analysis profile.\n",
			visibility = ConfigExposed.EConfigVisibility.EXPERT)
	private CodeScopeAware<Integer> level = CodeScopeAware.defaultCodeScopeWithValue(-1);

	/**
	 * Every code scope defaults to an empty list, which reaches the trigger as "ignore-errors".
	 */
	@ConfigExposed(
			name = "PHPStan: Ignore Errors",
			description = "Custom values to pass to the \"ignoreErrors\" parameter of PHPStan.\nValues should be separated by new lines.\n",
			multilineText = true
	)
	private CodeScopeAware<List<String>> ignoreErrors = CodeScopeAware.defaultCodeScopeWithValue(new ArrayList<>());

	/**
	 * The default holds one pair built from a single-entry Map.of, and the whole object goes to
	 * the trigger as "additional-parameters".
	 */
	@ConfigExposed(
			name = "PHPStan: Additional Parameters",
			description = "Additional boolean parameters to pass to the PHPStan analysis.\n" +
					"E.g., `inferPrivatePropertyTypeFromConstructor` -> `true`\n",
			multilineText = true
	)
	private CodeScopeAware<PairList<String, Boolean>> additionalParameters =
			CodeScopeAware.defaultCodeScopeWithValue(new PairList<>(Map.of(
					"inferPrivatePropertyTypeFromConstructor", true
			)));

	/**
	 * Field initializers run right after the super call, so the annotated fields already hold
	 * their defaults when declareCodeScopeAware runs.
	 */
	public PHPStanConfiguration() throws ProjectConfigurationException {
		super(EAnalysisTool.PHPSTAN, FINDING_CATEGORY, DESCRIPTIONS_PATH, MAPPINGS_TSV, "");
		declareCodeScopeAware();
	}

	@Override
	protected void configureProjectInternal(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		CodeScopeAware<Collection<String>> activeChecksPerCodeScope =
				getActiveCheckPerCodeScope(proxy.getCodeScopeNames());

		if (activeChecksPerCodeScope == null) {
			/*
			 * All checks of this category should be disabled in all code scopes. In this case we are not needed and can
			 * return here.
			 */
			return;
		}

		// The bundled archive is checked only after at least one check is known to be active, so a
		// project with PHPStan fully disabled does not fail when the phar is missing.
		checkNativeZipPresence();

		TriggerBuilder builder = new TriggerBuilder(PHPStanFindingSynchronizer.class, ETriggerConcurrency.PARALLEL);
		builder.configureScheduling(schedulingConfiguration -> schedulingConfiguration.setCost(ETriggerCost.EXPENSIVE));
		// The code-scope-aware objects are passed whole rather than a value resolved for a single
		// scope.
		builder.setTriggerParameter("active-rules", activeChecksPerCodeScope);
		builder.setTriggerParameter("level", level);
		builder.setTriggerParameter("ignore-errors", ignoreErrors);
		builder.setTriggerParameter("additional-parameters", additionalParameters);
		proxy.createTrigger(builder);

		// The base configuration runs only when the trigger was created; the early return above
		// skips it too.
		super.configureProjectInternal(proxy);
	}

	@Override
	public void validateTools() throws ProjectConfigurationException {
		// The method reference targets the one-argument predicate, which judges the execution
		// result of running `php`.
		AnalysisToolsConfigurationUtils.checkProgramAvailability("php", PHPStanConfiguration::isPhpAvailable, true);
		// The boolean result is ignored, and that method catches the exception itself, so a
		// Composer problem never makes this method throw.
		isComposerAvailable();
	}

	/**
	 * Returns false on a timeout or interruption, a non-zero exit code, a missing banner or an
	 * unparsable version; "PHP 7.1.33" gives 7.1 < 7.2, so false, while "PHP 7.4.3" gives true.
	 */
	private static boolean isPhpAvailable(ProcessUtils.ExecutionResult result) {
		if (result.terminatedByTimeoutOrInterruption() || result.getReturnCode() != 0) {
			return false;
		}

		Matcher versionMatcher = PHP_VERSION_PATTERN.matcher(result.getStdout());
		if (!versionMatcher.find()) {
			return false;
		}

		try {
			Version version = Version.parseVersion(versionMatcher.group(1));
			return version.isGreaterOrEqual(MINIMUM_PHP_VERSION);
		} catch (FormatException e) {
			LOGGER.warn("Unable to parse PHP version from: {}", result.getStdout(), e);
			return false;
		}
	}

	/**
	 * Test installation and version of composer to log warning if it is not matching the minimum.
	 *
	 * @return True if Composer is available and the minimum version is satisfied
	 */
	public static boolean isComposerAvailable() {
		try {
			// Overload resolution picks the private one-argument isComposerAvailable for this
			// reference, because the expected type takes an execution result; it does not pick
			// this no-argument method.
			AnalysisToolsConfigurationUtils.checkProgramAvailability("composer",
					PHPStanConfiguration::isComposerAvailable, true);
			return true;
		} catch (ProjectConfigurationException e) {
			return false;
		}
	}

	private static boolean isComposerAvailable(ProcessUtils.ExecutionResult result) {
		// Any error message, whatever its cause, leads to the same warning, which appends the full
		// execution result for diagnosis.
		Optional<String> composerError = getComposerError(result);
		if (composerError.isPresent()) {
			LOGGER.warn(
					"{} Melnevo will not be able to resolve composer dependencies during analysis.\n{}",
					composerError.get(),
					result);
			return false;
		}
		return true;
	}

	private static Optional<String> getComposerError(ProcessUtils.ExecutionResult result) {
		// A non-zero exit and a timeout both fall through to the generic "Failed to execute"
		// message at the end.
		if (result.getReturnCode() == 0 && !result.terminatedByTimeoutOrInterruption()) {
			Matcher versionMatcher = COMPOSER_VERSION_PATTERN.matcher(result.getStdout());
			if (!versionMatcher.find()) {
				return Optional.of("Could not detect composer version.");
			}

			try {
				Version composerVersion = Version.parseVersion(versionMatcher.group("version"));
				// For "Composer version 2.1.14", 2.1.14 is below 2.2, so a message naming both
				// versions is returned.
				if (!composerVersion.isGreaterOrEqual(MINIMUM_COMPOSER_VERSION)) {
					return Optional.of("Composer version %s is older than the minimum required version %s."
							.formatted(composerVersion, MINIMUM_COMPOSER_VERSION));
				}
			} catch (FormatException e) {
				return Optional.of("Unable to parse composer version.");
			}

			// Everything good
			return Optional.empty();
		}

		return Optional.of("Failed to execute \"composer\".");
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
										  Set<EAnalysisTool> tools) throws ProjectConfigurationException {
		// autoExpose runs before the tool check, so it happens even when PHPStan is not selected.
		autoExpose(template.getCodeScope());

		if (!tools.contains(EAnalysisTool.PHPSTAN)) {
			return;
		}

		super.registerQualityIndicators(template, languages, tools);
		template.registerConfiguration(this);
		// These strings name the fields declared above, so renaming a field means updating the
		// matching string here.
		template.registerGlobalOptionCodeScopeAware(getOptionForField("level", template.getCodeScope()));
		template.registerGlobalOptionCodeScopeAware(getOptionForField("ignoreErrors", template.getCodeScope()));
		template.registerGlobalOptionCodeScopeAware(getOptionForField("additionalParameters", template.getCodeScope()));
	}

	/** Ensures that the bundled PHPStan archive exists */
	private static void checkNativeZipPresence() throws ProjectConfigurationException {
		Path nativeLib = getPhpStanArchive();
		// The error message shows the absolute path, so it is clear which directory the lookup
		// resolved against.
		if (!Files.exists(nativeLib)) {
			throw new ProjectConfigurationException(
					"Bundled PHPStan installation was not found in path: " + nativeLib.toAbsolutePath());
		}
	}

	/** Returns the path to the bundled PHPStan archive */
	public static Path getPhpStanArchive() {
		// The phar is looked up by a relative name through NativeLibUtil, and the File it returns
		// is converted to a Path.
		return NativeLibUtil.getNativeLib("phpstan/phpstan.phar").toPath();
	}
}
