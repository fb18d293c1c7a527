package com.melnevo.ui.security;

import com.melnevo.core.accounts.ExternalAccountIndex;
import com.melnevo.core.accounts.IExternalAccountProvider;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.model.ConfigurationInitializationContext;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.external.properties.ExternalPropertiesIndex;
import com.melnevo.index.repository.sca.CompositionExclusionRuleIndex;
import com.melnevo.index.repository.sca.CompositionViolation;
import com.melnevo.index.repository.sca.source.SoftwareCompositionSources;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.repository.RequiredPartitionsChecker;
import com.melnevo.service.software_composition.CommitBuildsResolver;
import com.melnevo.service.software_composition.ViolationsForCommitLookup;
import com.melnevo.service.software_composition.ViolationsForCommitResponse;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Returns the security composition violations for the given commit, resolved from the latest commit at or
 * before the given commit for each code connector. License and operational-risk violations are excluded. The
 * response also contains the missing partition uploads of each connector at the given commit. For the actual
 * retrieval logic see {@link ViolationsForCommitLookup}.
 */
@Path("api/projects/{project}/security/violations/for-commit")
public class SecurityViolationsService extends ApiBase {

	/**
	 * Returns the security violations for the given commit plus the missing partitions of its connectors.
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(operationId = "getSecurityViolationsForCommit", summary = "Get security violations for the "
			+ "given commit", description = "Takes the latest commit at or before the given commit for each "
			+ "code connector, finds builds mapped to their revisions, and returns composition violations of "
			+ "type 'security' (from Xray connectors and uploaded vulnerability reports) with their matching "
			+ "ignore rules. License and operational-risk violations are excluded. The response also lists the "
			+ "missing partition uploads of each code connector at these commits.", tags = "Security Analysis")
	public ViolationsForCommitResponse getSecurityViolationsForCommit(@Parameter(description = "Commit for which "
			+ "the data should be provided.") @QueryParam("t") UnresolvedCommitDescriptor commit)
			throws StorageException, ProjectConfigurationException {
		// The context is shared by the builds resolver and the partitions checker below, so both
		// see the same configuration.
		ConfigurationInitializationContext initializationContext = new ConfigurationInitializationContext(
				getIndexLayer(), (IExternalAccountProvider) openGlobalIndex(ExternalAccountIndex.class));

		// One sources instance is passed both to the lookup and to the builds resolver.
		SoftwareCompositionSources softwareCompositionSources = new SoftwareCompositionSources();
		ViolationsForCommitLookup lookup = new ViolationsForCommitLookup(softwareCompositionSources,
				getProjectStorageSystem(), openProjectIndex(CompositionExclusionRuleIndex.class, null),
				openProjectIndex(ExternalPropertiesIndex.class, null),
				new CommitBuildsResolver(softwareCompositionSources, getProjectStorageSystem(), initializationContext),
				new RequiredPartitionsChecker(initializationContext, getProjectStorageSystem()));

		// The commit is resolved exactly before lookup; the predicate keeps only security
		// violations, dropping license and operational-risk ones.
		return lookup.find(resolveExact(commit), CompositionViolation::isSecurityViolation);
	}
}
