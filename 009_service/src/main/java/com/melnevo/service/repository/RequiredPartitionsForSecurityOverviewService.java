/*
 * Serves a GET endpoint that, for a commit given by the "t" query parameter, lists the partitions
 * the project's configuration requires but for which no external upload is present. Each request
 * builds a configuration context from the index layer and the global external credentials index.
 * It hands that context, with the project storage system, to a RequiredPartitionsChecker, then
 * resolves the commit and returns whatever the checker reports.
 */
package com.melnevo.service.repository;

import com.melnevo.core.accounts.ExternalCredentialsIndex;
import com.melnevo.core.accounts.IExternalCredentialsProvider;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.model.ConfigurationInitializationContext;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Given a commit, provides information about missing partition uploads across all code connectors.
 */
@Path("api/projects/{project}/external-analysis/security-overview/missing-partitions")
public class RequiredPartitionsForSecurityOverviewService extends ApiBase {

	/**
	 * Computes and returns a list of all partitions for which, based on the project's configuration, no external uploads are present.
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Check required partitions for security overview",
			description = "Returns all required partitions without external uploads across all code connectors.",
			tags = {"External Analysis"})
	public List<RequiredPartitionsChecker.MissingPartitionInfo> getMissingPartitionsForSecurityView(
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds " +
					"since 1970) for which the data should be provided. " +
					"This can optionally be prefixed by the name of the branch, followed by a colon.")
			@QueryParam("t") UnresolvedCommitDescriptor commit)
			throws StorageException, ProjectConfigurationException {
		// The external credentials index is opened as a global index rather than a project index,
		// and it serves as the account provider for the configuration context.
		IExternalCredentialsProvider accountProvider = openGlobalIndex(ExternalCredentialsIndex.class);
		ConfigurationInitializationContext configurationInitializationContext = new ConfigurationInitializationContext(
				getIndexLayer(), accountProvider);
		// A new checker is built per request from the context and the project storage system, so
		// no checker state is shared between calls.
		RequiredPartitionsChecker requiredPartitionsChecker =
				new RequiredPartitionsChecker(configurationInitializationContext,
						serviceInfo.getProjectStorageSystem());

		// The unresolved descriptor from the query parameter has to be resolved into a concrete
		// commit before the checker can use it.
		CommitDescriptor resolvedCommitDescriptor = resolve(commit);
		// Storage or configuration exceptions raised while checking are not caught here and
		// propagate to the caller of the endpoint.
		return requiredPartitionsChecker.checkMissingPartitionUploads(resolvedCommitDescriptor);
	}
}
