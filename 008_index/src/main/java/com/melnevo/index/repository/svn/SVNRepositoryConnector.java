package com.melnevo.index.repository.svn;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IProfilingMonitor;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.concurrency.IParallelTaskExecutor;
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

/** Repository connector for Subversion. */
public class SVNRepositoryConnector
		extends AccountBasedRepositoryConnectorBase<SVNRepositoryConnection> {

	/**
	 * Accepts a single revision "12" or a range "12-20", with optional blanks around the dash.
	 */
	private static final Pattern IGNORED_REVISON_PART_PATTERN = Pattern
			.compile("(\\d+)(\\s*-\\s*\\d+)?");

	/**
	 * @see #enableExternals
	 */
	static final String ENABLE_EXTERNALS_PARAMETER = "enable-externals";

	/** @see #externalsIncludePatterns */
	static final String EXTERNALS_INCLUDE_PATTERN_PARAMETER = "externals-include-pattern";

	/** @see #externalsExcludePatterns */
	static final String EXTERNALS_EXCLUDE_PATTERN_PARAMETER = "externals-exclude-pattern";

	/** See {@link SVNRepositoryConnection#branchesDirectory} */
	static final String BRANCHES_DIRECTORY_PARAMETER = "branches-directory";

	/** See {@link SVNRepositoryConnection#ignoredRevisions} */
	static final String IGNORED_REVISIONS_PARAMETER = "ignored-revisions";

	/** See {@link #enableExternals}. */
	@StepParameter(value = SVNRepositoryConnector.ENABLE_EXTERNALS_PARAMETER, optional = true)
	public boolean enableExternals = false;

	/**
	 * A list of Ant patterns (e.g. <code>**&#47;sub&#47;trunk</code>) used to
	 * select which external declarations are supposed to be treated as
	 * repositories.
	 */
	@StepParameter(value = EXTERNALS_INCLUDE_PATTERN_PARAMETER, optional = true)
	private final List<String> externalsIncludePatterns = new ArrayList<>();

	/**
	 * A list of Ant patterns that is used to filter the match result defined by
	 * {@link #externalsIncludePatterns}.
	 */
	@StepParameter(value = EXTERNALS_EXCLUDE_PATTERN_PARAMETER, optional = true)
	private final List<String> externalsExcludePatterns = new ArrayList<>();

	/** See {@link SVNRepositoryConnection#branchesDirectory} */
	@StepParameter(BRANCHES_DIRECTORY_PARAMETER)
	private String branchesDirectory;

	/**
	 * A description of index access needed by the connection to work with the
	 * commit log cache
	 */
	@IndexAccess.Dynamic(EIndexAccessMode.READ_WRITE)
	public SvnLogCacheIndex logCacheIndex;

	/** See {@link SVNRepositoryConnection#ignoredRevisions} */
	@StepParameter(value = IGNORED_REVISIONS_PARAMETER, optional = true)
	private String ignoredRevisionsDescription;

	/** Excluded directories, if non-branching. */
	private static final List<String> DEFAULT_EXCLUDED_DIRECTORIES_IF_BRANCHING_DISABLED = Arrays
			.asList("tags", "branches");

	/** {@inheritDoc} */
	@Override
	protected SVNRepositoryConnection createConnection(IProfilingMonitor monitor,
													   ICancelable cancelable, IParallelTaskExecutor parallelTaskExecutor) throws RepositoryException {
		// This adds to the configured list itself, so later calls find it non-empty and keep "**".
		if (externalsIncludePatterns.isEmpty()) {
			// If no patterns are configured, consider every external.
			externalsIncludePatterns.add("**");
		}

		// Without branching, the whole tree including tags and branches would be read, so those
		// are excluded by default.
		if (!getBaseParameters().isBranchingEnabled()
				&& getBaseParameters().getCodePatternSupport().getExcludePatterns().isEmpty()) {
			// Only in the case the user has not yet configured his own excludes, apply our preset.
			for (String defaultExclude : DEFAULT_EXCLUDED_DIRECTORIES_IF_BRANCHING_DISABLED) {
				// The excludes go into the shared code pattern support and so affect all code
				// patterns, not only externals.
				getBaseParameters().getCodePatternSupport().addExcludePattern("**/" + defaultExclude + "/**");
			}
		}

		ExternalAccount externalAccount = getExternalAccount();
		return new SVNRepositoryConnection(getBaseParameters(), branchesDirectory,
				concatenateUriAndPathSuffix(externalAccount.uri, getBaseParameters().getPathSuffix()),
				externalAccount.username, externalAccount.password, enableExternals,
				new IncludeExcludeAntPatternSupport(false, externalsIncludePatterns, externalsExcludePatterns),
				logCacheIndex, parseIgnoredRevisions(ignoredRevisionsDescription));
	}

	/** Parses the list of ignored revisions. */
	@VisibleForTesting
	static RegionSet parseIgnoredRevisions(String description)
			throws RepositoryException {
		RegionSet result = new RegionSet();
		// Null or empty input gives an empty set, meaning no revision is ignored.
		if (StringUtils.isEmpty(description)) {
			return result;
		}

		// Parts may be separated by commas or semicolons; an empty part, such as from a trailing
		// comma, fails the match and throws.
		String[] parts = description.split("[,;]");
		for (String part : parts) {
			Matcher matcher = IGNORED_REVISON_PART_PATTERN.matcher(part.trim());
			if (!matcher.matches()) {
				throw new RepositoryException(
						"Found invalid ignored revision description part: " + part.trim());
			}

			try {
				int lower = Integer.parseInt(matcher.group(1));
				int upper = lower;
				if (!StringUtils.isEmpty(matcher.group(2))) {
					// Group 2 still holds the dash and blanks, e.g. " - 20"; dropping the dash
					// leaves " 20", which is accepted because Integer.parseInt skips no blanks and
					// would fail, so a blank before the number causes the NumberFormatException
					// path.
					upper = Integer.parseInt(matcher.group(2).replace("-", ""));
				}

				// Reversed ranges such as "20-12" are rejected instead of being swapped.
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

		// Overlapping or adjacent parts such as "1-5, 4-9" are merged into compact regions.
		return result.createCompact();
	}
}
