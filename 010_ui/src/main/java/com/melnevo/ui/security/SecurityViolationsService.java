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
			Takes the latest commit at or before the given commit for each code connector, finds builds mapped to \
			their revisions, and returns composition violations of type 'security' (from Xray connectors and \
			uploaded vulnerability reports) with their matching ignore rules. License and operational-risk \
			violations are excluded. The response also lists the missing partition uploads of each code connector \
			at these commits.""", tags = "Security Analysis")
	public ViolationsForCommitResponse getSecurityViolationsForCommit(
			@Parameter(description = "Commit for which the data should be provided.") @QueryParam("t") UnresolvedCommitDescriptor commit)
			throws StorageException, ProjectConfigurationException {

		// One initialization context is built per request and shared by the builds resolver and
		// the partitions checker, so both read the same index layer and external account provider.
		ConfigurationInitializationContext initializationContext = new ConfigurationInitializationContext(
				getIndexLayer(), (IExternalAccountProvider) openGlobalIndex(ExternalAccountIndex.class));
		// The same sources instance goes to the lookup and to the builds resolver, so violations
		// and builds are read from one set of composition sources.
		SoftwareCompositionSources sources = new SoftwareCompositionSources();

		// The exclusion rule index supplies the ignore rules returned next to each violation. The
		// partitions checker fills in the missing partition uploads of each code connector at the
		// matched commits.
		ViolationsForCommitLookup lookup = new ViolationsForCommitLookup(sources, getProjectStorageSystem(),
				openProjectIndex(CompositionExclusionRuleIndex.class, null),
				openProjectIndex(ExternalPropertiesIndex.class, null),
				new CommitBuildsResolver(sources, getProjectStorageSystem(), initializationContext),
				new RequiredPartitionsChecker(initializationContext, getProjectStorageSystem()));

		// Only violations for which isSecurityViolation holds are kept, so license and
		// operational-risk violations never reach the response. The commit is resolved exactly
		// before the lookup runs.
		return lookup.find(resolveExact(commit), CompositionViolation::isSecurityViolation);
	}
}
