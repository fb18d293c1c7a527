package com.melnevo.service.portfolio;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.config.InstanceConfiguration;
import com.melnevo.core.index.IStorageInfo;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.option.EOptionCategory;
import com.melnevo.core.option.EOptionParameterType;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;
import com.melnevo.core.option.OptionParameterType;
import com.melnevo.core.option.OptionRegistryBase;
import com.melnevo.core.option.project.ProjectOptionIndex;
import com.melnevo.core.option.project.ProjectOptionRegistry;
import com.melnevo.index.portfolio.EQualityGoal;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.lang.Markdown;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.Nullable;

/**
 * Portfolio entries are a multi-option that can be configured in a project. Entries can be used in portfolio
 * overview dashboards referencing this project.
 */
@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
@Option(id = PortfolioEntryOption.OPTION_ID, name = PortfolioEntryOption.OPTION_NAME, type = EOptionType.PROJECT, multiOption = true,
		defaultMultiEntryName = PortfolioEntryOption.DEFAULT_ENTRY_SELECTOR, category = EOptionCategory.PORTFOLIO,
		visibilityFeatureToggle = EFeatureToggle.PORTFOLIO_OVERVIEW,
		description = PortfolioEntryOption.OPTION_DESCRIPTION)
public class PortfolioEntryOption implements IOption {
	private static final long serialVersionUID = 1L;

	public static final String OPTION_ID = "portfolio.entry";
	public static final String OPTION_NAME = "Portfolio overview entry";
	@Markdown
	public static final String OPTION_DESCRIPTION = "Configured entries can be included in portfolio overview dashboards referencing this project.";
	public static final String DEFAULT_ENTRY_SELECTOR = "Default";

	/**
	 * Stable identifier for this entry. It is carried over when this entry replaces
	 * an existing portfolio entry.
	 */
	@JsonProperty("entryId")
	private @Nullable UUID entryId;

	@JsonProperty("branch")
	@OptionParameterType(EOptionParameterType.BRANCH_SELECTION)
	@OptionFieldDescription(name = "Branch")
	public String branch = "";

	/** The path to show the results for. It defaults to "/" to show the whole project. */
	@JsonProperty("path")
	@OptionParameterType(EOptionParameterType.PATH_SELECTION)
	@OptionFieldDescription(name = "Path")
	public String path = "/";

	@JsonProperty("thresholdConfiguration")
	@OptionParameterType(EOptionParameterType.THRESHOLD_CONFIGURATION)
	@OptionFieldDescription(name = "Threshold profile")
	public String thresholdConfiguration = "Project Default";

	/** The configured coverage partition names. May be null. */
	@JsonProperty("coverageSources")
	@OptionParameterType(EOptionParameterType.PARTITION_SELECTION)
	@OptionFieldDescription(name = "Coverage sources")
	public @Nullable List<String> coverageSources = null;

	@JsonProperty("qualityGoal")
	@OptionParameterType(EOptionParameterType.QUALITY_GOAL_SELECTION)
	@OptionFieldDescription(name = "Quality goal")
	public EQualityGoal qualityGoal = EQualityGoal.NOT_SET;

	public UniformPath getUniformPath() {
		return UniformPath.parse(path);
	}

	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) throws StorageException {
		if (!UniformPath.isValidPath(path)) {
			return "Invalid path '" + path + "'!";
		}
		return null;
	}

	/**
	 * Returns the stable UUID for this entry. May be null before the entry has
	 * passed through {@link #integrateExistingOption}.
	 */
	public UUID getEntryId() {
		return entryId;
	}

	/**
	 * Copies the {@link #entryId} from an existing portfolio entry this entry
	 * replaces; otherwise generates a fresh one if none is set yet.
	 */
	@Override
	public void integrateExistingOption(IOption existingOption) {
		if (existingOption instanceof PortfolioEntryOption existing) {
			this.entryId = existing.entryId;
		} else if (this.entryId == null) {
			this.entryId = UUID.randomUUID();
		}
	}

	/** Returns all {@link PortfolioEntryOption} values in the project, keyed by multi-entry selector. */
	public static Map<String, PortfolioEntryOption> collectEntries(ProjectInfo projectInfo, IndexLayer indexLayer)
			throws StorageException {
		ProjectOptionIndex optionIndex = indexLayer.openProjectIndex(projectInfo, ProjectOptionIndex.class, null);
		Map<String, IOption> allOptions = ProjectOptionRegistry.getInstance().getOptions("<p>", optionIndex);
		Map<String, PortfolioEntryOption> entries = new LinkedHashMap<>();
		for (Map.Entry<String, IOption> entry : allOptions.entrySet()) {
			if (entry.getValue() instanceof PortfolioEntryOption portfolioEntry) {
				String selector = OptionRegistryBase.extractOptionNameAndSelector(entry.getKey()).getSecond();
				CCSMAssert.isNotNull(selector, () -> "Multi-option key must have a selector: " + entry.getKey());
				entries.put(selector, portfolioEntry);
			}
		}
		return entries;
	}

	/**
	 * Returns the id of the project's default entry ({@value #DEFAULT_ENTRY_SELECTOR}), which covers the whole
	 * project, or {@code null} if the project has no such entry or its id is not set yet.
	 */
	public static @Nullable UUID getDefaultEntryId(ProjectInfo projectInfo, IndexLayer indexLayer)
			throws StorageException {
		PortfolioEntryOption defaultEntry = collectEntries(projectInfo, indexLayer).get(DEFAULT_ENTRY_SELECTOR);
		if (defaultEntry == null) {
			return null;
		}
		return defaultEntry.getEntryId();
	}
}
