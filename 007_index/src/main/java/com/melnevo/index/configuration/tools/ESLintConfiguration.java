/*
 * Configures the ESLint analysis. Rule descriptions are found by mapping a rule ID prefix to a
 * plugin directory name. configureProject builds one parallel, expensive trigger for
 * ESLintFindingsSynchronizer that carries the active checks and the per-code-scope settings file.
 * Before that trigger is created, every non-empty settings file path and the bundled ESLint
 * directory must exist, or project configuration fails. registerQualityIndicators always exposes
 * the options, but registers this configuration and the settings file option only when ESLint is
 * among the selected tools.
 */
package com.melnevo.index.configuration.tools;

import com.melnevo.core.analysis.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import org.solmerio.engine.index.shared.CodeScopeName;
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
import org.solmerio.lib.commons.string.StringUtils;

/**
 * ESLint configuration for Melnevo. Additionally allows configuring a custom ESLint settings file per code scope.
 */
public class ESLintConfiguration extends ToolConfigurationBase {

	/** Effective finding category name for ESLint findings. */
	public static final String ES_LINT_FINDING_CATEGORY = "ESLint";

	private static final String DESCRIPTIONS_PATH = "eslint";
	private static final String ESLINT_MAPPINGS_TSV = "eslint/check-mappings.tsv";

	/** Name of the ESLint settings file option. */
	public static final String ESLINT_SETTINGS_FILE_OPTION_NAME = "ESLint settings file";

	/**
	 * An empty string in the default code scope means no custom settings file. configureProject
	 * skips the existence check for empty values but still passes the whole CodeScopeAware to the
	 * trigger.
	 */
	@ConfigExposed(name = ESLINT_SETTINGS_FILE_OPTION_NAME, description = "Path to a custom ESLint settings file. " +
			"For security reasons, only files from Melnevo's config directory are allowed. " +
			"Path can be absolute or relative to the working directory.", visibility = ConfigExposed.EConfigVisibility.EXPERT)
	public CodeScopeAware<String> settingsFile = CodeScopeAware.defaultCodeScopeWithValue("");

	/** Constructor */
	public ESLintConfiguration() throws ProjectConfigurationException {
		super(EAnalysisTool.ESLINT, "ESLint", DESCRIPTIONS_PATH, ESLINT_MAPPINGS_TSV, "");
		declareCodeScopeAware();
	}

	@Override
	protected String getDescriptionFileName(String ruleId) {
		// Plugin prefixes are rewritten to the plugin's directory name, so "react/jsx-key" becomes
		// "eslint-plugin-react/jsx-key" and "security/detect-eval-with-expression" becomes
		// "eslint-plugin-security/detect-eval-with-expression". Scoped TypeScript and Angular IDs
		// are kept as they are.
		if (ruleId.startsWith("react/")) {
			return super.getDescriptionFileName(
					"eslint-plugin-react/" + StringUtils.stripPrefix(ruleId, "react/"));
		} else if (ruleId.startsWith("@typescript-eslint/") || ruleId.startsWith("@angular-eslint/")) {
			return super.getDescriptionFileName(ruleId);
		} else if (ruleId.startsWith("jsx-a11y/")) {
			return super.getDescriptionFileName(
					"eslint-plugin-jsx-a11y/" + StringUtils.stripPrefix(ruleId, "jsx-a11y/"));
		} else if (ruleId.startsWith("security/")) {
			return super.getDescriptionFileName(
					"eslint-plugin-security/" + StringUtils.stripPrefix(ruleId, "security/"));
		}
		// Core rules without a plugin prefix are looked up under "eslint/", so "no-unused-vars"
		// becomes "eslint/no-unused-vars".
		return super.getDescriptionFileName("eslint/" + ruleId);
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		CodeScopeAware<Collection<String>> activeChecksPerCodeScope = getActiveCheckPerCodeScope(
				proxy.getCodeScopeNames());
		// With no active checks the method returns before any validation, trigger creation or
		// superclass configuration.
		if (activeChecksPerCodeScope == null) {
			return;
		}

		TriggerBuilder triggerBuilder = new TriggerBuilder(
				ESLintFindingsSynchronizer.class, ETriggerConcurrency.PARALLEL);
		triggerBuilder.setCost(ETriggerCost.EXPENSIVE);
		triggerBuilder.setTriggerParameter("active-finding-group-names", activeChecksPerCodeScope);

		// Validate settings file paths when configuring the project
		for (CodeScopeName codeScopeName : this.settingsFile.getCodeScopeNames()) {
			String settingsFilePath = this.settingsFile.getValueWithDefault(codeScopeName);
			if (!StringUtils.isEmpty(settingsFilePath)) {
				// File resolves a relative path against the JVM working directory, as the option
				// description states.
				File settingsFileTarget = new File(settingsFilePath);
				if (!settingsFileTarget.exists()) {
					throw new ProjectConfigurationException(
							"Specified settings file could not be found: " + settingsFilePath);
				}
			}
		}

		// Pass the settings file configuration to the synchronizer
		triggerBuilder.setTriggerParameter("settings-file", this.settingsFile);

		// The bundled installation is checked before createTrigger, so a missing installation
		// fails configuration without leaving a trigger behind.
		checkNativeZipPresence();
		proxy.createTrigger(triggerBuilder);
		super.configureProject(proxy);
	}

	@Override
	public void validateTools() throws ProjectConfigurationException {
		// Only whether this lookup succeeds matters here; any returned value is discarded.
		NodeJsLinterUtils.getNodeJSFromSystem();
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) throws ProjectConfigurationException {
		// Exposure happens before the tool check, so the options are exposed for the code scope
		// even when ESLint is not among the selected tools.
		autoExpose(template.getCodeScope());
		if (!tools.contains(EAnalysisTool.ESLINT)) {
			return;
		}

		super.registerQualityIndicators(template, languages, tools);
		template.registerConfiguration(this);
		// Register the settings file option for the template's code scope
		template.registerGlobalOptionCodeScopeAware(
				this.getOptionForField("settingsFile", template.getCodeScope()));
	}

	/** Check if the bundled ESLint native library is present. */
	private static void checkNativeZipPresence() throws ProjectConfigurationException {
		File nativeLib = getEslintDirectory();
		if (!nativeLib.exists()) {
			throw new ProjectConfigurationException(
					"Bundled ESLint installation was not found in path: " + nativeLib.getAbsolutePath());
		}
	}

	/** Returns the ESLint directory, which is the natively packaged one. */
	public static File getEslintDirectory() {
		// Resolves the directory named "eslint" through NativeLibUtil; checkNativeZipPresence
		// checks this same path.
		return NativeLibUtil.getNativeLib("eslint");
	}
}
