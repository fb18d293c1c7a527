/*
 * Configures Dart lint analysis per code scope: the base class loads finding descriptions from the
 * "dart-lint" resource directory and its check mapping, configureProject passes the active checks
 * of each code scope to a parallel DartLintSynchronizer trigger, and validateTools checks the
 * installed Dart SDK version. Quality indicators are looked up per code scope, with a fixed
 * fallback for unknown groups.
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
import com.melnevo.core.analysis.trigger.configuration.ETriggerConcurrency;
import com.melnevo.index.findings.dart_lint.DartLintSynchronizer;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

import org.solmerio.lib.commons.error.FormatException;

public class DartLintConfiguration extends ToolConfigurationBase {

	public static final String FINDING_CATEGORY = "DartLint";
	/**
	 * Joined with the descriptions directory, giving the mapping path
	 * "dart-lint/check-mappings.tsv" handed to the base constructor.
	 */
	public static final String CHECK_MAPPINGS_TSV = "check-mappings.tsv";
	public static final String DIAGNOSTIC_MESSAGES_MAPPING_TSV = "diagnostic_messages.tsv";
	private static final String DESCRIPTIONS_ROOT_DIR = "dart-lint";

	public DartLintConfiguration() throws ProjectConfigurationException {
		super(EAnalysisTool.DART_LINT, FINDING_CATEGORY, DESCRIPTIONS_ROOT_DIR, DESCRIPTIONS_ROOT_DIR + "/" + CHECK_MAPPINGS_TSV, null, "");
		// Makes this configuration track checks per code scope, which configureProject and
		// determineQualityIndicator rely on when they pass a scope name.
		declareCodeScopeAware();
	}

	@Override
	protected String determineQualityIndicator(String groupId, CodeScopeName codeScopeName) {
		// Groups that have no entry for this code scope fall back to "Uncategorized Dart Check".
		return this.getGroupToQualityIndicator(codeScopeName).getOrDefault(groupId, "Uncategorized Dart Check");
	}

	@Override
	public void configureProject(ProjectCreationProxy project) throws ProjectConfigurationException {
		CodeScopeAware<Collection<String>> activeChecksPerCodeScope = getActiveCheckPerCodeScope(project.getCodeScopeNames());
		// Returning here also skips the inherited configureProject, so no other project setup
		// happens for Dart lint.
		if (activeChecksPerCodeScope == null) {
			// no active checks - do not register trigger
			return;
		}
		TriggerBuilder triggerBuilder = new TriggerBuilder(DartLintSynchronizer.class, ETriggerConcurrency.PARALLEL);
		// The parameter is the per-scope collection itself, unlike Cppcheck's flat list, so the
		// synchronizer receives checks for each code scope.
		triggerBuilder.setTriggerParameter("checks", activeChecksPerCodeScope);
		project.createTrigger(triggerBuilder);
		super.configureProject(project);
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate indexRootTemplate, Set<ELanguage> languages, Set<EAnalysisTool> tools) throws ProjectConfigurationException {
		// Options are exposed for each template's code scope before the tool check, so they exist
		// even when Dart lint is not requested.
		autoExpose(indexRootTemplate.getCodeScope());
		if (!tools.contains(tool)) {
			return;
		}
		// The inherited registration runs before this configuration is registered with the
		// template, the reverse of the Cppcheck order.
		super.registerQualityIndicators(indexRootTemplate, languages, tools);
		indexRootTemplate.registerConfiguration(this);
	}

	@Override
	public void validateTools() throws ProjectConfigurationException {
		try {
			DartLintSynchronizer.verifyVersion();
		} catch (ProjectConfigurationException | IOException | FormatException e) {
			// Version lookup, I/O and format errors are all wrapped into one configuration error
			// with a fixed message, including a ProjectConfigurationException already thrown by
			// the check.
			throw new ProjectConfigurationException("Dart SDK version validation failed", e);
		}
	}
}
