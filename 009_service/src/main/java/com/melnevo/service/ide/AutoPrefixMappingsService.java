/*
 * Computes path prefix mappings for a list of local file paths against one project's path lookup
 * index on a branch. An empty branch falls back to the project's default branch, and to unbranched
 * head reading when that default is also empty. The index is opened once, and each input path is
 * looked up in it. A hit yields a common suffix plus candidate paths, and each candidate becomes a
 * mapping whose from and to parts are the input and the candidate with that suffix removed.
 * Results are concatenated in input order.
 */
package com.melnevo.service.ide;

import com.google.common.collect.ImmutableList;
import com.melnevo.core.index.CommitResolvingStorageSystem;
import com.melnevo.index.resource.path_lookup.PathLookupIndex;
import com.melnevo.service.base.ApiBase;

import jakarta.ws.rs.Path;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Provides functionality for Ideas Path Mapping Feature AutoPrefixMapper. See
 * {@link IAutoPrefixMappingsServiceApi} for
 * details.
 */
@Path("api/projects/{project}/auto-prefix-mappings")
public class AutoPrefixMappingsService extends ApiBase implements IAutoPrefixMappingsServiceApi {

	@Override
	public List<ProjectMapping> calculateProjectMappings(String branchName, List<String> filePaths)
			throws StorageException {
		// The instance entry point uses the request's project storage and the service's primary
		// public id as the project id stored in each mapping.
		return calculateProjectMappings(getProjectStorageSystem(), serviceInfo.getPrimaryPublicId(), branchName,
				filePaths);
	}
	public static List<ProjectMapping> calculateProjectMappings(CommitResolvingStorageSystem projectStorageSystem,
			PublicProjectId projectId, String branchName, List<String> filePaths) throws StorageException {
		// A path without a lookup hit adds nothing and a path with several candidates adds one
		// mapping each, so the result size need not equal the input size and may be empty.
		List<ProjectMapping> projectMappings = new ArrayList<>();

		PathLookupIndex lookupIndex = openPathLookupIndex(projectStorageSystem, branchName);

		for (String file : filePaths) {
			projectMappings.addAll(searchMappingsForProject(lookupIndex, projectId, file));
		}
		return projectMappings;
	}

	private static List<ProjectMapping> searchMappingsForProject(PathLookupIndex lookupIndex,
																 PublicProjectId projectId, String file) throws StorageException {
		Optional<Pair<String, ImmutableList<String>>> paths = lookupIndex.lookupPath(file);
		// No match for this path contributes an empty list rather than an error.
		if (!paths.isPresent()) {
			return Collections.emptyList();
		}
		List<ProjectMapping> projectMappings = new ArrayList<>();
		String matchedCommonSuffix = paths.get().getFirst();
		for (String pathCandidate : paths.get().getSecond()) {
			// Example: for file "work/app/src/a/B.java", common suffix "src/a/B.java" and
			// candidate "mod/src/a/B.java", from is "work/app/" and to is "mod/".
			String from = StringUtils.stripSuffix(file, matchedCommonSuffix);
			String to = StringUtils.stripSuffix(pathCandidate, matchedCommonSuffix);
			// The full candidate path is kept alongside the prefixes so the caller sees which
			// project file the mapping targets.
			ProjectMapping mapping = new ProjectMapping(pathCandidate, projectId, from, to);
			projectMappings.add(mapping);
		}
		return projectMappings;
	}

	private static String getBranchName(CommitResolvingStorageSystem projectStorageSystem, String branchName) throws StorageException {
		// A null or empty branch name, which the optional query parameter allows, selects the
		// default branch recorded in the project's meta index.
		if (!StringUtils.isEmpty(branchName)) {
			return branchName;
		}
		return projectStorageSystem.openProjectIndex(MetaIndex.class, null).getDefaultBranchName();
	}

	private static PathLookupIndex openPathLookupIndex(CommitResolvingStorageSystem projectStorageSystem, String branchName) throws StorageException {
		String branchNameOrDefault = getBranchName(projectStorageSystem, branchName);

		HistoryAccessOption historyAccessOption = HistoryAccessOption.readHeadUnbranched();
		// Unbranched head reading stays in effect only when even the default branch name is empty.
		if (!StringUtils.isEmpty(branchNameOrDefault)) {
			historyAccessOption = HistoryAccessOption.readHead(branchNameOrDefault);
		}
		return projectStorageSystem.openProjectIndex(PathLookupIndex.class, historyAccessOption);
	}

}
