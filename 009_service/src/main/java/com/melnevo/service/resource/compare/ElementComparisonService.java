/*
 * Serves a GET endpoint that returns a list of diffs between two text elements, each named by a
 * project, a uniform path and an optional commit joined in one query string. getDiffs calls
 * fetchElement for both sides. fetchElement splits the string with FULL_PATH_PATTERN, then either
 * reads a file from local disk, when the project part is the local marker, or checks project read
 * permission, opens the project storage at the chosen history point and looks the element up in
 * the token element index. getDiffs then runs either one region diff or a sequence of line-based
 * and token-based differs over the two elements.
 */
package com.melnevo.service.resource.compare;

import com.melnevo.core.permissions.ServicePermissions;
import com.melnevo.core.utils.UnresolvedCommitDescriptorUtils;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.resource.diff.TokenBasedDiffer;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.IMelnevoServiceInfo;
import com.melnevo.service.framework.authorization.RequiresNoPermission;

import eu.galriro.check.framework.scanner.ELanguage;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.ForbiddenException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.cache.StorageCacheConfiguration;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.diff.DiffDescription;
import org.solmerio.lib.commons.diff.LineBasedDiffer;
import org.solmerio.lib.commons.diff.RegionDiffer;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.uniformpath.SpecItemUniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Compares two elements from two {@link TokenElementIndex} instances. */
@Path("api/compare-elements")
public class ElementComparisonService extends ApiBase {

	/**
	 * Used only to record failures of the token-based differ, which are logged and not passed to
	 * the caller.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Special project id used to mark local files (i.e. the path represents an absolute local path, instead of a
	 * project relative uniform path).
	 */
	private static final String LOCAL_DISK_ACCESS_MARKER = "_local_";

	/** Pattern for fully qualified path. */
	private static final Pattern FULL_PATH_PATTERN = Pattern.compile("^(.+?)/(.+?)(?:#@#(.+))?$");

	/**
	 * Compares two elements with each other. The elements are given via a full path including project and uniform path
	 * and (optionally) the commit separated by '#@#'.
	 */
	@GET
	@Operation(summary = "Get diffs for two files",
			description = "Compares two elements with each other. The elements are given via a full path including project and uniform path and (optionally) the commit separated by '#@#'.",
			tags = {
					"Project",
					"Source Code"
			})
	@RequiresNoPermission(description = "Requires read permissions on the projects containing the files to be compared.")
	public List<DiffDescription> getDiffs(
			@QueryParam("left") @Parameter(required = true, description = "The full path of the left element of the comparison. Notation: {project}/{uniformPath}#@#{commit}") String leftPath,
			@QueryParam("right") @Parameter(required = true, description = "The full path of the right element of the comparison. Notation: {project}/{uniformPath}#@#{commit}") String rightPath,
			@QueryParam("region") @Parameter(description = ("An optional explicit region to focus on. This can be used, e.g., to highlight differences in a clone. " +
					"The format of this region is 'leftStart-leftEnd:rightStart-rightEnd', e.g. '45-67:22-43'.")) String region)
			throws StorageException {

		// Both sides are fetched before any diffing, so a bad path, a missing permission or an
		// unreadable local file on either side aborts the request before any result is built.
		TokenElementInfo leftElement = fetchElement(leftPath, serviceInfo);
		TokenElementInfo rightElement = fetchElement(rightPath, serviceInfo);

		List<DiffDescription> diffs = new ArrayList<>();

		// A region request bypasses all other differs, so the response then holds exactly one diff
		// focused on the given ranges, e.g. '45-67:22-43'.
		if (region != null) {
			diffs.add(new RegionDiffer(region).performDiff(leftElement.getText(), rightElement.getText()));
			return diffs;
		}

		// Only the left element's path decides whether both sides are treated as spec items; the
		// right path is not inspected.
		boolean isSpecItemDiff = UniformPath.parse(leftElement.getUniformPath()) instanceof SpecItemUniformPath;

		// For ordinary files the list order is: line diff with false, line diff with true, then
		// the token diff. Spec items get only the line diff with true, so clients see one entry
		// for spec items and three for other files, or two if the token differ throws.
		if (!isSpecItemDiff) {
			diffs.add(new LineBasedDiffer(false).performDiff(leftElement.getText(), rightElement.getText()));
		}

		// This line based diff is always added, also for spec items
		diffs.add(new LineBasedDiffer(true).performDiff(leftElement.getText(), rightElement.getText()));

		// Only ArrayIndexOutOfBoundsException from the token differ is absorbed, and the line
		// diffs already in the list are still returned; other exceptions propagate.
		try {
			if (!isSpecItemDiff) {
				// Case-sensitive comparison is chosen if at least one of the two languages is case
				// sensitive; case differences are ignored only when both languages are
				// case-insensitive.
				boolean isCaseSensitive = leftElement.getLanguage().isCaseSensitive() ||
						rightElement.getLanguage().isCaseSensitive();
				diffs.add(new TokenBasedDiffer(isCaseSensitive).performDiff(leftElement, rightElement));
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			// The token based diff is skipped if the TokenBasedDiffer fails
			LOGGER.error("Error in TokenBasedDiffer: ", e);
		}

		return diffs;
	}

	/** Fetches element (identified by uniform path) from main content index (or local file system if requested). */
	/* package */ static TokenElementInfo fetchElement(String path, IMelnevoServiceInfo serviceInfo)
			throws StorageException {
		// The pattern splits at the first slash: group 1 is the project, group 2 the uniform path,
		// group 3 the optional commit after '#@#'. E.g. 'proj/src/A.java#@#master:1700' gives
		// 'proj', 'src/A.java' and 'master:1700'; without '#@#' group 3 is null.
		Matcher matcher = FULL_PATH_PATTERN.matcher(path);
		// A string with no slash, or with nothing before or after the first slash, does not match
		// and is rejected as a bad request.
		if (!matcher.matches()) {
			throw new BadRequestException("Could not parse path: " + path);
		}

		PublicProjectId projectId = new PublicProjectId(matcher.group(1));
		String uniformPath = matcher.group(2);

		// Local reads skip the project read check and are instead gated by administrative
		// permission and the audit feature toggle in fetchLocalDiskElement.
		if (LOCAL_DISK_ACCESS_MARKER.equals(projectId.toString())) {
			return fetchLocalDiskElement(uniformPath, serviceInfo);
		}

		// Read permission is checked before the storage system is opened, so an unauthorized
		// caller causes no index access for that project.
		serviceInfo.getPermissions().checkReadInProject(projectId);
		ProjectStorageSystem projectStorageSystem = serviceInfo.getIndexLayer()
				.openProjectStorageSystem(projectId, StorageCacheConfiguration.FULL_CACHING);
		// Group 3 may be null, which selects the default branch head in
		// determineHistoryAccessOption.
		String extendedTimestamp = matcher.group(3);
		HistoryAccessOption historyAccessOption = determineHistoryAccessOption(extendedTimestamp,
				projectStorageSystem);

		TokenElementIndex contentIndex = TokenElementIndex.open(projectStorageSystem, historyAccessOption);
		TokenElementInfo result = contentIndex.getTokenElement(uniformPath);
		// A path absent at the chosen commit becomes an empty TEXT element, so comparing against a
		// file missing at that commit yields a diff against empty text instead of an error.
		if (result == null) {
			// A missing element is treated as an empty text element
			return TokenElementInfo.createWithLocalPreprocessing(uniformPath, ELanguage.TEXT, "");
		}
		return result;
	}

	/**
	 * Reads the file at the given local path as UTF-8 and wraps it as a token element whose
	 * language is derived from the path.
	 */
	private static TokenElementInfo fetchLocalDiskElement(String uniformPath, IMelnevoServiceInfo serviceInfo)
			throws BadRequestException {
		// The permission and feature checks run before any disk access, so a caller lacking them
		// gets neither file content nor a file-not-found message.
		checkLocalFileAccessForAuditXClones(serviceInfo.getPermissions());
		try {
			String text = FileSystemUtils.readFileUTF8(new File(uniformPath));
			return TokenElementInfo.createWithLocalPreprocessing(uniformPath, ELanguage.fromPath(uniformPath), text);
		} catch (IOException e) {
			// Any read failure, not only a missing file, is reported as a bad request that carries
			// the IO message.
			throw new BadRequestException("File not found: " + uniformPath + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Both conditions are required: administrative service access is checked first, then the audit
	 * feature toggle, and a disabled toggle yields 403.
	 */
	private static void checkLocalFileAccessForAuditXClones(ServicePermissions servicePermissions) {
		servicePermissions.checkAccessAdministrativeServices();

		if (!EFeatureToggle.AUDIT_FEATURES.isEnabled()) {
			throw new ForbiddenException("This feature needs an audit enabled license!");
		}
	}

	/**
	 * Determines the history access option from a potentially given extended timestamp. If no extended timestamp is
	 * given, the head of the default branch is chosen.
	 */
	private static HistoryAccessOption determineHistoryAccessOption(String extendedTimestamp,
			ProjectStorageSystem projectStorageSystem) throws BadRequestException, StorageException {
		// No commit part means reading the latest state of the project's default branch.
		if (extendedTimestamp == null) {
			MetaIndex metaIndex = projectStorageSystem.openProjectIndex(MetaIndex.class, null);
			return HistoryAccessOption.readHead(metaIndex.getDefaultBranchName());
		}

		try {
			// The commit text is parsed and then resolved against this project's storage, giving
			// the branch name and timestamp for a timestamp-based read.
			UnresolvedCommitDescriptor unresolvedCommitDescriptor = UnresolvedCommitDescriptorUtils.parseCommit(
					extendedTimestamp);
			CommitDescriptor commit = UnresolvedCommitDescriptorUtils.resolve(unresolvedCommitDescriptor,
					() -> projectStorageSystem);
			return HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp());
		} catch (NumberFormatException e) {
			// Only NumberFormatException is mapped to 400; other failures while resolving the
			// commit propagate unchanged.
			throw new BadRequestException("Could not parse timestamp: " + extendedTimestamp);
		}
	}

}
