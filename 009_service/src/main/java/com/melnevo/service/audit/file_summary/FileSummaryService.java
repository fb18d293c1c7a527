package com.melnevo.service.audit.file_summary;

import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.EComplexPermission;
import com.melnevo.service.framework.authorization.RequiresComplexPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.io.IOException;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/** Endpoint to retrieve file summary for a given file path. */
@Path("api/file-summary")
public class FileSummaryService extends ApiBase {

	/**
	 * Return pairs of file types to {@link FileSummary.FileSummaryInfoRecord} from most lines of code to least.
	 * <p>
	 * Example request: {@code GET /api/file-summary?path=C:/repositories/myproject}
	 * <p>
	 * Example response: {@code
	 * [["java",{"numberOfFiles":254,"linesOfCode":33720}],
	 * ["adoc",{"numberOfFiles":7,"linesOfCode":204}],
	 * ["yml",{"numberOfFiles":4,"linesOfCode":51}]]}
	 *
	 * @param path     Of a folder in the local file system to be audited.
	 * @param includes Include patterns with which certain file types of the audited path get displayed in the result list.
	 * @param excludes Exclude patterns with which certain file types of the audited path do not get displayed in the result list.
	 */
	@GET
	@RequiresComplexPermission(EComplexPermission.MAY_ACCESS_AUDIT_PERSPECTIVE)
	@Operation(summary = "Get file summary", description = "Retrieves the file summary showing the different file types in a given folder on the local file system along with the corresponding number of lines of code.", tags = {
			"Audit" })
	public PairList<String, FileSummary.FileSummaryInfoRecord> getFileSummary(
			@Parameter(description = "The path to a folder in the local file system for which the summary is created.")
			@QueryParam("path") String path,
			@Parameter(description = "Included files of summary, given as ant pattern. Matching is case insensitive.")
			@QueryParam("includes") List<String> includes,
			@Parameter(description = "Excluded files of summary, given as ant pattern. Matching is case insensitive.")
			@QueryParam("excludes") List<String> excludes
	) throws IOException {
		if (StringUtils.isEmpty(path)) {
			return new PairList<>();
		}
		FileSummary fileSummary = new FileSummary(path, removeSpaces(includes), removeSpaces(excludes));
		return fileSummary.getLinesOfCodeAndNumberOfFiles();
	}

	/** Drops empty patterns and trims the remaining ones. */
	private static List<String> removeSpaces(List<String> strings) {
		return CollectionUtils.filterAndMap(strings, s -> !StringUtils.isEmpty(s), String::trim);
	}

}
