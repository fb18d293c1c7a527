package com.melnevo.index.repository.svn;

import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IProfilingMonitor;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.index.repository.base.AccountBasedRepositoryConnectorBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.core.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.region.Region;
import org.solmerio.lib.commons.region.RegionSet;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Repository connector for SVN. Implementation of {@link AccountBasedRepositoryConnectorBase}, which
 * handles {@link ExternalCredentials}.
 */
public class SVNRepositoryConnector
		extends AccountBasedRepositoryConnectorBase<SVNRepositoryConnection> {

	/** Pattern matching a part of an ignored revision description. */
	private static final Pattern IGNORED_REVISON_PART_PATTERN = Pattern.compile("(\\d+)(\\s*-\\s*\\d+)?");

	/** Parameter name for enabling externals. */
	static final String ENABLE_EXTERNALS_PARAMETER = "enable-externals";

	/** Parameter name for {@link #externalsIncludePatterns}. */
	static final String EXTERNALS_INCLUDE_PATTERN_PARAMETER = "externals-include-pattern";

	/** Parameter name for {@link #externalsExcludePatterns}. */
	static final String EXTERNALS_EXCLUDE_PATTERN_PARAMETER = "externals-exclude-pattern";

	/** Parameter name for {@link #branchesDirectory}. */
	static final String BRANCHES_DIRECTORY_PARAMETER = "branches-directory";

	/** Parameter name for {@link #ignoredRevisionsDescription}. */
	static final String IGNORED_REVISIONS_PARAMETER = "ignored-revisions";

	/** Directories excluded by default if branching is disabled and no exclude patterns are given. */
	private static final List<String> DEFAULT_EXCLUDED_DIRECTORIES_IF_BRANCHING_DISABLED = Arrays
			.asList("tags", "branches");

	/** Whether external repositories should be included or not. Defaults to <code>false</code>. */
	@StepParameter(value = ENABLE_EXTERNALS_PARAMETER, optional = true)
	public boolean enableExternals = false;

	/** Patterns for externals to include. */
	@StepParameter(value = EXTERNALS_INCLUDE_PATTERN_PARAMETER, optional = true)
	private final List<String> externalsIncludePatterns = new ArrayList<>();

	/**
	 * Patterns for externals to exclude (applied after the include patterns).
	 */
	@StepParameter(value = EXTERNALS_EXCLUDE_PATTERN_PARAMETER, optional = true)
	private final List<String> externalsExcludePatterns = new ArrayList<>();

	/**
	 * Path of branches directory (relative to project root).
	 */
	@StepParameter(BRANCHES_DIRECTORY_PARAMETER)
	private String branchesDirectory;

	/** The revisions that should be ignored. */
	@StepParameter(value = IGNORED_REVISIONS_PARAMETER, optional = true)
	private String ignoredRevisionsDescription;

	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = "svn-log-cache")
	public SvnLogCacheIndex logCacheIndex;

	/** {@inheritDoc} */
	@Override
	protected SVNRepositoryConnection createConnection(IProfilingMonitor profilingMonitor,
													   ICancelable cancelable) throws RepositoryException {
		// With no include pattern every external is included; this mutates the parameter list, so
		// it only takes effect once per instance.
		if (externalsIncludePatterns.isEmpty()) {
			externalsIncludePatterns.add("**");
		}

		// Explicit exclude patterns replace these defaults entirely; tags and branches would
		// otherwise be indexed as ordinary directories.
		if (!getBaseParameters().isBranchingEnabled() &&
				getBaseParameters().getCodePatternSupport().getExcludePatterns().isEmpty()) {
			for (String defaultExclude : DEFAULT_EXCLUDED_DIRECTORIES_IF_BRANCHING_DISABLED) {
				getBaseParameters().getCodePatternSupport().addExcludePattern("**/" + defaultExclude + "/**");
			}
		}

		ExternalCredentials externalCredentials = getExternalCredentials();
		return new SVNRepositoryConnection(getBaseParameters(), branchesDirectory, concatenateUriAndPathSuffix(externalCredentials.uri, getBaseParameters().getPathSuffix()),
				externalCredentials.username, externalCredentials.password,
				enableExternals, new IncludeExcludeAntPatternSupport(false,
				externalsIncludePatterns, externalsExcludePatterns),
				logCacheIndex, parseIgnoredRevisions(ignoredRevisionsDescription));
	}

	/** Parses the given description of ignored revisons. */
	@VisibleForTesting
	static RegionSet parseIgnoredRevisions(String description) throws RepositoryException {
		// Parses a list such as "5, 10-12; 20" into the regions [5,5], [10,12], [20,20]; empty or
		// null input yields an empty set.
		RegionSet result = new RegionSet();

		if (StringUtils.isEmpty(description)) {
			return result;
		}

		// Both commas and semicolons separate parts; an empty part, as from a trailing comma,
		// fails the pattern and throws.
		for (String part : description.split("[,;]")) {
			Matcher matcher = IGNORED_REVISON_PART_PATTERN.matcher(part.trim());
			if (!matcher.matches()) {
				throw new RepositoryException(
						"Found invalid ignored revision description part: " + part.trim());
			}

			try {
				// Numbers beyond int range throw NumberFormatException, reported below as an
				// invalid number.
				int lower = Integer.parseInt(matcher.group(1));
				int upper = lower;
				if (!StringUtils.isEmpty(matcher.group(2))) {
					// Group 2 includes the dash and surrounding spaces, e.g. " - 12", so both are
					// removed before parsing.
					upper = Integer.parseInt(matcher.group(2).replace("-", "").trim());
				}

				if (lower > upper) {
					throw new RepositoryException(
							"Invalid ignored revision description (lower > upper): " + part.trim());
				}

				result.add(new Region(lower, upper));
			} catch (NumberFormatException e) {
				throw new RepositoryException(
						"Invalid ignored revision description (invalid number): " + part.trim());
			}
		}

		// Compacting merges overlapping or adjacent regions, so duplicate or overlapping ranges
		// are accepted.
		return result.createCompact();
	}


}
