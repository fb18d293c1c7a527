/*
 * Accepts one or more Roslyn findings reports as multipart form parts and passes them, together
 * with the target analysis profile name, to the base class's processing. This subclass supplies
 * the Roslyn-specific pieces: the analysis tool, the analysis group name it returns, and parsing
 * of a report's JSON into a map of rules keyed by rule id. Calls need edit permission on the
 * analysis profile named by the analysis-profile query parameter.
 */
package com.melnevo.service.findings;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import com.melnevo.index.upload.roslyn.data.RoslynAnalysisToolRun;
import com.melnevo.index.upload.roslyn.data.RoslynReport;
import com.melnevo.index.upload.roslyn.data.RoslynRule;
import com.melnevo.service.framework.authorization.RequiresBasicPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataParam;

/**
 * Provides endpoint to create finding descriptors from Roslyn reports.
 */
@Path("api/external-findings/descriptions/from-roslyn-report")
public class CustomRoslynFindingDescriptorCreationService
		extends FindingDescriptorCreationServiceBase<RoslynRule> {

	/**
	 * This is package-visible and a compile-time constant, so the Operation annotation below can
	 * use it as its description.
	 */
	static final String DESCRIPTION = "Given a Roslyn findings report in the payload, this service creates or"
			+ " updates external finding descriptors, updates the specified analysis profile by adding the rules from the"
			+ " report to the analysis profile. In addition, the finding schema of all projects referencing the profile"
			+ " are updated.";
	/**
	 * Returned by getAnalysisGroupName for every report this service handles.
	 */
	private static final String ROSLYN_CUSTOM_ANALYZERS_ANALYSIS_GROUP = "Roslyn Custom Analyzers";

	@POST
	@RequiresBasicPermission(scope = EBasicPermissionScope.ANALYSIS_PROFILES, permissions = EBasicPermission.EDIT, entityQueryParameter = "analysis-profile")
	@Operation(summary = "Create or update external finding descriptors from a Roslyn report.", description = DESCRIPTION, tags = "Findings")
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	public void createCustomRoslynFindingDescriptor(
			@QueryParam("analysis-profile") @Parameter(description = "The name of the analysis profile to be updated."
					+ " It cannot be null.", required = true) String analysisProfileName,
			@FormDataParam("report") @Parameter(array = @ArraySchema(schema = @Schema(type = "string", format = "binary")), description =
					"Given a Roslyn findings report in the payload, this service creates or"
							+ " updates external finding descriptors, updates the specified analysis profile by adding"
							+ " the rules from the report to the analysis profile. In addition, the finding schema of"
							+ " all projects referencing the profile are updated.") List<FormDataBodyPart> reports)
			throws SolmeRioException, ProjectConfigurationException, IOException {
		// All reports and the profile name are passed on unchanged. The overrides below are what
		// this subclass contributes to that processing.
		doProcess(reports, analysisProfileName);
	}

	@Override
	protected EAnalysisTool getTool() {
		return EAnalysisTool.ROSLYN;
	}

	@Override
	protected String getAnalysisGroupName() {
		return ROSLYN_CUSTOM_ANALYZERS_ANALYSIS_GROUP;
	}

	@Override
	protected void parseReport(String report, Map<String, RoslynRule> rulesById) throws SolmeRioException {
		// The whole report string is deserialized into a RoslynReport with a null check. Any
		// SolmeRioException raised here is not caught and propagates out of parseReport.
		RoslynReport roslynReport = JsonUtils.deserializeFromJsonWithNullCheck(report, RoslynReport.class);

		// Rules from every run are gathered into the caller's map, and a run with no rules map is
		// skipped. When two runs share a rule id, putAll keeps the later one, so runs with {X: a}
		// followed by {X: b} leave X mapped to b.
		for (RoslynAnalysisToolRun run : roslynReport.getRuns()) {
			Map<String, RoslynRule> rules = run.getRules();
			if (rules == null) {
				continue;
			}
			rulesById.putAll(rules);
		}
	}

}
