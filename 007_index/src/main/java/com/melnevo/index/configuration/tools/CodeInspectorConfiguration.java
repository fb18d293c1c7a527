/*
 * Configures the Code Inspector tool by handing the base class its category name, descriptions
 * directory and check mapping resource. Descriptions exist only for rule ids in the known code pal
 * finding set; every other rule id gets an empty description. Quality indicators are registered
 * only when the selected tools include Code Inspector.
 */
package com.melnevo.index.configuration.tools;

import com.melnevo.core.analysis.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.ToolConfigurationBase;
import com.melnevo.index.report.parser.sap_code_inspector.CodePalFindings;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

/**
 * Configuration for the ABAP analysis tools in SAP Code Inspector.
 */
public class CodeInspectorConfiguration extends ToolConfigurationBase {

	/** Standard name of the Quality Indicator Category */
	public static final String CATEGORY_NAME = "Code Inspector";

	private static final String DESCRIPTIONS_PATH = "code-inspector";

	private static final String CODE_PAL_DESCRIPTIONS_PATH = "code-pal";

	private static final String CHECK_MAPPINGS_TSV = "code-inspector/check-mappings.tsv";

	/** Constructor. */
	public CodeInspectorConfiguration() throws ProjectConfigurationException {
		super(EAnalysisTool.CODE_INSPECTOR, CATEGORY_NAME, DESCRIPTIONS_PATH, CHECK_MAPPINGS_TSV, "");
	}

	/** {@inheritDoc} */
	@Override
	protected String getDescription(String ruleId, String descriptionPath) {
		if (CodePalFindings.KNOWN_CODE_PAL_FINDING_IDS.contains(ruleId)) {
			// Code pal descriptions sit in a subdirectory of the given path; for a path
			// "code-inspector" the lookup goes to "code-inspector/code-pal".
			return super.getDescription(ruleId, descriptionPath + "/" + CODE_PAL_DESCRIPTIONS_PATH);
		} else {
			// Code Inspector findings have no further description
			return "";
		}
	}

	/** {@inheritDoc} */
	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
										  Set<EAnalysisTool> tools)
			throws ProjectConfigurationException {
		// Nothing is registered, not even this configuration, when Code Inspector is not among the
		// selected tools.
		if (!tools.contains(EAnalysisTool.CODE_INSPECTOR)) {
			return;
		}
		super.registerQualityIndicators(template, languages, tools);
		// The base registration runs first and this configuration is registered on the template
		// afterwards.
		template.registerConfiguration(this);
	}

}
