/*
 * Lists the branches of a project that match the important-branch patterns configured on its
 * connectors. The static method reads the project configuration from the MetaIndex and joins the
 * "Important Branches" option values of all connectors into one compiled pattern list. It then
 * builds the full BranchesInfo through ProjectBranchesService.getBranchesInfo with the caller's
 * permissions and user, and keeps each name that any pattern matches.
 */
package com.melnevo.service.repository;

import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.permissions.ServicePermissions;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.user.User;
import com.melnevo.index.repository.ProjectRepositoryChangeIndex;
import com.melnevo.index.repository.git.GitRepositoryConnectorDescriptor;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.core.pattern.PatternList;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

@Path("api/projects/{project}/important-branches")
public class ProjectImportantBranchesService extends ApiBase {

	@GET
	@Operation(summary = "Get the names of the important branches", description = "Get the names of the important branches", tags = {"Project"})
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<String> getImportantBranches() throws StorageException {
		// The returned stream is lazy; toList() runs the filter here and keeps the order live,
		// then deleted, then anonymous.
		return getImportantBranches(getProjectStorageSystem().openProjectIndex(MetaIndex.class, null), getPermissions(),
				getUser(), openProjectIndex(ProjectRepositoryChangeIndex.class, null)).toList();
	}

	@NonNull
	public static Stream<String> getImportantBranches(MetaIndex meta, ServicePermissions permissions, User user,
			ProjectRepositoryChangeIndex projectRepositoryChangeIndex) throws StorageException {
		ProjectConfiguration config = meta.getValue(ProjectConfiguration.class);

		// Connectors without the option are skipped, and each option value may hold several
		// patterns, which are split and combined with those of the other connectors.
		List<String> patternStrings = config.getConnectors().stream()
				.map(connector -> connector.getOptionValue("Important Branches"))
				.filter(Objects::nonNull)
				.flatMap(string -> CollectionUtils.parseMultiValueStringToList(string, true).stream()).toList();

		PatternList importantBranchPatterns;
		try {
			importantBranchPatterns = GitRepositoryConnectorDescriptor.compileImportantBranchPatterns(patternStrings);
		} catch (ConnectorValidationException e) {
			// An invalid stored pattern becomes an unchecked IllegalStateException, so the request
			// fails instead of returning a partial list.
			throw new IllegalStateException(e);
		}

		// isOnlyLive is false so that deleted and anonymous branches are included, and other
		// users' pre-commit branches are already removed for callers without administrative
		// access.
		BranchesInfo branchInfo = ProjectBranchesService.getBranchesInfo(permissions, false,
				projectRepositoryChangeIndex, user.getUsername());

		// Virtual branches are present in branchInfo but are not matched against the patterns.
		return Stream.of(branchInfo.getLiveBranches(), branchInfo.getDeletedBranches(),
						branchInfo.getAnonymousBranches()).flatMap(Collection::stream)
				.filter(importantBranchPatterns::matchesAny);
	}
}
