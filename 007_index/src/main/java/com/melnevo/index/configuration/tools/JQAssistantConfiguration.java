/*
 * Sets up jQAssistant architecture findings. The constructor reads the check mappings and options
 * from TSV resources and creates one finding type per mapping in the default code scope, then
 * exposes the annotated field as an option. At project setup it writes a serializable record into
 * the meta index: the findings-file path and four boolean warning and failure toggles read from
 * options. Registration happens only when jQAssistant is selected and adds the findings-file field
 * as a global option.
 */
package com.melnevo.index.configuration.tools;

import com.google.common.collect.Multimap;
import com.melnevo.core.analysis.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.ProjectCreationProxy;
import org.solmerio.engine.index.shared.CodeScopeName;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.ToolConfigurationBase;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.option.CheckMappingAndCheckOptionTSVUtils;
import eu.galriro.check.framework.core.option.ToolCheckOption;
import eu.galriro.check.framework.core.registry.CheckMapping;
import eu.galriro.check.framework.scanner.ELanguage;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.solmerio.lib.commons.resources.Resource;

/**
 * Configuration to enable the export of jQAssistant architecture findings.
 * <p>
 * This configuration creates a general global option with the path of the file
 * to attach jQAssistant findings to. It further reads the jQAssistant check
 * mappings and options in order to create the jQAssistant finding types.
 */
public class JQAssistantConfiguration extends ToolConfigurationBase {

	private static final String MAPPINGS_FILE = "jqassistant/check-mappings.tsv";

	private static final String OPTIONS_FILE = "jqassistant/check-options.tsv";

	private static final String DESCRIPTIONS_PATH = "jqassistant";

	/**
	 * Shared by the field annotation below; the exposed option is later found again through the
	 * field name.
	 */
	public static final String PROJECT_FINDINGS_FILE_UNIFORM_PATH_OPTION_NAME = "jQAssistant Project Findings File";

	@ConfigExposed(name = PROJECT_FINDINGS_FILE_UNIFORM_PATH_OPTION_NAME, description =
			"Path of the file in the Melnevo project to attach jQAssistant project findings to. " +
					"These are jQAssistant findings that are not associated with a specific file.",
			visibility = ConfigExposed.EConfigVisibility.DEFAULT)
	public String globalFindingsFile;

	public JQAssistantConfiguration() throws ProjectConfigurationException {
		super(EAnalysisTool.JQASSISTANT, "Architecture Guidelines");

		createFindingTypes();

		autoExpose();
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// Each name must match an option read from the options file, and each option's
		// default-scope value must be a Boolean, because it is cast and unboxed. The argument
		// order must follow the record's component order.
		proxy.addMetaIndexEntry(new JQAssistantOptions(globalFindingsFile,
				getBooleanValueOfOption("Enable warnings from constraints"),
				getBooleanValueOfOption("Enable warnings from concepts"),
				getBooleanValueOfOption("Enable failures from constraints"),
				getBooleanValueOfOption("Enable failures from concepts")));
		super.configureProject(proxy);
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) throws ProjectConfigurationException {

		// register jQAssistant tool only if it has been selected
		if (!tools.contains(EAnalysisTool.JQASSISTANT)) {
			return;
		}

		// Base indicators are registered before this configuration and its global option.
		super.registerQualityIndicators(template, languages, tools);
		template.registerConfiguration(this);
		// The string must equal the field name exactly, or no option is found for it.
		template.registerGlobalOption(getOptionForField("globalFindingsFile"));
	}

	private void createFindingTypes() throws ProjectConfigurationException {

		Resource mappingsFile = Resource.of(JQAssistantConfiguration.class, MAPPINGS_FILE);
		Map<String, CheckMapping> stringCheckMappingMap =
				CheckMappingAndCheckOptionTSVUtils.readCheckMappingsFromTsv(mappingsFile);

		// Options are keyed by string but matched below by check id, so each mapping scans every
		// option value.
		Multimap<String, ToolCheckOption> optionsMap = readOptions(OPTIONS_FILE);
		for (CheckMapping checkMapping : stringCheckMappingMap.values()) {
			String ruleId = checkMapping.checkId;
			String readableCheckName = checkMapping.getReadableCheckName();
			String description = getDescription(checkMapping.checkId, DESCRIPTIONS_PATH);
			String group = checkMapping.group;
			EFindingEnablement defaultEnablement = checkMapping.defaultEnablement;
			boolean autoAllowed = checkMapping.autoAllowed;

			// Keeps only the options whose check id equals this mapping's, e.g. a mapping with id
			// X gets exactly the option rows listed for X.
			Collection<ToolCheckOption> options =
					optionsMap.values().stream().filter(option -> option.checkId.equals(checkMapping.checkId)).toList();
			// jQAssistant finding types are always created in the default code scope only.
			CodeScopeName codeScopeName = CodeScopeAware.DEFAULT_CODE_SCOPE;
			createFindingType(ruleId, readableCheckName, description, group, defaultEnablement,
					autoAllowed, options, codeScopeName);
		}
	}

	/**
	 * Reads the option in the default code scope and unboxes it, so a non-Boolean or null value
	 * fails at runtime.
	 */
	private boolean getBooleanValueOfOption(String optionName) {
		return (boolean) getOption(optionName).retrieveValue(CodeScopeAware.DEFAULT_CODE_SCOPE);
	}

	/**
	 * Configuration options added to the meta index. These are all the static
	 * configuration options provided by this configuration.
	 */
	public record JQAssistantOptions(
			String globalFindingsFile,
			boolean warningsEnabledForConstraints,
			boolean warningsEnabledForConcepts,
			boolean failuresEnabledForConstraints,
			boolean failuresEnabledForConcepts) implements Serializable {}
}
