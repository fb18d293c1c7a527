/*
 * Serves a cached GET endpoint that counts how often each token type occurs across the project's
 * content token index at an optional commit, optionally limited to one language. The counts are
 * returned as a CSV download. countTokenTypes walks all uniform paths in batches and adds every
 * token type of each matching element to a CounterSet. It then passes that set to createCsvContent
 * through the CSV response callback.
 */
package com.melnevo.service.resource.debug;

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

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;
import org.jspecify.annotations.Nullable;
import org.supercsv.io.CsvListWriter;

/** Counts the types of tokens that give a complete list of the distribution of tokens over all files in the project. */
@Path("api/projects/{project}/tokens/debug/token-type-count")
@Cache(maxAge = 1, eTagContributors = {AnalysisStateContributor.class, RequestContributor.class})
public class DebugTokenTypeCountService extends ApiBase {

	// Injected from the path template and used only to build the download file name, after
	// conversion to a valid file name.
	@PathParam("project")
	private String project;

	@GET
	@Operation(summary = "Count token types.", description = "Returns token types in CSV format.", tags = "Debugging")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public Response countTokenTypes(
			@Parameter(description = "The programming language to count tokens for. If omitted, all languages are considered.") @QueryParam("language") ELanguage language,
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit)
			throws StorageException {
		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);

		TokenElementIndex tokenIndex = openProjectIndex(TokenElementIndex.class, "content",
				historyAccessOption);

		CounterSet<ETokenType> counters = new CounterSet<>();
		List<UniformPath> codePaths = UniformPathCompatibilityUtil.convertCollection(tokenIndex.getAllUniformPaths());

		// Paths are loaded 500 at a time, so e.g. 1200 paths give three lookups of 500, 500 and
		// 200 elements instead of one lookup per path.
		for (List<UniformPath> pathsInBatch : Lists.partition(codePaths, 500)) {
			List<@Nullable TokenElementInfo> tokenElementsInBatch = tokenIndex.getTokenElementsForPaths(pathsInBatch);
			for (TokenElementInfo element : tokenElementsInBatch) {
				// The batch lookup may return null for a path, and such entries are skipped. A
				// null language counts every element; otherwise only elements of exactly that
				// language are counted.
				if (element != null) {
					if (language == null || element.getLanguage() == language) {
						element.getTokens().stream().map(IToken::getType).forEach(counters::inc);
					}
				}
			}
		}

		// The CSV rows are written by the callback passed to createCsvResponse; the cast assumes
		// that utility hands over a CsvListWriter.
		return CsvServiceUtils.createCsvResponse("token-type-counts-" + FileSystemUtils.toValidFileName(project),
				writer -> createCsvContent(counters, (CsvListWriter) writer));
	}

	private static void createCsvContent(CounterSet<ETokenType> counters, CsvListWriter writer) throws IOException {
		writer.writeHeader("Token Type", "Count");
		// After a fixed header row, the rows are ordered by count, highest first, and token types
		// that never occurred get no row.
		for (ETokenType type : counters.getKeysByValueDescending()) {
			writer.write(type.name(), counters.getValue(type));
		}
	}

}
