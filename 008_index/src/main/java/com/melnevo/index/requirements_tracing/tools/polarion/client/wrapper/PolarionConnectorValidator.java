/*
 * Checks a configured Polarion document location against the live server before the connector is
 * used. validateConnector runs the checks in a fixed order, and each check queries the client for
 * one fact: the project exists, the user has each required permission, the configured work item
 * types exist, and at least one document matches. The first failing check throws a
 * ConnectorValidationException and stops the run. PolarionServerException and InterruptedException
 * from the client are wrapped in the same exception type, so callers handle a single checked type.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper;

import com.melnevo.core.analysis.configuration.ConnectorUtils;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.index.requirements_tracing.tools.polarion.client.exception.PolarionServerException;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.projectwebservice_types.Project;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.Module;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.EPolarionApplicablePermission;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.PolarionDocumentLocation;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.PolarionWorkItemType;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Contains the logic to verify if the connection and the needed access to a Polarion instance are configured correctly.
 */
public class PolarionConnectorValidator {

	/** The default Polarion work item type id. */
	public static final String POLARION_DEFAULT_WORK_ITEM_TYPE_ID = "heading";
	/**
	 * Supplies the project id, folder location and document name regexps that every check reads.
	 */
	private final PolarionDocumentLocation documentLocation;

	/** The types of work item included for the analysis */
	private final Set<String> includedWorkItemTypes;

	/**
	 * Each check makes its own client calls, so one validation run issues several separate server
	 * requests.
	 */
	private final PolarionServiceClient polarionClient;

	/** Constructor */
	public PolarionConnectorValidator(PolarionDocumentLocation documentLocation,
									  Collection<String> includedWorkItemTypes, PolarionServiceClient polarionClient) {
		this.documentLocation = documentLocation;
		// Copied into a HashSet, so duplicate type ids collapse and later changes to the caller's
		// collection do not affect validation.
		this.includedWorkItemTypes = new HashSet<>(includedWorkItemTypes);
		this.polarionClient = polarionClient;
	}

	/** Validates the connection. */
	public void validateConnector() throws ConnectorValidationException {
		// The project check comes first, so the later checks never query with an empty or unknown
		// project id.
		try {
			validateProjectId();
			validatePermissions();
			validateWorkItemTypes();
			// Runs before validateDocumentLocation, which compiles the same regexps with
			// Pattern.compile.
			ConnectorUtils.validateAndReturnPatterns(documentLocation.getDocumentNameRegexps(), "Document ID");
			validateDocumentLocation();
		} catch (PolarionServerException | InterruptedException e) {
			// rethrow selected exceptions as connector validation exceptions
			throw new ConnectorValidationException(e);
		}
	}

	/** Checks that the project id is not empty and valid (= available). */
	private void validateProjectId()
			throws ConnectorValidationException, PolarionServerException, InterruptedException {
		String projectId = documentLocation.getProjectId();
		if (StringUtils.isEmpty(projectId)) {
			throw new ConnectorValidationException("The project id is empty.");
		}

		Project project = polarionClient.getProject(projectId).getWithException();
		// isUnresolvable returns a Boolean, and only an explicit TRUE counts as missing; null or
		// false is treated as resolved.
		boolean projectResolved = !Boolean.TRUE.equals(project.isUnresolvable());
		if (!projectResolved) {
			throw new ConnectorValidationException(
					"The project with id '%s' could not be found in Polarion server. Project id could be misspelled or the permission to view the project is missing.".formatted(documentLocation.getProjectId()));
		}
	}

	/**
	 * Validates that the given work item types exist in the given Polarion project.
	 */
	private void validateWorkItemTypes() throws InterruptedException, PolarionServerException, ConnectorValidationException {
		String projectId = documentLocation.getProjectId();

		List<PolarionWorkItemType> polarionKnownWorkItemTypes = polarionClient.getWorkItemTypes(projectId).getWithException();

		Set<String> polarionKnownWorkItemTypeIds = polarionKnownWorkItemTypes.stream()
				.map(PolarionWorkItemType::getId)
				.collect(Collectors.toSet());

		// For example, included {requirement, heading, foo} against known {requirement} gives
		// {heading, foo}; removing heading leaves {foo}, so validation fails naming foo.
		Set<String> unknownWorkItemTypes = CollectionUtils.differenceSet(includedWorkItemTypes, polarionKnownWorkItemTypeIds);
		// The default heading type is always accepted, even if Polarion does not report it.
		unknownWorkItemTypes.remove(POLARION_DEFAULT_WORK_ITEM_TYPE_ID);
		if (!unknownWorkItemTypes.isEmpty()) {
			throw new ConnectorValidationException(
					"Work item types %s are not defined for project %s in the configured Polarion instance.".formatted(unknownWorkItemTypes, projectId));
		}
	}

	/** Checks that documents can be found using the current filtering options values (location and name) */
	private void validateDocumentLocation() throws PolarionServerException, ConnectorValidationException, InterruptedException {
		// Fetches the documents under the configured project and location; the name regexps are
		// applied afterwards in this method.
		Set<Module> modules = polarionClient.getModules(documentLocation.getProjectId(), documentLocation.getLocation()).getWithException();

		// An empty location fails here with its own message, before any name matching is tried.
		if (modules.isEmpty()) {
			throw new ConnectorValidationException("No documents found in the given location: " + documentLocation.getLocation());
		}

		boolean anyMatch = false;

		// The first regexp that matches any document ends the search; if no regexps are
		// configured, anyMatch stays false and validation fails.
		for (String documentNameRegex : documentLocation.getDocumentNameRegexps()) {
			// asMatchPredicate requires the whole id to match, so "REQ.*" accepts "REQ_spec" but
			// "REQ" does not.
			Predicate<String> documentNameFilter = Pattern.compile(documentNameRegex).asMatchPredicate();
			// Documents without an id are skipped rather than tested against the pattern.
			if (modules.stream().map(Module::getId).filter(Objects::nonNull)
					.anyMatch(documentNameFilter)) {
				anyMatch = true;
				break;
			}
		}

		if (!anyMatch) {
			String allDocumentIds = modules.stream().map(Module::getId).collect(Collectors.joining(", "));
			throw new ConnectorValidationException(
					"None of the found documents match the provided document names regexps. Are the document name regular expressions correct? Found documents: "
							+ allDocumentIds);
		}
	}

	/** Checks that given user has the required permissions for the project. */
	private void validatePermissions() throws PolarionServerException, ConnectorValidationException, InterruptedException {
		// Every permission constant in the enum must be granted for the project; the first missing
		// one is reported.
		for (EPolarionApplicablePermission applicablePermission : EPolarionApplicablePermission.values()) {
			if (!polarionClient.hasPermission(documentLocation.getProjectId(), applicablePermission.getPermissionId()).getWithException()) {
				throw new ConnectorValidationException(
						"User missing the required permission: %s for project %s".formatted(applicablePermission.getPermissionId(), documentLocation.getProjectId()));
			}
		}
	}

}
