package com.melnevo.ui.security;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.external.properties.ExternalPropertiesIndex;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.index.repository.sca.CompositionViolation;
import com.melnevo.index.repository.sca.jfrog.JFrogXrayIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.software_composition.ViolationsForCommitLookup;
import com.melnevo.service.software_composition.ViolationsForCommitResponse;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.List;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Returns security composition violations with their matching ignore rules for the given commit.
 *
 * <p>Uses {@link ViolationsForCommitLookup} and keeps only the violations for which
 * {@link CompositionViolation#isSecurityViolation()} holds.</p>
 */
@Path("api/projects/{project}/security/violations/for-commit")
public class SecurityViolationsService extends ApiBase {

	/**
	 * Callers need only view permission on the project.
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(operationId = "getSecurityViolationsForCommit", summary = "Get security violations for the given commit", description = """
			Takes the latest commit at or before the given commit, finds builds mapped to its revision, and \
			returns composition violations of type 'security' (from Xray connectors) with their matching ignore \
			rules. License and operational-risk violations are excluded.""", tags = "Security Analysis")
	public ViolationsForCommitResponse getSecurityViolationsForCommit(
			@Parameter(description = "Commit for which the data should be provided.") @QueryParam("t") UnresolvedCommitDescriptor commit)
			throws StorageException {

		// The Xray index supplies the builds of the commit's revision, their violations and the ignore rules returned
		// next to each violation.
		ViolationsForCommitLookup lookup = new ViolationsForCommitLookup(openProjectIndex(JFrogXrayIndex.class, null),
				openProjectIndex(RepositoryLogIndex.class, null), openProjectIndex(ExternalPropertiesIndex.class, null),
				openCommitDescriptorIndex(), this::resolve);

		// Only violations for which isSecurityViolation holds are kept, so license and
		// operational-risk violations never reach the response.
		return lookup.find(List.of(commit), CompositionViolation::isSecurityViolation);
	}
}
