package com.melnevo.index.configuration.tools.message;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.index.configuration.tools.FxCopConfiguration;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.resources.Resource;

/** Knows how to render FxCop findings that appear in Melnevo. */
public class FxCopMessageManager extends TsvMessageManagerBase {

	private static FxCopMessageManager instance;

	private FxCopMessageManager() {
		super(Resource.of(FxCopConfiguration.class, "message/fxcop/check-mappings.tsv"));
	}

	/**
	 * Gets the message manager instance. Lazily instantiates it if needed, which
	 * may throw an exception.
	 */
	public static synchronized FxCopMessageManager getInstance() throws ProjectConfigurationException {
		if (instance == null) {
			instance = new FxCopMessageManager();
		}
		return instance;
	}

	@Override
	public @Nullable String getFindingsGroupNameFor(String ruleId) {
		// Linear scan in map order; the first key containing the id wins, so short ids may match
		// several rule names.
		for (String ruleName : checkMappings.keySet()) {
			// the rule id is matched as a substring of the mapped rule name
			if (ruleName.contains(ruleId)) {
				return checkMappings.get(ruleName).group;
			}
		}
		return null;
	}

	@Override
	public @NonNull String getReadableNameFor(String ruleId) {
		for (String ruleName : checkMappings.keySet()) {
			// the rule id is matched as a substring of the mapped rule name
			if (ruleName.contains(ruleId)) {
				return ruleName;
			}
		}

		// Empty string rather than null for unknown ids, keeping the @NonNull contract.
		return "";
	}

	@Override
	public boolean hasRule(String ruleId) {

		// Uses the same substring match as the lookups, so hasRule agrees with them.
		return checkMappings.keySet().stream()
				// the rule id is matched as a substring of the mapped rule name
				.anyMatch(checkName -> checkName.contains(ruleId));
	}

	@Override
	public String getFindingCategoryName() {
		// Fixed name; the TSV has no category per manager.
		return "FxCop";
	}

}
