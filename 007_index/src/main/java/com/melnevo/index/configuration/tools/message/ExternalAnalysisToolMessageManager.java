package com.melnevo.index.configuration.tools.message;

import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.index.configuration.ExternalFindingsDescription;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Stores information about which rules are supported for each external analysis tool specified in the configuration
 * xml.
 */
public class ExternalAnalysisToolMessageManager implements IMessageManager {

	/** Map from rule id to findings description. */
	private Map<String, ExternalFindingsDescription> ruleIdToFindingsDescriptionName;
	/**
	 * Decides how group names are formed, see createFindingsGroupNameFor.
	 */
	private final EAnalysisTool tool;

	/** Map from the external analysis tool to its message manager instance. */
	private final static Map<EAnalysisTool, ExternalAnalysisToolMessageManager> TOOL_TO_MESSAGE_MANAGER = new HashMap<>();

	/**
	 * Construct a mapping from rule id to findings description.
	 *
	 * @param tool
	 *            Indicator which analysis tool to be referred to.
	 * @param descriptions
	 *            List of {@link ExternalFindingsDescription}s from which the mapping will be created.
	 */
	public ExternalAnalysisToolMessageManager(EAnalysisTool tool, List<ExternalFindingsDescription> descriptions) {
		this.tool = tool;
		ruleIdToFindingsDescriptionName = new HashMap<>();
		for (ExternalFindingsDescription description : descriptions) {
			// A later description with the same type id replaces an earlier one.
			ruleIdToFindingsDescriptionName.put(description.getTypeId(), description);
		}
	}

	/**
	 * Returns the name of the findings group for the given description.
	 */
	public String createFindingsGroupNameFor(ExternalFindingsDescription description) {
		// Fails here when getFindingsGroupNameFor receives an unknown rule id, since the map then
		// yields null.
		CCSMAssert.isNotNull(description, "Unexpected findings description of value null.");

		// in case of a custom external tool the description's name is used
		if (tool == EAnalysisTool.CUSTOM) {
			return description.getName();
		}
		return description.getTypeId();
	}

	/** Instantiate the message manager instance for a specific analysis tool. */
	public static void initializeMessageManagerFor(EAnalysisTool tool,
			List<ExternalFindingsDescription> descriptions) {
		// Replaces any existing manager for this tool, unlike getInstance which keeps the first.
		TOOL_TO_MESSAGE_MANAGER.put(tool, new ExternalAnalysisToolMessageManager(tool, descriptions));
	}

	/**
	 * Gets the requested message manager instance. Lazily instantiates it if
	 * needed.
	 */
	public static ExternalAnalysisToolMessageManager getInstance(EAnalysisTool tool,
			List<ExternalFindingsDescription> descriptions) {

		// The descriptions are only used on first request per tool; later calls get the cached
		// manager even with different descriptions. The map is not synchronized.
		if (!TOOL_TO_MESSAGE_MANAGER.containsKey(tool)) {
			initializeMessageManagerFor(tool, descriptions);
		}

		return TOOL_TO_MESSAGE_MANAGER.get(tool);
	}

	/** {@inheritDoc} */
	@Override
	public String getFindingCategoryName() {
		return tool.getReadableName();
	}

	/** {@inheritDoc} */
	@Override
	public String getFindingsGroupNameFor(String ruleId) {
		return createFindingsGroupNameFor(ruleIdToFindingsDescriptionName.get(ruleId));
	}

	/** {@inheritDoc} */
	@Override
	public boolean hasRule(String ruleId) {
		// Same as containsKey here, because null values are never stored.
		return ruleIdToFindingsDescriptionName.get(ruleId) != null;
	}

	/** {@inheritDoc} */
	@Override
	public String getReadableNameFor(String ruleId) {
		// Throws NullPointerException for an unknown rule id; call hasRule first.
		return ruleIdToFindingsDescriptionName.get(ruleId).getName();
	}

}
