/*
 * Counts how often each token type occurs across a project's token index at a given commit,
 * optionally for one language only, and returns the totals as a CSV download. Paths are read in
 * batches of 500, and each file's tokens feed one shared counter set. The rows are then written in
 * descending order of count. Responses carry cache headers whose ETag depends on the analysis
 * state and the request.
 */
package com.melnevo.service.debug;

import com.google.common.collect.Lists;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.cache.Cache;
import com.melnevo.service.framework.cache.etag.AnalysisStateContributor;
import com.melnevo.service.framework.cache.etag.RequestContributor;
import com.melnevo.service.framework.util.CsvServiceUtils;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;
import org.supercsv.io.CsvListWriter;

/** Service to count the different kinds of token types. */
@Path("api/projects/{project}/debug/token-type-count")
@Cache(maxAge = 1, eTagContributors = {AnalysisStateContributor.class, RequestContributor.class})
public class DebugTokenTypeCountService extends ApiBase {

	// Injected from the request path and used only to name the CSV file.
	@PathParam("project")
	private String project;

	/** Returns the counts of the different token types. */
	@GET
	@Operation(summary = "Count token types.", description = "Returns token types in CSV format.", tags = "Debugging")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public Response countTokenTypes(
			@Parameter(description = "The programming language to count tokens for. If omitted, all languages are considered.") @QueryParam("language") ELanguage language,
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit)
			throws StorageException {
		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);
		// The commit is resolved to a history access option first, and the token index is opened
		// under the "content" name at that point in history.
		TokenElementIndex tokenIndex = openProjectIndex(TokenElementIndex.class, "content", historyAccessOption);

		CounterSet<ETokenType> counters = new CounterSet<>();
		// All paths of the index are loaded up front; only the token data is fetched in batches.
		List<UniformPath> codePaths = UniformPathCompatibilityUtil.convertCollection(tokenIndex.getAllUniformPaths());
		// Batching bounds how much token data is held at once: e.g. 1,234 paths give batches of
		// 500, 500 and 234.
		for (List<UniformPath> pathsInBatch : Lists.partition(codePaths, 500)) {
			// The result may hold null entries for paths without token data; these are skipped
			// below.
			List<@Nullable TokenElementInfo> tokenElementsInBatch = tokenIndex.getTokenElementsForPaths(pathsInBatch);
			for (TokenElementInfo element : tokenElementsInBatch) {
				// A null language means no filter, so tokens of every language are counted.
				if (element != null && (language == null || element.getLanguage() == language)) {
					// Each token adds one to the counter of its type, so the counts are token
					// occurrences, not distinct files.
					element.getTokens().stream().map(IToken::getType).forEach(counters::inc);
				}
			}
		}
		// The project name is made file-name safe before use, e.g. project "a/b" yields a name
		// starting "token-type-counts-" plus the sanitized form.
		return CsvServiceUtils.createCsvResponse("token-type-counts-" + FileSystemUtils.toValidFileName(project),
				csvListWriter -> createCsvContent(counters, csvListWriter));
	}

	private static void createCsvContent(CounterSet<ETokenType> counters, CsvListWriter csvListWriter)
			throws IOException {
		csvListWriter.writeHeader("Token Type", "Count");
		// Rows come out in descending count order; a type with no tokens never appears.
		for (ETokenType type : counters.getKeysByValueDescending()) {
			csvListWriter.write(type.name(), counters.getValue(type));
		}
	}

}
