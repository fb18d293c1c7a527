/*
 * Dumps one project's term-path-frequency index at a requested commit as a CSV file download with
 * one row per term. The commit from the t query parameter becomes an exact history read option,
 * the index is opened at it, and every term is written with the number of distinct uniform paths
 * it occurs in.
 */
package com.melnevo.service.testimpact.debug;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.rest.MoreMediaTypes;
import com.melnevo.index.tests.information_retrieval.TermPathFrequencyIndex;
import com.melnevo.index.tests.information_retrieval.data.Term;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;
import com.melnevo.service.framework.util.ResponseUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.util.Map;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Debug endpoint dumping the term-path-frequency index. */
@Path("api/projects/{project}/tests/information-retrieval/debug/term-path-frequency")
public class TermPathFrequencyIndexDebugService extends ApiBase {

	private static final char CSV_SEPARATOR_CHAR = ';';

	/**
	 * Returns a CSV dump of the term-path-frequency index for the given project
	 * and commit, with one row per term showing the number of uniform paths it
	 * appears in.
	 */
	@GET
	@Operation(description = "Dumps all terms and the number of uniform paths per term as CSV.", tags = "Debugging")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces(MoreMediaTypes.TEXT_CSV)
	public Response getTermPathFrequencies(@QueryParam("t")
	@Parameter(description = "The commit to read the index at.") UnresolvedCommitDescriptor commit)
			throws StorageException {
		HistoryAccessOption historyAccessOption = determineHistoryOptionExact(commit);
		TermPathFrequencyIndex index = openProjectIndex(TermPathFrequencyIndex.class, historyAccessOption);

		// Rows follow the iteration order of the map returned by getAll, since nothing is sorted.
		Map<Term, CounterSet<UniformPath>> allEntries = index.getAll();

		StringBuilder csvBuilder = new StringBuilder();
		csvBuilder.append("term").append(CSV_SEPARATOR_CHAR).append("number_of_uniform_paths").append("\n");

		for (Map.Entry<Term, CounterSet<UniformPath>> entry : allEntries.entrySet()) {
			// Terms are stored as ids, so each one is mapped back to its text through the index's
			// abbreviator.
			String termString = index.abbreviator().unabbreviate(entry.getKey().getTermId());
			// Counts the keys of the counter set, that is the distinct paths, so the counts held
			// per path do not change the number.
			int pathCount = entry.getValue().getKeys().size();

			csvBuilder.append(termString).append(CSV_SEPARATOR_CHAR).append(pathCount).append("\n");
		}

		return ResponseUtils.getFileDownloadResponse(csvBuilder.toString(), MoreMediaTypes.TEXT_CSV_TYPE,
				"term-path-frequency.csv");
	}

}
