/*
 * Registers the code inspector tool and its check-mappings TSV with the shared tool configuration
 * base, and builds the description text for each rule it imports. The constructor passes the tool
 * enum, category name, description folder and mapping file to the base class. getDescription picks
 * one of three outcomes by set membership: IDs in CodePalFindings.KNOWN_CODE_PAL_FINDING_IDS get a
 * description loaded from a sub-folder plus a Markdown note, IDs in KNOWN_CVA_FINDING_IDS get only
 * the CVA note, and all other IDs get only the standard note. registerQualityIndicators does
 * nothing unless this tool is among the selected ones.
 */
package com.melnevo.index.configuration.tools;

import com.melnevo.core.analysis.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.ToolConfigurationBase;
import com.melnevo.index.report.parser.sap_code_inspector.CodePalFindings;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

import org.jetbrains.annotations.VisibleForTesting;

/**
 * Code Inspector (SAP ATC) configuration.
 */
public class CodeInspectorConfiguration extends ToolConfigurationBase {

	/**
	 * Passed to the base constructor as the category name under which this tool's findings are
	 * grouped.
	 */
	public static final String CATEGORY_NAME = "Code Inspector";

	/**
	 * Also the prefix of CHECK_MAPPINGS_TSV, which makes that path
	 * "code-inspector/check-mappings.tsv".
	 */
	private static final String DESCRIPTIONS_PATH = "code-inspector";

	/** Descriptions of most code_pal findings are defined in a sub-folder designated by this constant. */
	private static final String CODE_PAL_DESCRIPTIONS_PATH = "code-pal";

	/** This mapping defines all ATC findings that are handled by this configuration. */
	public static final String CHECK_MAPPINGS_TSV = DESCRIPTIONS_PATH + "/check-mappings.tsv";

	/**
	 * Unlike the other two notes this one is Markdown, not HTML, because it is appended to a
	 * description loaded from a file rather than standing alone.
	 */
	private static final String CODE_PAL_ENABLEMENT_NOTE = """
			### Enabling the check
			Note that enabling this item only enables the import of findings in Melnevo. To generate any findings, the ATC check must be independently enabled in the check variant.
			[documentation](./documentation/tutorial/sap-integration/#integrating-sap-code-inspector-atc)

			This check is part of the \u201cCode Pal for ABAP\u201d collection of checks, which must be installed separately in the SAP system.
			""";

	/**
	 * Returned on its own as the whole description for any rule in KNOWN_CVA_FINDING_IDS, with
	 * nothing loaded from the description folder.
	 */
	public static final String CVA_ENABLEMENT_NOTE = """
			<h1>Enabling the check</h1>
			<p>Note that enabling this item only enables the import of findings in Melnevo. To generate any findings, the ATC check must be independently enabled in the check variant.
			<a href="./documentation/tutorial/sap-integration/#integrating-sap-code-inspector-atc">Documentation</a>.<br/>

			This check is part of the SAP Code Vulnerability Analyzer (CVA), which requires a separate license from SAP.</p>
			""";

	/**
	 * Returned as the whole description for every rule that is in neither known-ID set.
	 */
	public static final String STANDARD_ENABLEMENT_NOTE = """
			<h1>Enabling the check</h1>
			<p>Note that enabling this item only enables the import of findings in Melnevo. To generate any findings, the ATC check must be independently enabled in the check variant.
			<a href="./documentation/tutorial/sap-integration/#integrating-sap-code-inspector-atc">Documentation</a>.</p>
			""";

	/** Every Melnevo finding type from the CVA findings we know about. Used to set the CVA enablement note. */
	@VisibleForTesting
	public static final Set<String> KNOWN_CVA_FINDING_IDS = Set.of(
			"EXTENDED_CHECK[0821](E)",
			"EXTENDED_CHECK[1101](E)",
			"EXTENDED_CHECK[1104](E)",
			"EXTENDED_CHECK[1106](E)",
			"EXTENDED_CHECK[1108](E)",
			"EXTENDED_CHECK[1109](E)",
			"EXTENDED_CHECK[110A](E)",
			"EXTENDED_CHECK[110B](E)",
			"EXTENDED_CHECK[1110](O)",
			"EXTENDED_CHECK[1110](E)",
			"EXTENDED_CHECK[1112](E)",
			"EXTENDED_CHECK[1114](E)",
			"EXTENDED_CHECK[1116](W)",
			"EXTENDED_CHECK[1116](E)",
			"EXTENDED_CHECK[1117](E)",
			"EXTENDED_CHECK[1117](W)",
			"EXTENDED_CHECK[1118](E)",
			"EXTENDED_CHECK[1120](E)",
			"EXTENDED_CHECK[1121](O)",
			"EXTENDED_CHECK[1121](E)",
			"EXTENDED_CHECK[1122](E)",
			"EXTENDED_CHECK[1124](E)",
			"EXTENDED_CHECK[1126](E)",
			"EXTENDED_CHECK[1128](E)",
			"EXTENDED_CHECK[1130](E)",
			"EXTENDED_CHECK[1132](O)",
			"EXTENDED_CHECK[1132](E)",
			"EXTENDED_CHECK[1134](O)",
			"EXTENDED_CHECK[1135](N)",
			"EXTENDED_CHECK[1140](N)",
			"EXTENDED_CHECK[1140](E)",
			"EXTENDED_CHECK[1141](E)",
			"EXTENDED_CHECK[1141](N)",
			"EXTENDED_CHECK[1142](E)",
			"EXTENDED_CHECK[1143](E)",
			"EXTENDED_CHECK[1144](E)",
			"EXTENDED_CHECK[114A](E)",
			"EXTENDED_CHECK[114A](O)",
			"EXTENDED_CHECK[114B](E)",
			"EXTENDED_CHECK[114B](O)",
			"EXTENDED_CHECK[114C](E)",
			"EXTENDED_CHECK[114C](O)",
			"EXTENDED_CHECK[114D](E)",
			"EXTENDED_CHECK[114D](O)",
			"EXTENDED_CHECK[114E](E)",
			"EXTENDED_CHECK[114F](E)",
			"EXTENDED_CHECK[114G](E)",
			"EXTENDED_CHECK[114H](O)",
			"EXTENDED_CHECK[1150](E)",
			"EXTENDED_CHECK[1150](W)",
			"EXTENDED_CHECK[1151](E)",
			"EXTENDED_CHECK[1151](O)",
			"EXTENDED_CHECK[1152](O)",
			"EXTENDED_CHECK[1152](E)",
			"EXTENDED_CHECK[1160](E)",
			"EXTENDED_CHECK[1161](E)",
			"EXTENDED_CHECK[1162](E)",
			"EXTENDED_CHECK[1163](N)",
			"EXTENDED_CHECK[1164](E)",
			"EXTENDED_CHECK[1165](E)",
			"EXTENDED_CHECK[1170](E)",
			"EXTENDED_CHECK[1171](O)",
			"EXTENDED_CHECK[1171](E)",
			"EXTENDED_CHECK[1180](E)",
			"EXTENDED_CHECK[1181](E)",
			"EXTENDED_CHECK[1190](E)",
			"EXTENDED_CHECK[11A1](N)",
			"EXTENDED_CHECK[11A1](O)",
			"EXTENDED_CHECK[11A2](N)",
			"EXTENDED_CHECK[11A2](O)",
			"EXTENDED_CHECK[11C1](E)",
			"EXTENDED_CHECK[11D1](E)",
			"EXTENDED_CHECK[11F1](O)",
			"EXTENDED_CHECK[11F1](E)",
			"EXTENDED_CHECK[11G0](W)",
			"EXTENDED_CHECK[11G1](W)",
			"EXTENDED_CHECK[11K1](E)",
			"EXTENDED_CHECK[11K2](E)",
			"EXTENDED_CHECK[11K3](E)",
			"EXTENDED_CHECK[11P1](E)",
			"EXTENDED_CHECK[11S1](E)",
			"EXTENDED_CHECK[11S2](E)",
			"EXTENDED_CHECK[11S3](E)",
			"EXTENDED_CHECK[11S4](E)",
			"EXTENDED_CHECK_SEC[NO_LICENSE](E)"
	);

	/**
	 * The declared exception comes from the base constructor, which receives the mapping path and
	 * description folder defined above.
	 */
	public CodeInspectorConfiguration() throws ProjectConfigurationException {
		super(EAnalysisTool.CODE_INSPECTOR, CATEGORY_NAME, DESCRIPTIONS_PATH, CHECK_MAPPINGS_TSV, "");
	}

	/**
	 * The checks run in order, so an ID present in both the code_pal set and the CVA set gets the
	 * code_pal treatment.
	 */
	@Override
	protected String getDescription(String ruleId, String descriptionPath) {
		if (CodePalFindings.KNOWN_CODE_PAL_FINDING_IDS.contains(ruleId)) {
			// Descriptions come from a sub-folder of the given path; for example, a
			// descriptionPath of "code-inspector" is looked up as "code-inspector/code-pal". The
			// base description and the enablement note are joined by a blank line.
			return super.getDescription(ruleId, descriptionPath + "/" + CODE_PAL_DESCRIPTIONS_PATH) +
					"\n\n" + CODE_PAL_ENABLEMENT_NOTE;
		} else if (KNOWN_CVA_FINDING_IDS.contains(ruleId)) {
			// No file lookup happens here, so adding a description file for a CVA rule has no
			// effect unless this branch changes.
			return CVA_ENABLEMENT_NOTE;
		} else {
			return STANDARD_ENABLEMENT_NOTE;
		}
	}

	/**
	 * The base registration must run before this configuration is added to the template; the early
	 * return skips both.
	 */
	@Override
	public void registerQualityIndicators(ConfigurationTemplate template,
										  Set<ELanguage> languages,
										  Set<EAnalysisTool> toolStrings) throws ProjectConfigurationException {
		// The early return leaves the template untouched when the selected tools do not include
		// CODE_INSPECTOR.
		if (!toolStrings.contains(EAnalysisTool.CODE_INSPECTOR)) {
			// If this check is disabled we don't need to load the descriptions and quality indicators
			return;
		}
		super.registerQualityIndicators(template, languages, toolStrings);
		template.registerConfiguration(this);
	}
}
