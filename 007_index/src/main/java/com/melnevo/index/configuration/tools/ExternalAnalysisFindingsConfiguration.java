/*
 * Builds a finding configuration for one external analysis tool from a global description index.
 * The constructor opens the index and loads the tool's groups. It then registers a finding for
 * each description whose type ID some group contains, and initializes the tool's message manager
 * with all descriptions. Storage errors become ProjectConfigurationException. When quality
 * indicators are registered, each group the template does not yet know is added as an analysis
 * group, and no group is mapped to a quality indicator.
 */
package com.melnevo.index.configuration.tools;

import com.melnevo.core.analysis.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.shared.CodeScopeName;
import com.melnevo.core.analysis.configuration.model.AnalysisGroupDescriptor;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.FindingDescriptor;
import com.melnevo.core.analysis.configuration.model.ToolConfigurationBase;
import com.melnevo.index.configuration.ExternalAnalysisGroup;
import com.melnevo.index.configuration.ExternalFindingsDescription;
import com.melnevo.index.configuration.tools.message.ExternalAnalysisToolMessageManager;
import com.melnevo.index.project.ExternalFindingsGroupDescriptionIndex;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;

/** Configuration Model for external analysis findings */
public class ExternalAnalysisFindingsConfiguration extends ToolConfigurationBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Filled once in the constructor. List order matters because findMatchingGroup picks the first
	 * group that contains an ID.
	 */
	private final List<ExternalAnalysisGroup> groups = new ArrayList<>();
	private final EAnalysisTool externalAnalysisTool;
	private ExternalFindingsGroupDescriptionIndex index;

	public ExternalAnalysisFindingsConfiguration(EAnalysisTool externalAnalysisTool,
												 GlobalStorageSystem globalStorageSystem) throws ProjectConfigurationException {
		super(externalAnalysisTool, externalAnalysisTool.getReadableName());
		this.externalAnalysisTool = externalAnalysisTool;

		try {
			// The index must be opened first, because readGroups and the description lookup below
			// both read through this field.
			index = globalStorageSystem.openGlobalIndex(ExternalFindingsGroupDescriptionIndex.class);
			// Groups are read before registration because each description is matched against
			// them.
			readGroups();
			List<ExternalFindingsDescription> descriptions = index.getDescriptions(externalAnalysisTool);
			registersGroupsAndDescriptions(descriptions);
			// The message manager receives every description, including those skipped for lacking
			// a group.
			ExternalAnalysisToolMessageManager.initializeMessageManagerFor(externalAnalysisTool, descriptions);
		} catch (SolmeRioException e) {
			throw new ProjectConfigurationException(e);
		}
	}

	private void readGroups() throws SolmeRioException {
		groups.addAll(index.getGroups(externalAnalysisTool));
	}

	private void registersGroupsAndDescriptions(List<ExternalFindingsDescription> descriptions) {
		for (ExternalFindingsDescription description : descriptions) {
			// Each finding is declared for every ELanguage value, so no language restriction
			// applies.
			FindingDescriptor findingDescriptor = new FindingDescriptor(description.getName(),
					externalAnalysisTool, EnumSet.allOf(ELanguage.class), description.getEnablement(), description.getDescription());
			Optional<ExternalAnalysisGroup> externalGroup = findMatchingGroup(description.getTypeId());
			if (externalGroup.isPresent()) {
				String groupDescriptor = getGroup(externalGroup.get().getGroupName());
				registerFinding(findingDescriptor, groupDescriptor, description.getTypeId(),
						CodeScopeAware.DEFAULT_CODE_SCOPE);
			} else {
				// Unmatched descriptions are logged and left unregistered, and construction
				// continues.
				LOGGER.warn(
						"No matching ExternalAnalysisGroup found for the ExternalFindingDescription type id " + description.getTypeId());
			}
		}
	}

	private Optional<ExternalAnalysisGroup> findMatchingGroup(String findingId) {
		return findMatchingGroup(this.groups, findingId);
	}

	private static Optional<ExternalAnalysisGroup> findMatchingGroup(List<ExternalAnalysisGroup> groups,
																	 String findingId) {
		// Scans the list in order: if several groups contain the ID, the first one is used, and an
		// empty Optional is returned when none do.
		return groups.stream().filter(group -> group.contains(findingId)).findFirst();
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
										  Set<EAnalysisTool> tools) throws ProjectConfigurationException {
		super.registerQualityIndicators(template, languages, tools);

		for (ExternalAnalysisGroup group : groups) {
			String groupName = group.getGroupName();
			// Names the template already knows are skipped, so a group registered earlier is not
			// registered twice.
			if (template.getAnalysisGroup(groupName) != null) {
				continue;
			}
			AnalysisGroupDescriptor analysisGroupDescriptor = new AnalysisGroupDescriptor(groupName);
			template.registerAnalysisGroup(analysisGroupDescriptor);
		}
	}

	/** Determines the QI to group the given finding group to */
	@Override
	protected String determineQualityIndicator(String groupName, CodeScopeName codeScopeName) {
		// Returns null for every group, so no external group is mapped to a quality indicator.
		return null;
	}
}
