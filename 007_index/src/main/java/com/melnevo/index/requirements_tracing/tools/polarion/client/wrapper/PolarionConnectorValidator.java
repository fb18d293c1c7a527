/*
 * Checks a Polarion connector setup against the live server: the project id is non-empty and
 * resolves, the user holds every applicable permission, the configured work item types are known
 * to the project, the document name regexps pass ConnectorUtils, and the document location
 * contains at least one document whose id matches a regexp. validateConnector runs these checks in
 * a fixed order and stops at the first failure. Each server query blocks on a
 * PolarionServiceClient future through getWithException. Server errors and interrupts are rethrown
 * as ConnectorValidationException, so callers handle a single checked type.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper;

import com.polarion.alm.ws.client.types.projects.Project;
import com.polarion.alm.ws.client.types.tracker.Module;
import com.melnevo.core.analysis.configuration.ConnectorUtils;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.index.requirements_tracing.tools.polarion.client.exception.PolarionServerException;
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

public class PolarionConnectorValidator {

	/**
	 * This work item type id is accepted even when the project does not report it, because
	 * validateWorkItemTypes removes it from the unknown set.
	 */
	public static final String POLARION_DEFAULT_WORK_ITEM_TYPE_ID = "heading";

	private final PolarionDocumentLocation documentLocation;
	private final Set<String> includedWorkItemTypes;
	private final PolarionServiceClient polarionClient;


	public PolarionConnectorValidator(PolarionDocumentLocation documentLocation,
									  Collection<String> includedWorkItemTypes, PolarionServiceClient polarionClient) {
		this.documentLocation = documentLocation;
		// The ids are copied into a HashSet, so duplicates collapse and later changes to the
		// caller's collection do not reach the validator.
		this.includedWorkItemTypes = new HashSet<>(includedWorkItemTypes);
		this.polarionClient = polarionClient;
	}

	/**
	 * Validates the connector configuration:
	 *
	 * <ul>
	 *     <li>Project ID</li>
	 *     <li>Project permissions</li>
	 *     <li>Work item types</li>
	 *     <li>Document name patterns</li>
	 *     <li>Document location</li>
	 * </ul>
	 *
	 * @throws ConnectorValidationException
	 * 		if any error are found.
	 */
	public void validateConnector() throws ConnectorValidationException {
		try {
			// The project id is checked first because every later step sends it to the server.
			validateProjectId();
			validatePermissions();
			validateWorkItemTypes();
			ConnectorUtils.validateAndReturnPatterns("Document ID", documentLocation.getDocumentNameRegexps());
			validateDocumentLocation();
		} catch (PolarionServerException | InterruptedException e) {
			throw new ConnectorValidationException(e);
		}
	}

	private void validateProjectId() throws ConnectorValidationException, PolarionServerException, InterruptedException {
		String projectId = documentLocation.getProjectId();
		if (StringUtils.isEmpty(projectId)) {
			throw new ConnectorValidationException("The project id is empty.");
		}

		// A missing project, or one the user cannot view, comes back as an unresolvable object
		// rather than an exception, so it is tested explicitly.
		Project project = polarionClient.getProject(projectId).getWithException();
		if (project.isUnresolvable()) {
			throw new ConnectorValidationException(
					"The project with id '%s' could not be found in Polarion server. Project id could be misspelled or the permission to view the project is missing."
							.formatted(documentLocation.getProjectId())
			);
		}
	}

	private void validateWorkItemTypes() throws InterruptedException, PolarionServerException,
			ConnectorValidationException {
		String projectId = documentLocation.getProjectId();

		List<PolarionWorkItemType> polarionKnownWorkItemTypes = polarionClient.getWorkItemTypes(projectId).getWithException();
		Set<String> polarionKnownWorkItemTypeIds = polarionKnownWorkItemTypes.stream()
				.map(PolarionWorkItemType::getId).collect(Collectors.toSet());

		// The difference holds the configured ids that the project does not know. For example,
		// included {heading, requirement, foo} and known {requirement} give {heading, foo}.
		// Removing heading leaves {foo}, which fails.
		Set<String> unknownWorkItemTypes = CollectionUtils.differenceSet(includedWorkItemTypes, polarionKnownWorkItemTypeIds);
		unknownWorkItemTypes.remove(POLARION_DEFAULT_WORK_ITEM_TYPE_ID);
		if (!unknownWorkItemTypes.isEmpty()) {
			throw new ConnectorValidationException(
					"Work item types %s are not defined for project %s in the configured Polarion instance."
							.formatted(unknownWorkItemTypes, projectId));
		}
	}

	private void validateDocumentLocation() throws PolarionServerException, ConnectorValidationException,
			InterruptedException {
		Set<Module> modules = polarionClient.getModules(documentLocation.getProjectId(), documentLocation.getLocation())
				.getWithException();

		// An empty location fails here, before any regexp is tried.
		if (modules.isEmpty()) {
			throw new ConnectorValidationException("No documents found in the given location: " +
												   documentLocation.getLocation());
		}

		boolean anyMatch = false;
		// The check passes if one regexp matches one document id, and the loop stops at the first
		// regexp that does. asMatchPredicate needs the whole id to match, so "REQ" does not accept
		// "REQ-1" but "REQ.*" does.
		for (String documentNameRegex : documentLocation.getDocumentNameRegexps()) {
			Predicate<String> documentNameFilter = Pattern.compile(documentNameRegex).asMatchPredicate();
			// Null ids are dropped because matching a null input would throw.
			if (modules.stream().map(Module::getId).filter(Objects::nonNull).anyMatch(documentNameFilter)) {
				anyMatch = true;
				break;
			}
		}

		if (!anyMatch) {
			String allDocumentIds = modules.stream().map(Module::getId).collect(Collectors.joining(", "));
			throw new ConnectorValidationException(
					"None of the found documents match the provided document names regexps. Are the document name regular expressions correct? Found documents: " +
					allDocumentIds);
		}
	}

	private void validatePermissions() throws PolarionServerException, ConnectorValidationException,
			InterruptedException {
		// Every permission in the enum is required, and the first missing one ends validation with
		// its id in the message.
		for (EPolarionApplicablePermission applicablePermission : EPolarionApplicablePermission.values()) {
			if (!polarionClient.hasPermission(documentLocation.getProjectId(), applicablePermission.getPermissionId())
					.getWithException()) {
				throw new ConnectorValidationException(
						"User missing the required permission: " + applicablePermission.getPermissionId() +
						" for project " + documentLocation.getProjectId());
			}
		}
	}
}
