/*
 * Turns an issue search hit into a displayable result: the base constructor scores the hit, and
 * createSearchResult looks the issue up by the source name and builds an IssueSearchResult titled
 * with type and id.
 */
package com.melnevo.service.search.result;

import com.melnevo.index.issues.IssueIndexBase;
import com.melnevo.index.search.SearchSource;
import com.melnevo.index.search.SearchToken;
import com.melnevo.wia.MelnevoIssue;

import java.util.List;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;

/** A search hit refering to an issue.*/
public class IssueSearchHit<T extends MelnevoIssue> extends SearchHitBase {

  private final IssueIndexBase<T> issueIndex;

  public IssueSearchHit(SearchSource source, List<SearchToken> tokens, PublicProjectId project,
                        IssueIndexBase<T> issueIndex) {
    super(source, tokens, project);
    this.issueIndex = issueIndex;
  }

   @Override
  public SearchResult createSearchResult() throws StorageException {
    String id = source.getSourceName();
    MelnevoIssue issue = issueIndex.getIssueForInternalId(id);
    // An unknown id gives null, meaning this hit yields no result.
    if (issue == null) {
      return null;
    }

    String subject = issue.getSubject();

    // Subject length lets IssueSearchResult split hits; with length 10, offset 15 becomes
    // description offset 4.
    SearchResult searchResult = new IssueSearchResult(issue.getHumanReadableType() + ": " + id, id, project,
            subject.length());
    searchResult.addInfo(new IssueResultInfo(issue));
    return searchResult;
  }

 
  
}
