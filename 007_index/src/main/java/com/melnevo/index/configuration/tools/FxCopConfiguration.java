package com.melnevo.index.configuration.tools;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.shared.CodeScopeName;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.ToolConfigurationBase;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;
import java.util.regex.Pattern;

/**
 * Configuration for FxCop findings on C# code.
 */
public class FxCopConfiguration extends ToolConfigurationBase {

	/**
	 * Single quality indicator all findings are mapped to.
	 */
	private static final String QUALITY_INDICATOR_NAME = "Code Anomalies";
	private static final String DESCRIPTIONS_PATH = "fxcop";
	public static final String FXCOP_RULES_MAPPINGS_TSV = "message/fxcop/check-mappings.tsv";
	public static final String CATEGORY_NAME = "FxCop";
	/**
	 * Prefix of FxCop rule IDs.
	 */
	public static final String RULE_PREFIX = "CA";
	/**
	 * Pattern used to extract the rulename enclosed in braces.
	 */
	private static final Pattern CHECK_ID_EXTRACTION_PATTERN = Pattern.compile(".*?\\((.*)?\\)");

	/** Constructor */
	public FxCopConfiguration() throws ProjectConfigurationException {
		super(EAnalysisTool.FXCOP, CATEGORY_NAME, DESCRIPTIONS_PATH, FXCOP_RULES_MAPPINGS_TSV, "");
		autoExpose();
	}

	protected Set<ELanguage> determineLanguages(String ruleId) {
		return Set.of(ELanguage.CS);
	}

	/** Determines the QI to group the given finding group to */
	@Override
	protected String determineQualityIndicator(String groupName, CodeScopeName codeScopeName) {
		return QUALITY_INDICATOR_NAME;
	}

	@Override
	protected String getDescriptionFileName(String ruleId) {
		return super.getDescriptionFileName(CHECK_ID_EXTRACTION_PATTERN.matcher(ruleId).replaceFirst("$1"));
	}
}
