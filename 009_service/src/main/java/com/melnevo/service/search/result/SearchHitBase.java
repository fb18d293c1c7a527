package com.melnevo.service.search.result;

import com.melnevo.index.search.SearchSource;
import com.melnevo.index.search.SearchToken;
import com.melnevo.service.search.SearchQuery;

import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Basic class for a search hit. This class can be subclassed to implement
 * more specific kinds of search hits.
 */
public abstract class SearchHitBase implements Comparable<SearchHitBase> {

  /**
   * Distances at or above this bound add nothing to the score.
   */
  private static final int MAX_TOKEN_DISTANCE = 5000;

  /** The score is used to order different results. */
  private final double score;

  protected final PublicProjectId project;

  protected final SearchSource source;

  protected final List<SearchToken> tokens;

  protected SearchHitBase(SearchSource source, List<SearchToken> searchTokens, PublicProjectId project) {
    this.source = source;
    this.tokens = searchTokens;
    this.project = project;

    /* Compute score for this hit */
    int distance = SearchQuery.tokenDistance(searchTokens);
    int weightSum = searchTokens.stream().mapToInt(SearchToken::getSignificance).sum();

    // Significance dominates because each unit of weight is worth MAX_TOKEN_DISTANCE. Closeness
    // only breaks ties, and it contributes zero once tokens are 5000 or more apart. Example:
    // weight 3 at distance 200 gives 3*5000 + 4800 = 19800.
    score = (weightSum * MAX_TOKEN_DISTANCE) + Math.max(0, MAX_TOKEN_DISTANCE - distance);
  }
  
  @Override
  public int compareTo(SearchHitBase other) {
    // Arguments are reversed so higher scores sort first; equal scores fall back to source name
    // order.
    int scoreCompare = Double.compare(other.score, score);
    if (scoreCompare != 0) {
      return scoreCompare;
    }
    return source.getSourceName().compareTo(other.source.getSourceName());
  }

  /**
   * Creates a {@link SearchResult} object for this hit. Returns null if this hit
   * can not be converted to a result object.
   */
  public abstract @Nullable SearchResult createSearchResult() throws StorageException;

  @Override
  public int hashCode() {
    return Objects.hash(project, source.getSourceName(), source.getSourceType());
  }

  @Override
  public boolean equals(Object obj) {
    // Only FileSearchHit instances can ever be equal, so hits of other subclasses are never equal,
    // even to themselves. hashCode uses the same three fields.
    if (obj instanceof FileSearchHit) {
      FileSearchHit other = (FileSearchHit) obj;

      return project.equals(other.project) && source.getSourceName().equals(other.source.getSourceName())
              && source.getSourceType() == other.source.getSourceType();
    }
    return false;
  }

  /** Returns the search source. */
  public SearchSource getSource() {
    return source;
  }

}
