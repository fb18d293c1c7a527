package com.melnevo.index.configuration;

import com.melnevo.core.analysis.configuration.ConnectorUtils;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.ProjectCreator;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.analysis.configuration.index.model.CodeScope;
import org.solmerio.engine.index.shared.CodeScopeName;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.MetricThresholdConfiguration;
import com.melnevo.core.analysis.configuration.index.model.NamedConfigurableObjectBase;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfigurationUtils;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.ConfigurationInitializationContext;
import com.melnevo.core.index.GlobalSchemaRegistry;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.runtime.impl.analysis.trigger.TriggerCompilationException;
import com.melnevo.index.project.ExternalCodeMetricsDescriptionIndex;
import com.melnevo.index.project.ExternalFindingsGroupDescriptionIndex;
import com.melnevo.index.project.ExternalMetricsDescriptionIndexBase;
import com.melnevo.index.project.ExternalNonCodeMetricsDescriptionIndex;

import eu.galriro.check.framework.scanner.ELanguage;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.cache.StorageCacheRegistry;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystemProvider;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Utility class to validate {@link AnalysisProfile}s and {@link MetricThresholdConfiguration}s by creating a
 * transient, in-memory project that includes them. If the project cannot be created, we know that the configuration
 * is not consistent.
 */
public class ProjectValidationUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Project ID for the dummy project.
	 */
	private static final PublicProjectId DUMMY_PROJECT_ID = new PublicProjectId("test");

	/**
	 * Dummy {@link AnalysisProfile} to be used for validating metric threshold configurations. Those validations
	 * ignore analysis profiles, but the {@link ProjectConfiguration} needs to be valid for creating the project.
	 */
	private static final AnalysisProfile DUMMY_ANALYSIS_PROFILE = new AnalysisProfile(
			"test-profile",
			EnumSet.allOf(ELanguage.class),
			CollectionUtils.emptySet());

	/**
	 * Creates a dummy project with the given {@link AnalysisProfile}. Verifies that no
	 * {@link TriggerCompilationException} is thrown which would indicate that the current profile is not consistent.
	 *
	 * @param globalStorageSystem Global storage system to which the project should be written to synchronously.
	 * @param validateTools       Flag to enable/disable the validation of tools
	 * @throws StorageException Validation exception that has the exception that caused the invalid profile as its
	 *                          cause.
	 */
	public static void validateAnalysisProfile(AnalysisProfile analysisProfile,
											   GlobalStorageSystem globalStorageSystem, boolean validateTools) throws StorageException {
		// Delegates to the list variant, so a single profile ends up in the default catch-all code
		// scope. The returned code scope violation result is discarded, so for one profile only a
		// thrown exception signals an invalid profile.
		validateAnalysisProfiles(List.of(analysisProfile), globalStorageSystem, validateTools);
	}

	/**
	 * Creates a dummy project with the given {@link AnalysisProfile}s. Verifies that no
	 * {@link TriggerCompilationException} is thrown which would indicate that the current profiles are not consistent.
	 * One thrown {@link TriggerCompilationException} only indicates that one of the given profiles is invalid because
	 * we don't know which profile among those combined ones is responsible for the failure.
	 *
	 * @param globalStorageSystem Global storage system to which the project should be written to synchronously.
	 * @param validateTools       Flag to enable/disable the validation of tools
	 * @return the code scope violations, if there are any, or {@code null} otherwise
	 */
	public static @Nullable AnalysisProfileValidationResult validateAnalysisProfiles(List<AnalysisProfile> analysisProfiles,
																					 GlobalStorageSystem globalStorageSystem, boolean validateTools) throws StorageException {
		try {
			createDummyProject(analysisProfiles, Optional.empty(), globalStorageSystem, validateTools);
		} catch (TriggerCompilationException e) {
			// We just build a StorageException and log the original exception, so the user only learns that their
			// analysis profile is not valid.
			String errorMessage = getErrorMessage(analysisProfiles, e);
			LOGGER.error(errorMessage, e);
			throw new StorageException(errorMessage, e);
		} catch (ProjectConfigurationException e) {
			// Only a configuration exception that carries code scope violations is reported back
			// as a result. Any other configuration error is turned into a StorageException, like a
			// trigger compilation failure.
			if (e.getCodeScopeViolations() != null && !e.getCodeScopeViolations().isEmpty()) {
				return AnalysisProfileValidationResult.from(e);
			} else {
				String errorMessage = getErrorMessage(analysisProfiles, e);
				LOGGER.error(errorMessage, e);
				throw new StorageException(errorMessage, e);
			}
		}
		// Null means the dummy project was created without error, so the profiles are consistent
		// together.
		return null;
	}

	@NonNull
	private static String getErrorMessage(List<AnalysisProfile> analysisProfiles, Exception e) {
		// The names are collected into a set, so duplicate profile names appear once and their
		// order in the message is not fixed.
		return "Error validating analysis profiles '" + String.join(
				", ",
				analysisProfiles.stream().map(NamedConfigurableObjectBase::getName).collect(Collectors.toSet())
		) + "': " + e.getMessage();
	}

	/**
	 * Validates the {@link MetricThresholdConfiguration}.
	 *
	 * @param globalStorageSystem Global storage system to which the project should be written to synchronously.
	 * @throws BadRequestException with a BAD REQUEST status code containing the consistency error message in case
	 *                             the configuration is not consistent
	 */
	public static void validateMetricThresholdConfiguration(
			MetricThresholdConfiguration metricThresholdConfiguration,
			GlobalStorageSystem globalStorageSystem
	) throws StorageException {
		try {
			// The placeholder profile enables every language and carries no other settings, so a
			// failure here points at the threshold configuration rather than at a profile. Tool
			// validation is switched off for the same reason.
			createDummyProject(List.of(DUMMY_ANALYSIS_PROFILE), Optional.of(metricThresholdConfiguration), globalStorageSystem, false);
		} catch (TriggerCompilationException | ProjectConfigurationException e) {
			// The cause is logged here and also attached to the BadRequestException, whose
			// response body carries only the message text.
			LOGGER.error(e);
			String message = "Metric threshold configuration '" + metricThresholdConfiguration.getName()
					+ "' is not consistent: " + e.getMessage();
			throw new BadRequestException(message,
					Response.status(Response.Status.BAD_REQUEST).entity(message).build(), e);
		}
	}

	/**
	 * Creates a dummy in-memory project for validation that includes the given {@link AnalysisProfile}s and an
	 * optional {@link MetricThresholdConfiguration}.
	 *
	 * @param analysisProfiles                One or more {@link AnalysisProfile}s to create the project with
	 * @param metricThresholdConfiguration    Can be used to create the project with a metric threshold configuration
	 * @param globalStorageSystem             Global storage system to which the project should be written to synchronously.
	 * @param validateTools                   Flag to enable/disable the validation of tools
	 * @throws TriggerCompilationException    Thrown in case the trigger compilation failed.
	 * @throws ProjectConfigurationException  Thrown in case the project configuration is invalid.
	 */
	public static IndexLayer createDummyProject(List<AnalysisProfile> analysisProfiles,
												Optional<MetricThresholdConfiguration> metricThresholdConfiguration,
												GlobalStorageSystem globalStorageSystem, boolean validateTools) throws StorageException, TriggerCompilationException, ProjectConfigurationException {
		// A fresh broker and in-memory storage are built on every call, so validation never writes
		// into the real index layer. The layer is returned so callers can inspect the created
		// project.
		LocalMessageBroker messageBroker = new LocalMessageBroker();

		IndexLayer dummyIndexLayer = new IndexLayer(new InMemoryStorageSystemProvider(),
				StorageCacheRegistry.createCacheProvider(messageBroker), messageBroker);

		// The global schema has to be in place before the external indexes are opened and copied
		// in the next step.
		dummyIndexLayer.saveGlobalIndexSchema(GlobalSchemaRegistry.getInstance().getSchema());

		// Without these definitions, profiles that refer to external finding categories or
		// external metrics could fail lookup in the empty dummy layer and be reported as invalid.
		copyExternalFindingsAndMetricsToIndex(dummyIndexLayer, globalStorageSystem);

		createDummyProject(dummyIndexLayer, analysisProfiles, metricThresholdConfiguration, validateTools);
		return dummyIndexLayer;
	}

	/**
	 * Copies external findings and metrics definitions from the given global storage system to the dummy index layer to ensure
	 * category and metric lookups work.
	 */
	private static void copyExternalFindingsAndMetricsToIndex(IndexLayer dummyIndexLayer, GlobalStorageSystem globalStorageSystem) throws StorageException {
		GlobalStorageSystem dummySchemaAwareStorageSystem = dummyIndexLayer.openGlobalStorageSystem();
		copyExternalFindingsIndex(ExternalFindingsGroupDescriptionIndex.class, globalStorageSystem, dummySchemaAwareStorageSystem);
		copyExternalMetricsIndex(ExternalCodeMetricsDescriptionIndex.class, globalStorageSystem, dummySchemaAwareStorageSystem);
		copyExternalMetricsIndex(ExternalNonCodeMetricsDescriptionIndex.class, globalStorageSystem, dummySchemaAwareStorageSystem);
	}

	private static void copyExternalFindingsIndex(Class<ExternalFindingsGroupDescriptionIndex> indexClass, GlobalStorageSystem source, GlobalStorageSystem target) throws StorageException {
		ExternalFindingsGroupDescriptionIndex sourceFindingsIndex = source.openGlobalIndex(indexClass);
		ExternalFindingsGroupDescriptionIndex targetFindingsIndex = target.openGlobalIndex(indexClass);
		// The findings index is copied as a whole. The metrics indexes are instead filled through
		// putMetrics with every metric taken from the source.
		targetFindingsIndex.copyContentFrom(sourceFindingsIndex);
	}

	private static void copyExternalMetricsIndex(Class<? extends ExternalMetricsDescriptionIndexBase> indexClass,
												 GlobalStorageSystem source, GlobalStorageSystem target) throws StorageException {
		ExternalMetricsDescriptionIndexBase sourceMetricsIndex = source.openGlobalIndex(indexClass);
		ExternalMetricsDescriptionIndexBase targetMetricsIndex = target.openGlobalIndex(indexClass);
		targetMetricsIndex.putMetrics(sourceMetricsIndex.getAllMetrics());
	}

	/**
	 * Creates the project configuration for the dummy project.
	 *
	 * @param dummyIndexLayer                 Local index layer to which the project should be written to synchronously.
	 * @param analysisProfiles                One or more {@link AnalysisProfile}s to create the project with
	 * @param metricThresholdConfiguration    Can be used to create the project with a metric threshold configuration
	 * @param validateTools                   Flag to enable/disable the validation of tools
	 * @throws TriggerCompilationException    Thrown in case the trigger compilation failed.
	 * @throws ProjectConfigurationException  Thrown when the project configuration is invalid.
	 */
	private static void createDummyProject(IndexLayer dummyIndexLayer,
										   List<AnalysisProfile> analysisProfiles,
										   Optional<MetricThresholdConfiguration> metricThresholdConfiguration, boolean validateTools)
			throws StorageException, TriggerCompilationException, ProjectConfigurationException {
		createDummyProject(DUMMY_PROJECT_ID.toString(), DUMMY_PROJECT_ID, dummyIndexLayer, analysisProfiles, metricThresholdConfiguration, validateTools);
	}

	/**
	 * Creates a project configuration for a dummy project with allowing customization of the project name.
	 *
	 * @param projectName                     Name of the dummy project to be created
	 * @param projectId                       Id for the dummy project
	 * @param dummyIndexLayer                 Local index layer to which the project should be written to synchronously.
	 * @param analysisProfiles                One or more {@link AnalysisProfile}s to create the project with
	 * @param metricThresholdConfiguration    Can be used to create the project with a metric threshold configuration
	 * @param secondaryProjectId              Second optional id for the dummy project
	 * @param validateTools                   Flag to enable/disable the validation of tools
	 * @throws TriggerCompilationException    Thrown in case the trigger compilation failed.
	 * @throws ProjectConfigurationException  Thrown when the project configuration is invalid.
	 */
	public static void createDummyProject(String projectName, PublicProjectId projectId, IndexLayer dummyIndexLayer,
										  List<AnalysisProfile> analysisProfiles, Optional<MetricThresholdConfiguration> metricThresholdConfiguration,
										  PublicProjectId secondaryProjectId, boolean validateTools)
			throws StorageException, TriggerCompilationException,
			ProjectConfigurationException {
		// The schema is saved again because this overload is public and may receive an index layer
		// that the validation path did not prepare.
		dummyIndexLayer.saveGlobalIndexSchema(GlobalSchemaRegistry.getInstance().getSchema());
		ArrayList<PublicProjectId> publicIds = new ArrayList<>();
		publicIds.add(projectId);

		// A null secondary id is skipped, so the configuration lists either one project id or two.
		if (secondaryProjectId != null) {
			publicIds.add(secondaryProjectId);
		}

		ProjectConfiguration dummyProjectConfiguration = createDummyProjectConfiguration(projectName,
				publicIds, analysisProfiles);
		// With an empty Optional no threshold configuration is set, and the project configuration
		// keeps its own default.
		metricThresholdConfiguration.ifPresent(dummyProjectConfiguration::setMetricThresholdConfiguration);
		new ProjectCreator(dummyIndexLayer,
				ConfigurationInitializationContext.EInitializationReason.OTHER).createProject(dummyProjectConfiguration, validateTools);
	}

	/**
	 * Creates a project configuration for a dummy project with allowing customization of the project name.
	 *
	 * @param projectName                     Name of the dummy project to be created
	 * @param projectId                       Id for the dummy project
	 * @param dummyIndexLayer                 Local index layer to which the project should be written to synchronously.
	 * @param analysisProfiles                One or more {@link AnalysisProfile}s to create the project with
	 * @param metricThresholdConfiguration    Can be used to create the project with a metric threshold configuration
	 * @param validateTools                   Flag to enable/disable the validation of tools
	 * @throws TriggerCompilationException    Thrown in case the trigger compilation failed.
	 * @throws ProjectConfigurationException  Thrown when the project configuration is invalid.
	 */
	public static void createDummyProject(String projectName, PublicProjectId projectId, IndexLayer dummyIndexLayer,
										  List<AnalysisProfile> analysisProfiles, Optional<MetricThresholdConfiguration> metricThresholdConfiguration, boolean validateTools) throws StorageException, TriggerCompilationException, ProjectConfigurationException {
		createDummyProject(projectName, projectId, dummyIndexLayer, analysisProfiles, metricThresholdConfiguration, null, validateTools);
	}

	/**
	 * Returns the partition for the test project.
	 *
	 * @param dummyIndexLayer Index from which the partition shall be loaded.
	 */
	public static ProjectStorageSystem getDummyProjectPartition(IndexLayer dummyIndexLayer) throws StorageException {
		// This only resolves to a project when that project was created under the default dummy
		// id. Projects created with a custom id are not found here.
		return dummyIndexLayer.openProjectStorageSystem(DUMMY_PROJECT_ID);
	}

	/**
	 * Fetches the project configuration for the given project and loads and validates all of its connectors to check
	 * for configuration errors, including duplicate connector identifiers.
	 *
	 * @throws ProjectConfigurationException Thrown when the project configuration is invalid.
	 */
	public static void validateConnectorsInProject(IProjectId projectName, IndexLayer indexLayer,
												   ConfigurationInitializationContext context) throws StorageException, ProjectConfigurationException {
		ProjectConfiguration projectConfiguration = ProjectConfigurationUtils.getProjectConfiguration(projectName, indexLayer);

		// Connectors without an identifier are never counted as duplicates. The check runs inside
		// the loop, so connectors before the first duplicate have already been loaded and
		// validated when the exception is thrown.
		Set<String> identifiers = new HashSet<>();
		for (ConnectorConfiguration connector : projectConfiguration.getConnectors()) {
			String identifier = connector.getIdentifier();
			if (identifier != null && !identifiers.add(identifier)) {
				throw new ProjectConfigurationException("Duplicate identifier in connectors: " + identifier);
			}
			// The project id is resolved again for each connector. A failure on one connector
			// stops the loop, and the connectors after it are left unchecked.
			ConnectorUtils.loadAndValidateConnector(connector, context,
					indexLayer.resolveToInternalProjectId(projectName));
		}
	}

	/**
	 * Creates a {@link ProjectConfiguration} for a local in-memory project to validate the analysis profile
	 * configuration. Every given analysis profile except the last one is embedded in its own, empty {@link CodeScope};
	 * the last one is embedded in the default catch-all code scope.
	 *
	 * @param name             name of the project configuration, can be used to override the default name for testing
	 * @param projectIds       public project names that will be part of the project configuration
	 * @param analysisProfiles analysis profiles to be part of the project configuration
	 * @return a {@link ProjectConfiguration} with one {@link CodeScope} for each given {@link AnalysisProfile}.
	 */
	private static ProjectConfiguration createDummyProjectConfiguration(String name, List<PublicProjectId> projectIds,
																		List<AnalysisProfile> analysisProfiles) {
		List<CodeScope> dummyCodeScopes = new ArrayList<>();
		// The code scope list is handed to the configuration before it is filled, so the scopes
		// added below become part of the configuration through that same list.
		ProjectConfiguration projectConfiguration =
				new ProjectConfiguration(name, null, null, projectIds, dummyCodeScopes, null);

		// Use the given analysis profiles as embedded profiles in code scopes. Use the default
		// code scope exclusively for the last one, so that we don't need an artificial code scope for
		// that.
		for (int i = 0; i < analysisProfiles.size() - 1; i++) {
			AnalysisProfile analysisProfile = analysisProfiles.get(i);
			CodeScopeName codeScopeName = new CodeScopeName("code-scope-" + i);
			// The scope has empty include and exclude lists, so it matches no files. It exists
			// only so the profile gets compiled.
			CodeScope dummyCodeScope = new CodeScope(null, codeScopeName, Collections.emptyList(),
					Collections.emptyList(), Collections.emptyList(), Collections.emptyList());
			dummyCodeScopes.add(dummyCodeScope);
			projectConfiguration.setEmbeddedProfile(analysisProfile, codeScopeName);
		}
		AnalysisProfile analysisProfileForDefaultCodeScope = analysisProfiles.get(analysisProfiles.size() - 1);
		// The catch-all scope is added last, after the named scopes.
		dummyCodeScopes.add(CodeScope.createCatchAllCodeScope(null));
		projectConfiguration.setEmbeddedProfile(analysisProfileForDefaultCodeScope,
				CodeScopeAware.DEFAULT_CODE_SCOPE);

		return projectConfiguration;
	}

}
