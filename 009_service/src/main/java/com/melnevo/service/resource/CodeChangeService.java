/*
 * Reports which line regions of a code element changed after a baseline, with the time of the last
 * change in each region. The path must be a code or architecture path, and an architecture prefix
 * is stripped. The content index and the change index are then opened at the same history point.
 * The element must exist in both, or the request ends with 404. The baseline is resolved to a
 * timestamp and, together with the element's text, used to filter the change regions and turn them
 * into line regions.
 */
package com.melnevo.service.resource;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.code_change.ChangeRegions;
import com.melnevo.index.code_change.CodeChangeIndex;
import com.melnevo.index.code_change.CodeChangeUtils;
import com.melnevo.index.code_change.LineBasedChangeRegion;
import com.melnevo.index.code_change.UnresolvedBaseline;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.List;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * API access for information about changes in files.
 */
@Path("api/projects/{project}/code-changes")
public class CodeChangeService extends ApiBase {

	/**
	 * Returns information on code changes. Returns for all changes after the given baseline the timestamp of the last
	 * change in the corresponding region. Regions are line-based starting at 1 with both bounds being inclusive.
	 */
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@GET
	@Path("{uniformPath}")
	@Operation(summary = "Get code changes", description = "Retrieves information on code changes. Returns "
			+ "for all changes after the given baseline the timestamp of the last change in the corresponding "
			+ "region. Regions are line-based starting at 1 with both bounds being inclusive.", tags = { "Source Code",
					"Delta" }, responses = {
							@ApiResponse(responseCode = "400", description = "The uniform path is not a code or architecture path."),
							@ApiResponse(responseCode = "404", description = "The uniform path does not exist.") })
	public List<LineBasedChangeRegion> getCodeChanges(
			@PathParam("uniformPath") UniformPath uniformPath,
			@Parameter(description = "The baseline name or baseline timestamp. Only changes that happened after this baseline are returned. "
					+ "If no baseline is given, all changes are reported.") @QueryParam("baseline") UnresolvedBaseline baseline,
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which "
					+ "the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon. This "
					+ "can be used to get a historic view on the changes.") @QueryParam("t") UnresolvedCommitDescriptor endCommit)
			throws StorageException {
		// Any other kind of path is rejected with 400 before any index is opened.
		if (!uniformPath.isCodePath() && !uniformPath.isArchitecturePath()) {
			throw new BadRequestException("Uniform path must be a code or architecture path!");
		}
		String path = uniformPath.toString();
		// An architecture path refers to the underlying code file, and removing the prefix gives
		// the key under which both indexes store it.
		if (uniformPath.isArchitecturePath()) {
			path = ArchitectureMetricsUtils.removeArchitecturePathPrefix(path);
		}

        // One option is shared by both indexes, so the change regions and the text used to map
        // them to lines come from the same state.
        HistoryAccessOption historyAccessOption = determineHistoryOption(endCommit);

        // The content index is opened by its name through a deprecated overload; the suppression
        // covers only that call.
        @SuppressWarnings("deprecation") TokenElementIndex contentIndex = openProjectIndex(TokenElementIndex.class, "content", historyAccessOption);

		CodeChangeIndex codeChangeIndex = openProjectIndex(CodeChangeIndex.class,
                historyAccessOption);
		ChangeRegions changes = codeChangeIndex.getChangeRegion(path);
		TokenElementInfo elementInfo = contentIndex.getTokenElement(path);
		// Both lookups are required, because converting change regions to lines needs the
		// element's text as well as its changes.
		if (changes == null || elementInfo == null) {
			throw new NotFoundException("Element with path " + path + " does not exist!");
		}
		// The baseline is resolved against the project's storage into a timestamp, and only
		// changes after it are kept.
		long baselineTimestamp = baseline.resolve(getProjectStorageSystem());
		// The element's text is what lets the regions be expressed as 1-based line ranges with
		// both bounds inclusive.
		return CodeChangeUtils.filterAndConvertToLineRegions(changes, elementInfo.getText(), baselineTimestamp);
	}

}
