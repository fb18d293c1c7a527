/*
 * Triggers either a full reanalysis of a project or only a refresh of its findings schema, and
 * records a critical event in both cases. The schema refresh reads the project configuration from
 * the project's MetaIndex and updates either the named analysis profile or each code scope's
 * embedded profile. For each profile it builds a throwaway dummy project and copies the dummy's
 * finding type descriptions, findings schema and PrependDirectivesDetail into the real project's
 * indexes. A full reanalysis instead resolves the public project ID to its internal one and
 * delegates to ProjectServiceUtils. The schema path runs through triggerReanalysis, then
 * updateFindingsSchema, then updateFindingsSchemaForAnalysisProfile, then copyProjectInfos.
 */
package com.melnevo.service.project;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.AnalysisProfileIndex;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.analysis.configuration.index.model.CodeScope;
import org.solmerio.engine.index.shared.CodeScopeName;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.findings.FindingTypeDescription;
import com.melnevo.core.findings.FindingsSchemaIndex;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.runtime.impl.analysis.trigger.TriggerCompilationException;
import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.index.configuration.ProjectValidationUtils;
import com.melnevo.index.resource.element_details.PrependDirectivesDetail;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.IMelnevoServiceInfo;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.logging.ICriticalEventLogger;
import com.melnevo.service.framework.versioning.PublicApi;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;

import java.util.List;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.PairList;

/** The web service for project reanalysis. */
@Path("api/projects/{project}/reanalysis")
public class ProjectReanalysisService extends ApiBase {

	@Context
	private ICriticalEventLogger criticalEventLogger;

	/**
	 * Start reanalysis of the project. By default a complete validation will be triggered. The optional parameter
	 * "validate-project" can be set to false to skip the validation.
	 *
	 * @param onlyFindingsSchemaUpdate if true, only the findings schema will be updated, without a re-analysis.
	 * @param analysisProfileName      if not null the findings schema for the given analysis profile is updated.
	 * @param validateProject          whether the {@link ProjectConfiguration} should be validated before triggering
	 *                                 the reanalysis
	 */
	@POST
	@RequiresProjectPermission(EProjectPermission.EDIT)
	@PublicApi(since = EMelnevoVersion.VERSION_5_9_0)
	@Operation(summary = "Trigger project reanalysis", description = "Triggers reanalysis of the project specified in the path parameter.", tags = {
			"Project" })
	public void triggerReanalysis(
			@PathParam("project") PublicProjectId projectId,
			@Parameter(description = "Indicates whether to only update the findings schema without re-analysis.")
			@QueryParam("only-findings-schema-update") boolean onlyFindingsSchemaUpdate,
			@Parameter(description =
					"The name of the analysis profile for which the schema should be updated.")
			@QueryParam("analysis-profile-name") String analysisProfileName,
			@Parameter(description = "Whether the project should be validated when triggering the reanalysis")
			@QueryParam("validate-project") @DefaultValue("true") boolean validateProject) throws StorageException {
		// The query flags apply to different branches: analysisProfileName only matters when
		// onlyFindingsSchemaUpdate is true, and validateProject only when it is false. For
		// example, ?only-findings-schema-update=true&validate-project=false ignores the validation
		// flag entirely.
		if (onlyFindingsSchemaUpdate) {
			AnalysisProfileIndex analysisProfileIndex = openGlobalIndex(AnalysisProfileIndex.class);
			// The public ID is passed on as it is, whereas the reanalysis branch below first
			// resolves it to an internal ID through the global ProjectIndex.
			updateFindingsSchema(projectId, analysisProfileIndex, serviceInfo, analysisProfileName);
		} else {
			InternalProjectId internalProjectId =
					openGlobalIndex(ProjectIndex.class).resolveToInternalId(projectId);
			ProjectServiceUtils.triggerReanalysis(internalProjectId, serviceInfo, validateProject);
		}
		// Reached only if the chosen branch returned normally; any exception thrown above skips
		// this event entry.
		criticalEventLogger.logCriticalEventMessage(projectId, "Project reanalysis event");
	}

	/**
	 * Updates the findings schema of the given project, either for the given analysis profile or, if none is given,
	 * for the embedded profiles of all code scopes.
	 */
	public static void updateFindingsSchema(IProjectId projectId, AnalysisProfileIndex analysisProfileIndex,
			IMelnevoServiceInfo serviceInfo, @Nullable String analysisProfileName) throws StorageException {
		ProjectStorageSystem projectStorageSystem = serviceInfo.getProjectStorageSystem(projectId);
		MetaIndex projectMetaIndex = projectStorageSystem.openProjectIndex(MetaIndex.class, null);

		// This single configuration read is passed down unchanged, so every profile handled in the
		// loop below works from the same configuration.
		ProjectConfiguration projectConfiguration = projectMetaIndex.getValue(ProjectConfiguration.class);
		if (analysisProfileName != null) {
			updateFindingsSchemaForAnalysisProfile(analysisProfileIndex, serviceInfo, analysisProfileName,
					projectMetaIndex, projectConfiguration, projectStorageSystem);
		} else {
			// A project without code scopes leaves all indexes unchanged. With two code scopes,
			// the update runs twice, once per embedded profile, and builds a new dummy project
			// each time.
			for (CodeScope codeScope : projectConfiguration.getCodeScopes()) {
				AnalysisProfile embeddedProfile = codeScope.getEmbeddedProfile();
				// A code scope without an embedded profile fails this assertion instead of being
				// skipped.
				CCSMAssert.isNotNull(embeddedProfile,
						"expected embedded profile to exist when updating the findings schema");
				updateFindingsSchemaForAnalysisProfile(analysisProfileIndex, serviceInfo, embeddedProfile.getName(),
						projectMetaIndex, projectConfiguration, projectStorageSystem);
			}
		}
	}

	private static void updateFindingsSchemaForAnalysisProfile(AnalysisProfileIndex analysisProfileIndex,
			IMelnevoServiceInfo serviceInfo, String analysisProfileName, MetaIndex projectMetaIndex,
			ProjectConfiguration projectConfiguration, ProjectStorageSystem projectStorageSystem)
			throws StorageException {
		// The profile returned by this update, not just the name passed in, builds the dummy
		// project and selects the code scopes below. This update runs before the try block, so it
		// has already happened if the dummy project then fails.
		AnalysisProfile profile = AnalysisProfileUtils.updateAnalysisProfile(analysisProfileIndex, projectMetaIndex,
				projectConfiguration, analysisProfileName);
		// The dummy project exists only to compute the schema this one profile produces. It is
		// built on the global storage system, and the real project is not touched until
		// copyProjectInfos runs.
		try {
			// create a dummy partition
			IndexLayer dummyIndexLayer =
					ProjectValidationUtils.createDummyProject(List.of(profile), Optional.empty(),
							serviceInfo.getGlobalStorageSystem(), true);
			// Only code scopes that the configuration ties to this profile's name receive the new
			// findings schema.
			ProjectStorageSystem dummyProjectPartition =
					ProjectValidationUtils.getDummyProjectPartition(dummyIndexLayer);

			// copy findings schema and detail related to the analysis profile
			copyProjectInfos(projectStorageSystem, dummyProjectPartition,
					projectConfiguration.getCodeScopeNamesForAnalysisProfile(profile.getName()));
		} catch (TriggerCompilationException | ProjectConfigurationException e) {
			// Trigger compilation and configuration errors become HTTP 500 with the cause
			// attached. These come from building the dummy project, so the real project's findings
			// indexes have not been written yet.
			throw new InternalServerErrorException("Could not create a dummy project to update findings schema.", e);
		}
	}

	private static void copyProjectInfos(ProjectStorageSystem projectStorageSystem,
			ProjectStorageSystem dummyProjectPartition, List<CodeScopeName> codeScopeNames) throws StorageException {
		// The dummy's descriptions are read before anything is written to the real project's
		// indexes.
		FindingsSchemaIndex dummyFindingSchemaIndex =
				dummyProjectPartition.openProjectIndex(FindingsSchemaIndex.class, null);
		PairList<String, FindingTypeDescription> newFindingDescriptions =
				dummyFindingSchemaIndex.getAllFindingTypeDescriptions();

		MetaIndex metaIndex = projectStorageSystem.openProjectIndex(MetaIndex.class, null);
		MetaIndex dummyMetaIndex = dummyProjectPartition.openProjectIndex(MetaIndex.class, null);
		// The real project's PrependDirectivesDetail is replaced with the dummy's value once per
		// profile, whichever code scopes are listed.
		metaIndex.setValue(dummyMetaIndex.getValue(PrependDirectivesDetail.class),
				PrependDirectivesDetail.class);

		FindingsSchemaIndex findingSchemaIndex =
				projectStorageSystem.openProjectIndex(FindingsSchemaIndex.class, null);
		// Finding type descriptions are set once for the whole project, while the schema itself is
		// written per code scope. With an empty name list, only the descriptions and the prepend
		// detail change.
		findingSchemaIndex.setFindingTypeDescriptions(newFindingDescriptions);
		for (CodeScopeName codeScopeName : codeScopeNames) {
			// Each listed scope gets the same schema read from the dummy, and scopes not listed
			// keep their existing schema.
			findingSchemaIndex.setFindingsSchema(dummyFindingSchemaIndex.getFindingsSchema(), codeScopeName);
		}
	}

}
