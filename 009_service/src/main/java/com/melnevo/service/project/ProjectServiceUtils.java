package com.melnevo.service.project;

import com.melnevo.core.accounts.ExternalCredentialsIndex;
import com.melnevo.core.accounts.IExternalCredentialsProvider;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.AnalysisProfileIndex;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.analysis.configuration.index.model.CodeScope;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.model.ConfigurationInitializationContext;
import com.melnevo.core.analysis.configuration.model.ConnectorDescriptorBase;
import com.melnevo.core.analysis.configuration.model.EConnectorType;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.analysis.configuration.model.option.GitHubRepositoryConnectorUrl;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.core.runtime.impl.project.ReanalyzeProjectTrigger;
import com.melnevo.core.runtime.impl.scheduling.ProjectSchedulingFilter;
import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.index.configuration.AnalysisProfileValidationResult;
import com.melnevo.index.configuration.ProjectValidationUtils;
import com.melnevo.service.framework.IMelnevoServiceInfo;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.core.Response;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.reflect.ReflectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Utility class with static helper functions for the project services. */
public class ProjectServiceUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Validates the identifiers in the given project configuration. */
	public static void validateIdentifiers(ProjectConfiguration projectConfiguration) throws BadRequestException {
		Optional<String> errorMessage = projectConfiguration.validateIdentifiers();
		if (errorMessage.isPresent()) {
			throw new BadRequestException("Project could not be created. " + errorMessage.get());
		}
	}

	/**
	 * Checks if the list of connectors has changes that require re-analysis of the affected project compared to a
	 * previous list of connectors of the same project.
	 */
	public static boolean connectorsRequireReAnalysis(List<ConnectorDescriptorBase> newConnectors,
			List<ConnectorDescriptorBase> oldConnectors) {
		// Connectors are grouped under the key "TYPE/identifier", so two connectors of the same
		// type and identifier share one list and are compared by position within it.
		Map<String, List<ConnectorDescriptorBase>> newConnectorsById =
				newConnectors.stream().collect(Collectors.groupingBy(ProjectServiceUtils::getConnectorId));
		Map<String, List<ConnectorDescriptorBase>> oldConnectorsById =
				oldConnectors.stream().collect(Collectors.groupingBy(ProjectServiceUtils::getConnectorId));
		// Only old keys are walked: a key that exists only in the new list (an added connector)
		// does not by itself trigger re-analysis, except for issue trackers below.
		for (String id : oldConnectorsById.keySet()) {
			if (ProjectServiceUtils.connectorsWithSameIdRequireReanalysis(newConnectorsById.get(id),
					oldConnectorsById.get(id))) {
				return true;
			}
		}
		// Re-analysis is required if issue trackers have been added.
		int numberOfNewIssueTrackers =
				newConnectorsById.getOrDefault(EConnectorType.ISSUE_TRACKER.name(), List.of()).size();
		// These look up the key EConnectorType.ISSUE_TRACKER.name() without "/identifier", which
		// getConnectorId never produces, so unless an identifier-less key matches, both counts are
		// 0 and this comparison yields false.
		int numberOfOldIssueTrackers =
				oldConnectorsById.getOrDefault(EConnectorType.ISSUE_TRACKER.name(), List.of()).size();
		return numberOfNewIssueTrackers > numberOfOldIssueTrackers;
	}

	/**
	 * Checks the given connectors of the same type and ID and reports if one of them changed requires re-analysis.
	 */
	private static boolean connectorsWithSameIdRequireReanalysis(List<ConnectorDescriptorBase> newConnectors,
			List<ConnectorDescriptorBase> oldConnectors) {
		// if the list of new connectors is longer or equal the connector
		// itself has not been removed
		if (newConnectors == null || newConnectors.size() < oldConnectors.size()) {
			// A missing group (null) or a shorter new list means an old connector was removed,
			// which always requires re-analysis.
			return true;
		}
		// Pairs are compared by index, so reordering connectors of the same id counts as a change;
		// extra trailing new connectors are not compared.
		for (var i = 0; i < oldConnectors.size(); i++) {
			try {
				if (connectorRequiresReAnalysis(oldConnectors.get(i), newConnectors.get(i))) {
					return true;
				}
			} catch (IllegalArgumentException | IllegalAccessException | SecurityException e) {
				// A reflection failure is only logged and that pair counts as unchanged, so the
				// loop goes on with the next pair.
				LOGGER.warn("Exception during comparison of old and updated connector: " + e.getMessage() + "\n" +
						Arrays.toString(e.getStackTrace()));
			}
		}
		return false;
	}

	private static String getConnectorId(ConnectorDescriptorBase connector) {
		return connector.getConnectorType().name() + "/" + connector.getConnectorIdentifier();
	}

	/**
	 * Checks if a connector requires a re-analysis of the affected project compared to another connector that has the
	 * same connector id.
	 */
	private static boolean connectorRequiresReAnalysis(ConnectorDescriptorBase connectorBefore,
			ConnectorDescriptorBase connectorAfter)
			throws IllegalArgumentException, IllegalAccessException, SecurityException {
		// Fields are taken from the new connector's class; only fields whose @ConfigExposed sets
		// changeRequiresReAnalysis are compared.
		for (Field field : ReflectionUtils.getAllFields(connectorAfter.getClass())) {
			if (!fieldChangeRequiresReAnalysis(field)) {
				continue;
			}
			field.setAccessible(true);
			Object newValue = field.get(connectorAfter);
			Field oldField = ReflectionUtils.getField(connectorBefore.getClass(), field.getName());
			// The old connector's class may lack the field when the connector class differs, which
			// is treated as a change.
			if (oldField == null) {
				// a new field has been introduced in the connector, so re-analysis may be needed
				return true;
			}
			oldField.setAccessible(true);
			Object oldValue = oldField.get(connectorBefore);
			if (!fieldValuesAreEqual(oldValue, newValue)) {
				// in case that the only difference between the new and old values is that a
				// forgotten trailing slash in an URL would be added by the service a re-analysis
				// should not be triggered
				if (isGitHubServerURLOnlyTrailingSlashAdded(connectorAfter, field.getName(), oldValue, newValue)) {
					continue;
				}
				return true;
			}
		}
		return false;
	}

	private static boolean isGitHubServerURLOnlyTrailingSlashAdded(ConnectorDescriptorBase connector, String fieldName,
			Object oldValue, Object newValue) {
		// Matched by the connector's readable name and the literal field name, so renaming either
		// field or name disables this exception.
		if (connector.getName().equals(ERepositoryConnector.GITHUB.getReadableName()) &&
				fieldName.equals("gitHubServerUrl")) {
			String newServerURL = ((GitHubRepositoryConnectorUrl) newValue).url();
			String oldServerURL = ((GitHubRepositoryConnectorUrl) oldValue).url();
			// Only exactly one appended slash is tolerated; the cast assumes the field holds a
			// GitHubRepositoryConnectorUrl.
			return newServerURL.equals(oldServerURL + "/");
		}
		return false;
	}

	private static boolean fieldValuesAreEqual(Object oldValue, Object newValue) {
		if (oldValue == null && newValue == null) {
			return true;
		}
		if (oldValue == null || newValue == null) {
			// With exactly one side null, both are compared by their safe string form, so a null
			// and a value printing the same as null count as equal.
			return StringUtils.safeToString(oldValue).equals(StringUtils.safeToString(newValue));
		}
		return oldValue.equals(newValue);
	}

	/**
	 * Checks if a change of the given connector field requires a re-analysis of the affected project.
	 */
	private static boolean fieldChangeRequiresReAnalysis(Field field) {
		ConfigExposed exposedConfig = field.getAnnotation(ConfigExposed.class);
		return exposedConfig != null && exposedConfig.changeRequiresReAnalysis();
	}

	/**
	 * Schedules a re-analysis (validation of connectors and analysis profiles) for the given project
	 *
	 * @param projectId
	 * 		project id needed for re-analysis
	 */
	public static void triggerReanalysis(
			InternalProjectId projectId, IMelnevoServiceInfo serviceInfo, boolean validateProject)
			throws StorageException {
		IndexLayer indexLayer = serviceInfo.getIndexLayer();
		triggerReanalysis(projectId, indexLayer, validateProject);
	}

	public static void triggerReanalysis(
			InternalProjectId projectId, IndexLayer indexLayer, boolean validateProject)
			throws StorageException {
		ProjectIndex projectIndex = indexLayer.openProjectIndex();
		ProjectInfo projectInfo = projectIndex.resolveProject(projectId);

		// Mark the project as reanalyzing; this is reverted if updating or validating fails.
		projectInfo.setReanalyzing(true);
		// The reanalyzing flag is persisted before any update so the project is marked while
		// profiles and connectors are processed.
		projectIndex.setProject(projectInfo);
		try {
			GlobalStorageSystem globalStorageSystem = indexLayer.openGlobalStorageSystem();

			// Credentials are read from the global ExternalCredentialsIndex so connector
			// validation can authenticate during re-analysis.
			ConfigurationInitializationContext context = new ConfigurationInitializationContext(null,
					indexLayer, globalStorageSystem.openGlobalIndex(ExternalCredentialsIndex.class),
					ConfigurationInitializationContext.EInitializationReason.PROJECT_REANALYSIS);
			MetaIndex projectMetaIndex = indexLayer.openProjectStorageSystem(projectId)
					.openProjectIndex(MetaIndex.class, null);
			// Profiles are updated and optionally validated before connectors; a failure in either
			// reaches the catch below.
			updateAnalysisProfiles(indexLayer, validateProject, projectMetaIndex, globalStorageSystem);
			if (validateProject) {
				ProjectValidationUtils.validateConnectorsInProject(projectId, indexLayer, context);
			}
		} catch (ProjectConfigurationException | StorageException e) {
			// Failures revert the persisted reanalyzing flag and surface as HTTP 400 with the
			// message as the response body.
			projectInfo.setReanalyzing(false);
			projectIndex.setProject(projectInfo);
			String message = "Message: Project " + projectInfo.getPrimaryPublicId() + ": " + e.getMessage();
			throw new BadRequestException(message,
					Response.status(Response.Status.BAD_REQUEST).entity(message).build());
		}

		// A paused project is resumed first so the scheduled re-analysis job can run.
		ProjectSchedulingFilter.resumeProjectIfPaused(projectInfo.getInternalId(),
				indexLayer.openGlobalStorageSystem());

		JobDescriptor reanalyzeJob = new JobDescriptor(projectInfo.getInternalId(),
				projectInfo.getPrimaryPublicId(), ReanalyzeProjectTrigger.class, null,
				"User triggered re-analysis of project '" + projectInfo.getPrimaryPublicId() + "'.");
		ISchedulerCommunicator.getInstance().scheduleExternalJob(indexLayer, reanalyzeJob);
	}

	/** Updates the {@link ProjectConfiguration}'s {@link AnalysisProfile}s. */
	private static void updateAnalysisProfiles(IndexLayer indexLayer, boolean validateProject,
			MetaIndex projectMetaIndex, GlobalStorageSystem globalStorageSystem) throws StorageException {
		ProjectConfiguration projectConfiguration =
				projectMetaIndex.getValue(ProjectConfiguration.class);
		List<AnalysisProfile> updatedAnalysisProfiles = new ArrayList<>();
		// Every code scope must carry an embedded profile; the assertion fails fast otherwise.
		for (CodeScope codeScope : projectConfiguration.getCodeScopes()) {
			CCSMAssert.isNotNull(codeScope.getEmbeddedProfile(),
					"expected embedded profile for code scope %s to exist during reanalysis".formatted(
							codeScope.getName()));
			AnalysisProfile updatedAnalysisProfile =
					AnalysisProfileUtils.updateAnalysisProfile(indexLayer.openGlobalIndex(AnalysisProfileIndex.class),
							projectMetaIndex, projectConfiguration, codeScope.getEmbeddedProfile().getName());
			updatedAnalysisProfiles.add(updatedAnalysisProfile);
		}
		// Validation runs on all updated profiles at once; a non-null result means at least one
		// profile is invalid.
		if (validateProject) {
			AnalysisProfileValidationResult analysisProfileValidationResult = ProjectValidationUtils.validateAnalysisProfiles(
					updatedAnalysisProfiles, globalStorageSystem, true);
			if (analysisProfileValidationResult != null) {
				// Wrapped as StorageException so the caller's catch resets the reanalyzing flag
				// and reports HTTP 400.
				throw new StorageException(analysisProfileValidationResult.getMessage());
			}
		}
	}
}
