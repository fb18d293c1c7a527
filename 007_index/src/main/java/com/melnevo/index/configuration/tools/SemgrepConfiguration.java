package com.melnevo.index.configuration.tools;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.ToolConfigurationBase;
import com.melnevo.core.analysis.trigger.configuration.ETriggerConcurrency;
import com.melnevo.index.findings.semgrep.SemgrepAnalysisStep;
import com.melnevo.index.findings.semgrep.SemgrepRuleFileLoader;
import com.melnevo.index.findings.semgrep.SemgrepRulesFileReader;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.IOException;
import java.net.URL;
import java.nio.file.Path;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Handles configuration and validation of the Gitlab-Sast-Ruleset-specific parts of the semgrep analysis.
 */
public class SemgrepConfiguration extends ToolConfigurationBase {

	public static final String FINDING_CATEGORY = "semgrep";

	public static final String SEMGREP_MAPPINGS_TSV = "semgrep/check-mappings.tsv";

	private static final Logger LOGGER = LogManager.getLogger();

	public SemgrepConfiguration() throws ProjectConfigurationException {
		// The null arguments leave the description path unused, since getDescription below builds
		// descriptions from the rule files instead.
		super(EAnalysisTool.SEMGREP, SemgrepConfiguration.FINDING_CATEGORY, null,
				SEMGREP_MAPPINGS_TSV, null, "");

		// Lets checks be enabled separately per code scope, which configureProject relies on.
		declareCodeScopeAware();
	}

	protected Set<ELanguage> determineLanguages(String checkId) {
		return determineLanguagesFromGitlabSastRuleId(checkId);
	}

	/**
	 * Disambiguates non-unique check names by appending the part of the check id after the first dash. See
	 * <a href="https://docs.gitlab.com/ee/user/application_security/sast/analyzers.html#sast-analyzers-domain">non-unique
	 * check names</a>.
	 */
	@Override
	protected String disambiguateCheckReadableName(String originalCheckReadableName, String checkId) {
		// Example: id "java_inject_rule-SqlInject" with name "SQL Injection" gives "SQL Injection
		// (SqlInject)".
		int indexOfFirstDash = checkId.indexOf('-');
		if (indexOfFirstDash != -1) {
			return originalCheckReadableName + " (" + checkId.substring(indexOfFirstDash + 1) + ")";
		}
		// Ids without a dash cannot be disambiguated this way, so the default behavior is used
		// instead.
		LOGGER.error("Unexpected check id format: {}", checkId);
		return super.disambiguateCheckReadableName(originalCheckReadableName, checkId);
	}

	/**
	 * Determines the languages of a given checkId based on the naming conventions of the rules included in the Semgrep
	 * ruleset hosted on Gitlab.
	 * <br/>
	 * @see <a href="https://gitlab.com/gitlab-org/security-products/sast-rules"> The Gitlab Sast Ruleset repository </a>
	 */
	public static @NonNull Set<ELanguage> determineLanguagesFromGitlabSastRuleId(String checkId) {
		// The "rules_lgpl_" prefix is removed first so those rules match the same language
		// prefixes; example "rules_lgpl_java_x" maps to Java.
		String ruleId = StringUtils.stripPrefix(checkId, "rules_lgpl_");

		// Order matters only where prefixes overlap; "c_" cannot match "csharp_" because of the
		// underscore.
		if (ruleId.startsWith("c_")) {
			return EnumSet.of(ELanguage.C, ELanguage.CPP);
		} else if (ruleId.startsWith("csharp_")) {
			return EnumSet.of(ELanguage.CS);
		} else if (ruleId.startsWith("go_")) {
			return EnumSet.of(ELanguage.GO);
		} else if (ruleId.startsWith("java_")) {
			return EnumSet.of(ELanguage.JAVA);
		} else if (ruleId.startsWith("javascript_")) {
			return EnumSet.of(ELanguage.JAVASCRIPT);
		} else if (ruleId.startsWith("kotlin_")) {
			return EnumSet.of(ELanguage.KOTLIN);
		} else if (ruleId.startsWith("python_")) {
			return EnumSet.of(ELanguage.PYTHON);
		} else if (ruleId.startsWith("swift_")) {
			return EnumSet.of(ELanguage.SWIFT);
		} else if (ruleId.startsWith("oc_")) {
			return EnumSet.of(ELanguage.OBJECTIVE_C, ELanguage.OBJECTIVE_CPP);
		}

		LOGGER.warn("Could not determine language for " + ruleId + ". Ignoring this check");

		// An empty set, never null; the check then has no language and is ignored.
		return EnumSet.noneOf(ELanguage.class);
	}

	@Override
	public void validateTools() throws ProjectConfigurationException {
		try {
			// Wraps the version check failure so project validation reports a configuration error.
			SemgrepAnalysisStep.verifySemgrepVersion();
		} catch (SolmeRioException e) {
			throw new ProjectConfigurationException(e);
		}
	}

	@Override
	protected String getDescription(String checkId, @Nullable String ignoredDescriptionPath) {
		return getDescriptionForGitlabSastRule(checkId);
	}

	/**
	 * Builds the description of a Gitlab SAST rule from the message in its rule file, followed by references to the
	 * rule id and, if available, the Gitlab URL of the rule.
	 *
	 * @param ruleId The id of the rule for which the description should be returned.
	 * @return The description of the rule, or an empty string if the rule file could not be found or read.
	 */
	@VisibleForTesting
	public static String getDescriptionForGitlabSastRule(String ruleId) {
		// On a missing or unreadable rule file an empty description is returned instead of failing
		// configuration.
		Optional<Path> resource = SemgrepRuleFileLoader.getRuleFilePath(ruleId);
		if (resource.isEmpty()) {
			LOGGER.error("Could not find semgrep rule file for " + ruleId);
			return "";
		}

		SemgrepRulesFileReader.SemgrepRule rule;
		try {
			rule = SemgrepRulesFileReader.getFirstRuleFromFileContent(resource.get());
		} catch (IOException e) {
			LOGGER.error("Could not read semgrep rule file for " + ruleId, e);
			return "";
		}

		Optional<URL> gitlabUrl = SemgrepRuleFileLoader.buildGitlabUrlForRuleId(ruleId);

		// Example for id "x" with message "M": "M\n\n# References\n- Gitlab SAST Rule ID: `x`",
		// plus a link line when a URL can be built.
		String description = rule.getMessage() + "\n\n# References\n- Gitlab SAST Rule ID: `" + ruleId + "`";
		if (gitlabUrl.isPresent()) {
			description += "\n- " + gitlabUrl.get();
		}

		return description;
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		CodeScopeAware<Collection<String>> activeChecksPerCodeScope =
				getActiveCheckPerCodeScope(proxy.getCodeScopeNames());
		// Without any active check data, neither the trigger nor the base configuration is set up
		// for this project.
		if (activeChecksPerCodeScope == null) {
			return;
		}

		createTriggers(proxy, activeChecksPerCodeScope);
		super.configureProject(proxy);
	}

	private static void createTriggers(ProjectCreationProxy proxy,
									   CodeScopeAware<Collection<String>> activeChecksPerCodeScope)
			throws ProjectConfigurationException {
		// Unlike the RAËX trigger, no check for an existing trigger is done here.
		proxy.createTrigger(createSemgrepAnalysisStepBuilder(activeChecksPerCodeScope));
	}

	private static TriggerBuilder createSemgrepAnalysisStepBuilder(
			CodeScopeAware<Collection<String>> activeChecksPerCodeScope) {
		TriggerBuilder triggerBuilder = new TriggerBuilder(SemgrepAnalysisStep.class,
				ETriggerConcurrency.PARALLEL);
		addSemgrepAnalysisStepParameters(triggerBuilder, activeChecksPerCodeScope);
		return triggerBuilder;
	}

	private static void addSemgrepAnalysisStepParameters(TriggerBuilder triggerBuilder,
														 CodeScopeAware<Collection<String>> activeChecksPerCodeScope) {
		/** The parameter names need to match the actual parameter field names in {@link SemgrepAnalysisStep}. */
		triggerBuilder.setTriggerParameter("checks", activeChecksPerCodeScope);
	}
}
