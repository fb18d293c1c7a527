/*
 * Groups files whose text is identical and reports them as groups keyed by a content hash,
 * optionally treating files that differ only in whitespace as equal. The inherited
 * findFilesWithIdenticalProperties collects and filters the paths, calls groupPaths, drops groups
 * of fewer than two files, and then adds metric data. The request method stores the commit's
 * history option and the whitespace flag in instance fields before that call, because groupPaths,
 * computeHash and fetchCode read those fields. Code paths are read from one token element index
 * opened per grouping run, while other paths open their own content index.
 */
package com.melnevo.service.audit;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.utils.XXHashUtils;
import com.melnevo.index.resource.ResourceServiceUtils;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Service to detect files with an identical content
 */
@Path("api/projects/{project}/audit/files-with-identical-content/{uniformPath: .*}")
public class FilesWithIdenticalContentService extends FilesWithIdenticalPropertyServiceBase {

	private static final String PARAM_NAME_IGNORE_WHITESPACES = "ignoreWhitespaces";

	/**
	 * Holds the request's whitespace flag so that the hashing helper, reached only through
	 * groupPaths, can read it without a parameter.
	 */
	private boolean isIgnoreWhitespaces;

	/**
	 * Holds the history option that groupPaths and fetchCode use to open indexes; it must be
	 * assigned before the inherited search runs.
	 */
	private HistoryAccessOption historyAccessOption;

	/**
	 * @see FilesWithIdenticalPropertyServiceBase#findFilesWithIdenticalProperties(String, HistoryAccessOption, UniformPath)
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get files with an identical content", description = "Retrieves files.", tags = {
			"Audit" }, responses = {
					@ApiResponse(responseCode = "204", description = "No data available") })
	public List<FileGroup> getFilesWithIdenticalContent(@PathParam("uniformPath") UniformPath uniformPath,
			@QueryParam("t") @Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") UnresolvedCommitDescriptor commit,
			@QueryParam(PARAM_NAME_REGEX_FILTER) String regexFilter,
			@QueryParam(PARAM_NAME_IGNORE_WHITESPACES) @DefaultValue("true") boolean isIgnoreWhitespaces)
			throws StorageException {

		// Both fields are assigned before findFilesWithIdenticalProperties because that call
		// reaches groupPaths, which reads them.
		historyAccessOption = determineHistoryOption(commit);
		this.isIgnoreWhitespaces = isIgnoreWhitespaces;
		return findFilesWithIdenticalProperties(regexFilter, historyAccessOption, uniformPath);
	}

	@Override
	protected Map<String, Set<UniformPath>> groupPaths(List<UniformPath> uniformPaths)
			throws StorageException {
		Map<String, Set<UniformPath>> uniformPathsByContentHash = new HashMap<>();
		// Opened once and passed to every fetchCode call, so code paths share one index instead of
		// opening one per file.
		TokenElementIndex tokenElementIndex = TokenElementIndex.open(getProjectStorageSystem(), historyAccessOption);
		for (UniformPath path : uniformPaths) {
			String hashValue = computeHash(path, tokenElementIndex);
			// The hash string becomes the group key and later the group name, and files with equal
			// hashes end up in the same set.
			uniformPathsByContentHash.computeIfAbsent(hashValue, x -> new HashSet<>())
					.add(path);
		}
		return uniformPathsByContentHash;

	}

	private String computeHash(UniformPath path, TokenElementIndex tokenElementIndexForCode) throws StorageException {
		String content = fetchCode(path, tokenElementIndexForCode);
		return computeHash(content, isIgnoreWhitespaces);
	}

	/** Computes an XXhash of the given content, optionally with all whitespaces removed. */
	@VisibleForTesting
	protected static String computeHash(String content, boolean isIgnoreWhitespaces) {
		// With whitespace ignored, "a b\n" and "ab" both hash the text "ab" and so fall into one
		// group.
		if (isIgnoreWhitespaces) {
			content = StringUtils.removeWhitespace(content);
		}
		// The prefix keeps the hash algorithm visible in the group name; toHexString writes the
		// 64-bit value as unsigned hex without leading zeros.
		return "XXhash64-" + Long.toHexString(XXHashUtils.xxhash64(content));
	}

	private String fetchCode(UniformPath path, TokenElementIndex tokenElementIndexForCode) throws StorageException {
		TokenElementIndex elementIndexToUse = tokenElementIndexForCode;
		// Only code paths use the shared index passed in; any other path opens a content index
		// with the same history option.
		if (!path.isCodePath()) {
			// non-code paths are read from their own content index
			elementIndexToUse = ResourceServiceUtils.openContentIndex(path, historyAccessOption, getProjectStorageSystem());
		}
		return elementIndexToUse.getTokenElementByPath(path).getText();
	}
}
