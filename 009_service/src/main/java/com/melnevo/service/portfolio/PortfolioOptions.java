/*
 * Project option holding a comma-separated list of portfolio labels and the name of an assigned
 * quality goal, both stored as raw strings. getLabels and getQualityGoal parse these strings on
 * every call. validate runs the same parsing and turns a parse failure into an error message.
 * getOptionsData loads the option for a project from its option index, and includesOneOf decides
 * whether a project matches a label filter.
 */
package com.melnevo.service.portfolio;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.config.InstanceConfiguration;
import com.melnevo.core.index.IStorageInfo;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.option.EOptionCategory;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;
import com.melnevo.core.option.project.ProjectOptionIndex;
import com.melnevo.core.option.project.ProjectOptionRegistry;
import com.melnevo.index.portfolio.EQualityGoal;

import java.util.List;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Option data for the portfolio overview. This class is exported to TypeScript.
 */
@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
@Option(id = PortfolioOptions.OPTION_ID, name = PortfolioOptions.OPTION_NAME, type = EOptionType.PROJECT, category = EOptionCategory.PORTFOLIO, visibilityFeatureToggle = EFeatureToggle.PORTFOLIO_OVERVIEW)
public class PortfolioOptions implements IOption {

	private static final long serialVersionUID = 1L;
	public static final String OPTION_ID = "portfolio.overview";
	public static final String OPTION_NAME = "Portfolio overview options for process conformance";
	/**
	 * JSON property names serialized for the two option fields.
	 */
	public static final String PORTFOLIO_LABELS_PROPERTY = "portfolioLabels";
	public static final String QUALITY_GOAL_PROPERTY = "qualityGoal";

	@JsonProperty(PORTFOLIO_LABELS_PROPERTY)
	@OptionFieldDescription(name = "The portfolio labels of this project, multiple labels can be specified seperated by a comma.")
	public String portfolioLabels = "";

	@JsonProperty(QUALITY_GOAL_PROPERTY)
	@OptionFieldDescription(name = "The quality goal assigned for this project, to calculate the process conformance against. "
			+ "Has to be one of the following: [\"QG1\", \"QG2\", \"QG3\" or \"QG4\"].")
	public String qualityGoal = "";

	/**
	 * Returns the configured portfolio labels as a list of distinct strings.
	 */
	public List<String> getLabels() {
		// distinct keeps the first occurrence of each label in order, so "a,b,a" yields [a, b].
		return parsePortfolioLabels().stream().distinct().toList();
	}

	/**
	 * Returns the assigned quality goal for the portfolio.
	 */
	public EQualityGoal getQualityGoal() {
		// Only the empty string is mapped to NOT_SET here; any other value must name an enum
		// constant.
		if (qualityGoal.isEmpty()) {
			return EQualityGoal.NOT_SET;
		}
		
		// Upper-casing makes the name case-insensitive, so "qg3" resolves to QG3. An unknown name
		// throws IllegalArgumentException, the same failure validate reports.
		return EQualityGoal.valueOf(qualityGoal.toUpperCase());
	}

	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration)
			throws StorageException {
		// Returns null when both fields parse. Otherwise it returns the message of the
		// IllegalArgumentException thrown by label parsing or by the enum lookup.
		try {
			parsePortfolioLabels();
			if (!StringUtils.isEmpty(qualityGoal)) {
				EQualityGoal.valueOf(qualityGoal.toUpperCase());
			}
			return null;
		} catch (IllegalArgumentException e) {
			return e.getMessage();
		}
	}

	private List<String> parsePortfolioLabels() throws IllegalArgumentException {
		return CollectionUtils.parseMultiValueStringToList(portfolioLabels, true);
	}

	/**
	 * Opens the option index of the given project and returns its {@link PortfolioOptions}
	 */
	public static PortfolioOptions getOptionsData(IndexLayer indexLayer, ProjectInfo projectId)
			throws StorageException {
		ProjectOptionIndex optionIndex = (ProjectOptionIndex) indexLayer.openProjectIndex(projectId,
				ProjectOptionIndex.class, null);

		PortfolioOptions option = ProjectOptionRegistry.getInstance().getOption("<p>",
				OPTION_ID, null, PortfolioOptions.class, optionIndex);

		// Fails if the registry returned no option for this project, so callers can use the result
		// without a null check.
		CCSMAssert.isNotNull(option);
		return option;
	}

	/**
	 * Returns <code>true</code> if the labels declared in {@link PortfolioOptions} include at least one of the given
	 * values, or the given list of labels is empty.
	 */
	public boolean includesOneOf(List<String> otherLabels) {
		// An empty filter matches every project. Example: own labels [a, b] and filter [b, c]
		// intersect in {b}, so the project is included; with filter [c] it is not.
		return otherLabels.isEmpty()
				|| !CollectionUtils.intersectionSet(getLabels(), otherLabels).isEmpty();
	}

}
