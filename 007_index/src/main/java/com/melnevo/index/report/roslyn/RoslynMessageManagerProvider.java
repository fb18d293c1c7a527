package com.melnevo.index.report.roslyn;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.index.configuration.tools.message.CSCompilerWarningsMessageManager;
import com.melnevo.index.configuration.tools.message.ExternalAnalysisToolMessageManager;
import com.melnevo.index.configuration.tools.message.FxCopMessageManager;
import com.melnevo.index.configuration.tools.message.IMessageManager;
import com.melnevo.index.project.ExternalFindingsGroupDescriptionIndex;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * A provider for message managers, used by the {@link RoslynReportParser} at the time of parsing the report.
 */
public class RoslynMessageManagerProvider {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * This pattern extracts message prefixes like "CA" or "CS" as the first group from a message. Such a prefix is two or three
	 * uppercase characters followed by only digits. Some patterns for rules that won't match are:
	 * <ul>
	 * <li>E1234 (because there is only one uppercase character at the beginning)</li>
	 * <li>FLOW001 (because there are more than three uppercase characters at the beginning)</li>
	 * </ul>
	 */
	private static final Pattern RULE_PREFIX_PATTERN = Pattern.compile("([A-Z]{2,3})[0-9]+");
	/**
	 * Keyed by rule prefix such as "CS" or "CA"; filled once in the constructor and only read
	 * afterwards.
	 */
	private final Map<String, IMessageManager> rulePrefixToMessageManager;

	/** Creates a new instance. */
	public RoslynMessageManagerProvider() throws ProjectConfigurationException {
		CCSMAssert.isNotNull(LOGGER, "Message manager provider requires a non-null logger.");
		this.rulePrefixToMessageManager = new HashMap<>();
		// The compiler-warnings manager supplies its own prefix, while the FxCop entry is keyed by
		// the literal "CA".
		this.rulePrefixToMessageManager.put(CSCompilerWarningsMessageManager.getInstance().getRulePrefix(),
				CSCompilerWarningsMessageManager.getInstance());
		this.rulePrefixToMessageManager.put("CA", FxCopMessageManager.getInstance());
	}

	/**
	 * @param ruleId the name of a rule
	 * @param externalFindingsIndex the project wide index of external findings
	 * @return The {@link IMessageManager} that knows about the readable names and category name for the rule.
	 */
	public IMessageManager getMessageManger(String ruleId, ExternalFindingsGroupDescriptionIndex externalFindingsIndex)
			throws SolmeRioException {
		// A rule id that fails the pattern yields an empty prefix, so the lookup below is skipped
		// and only the fallback is tried.
		Optional<String> prefix = getPrefix(ruleId);
		IMessageManager messageManager = null;
		if (prefix.isPresent()) {
			messageManager = rulePrefixToMessageManager.get(prefix.get());
		}

		// A known prefix is not enough: "CA9999" still falls through to the project-wide Roslyn
		// descriptions when the prefix manager lacks that exact rule.
		if (messageManager == null || !messageManager.hasRule(ruleId)) {
			EAnalysisTool tool = EAnalysisTool.ROSLYN;
			messageManager = ExternalAnalysisToolMessageManager.getInstance(tool,
					externalFindingsIndex.getDescriptions(tool));
		}

		// The fallback may also not know the rule; callers get null in that case and must skip the
		// result.
		if (messageManager != null && messageManager.hasRule(ruleId)) {
			return messageManager;
		}

		return null;
	}

	/** Extracts the prefix from the rule id. */
	private static Optional<String> getPrefix(String ruleId) {
		Matcher matcher = RULE_PREFIX_PATTERN.matcher(ruleId);
		// matches() requires the whole id to fit, so "CA1040" gives "CA" but "CA1040a" gives no
		// prefix.
		if (matcher.matches()) {
			return Optional.of(matcher.group(1));
		} else {
			LOGGER.debug("Rule '{}' doesn't match the expected pattern '{}'.", ruleId, RULE_PREFIX_PATTERN.pattern());
			return Optional.empty();
		}
	}

}
