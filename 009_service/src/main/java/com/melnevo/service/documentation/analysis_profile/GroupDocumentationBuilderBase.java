package com.melnevo.service.documentation.analysis_profile;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.AnalysisGroup;
import com.melnevo.core.analysis.configuration.model.AnalysisGroupDescriptor;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.FindingDescriptor;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.analysis.configuration.model.option.ConfigOptionDescriptorBase;
import com.melnevo.core.analysis.configuration.model.option.NumericThresholds;
import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.service.documentation.DocumentationBuilderException;

import eu.galriro.check.framework.core.CheckInfo;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.option.ICheckOption;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

public abstract class GroupDocumentationBuilderBase {

	/**
	 * Matches Markdown headings at the start of a line within finding descriptions.
	 */
	private static final Pattern HEADING_PATTERN = Pattern.compile("^(#+)", Pattern.MULTILINE);

	private final AnalysisProfileDocumentationBuilderConfiguration configuration;

	public GroupDocumentationBuilderBase(AnalysisProfileDocumentationBuilderConfiguration configuration) {
		this.configuration = configuration;
	}

	public GroupDocumentation buildAnalysisGroupDocumentation(AnalysisGroup group) throws DocumentationBuilderException {
		List<FindingDocumentation> findingDocumentations = buildFindingDocs(group);

		// Returns null rather than an empty group, so callers must handle a null result.
		if (CollectionUtils.isNullOrEmpty(findingDocumentations)) {
			// we don't want to document empty analysis groups
			return null;
		}
		return createGroupDocumentation(group, findingDocumentations);
	}

	protected abstract GroupDocumentation createGroupDocumentation(AnalysisGroup group,
			List<FindingDocumentation> findingDocumentations);

	protected abstract FindingDocumentation createFindingDoc(String readableName, String description,
			EAnalysisTool tool,
			EFindingEnablement enablement, List<OptionDocumentation> optionDocumentations);

	private List<FindingDocumentation> buildFindingDocs(AnalysisGroup group)
			throws DocumentationBuilderException {
		// Order follows the descriptor list from the profile template.
		List<FindingDocumentation> findingDocumentations = new ArrayList<>();
		// since one analysis group can contain multiple checks we get the findings
		// descriptor
		// from the profile
		List<FindingDescriptor> findingDescriptors = AnalysisProfileUtils.getFindingsDescriptors(group,
				configuration.getTemplate());
		for (FindingDescriptor findingDescriptor : findingDescriptors) {
			// the check name is equal to the finding name
			String checkId = findingDescriptor.getName();
			String enablementOption = group.getOptionValue(checkId);
			// A missing option value means the check is not in the profile.
			if (enablementOption == null) {
				// this check was not enabled in the profile
				continue;
			}
			// The value must name an enum constant case-insensitively, otherwise valueOf throws
			// IllegalArgumentException.
			EFindingEnablement enablement = EFindingEnablement.valueOf(enablementOption.toUpperCase());
			if (!enablement.isEnabled()) {
				continue;
			}

			List<OptionDocumentation> optionDocumentations;
			// A single-descriptor group takes its options from the group descriptor; multi-check
			// groups take per-check options from the check info map.
			if (findingDescriptors.size() == 1) {
				optionDocumentations = buildOptionDocs(group);
			} else {
				optionDocumentations = buildOptionDocs(checkId, group);
			}

			String description = findingDescriptor.getDescription();
			// Description must be non-null, since the matcher needs a non-null input.
			String adjustedDescription = updateMarkdownElements(description);
			findingDocumentations.add(createFindingDoc(findingDescriptor.getReadableName(), adjustedDescription,
					findingDescriptor.getTool(), enablement, optionDocumentations));
		}
		return findingDocumentations;
	}

	/** Lowers the level of Markdown headings in the description to level 5 or 6. */
	private static String updateMarkdownElements(String description) {
		// Levels 1 and 2 become 5 and all deeper levels become 6, e.g. "###" becomes "######", so
		// descriptions stay below the finding heading at level 4.
		Matcher matcher = HEADING_PATTERN.matcher(description);
		return matcher.replaceAll(match -> {
			int currentLevel = match.group(1).length();
			if (currentLevel == 1) {
				return "#####";
			}
			if (currentLevel == 2) {
				return "#####";
			}
			return "######";
		});
	}

	/**
	 * Builds the {@link OptionDocumentation} for each available option of the
	 * {@link AnalysisGroupDescriptor} of the passed {@link AnalysisGroup}
	 */
	private List<OptionDocumentation> buildOptionDocs(AnalysisGroup group)
			throws DocumentationBuilderException {
		List<OptionDocumentation> optionDocumentations = new ArrayList<>();
		// this is just to have access to the available options
		AnalysisGroupDescriptor groupDescriptor = configuration.getTemplate().getAnalysisGroup(group.getName());
		List<ConfigOptionDescriptorBase> options = CollectionUtils.filterAndMap(groupDescriptor.getConfigurationItems(),
				ConfigOptionDescriptorBase.class::isInstance, ConfigOptionDescriptorBase.class::cast);
		for (ConfigOptionDescriptorBase option : options) {
			// Only options with DEFAULT visibility are documented.
			if (option.getVisibility() != ConfigExposed.EConfigVisibility.DEFAULT) {
				continue;
			}

			String optionName = option.getName();
			String optionValue = group.getOptionValue(optionName);
			if (StringUtils.isEmpty(optionValue)) {
				// if there is no option value, skip it because it is not part of the profile's
				// check
				continue;
			}

			try {
				// Parsing here makes a malformed value fail the whole build instead of being
				// printed raw.
				option.setValueAndDefaultValue(optionValue, CodeScopeAware.DEFAULT_CODE_SCOPE);
			} catch (ProjectConfigurationException e) {
				throw new DocumentationBuilderException("Could not parse option for " + optionName, e);
			}

			Object retrievedValue = option.retrieveValue(CodeScopeAware.DEFAULT_CODE_SCOPE);
			// Thresholds get readable text; any other value keeps the raw option string.
			if (retrievedValue instanceof NumericThresholds numericThresholds) {
				optionValue = "Yellow Threshold: " + numericThresholds.getYellowThreshold() + ", Red Threshold: "
						+ numericThresholds.getRedThreshold();
			}

			// A null check name keeps the option name untouched.
			OptionDocumentation optionDocumentation = new OptionDocumentation(optionName, option.getDescription(), null,
					optionValue);
			optionDocumentations.add(optionDocumentation);
		}
		return optionDocumentations;
	}

	private List<OptionDocumentation> buildOptionDocs(String checkId, AnalysisGroup group) {
		List<OptionDocumentation> optionDocumentations = new ArrayList<>();
		// this is just to have access to the available options
		CheckInfo checkInfo = (CheckInfo) configuration.getCheckInfoMap().get(checkId);
		if (checkInfo != null) {
			Map<String, ICheckOption<?>> options = checkInfo.getOptions();
			for (Map.Entry<String, ICheckOption<?>> optionEntry : options.entrySet()) {
				String optionName = optionEntry.getKey();
				String optionValue = group.getOptionValue(optionName);
				if (StringUtils.isEmpty(optionValue)) {
					// if there is no option value, skip it because it is not part of the profile's
					// check
					continue;
				}
				// Passing checkId strips the check prefix from the option name for display.
				OptionDocumentation optionDocumentation = new OptionDocumentation(optionName,
						optionEntry.getValue().getDescription(), checkId, optionValue);
				optionDocumentations.add(optionDocumentation);
			}
		}
		return optionDocumentations;
	}


}
