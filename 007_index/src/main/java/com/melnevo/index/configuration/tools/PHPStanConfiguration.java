/*
 * Configures the bundled PHPStan analysis for PHP. Three exposed per-code-scope options (rule
 * level, ignored errors and extra boolean parameters) travel with the active checks into a
 * parallel, expensive trigger for PHPStanFindingSynchronizer. configureProject creates that
 * trigger only when active checks exist, and fails if the bundled phar archive is missing.
 * validateTools requires php 7.2 or newer, judged from the output of the availability check.
 * Composer 2.2 or newer is also checked, but a failing composer check only logs a warning.
 * registerQualityIndicators exposes the options for the template's code scope, then registers them
 * as global options only when PHPStan is a configured tool.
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

/** Extension of {@link ToolConfigurationBase} for PHPStan. */
public class PHPStanConfiguration extends ToolConfigurationBase {

	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Anchored at the very start of stdout and captures two or three numeric parts. For example,
	 * "PHP 8.1.2 (cli)" yields "8.1.2".
	 */
	private static final Pattern PHP_VERSION_PATTERN = Pattern.compile("^PHP (\\d+\\.\\d+(?:\\.\\d+)?)\\s*");

	/**
	 * Accepts both "Composer version 2.5.1" and "Composer 2.5.1". The number is read through the
	 * named group "version".
	 */
	private static final Pattern COMPOSER_VERSION_PATTERN = Pattern.compile(
		"^Composer (version )?(?<version>\\d+\\.\\d+(?:\\.\\d+)?)\\s*");
	private static final Version MINIMUM_PHP_VERSION = new Version(7, 2);
	private static final Version MINIMUM_COMPOSER_VERSION = new Version(2, 2);

	/** Name of the finding category of PHPStan checks. */
	public static final String FINDING_CATEGORY = "PHPStan";

	private static final String DESCRIPTIONS_PATH = "phpstan";

	private static final String MAPPINGS_TSV = "phpstan/check-mappings.tsv";

	/**
	 * Holds the value for each code scope. The default -1 is documented as meaning max.
	 */
	@ConfigExposed(name = "PHPStan: Level",
		description = """
			Custom rule level to pass to the "level" parameter of PHPStan.
			Default is `-1` which translates to `max`.

			*Attention:*
			Changing this value leads to PHPStan checks being disabled, even when they are enabled in the analysis profile.
			""",
		visibility = ConfigExposed.EConfigVisibility.EXPERT)
	private CodeScopeAware<Integer> level = CodeScopeAware.defaultCodeScopeWithValue(-1);

	/**
	 * Defaults to an empty list for the default code scope.
	 */
	@ConfigExposed(name = "PHPStan: Ignore Errors",
		description = """
			Custom values to pass to the "ignoreErrors" parameter of PHPStan.
			Values should be separated by new lines.
			""", multilineText = true)
	private CodeScopeAware<List<String>> ignoreErrors = CodeScopeAware.defaultCodeScopeWithValue(new ArrayList<>());

	/**
	 * The default holds a single pair, inferPrivatePropertyTypeFromConstructor set to true.
	 */
	@ConfigExposed(name = "PHPStan: Additional Parameters",
		description = """
			Additional boolean parameters to pass to the PHPStan analysis.
			E.g., `inferPrivatePropertyTypeFromConstructor` -> `true`
			""", multilineText = true)
	private CodeScopeAware<PairList<String, Boolean>> additionalParameters =
		CodeScopeAware.defaultCodeScopeWithValue(new PairList<>(Map.of("inferPrivatePropertyTypeFromConstructor",
			true)));

	/** Constructor */
	public PHPStanConfiguration() throws ProjectConfigurationException {
		super(EAnalysisTool.PHPSTAN, FINDING_CATEGORY, DESCRIPTIONS_PATH, MAPPINGS_TSV, "");
		declareCodeScopeAware();
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// A null result means there is nothing to run. In that case neither the phar check, the
		// trigger nor the base configureProject happens.
		CodeScopeAware<Collection<String>> activeChecksPerCodeScope =
			getActiveCheckPerCodeScope(proxy.getCodeScopeNames());
		if (activeChecksPerCodeScope == null) {
			return;
		}

		// Checked before any trigger is built, so a missing archive fails project configuration
		// instead of producing a trigger.
		checkNativeZipPresence();

		TriggerBuilder triggerBuilder =
			new TriggerBuilder(PHPStanFindingSynchronizer.class, ETriggerConcurrency.PARALLEL);
		triggerBuilder.setCost(ETriggerCost.EXPENSIVE);
		// The option fields are passed whole, carrying the values for every code scope, next to
		// the active checks for each scope.
		triggerBuilder.setTriggerParameter("active-rules", activeChecksPerCodeScope);
		triggerBuilder.setTriggerParameter("level", level);
		triggerBuilder.setTriggerParameter("ignore-errors", ignoreErrors);
		triggerBuilder.setTriggerParameter("additional-parameters", additionalParameters);
		proxy.createTrigger(triggerBuilder);

		// The base class runs only after the PHPStan trigger has been created.
		super.configureProject(proxy);
	}

	@Override
	public void validateTools() throws ProjectConfigurationException {
		// isPhpAvailable decides from the process result whether php counts as available.
		AnalysisToolsConfigurationUtils.checkProgramAvailability("php", null, PHPStanConfiguration::isPhpAvailable,
			false, true);

		// The boolean result is ignored. The public isComposerAvailable catches the exception, so
		// composer problems never make validateTools throw; they are only logged by the predicate.
		isComposerAvailable();
	}

	private static boolean isPhpAvailable(ProcessUtils.ExecutionResult result) {
		// A timeout, an interruption or a non-zero exit means unavailable, before stdout is
		// examined.
		if (result.terminatedByTimeoutOrInterruption() || result.getReturnCode() != 0) {
			return false;
		}
		Matcher matcher = PHP_VERSION_PATTERN.matcher(result.getStdout());
		if (!matcher.find()) {
			return false;
		}
		try {
			// For example, "PHP 7.4.3" parses to 7.4.3, which is at least 7.2, so this returns
			// true. "PHP 7.1.0" returns false.
			return Version.parseVersion(matcher.group(1)).isGreaterOrEqual(MINIMUM_PHP_VERSION);
		} catch (FormatException e) {
			LOGGER.warn("Unable to parse PHP version from: {}", result.getStdout(), e);
			return false;
		}
	}

	/** Checks if the {@code composer} command is available. */
	public static boolean isComposerAvailable() {
		// Returns true only when the availability check completes without throwing.
		try {
			AnalysisToolsConfigurationUtils.checkProgramAvailability("composer", null,
				PHPStanConfiguration::isComposerAvailable, false, true);
			return true;
		} catch (ProjectConfigurationException e) {
			return false;
		}
	}

	/**
	 * Serves as the predicate for the composer check. Any error message is logged together with
	 * the whole process result before reporting unavailable.
	 */
	private static boolean isComposerAvailable(ProcessUtils.ExecutionResult result) {
		Optional<String> error = getComposerError(result);
		if (error.isPresent()) {
			LOGGER.warn("{} Melnevo will not be able to resolve composer dependencies during analysis.\n{}",
				error.get(), result);
			return false;
		}
		return true;
	}

	private static Optional<String> getComposerError(ProcessUtils.ExecutionResult result) {
		// The checks run in order: execution failure, then a missing version line, an unparsable
		// version, and finally the minimum. For example, "Composer version 2.1.14" is below 2.2
		// and yields the "older than" message.
		if (result.getReturnCode() != 0 || result.terminatedByTimeoutOrInterruption()) {
			return Optional.of("Failed to execute \"composer\".");
		}
		Matcher matcher = COMPOSER_VERSION_PATTERN.matcher(result.getStdout());
		if (!matcher.find()) {
			return Optional.of("Could not detect composer version.");
		} else {
			try {
				Version composerVersion = Version.parseVersion(matcher.group("version"));
				if (!composerVersion.isGreaterOrEqual(MINIMUM_COMPOSER_VERSION)) {
					return Optional.of("Composer version %s is older than the minimum required version %s.".formatted(
						composerVersion, MINIMUM_COMPOSER_VERSION));
				}
			} catch (FormatException e) {
				return Optional.of("Unable to parse composer version.");
			}
			// Reached only when the parsed version meets the minimum.
			return Optional.empty();
		}
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate configuration,
										  Set<ELanguage> configuredLanguages,
										  Set<EAnalysisTool> configuredTools) throws ProjectConfigurationException {
		// Runs before the tool check, so the options are exposed for the code scope even when
		// PHPStan is not configured.
		autoExpose(configuration.getCodeScope());

		if (!configuredTools.contains(EAnalysisTool.PHPSTAN)) {
			return;
		}

		super.registerQualityIndicators(configuration, configuredLanguages, configuredTools);

		configuration.registerConfiguration(this);

		// The string arguments match the names of the three option fields declared above.
		configuration.registerGlobalOptionCodeScopeAware(getOptionForField("level", configuration.getCodeScope()));
		configuration.registerGlobalOptionCodeScopeAware(getOptionForField("ignoreErrors", configuration.getCodeScope()));
		configuration.registerGlobalOptionCodeScopeAware(getOptionForField("additionalParameters",
			configuration.getCodeScope()));
	}

	private static void checkNativeZipPresence() throws ProjectConfigurationException {
		Path nativeLib = getPhpStanArchive();
		// The absolute path appears in the message to show where the archive was expected.
		if (!Files.exists(nativeLib)) {
			throw new ProjectConfigurationException(
				"Bundled PHPStan installation was not found in path: " + nativeLib.toAbsolutePath());
		}
	}

	/**
	 * Returns the path to the bundled PHPStan archive "phpstan/phpstan.phar" in the native libraries.
	 */
	public static Path getPhpStanArchive() {
		// The relative path "phpstan/phpstan.phar" is resolved by NativeLibUtil into the native
		// library location.
		return NativeLibUtil.getNativeLib("phpstan/phpstan.phar").toPath();
	}

}
