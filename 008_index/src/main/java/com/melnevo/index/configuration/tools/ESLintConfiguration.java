/*
 * Configures the ESLint tool by mapping check ids to description files and, on project creation,
 * building a parallel, expensive trigger for ESLintFindingsSynchronizer. The trigger carries the
 * active checks per code scope and the settings-file option. Before the trigger is created, each
 * non-empty settings path and the bundled ESLint directory must exist. Registration exposes
 * options for the template's code scope every time, but registers the configuration and the
 * settings-file option only when ESLINT is among the selected tools.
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
import com.melnevo.index.findings.eslint.ESLintFindingsSynchronizer;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.File;
import java.util.Collection;
import java.util.Set;

import org.solmerio.engine.core.util.NativeLibUtil;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Configuration of the ESLint tool.
 */
public class ESLintConfiguration extends ToolConfigurationBase {

	/** The category under which ESLint findings are stored. */
	public static final String ES_LINT_FINDING_CATEGORY = "ESLint";

	/** Path of the ESLint check descriptions. */
	private static final String DESCRIPTIONS_PATH = "eslint";

	/** Path to TSV file containing the mappings. */
	private static final String ESLINT_MAPPINGS_TSV = DESCRIPTIONS_PATH + "/check-mappings.tsv";

	/** Name of the optional settings file option. */
	public static final String ESLINT_SETTINGS_FILE_OPTION_NAME = "ESLint settings file";

	/** Path to an optional custom settings file which should be used. */
	@ConfigExposed(name = ESLINT_SETTINGS_FILE_OPTION_NAME, description = "Path to a custom ESLint settings file. For security reasons, only files from Melnevo's config directory are allowed. Path can be absolute or relative to the working directory.", visibility = ConfigExposed.EConfigVisibility.EXPERT)
	public CodeScopeAware<String> settingsFile = CodeScopeAware.defaultCodeScopeWithValue("");

	/** Constructor. */
	public ESLintConfiguration() throws ProjectConfigurationException {
		super(EAnalysisTool.ESLINT, ES_LINT_FINDING_CATEGORY, DESCRIPTIONS_PATH, ESLINT_MAPPINGS_TSV, "");
		declareCodeScopeAware();
	}

	/**
	 * Maps a check id to a plugin-specific folder before delegating to the base lookup; for
	 * example "react/jsx-key" becomes "eslint-plugin-react/jsx-key", while "no-unused-vars"
	 * becomes "eslint/no-unused-vars".
	 */
	@Override
	protected String getDescriptionFileName(String checkId) {
		if (checkId.startsWith("react/")) {
			return super.getDescriptionFileName("eslint-plugin-react/" + StringUtils.stripPrefix(checkId, "react/"));
		}
		// Scoped ids such as "@typescript-eslint/x" are passed on unchanged, with no prefix
		// stripped or added.
		if (checkId.startsWith("@typescript-eslint/") || checkId.startsWith("@angular-eslint/")) {
			return super.getDescriptionFileName(checkId);
		}
		if (checkId.startsWith("jsx-a11y/")) {
			return super.getDescriptionFileName("eslint-plugin-jsx-a11y/" + StringUtils.stripPrefix(checkId,
					"jsx-a11y/"));
		}
		if (checkId.startsWith("security/")) {
			return super
					.getDescriptionFileName("eslint-plugin-security/" + StringUtils.stripPrefix(checkId, "security/"));
		}

		// Fallback for any id with no recognised prefix; the prefix checks above must run first,
		// or "react/x" would end up as "eslint/react/x".
		return super.getDescriptionFileName("eslint/" + checkId);
	}

	@Override
	protected void configureProjectInternal(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		CodeScopeAware<Collection<String>> activeChecksPerCodeScope = getActiveCheckPerCodeScope(
				proxy.getCodeScopeNames());
		// Returning here skips trigger creation and the base-class configuration entirely.
		if (activeChecksPerCodeScope == null) {
			return;
		}

		TriggerBuilder triggerBuilder = new TriggerBuilder(ESLintFindingsSynchronizer.class,
				ETriggerConcurrency.PARALLEL);

		triggerBuilder.configureScheduling(config -> config.setCost(ETriggerCost.EXPENSIVE));

		triggerBuilder.setTriggerParameter("active-finding-group-names", activeChecksPerCodeScope);
		// Empty values are allowed; a non-empty path that does not exist aborts configuration
		// before any trigger is created. A relative path is resolved by File against the working
		// directory.
		for (CodeScopeName codeScopeName : settingsFile.getCodeScopeNames()) {
			String settingsFileForCodeScope = settingsFile.getValueWithDefault(codeScopeName);
			if (!StringUtils.isEmpty(settingsFileForCodeScope) && !new File(settingsFileForCodeScope).exists()) {
				throw new ProjectConfigurationException(
						"Specified settings file could not be found: " + settingsFileForCodeScope);
			}
		}
		// Passes the whole per-scope option rather than one resolved value.
		triggerBuilder.setTriggerParameter("settings-file", this.settingsFile);

		// Fails the configuration if the bundled ESLint directory is absent, so a trigger is never
		// created without it.
		checkNativeZipPresence();
		proxy.createTrigger(triggerBuilder);

		// The base configuration runs only after the trigger has been created.
		super.configureProjectInternal(proxy);
	}

	@Override
	public void validateTools() throws ProjectConfigurationException {
		// Tool validation consists solely of locating NodeJS on the system; the returned value is
		// not used.
		NodeJsLinterUtils.getNodeJSFromSystem();
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) throws ProjectConfigurationException {
		// Runs before the tool check, so options are exposed even when ESLint is not selected.
		autoExpose(template.getCodeScope());

		if (!tools.contains(EAnalysisTool.ESLINT)) {
			return;
		}

		super.registerQualityIndicators(template, languages, tools);
		template.registerConfiguration(this);

		template.registerGlobalOptionCodeScopeAware(getOptionForField("settingsFile", template.getCodeScope()));
	}

	private static void checkNativeZipPresence() throws ProjectConfigurationException {
		File nativeLib = getEslintDirectory();
		if (!nativeLib.exists()) {
			throw new ProjectConfigurationException(
					"Bundled ESLint installation was not found in path: " + nativeLib.getAbsolutePath());
		}
	}

	/**
	 * Returns the directory where the ESLint dependencies are located.
	 */
	public static File getEslintDirectory() {
		// Uses the same "eslint" path as the check descriptions to locate the bundled
		// installation.
		return NativeLibUtil.getNativeLib(DESCRIPTIONS_PATH);
	}

}
