/*
 * Accepts a multipart upload of one or more Parasoft C/C++test reports plus an analysis profile
 * name. The caller must have EDIT permission on that profile. The request goes to the inherited
 * doProcess. Through the three overrides, doProcess learns the tool, the analysis group name, and
 * how to turn a report's text into rules. parseReport adds the rules it parses into a map keyed by
 * rule ID that the caller supplies.
 */
package com.melnevo.service.findings;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import com.melnevo.index.upload.parasoft.ParasoftCppTestRule;
import com.melnevo.index.upload.parasoft.ParasoftCppTestRuleParser;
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
import java.util.function.Function;
import java.util.stream.Collectors;

import org.solmerio.engine.core.core.SolmeRioException;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataParam;
import org.xml.sax.SAXException;

/**
 * Given a Parasoft C/C++test findings report in the payload, this service creates or updates
 * external finding descriptors, updates the specified analysis profile by adding the rules from the report to the
 * analysis profile. In addition, the finding schema of all projects referencing the profile are updated.
 */
@Path("api/external-findings/descriptions/from-parasoft-report")
public class ParasoftFindingDescriptorCreationService extends
		FindingDescriptorCreationServiceBase<ParasoftCppTestRule> {

	/**
	 * Package-private so that it can be shared. Here it serves as both the operation description
	 * and the description of the report parameter.
	 */
	static final String DESCRIPTION =
			"Given a Parasoft C/C++test findings report in the payload, this service creates or updates " +
					"external finding descriptors, updates the specified analysis profile by adding the rules from " +
					"the report to the analysis profile. In addition, the finding schema of all projects " +
					"referencing the profile are updated.";

	/**
	 * Returned by getAnalysisGroupName as the group name for these rules.
	 */
	private static final String PARASOFT_ANALYZERS_ANALYSIS_GROUP = "Parasoft C/C++test";

	/**
	 * @param reports            the given report to upload the rules from.
	 * @param analysisProfileName the analysis profile to update.
	 */
	@POST
	@Operation(
			summary = "Create or update external finding descriptors from a Parasoft report.",
			description = DESCRIPTION,
			tags = {"Findings"})
	@RequiresBasicPermission(
			scope = EBasicPermissionScope.ANALYSIS_PROFILES,
			permissions = EBasicPermission.EDIT,
			entityQueryParameter = "analysis-profile"
	)
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	public void createParasoftFindingDescriptor(
			@Parameter(
					description = "The name of the analysis profile to be updated. It cannot be"
							+ " null.",
					required = true
			) @QueryParam("analysis-profile") String analysisProfileName,
			@Parameter(
					description = DESCRIPTION,
					array = @ArraySchema(schema = @Schema(type = "string", format = "binary"))) @FormDataParam("report") List<FormDataBodyPart> reports)
			throws SolmeRioException, ProjectConfigurationException, IOException {
		// The profile name is also used by the permission check, which reads the same
		// 'analysis-profile' query parameter through entityQueryParameter.
		doProcess(reports, analysisProfileName);
	}

	/**
	 * Identifies the tool for the base class's descriptor handling.
	 */
	@Override
	protected EAnalysisTool getTool() {
		return EAnalysisTool.PARASOFT_CPP_TEST;
	}

	/**
	 * Supplies the fixed group name to the base class.
	 */
	@Override
	protected String getAnalysisGroupName() {
		return PARASOFT_ANALYZERS_ANALYSIS_GROUP;
	}

	/**
	 * Receives the report as a string and writes into a map owned by the caller.
	 */
	@Override
	protected void parseReport(String report, Map<String, ParasoftCppTestRule> rulesById) throws SolmeRioException {
		try {
			// A new parser is created on each call. Only the keys of its result are used, and the
			// mapped strings are discarded.
			Map<ParasoftCppTestRule, String> parsedRules = new ParasoftCppTestRuleParser().parse(report);
			// Collectors.toMap throws IllegalStateException if two parsed rules share an ID.
			Map<String, ParasoftCppTestRule> parsedRulesById = parsedRules.keySet().stream()
					.collect(Collectors.toMap(ParasoftCppTestRule::getId, Function.identity()));
			// putAll replaces any entry already present with the same ID. When one map is filled
			// across several calls, the most recently parsed rule for an ID remains.
			rulesById.putAll(parsedRulesById);
		} catch (SAXException | IOException e) {
			// SAX and I/O failures are wrapped so the method throws only the SolmeRioException
			// declared by the overridden signature.
			throw new SolmeRioException(e);
		}
	}
}
