/*
 * Builds the search result for a commit hit. The search source name holds the commit as JSON,
 * which is parsed and looked up in the repository log index. The entry is then passed through the
 * privacy filter and resolved into an extended log entry shown as a CommitResultInfo. A null
 * result means the commit is not shown.
 */
package com.melnevo.service.search.result;

import com.melnevo.index.repository.IRepositoryLogEntry;
import com.melnevo.index.repository.RepositoryLogEntryAggregate;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.index.search.SearchSource;
import com.melnevo.index.search.SearchToken;
import com.melnevo.service.commits.ExtendedRepositoryLogEntry;
import com.melnevo.service.commits.LogEntryResolver;
import com.melnevo.service.search.SearchQuery;

import java.util.List;
import java.util.function.BiPredicate;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.date.DateTimeUtils;

public class CommitSearchHit extends SearchHitBase {

	private final LogEntryResolver logEntryResolver;
	private final RepositoryLogIndex logIndex;
	private final BiPredicate<IProjectId, IRepositoryLogEntry> logFilter;


	public CommitSearchHit(SearchSource source, List<SearchToken> tokens, PublicProjectId project,
						   SearchQuery.SearchHitLookupIndices searchHitLookupIndices) {
		super(source, tokens, project);
		this.logEntryResolver = searchHitLookupIndices.logEntryResolver();
		this.logIndex = searchHitLookupIndices.logIndex();
		this.logFilter = searchHitLookupIndices.privacyFilter();
	}

	/** Returns the commit found, whose JSON form is the name of the search source. */
	public CommitDescriptor getCommitDescriptor() throws StorageException {
		try {
			return CommitDescriptor.fromJson(source.getSourceName());
		} catch (SolmeRioException e) {
			// Parse failures become StorageException, the one checked type that createSearchResult
			// declares.
			throw new StorageException("Failed to parse commit " + source.getSourceName(), e);
		}
	}

	@Override
	public SearchResult createSearchResult() throws StorageException {
		CommitDescriptor commit = getCommitDescriptor();

		RepositoryLogEntryAggregate logEntry = logIndex.getEntry(commit);
		// If the index has no entry for this commit, no result is produced.
		if (logEntry == null) {
			return null;
		}

		// Entries the filter rejects for this project are dropped entirely, not shown in reduced
		// form.
		if(!logFilter.test(project, logEntry)) {
			return null;
		}

		// The descriptor's string form serves as the result URL, and the title shows its
		// UI-formatted timestamp and branch.
		String url = commit.toString();
		// add active branch
		SearchResult searchResult = new SearchResult(
				"Commit at " + DateTimeUtils.getUiFormattedDateString(commit.getTimestamp()) + " (" + commit.getBranchName() + ")",
				url, project);

		// Exactly one aggregate entry goes in, reduced to its primary repository, so only the
		// first resolved entry is read.
		List<ExtendedRepositoryLogEntry> extendedRepositoryLogEntryList = logEntryResolver
				.resolveExtendedRepositoryLogEntry(List.of(logEntry.toAggregateLogEntryWithPrimaryRepository()), null);
		searchResult.addInfo(new CommitResultInfo(extendedRepositoryLogEntryList.get(0)));
		return searchResult;
	}
}
